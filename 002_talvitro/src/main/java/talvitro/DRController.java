/*
 * Runs the main window of a hum and rumble reduction tool. It owns the sample buffers, the
 * controls for the noise floors, frequency and mode, and the status codes that carry a job from
 * opening its files through processing, pause, preview and play. Each control listener writes its
 * value into the m fields, refreshes the labels and re-matches the settings menu through
 * settingsNamed. While a job exists, the listener also copies the value into that job's
 * UserSetting. processActionButton advances the status and hands the buffers to a new Process,
 * which reports back through setProcessState and finishProcessing, while readPreferences and
 * writePreferences load and store the values and the named settings.
 */
package talvitro;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;

import selmeria.Alert;
import selmeria.BatchDialog;
import selmeria.ContentPanelBase;
import selmeria.Controller;
import selmeria.IOStreamBase;
import selmeria.IShortcuts;
import selmeria.IUserSetting;
import selmeria.Job;
import selmeria.JobPanelBase;
import selmeria.RButton;
import selmeria.SettingsDialog;
import selmeria.Strings;
import selmeria.UCheckBox;

public class DRController extends Controller implements LayoutManager
{
  public final static String VERSION = "2.8.2";
  public final static String TITLE = "DeNoiseLF " + VERSION + ": ";
  /**
   * BUILD is passed to writeCommonPreferences and exportSettings; readPreferences gets a stored
   * build back from readCommonPreferences and migrates data written by builds below 9 and below
   * 19.
   */
  public final static int BUILD = 19;
  public final static String SUB_BUILD = "19c";

  // status
  public final static int PREVIEW = 101;
  /**
   * These sit beside the small status numbers used in the methods below (1 ready, 2 single job, 3
   * started, 4 process, 5 progress, 6 paused, 7 playing); PREVIEW is set when a preview starts and
   * STOP_PREVIEW when the preview button is pressed again during it.
   */
  public final static int STOP_PREVIEW = 102;

  // Sound Controls
  public final static int DEFAULT_HUM = 0;
  /**
   * The mode values match the order of the three defaults at the top of the settings menu, which
   * settingsNamed selects as items 0, 1 and 2; in the stereo mode the two floors apply to L+R and
   * L-R, as setNoiseFloorLabels shows.
   */
  public final static int DEFAULT_STEREO = 1;
  public final static int DEFAULT_RUMBLE = 2;

  /**
   * The built-in settings, created in initDefaults; they are matched before any named user setting
   * in both getSettingByName and settingsNamed.
   */
  private UserSetting mDefaultHum;
  private UserSetting mDefaultStereo;
  private UserSetting mDefaultRumble;

  // Arrays
  private int[] mLsamples; // left samples being processed
  private int[] mRsamples; // right samples being processed
  private int[] mLoriginal; // left samples being processed
  private int[] mRoriginal; // right samples being processed
  private int[] mLpreview; // left samples processed
  private int[] mRpreview; // right samples processed
  /**
   * The high arrays are allocated by initExtraArrays, not by initMainArrays, so they stay null
   * until that method has run.
   */
  private int[] mLhigh; // left samples processed
  private int[] mRhigh; // right samples processed
  /**
   * Each IO array holds 2 * mBufferLength samples and is created on the first getLIOArray call
   * after initMainArrays has cleared it.
   */
  private int[] mLIOArray = null; // left input and output samples
  private int[] mRIOArray = null; // right input and output samples

  // Sound Controls
  private boolean mSettingsNamed = true; // true: settings named
  /**
   * The Latent fields hold the controls' state saved by prepareBatchSetup, which restoreSettings
   * puts back after batch setup.
   */
  private int mLNoiseFloorLatent;
  private int mRNoiseFloorLatent;
  private boolean mLinkLatent;
  private int mFrequencyLatent;
  /**
   * Snapshot taken by setProcessState when processing pauses; on resume processActionButton
   * compares it with the live values. Only the noise floors and frequency are kept, so a change of
   * mode, link or harmonics alone raises no question.
   */
  private int mLNoiseFloorPrePause;
  private int mRNoiseFloorPrePause;
  private int mFrequencyPrePause;
  private int mModeLatent;
  private boolean mHarmonicsLatent;

  /**
   * Live parameters: the noise floors stay within 20–80 and the frequency within 20–220, the
   * slider ranges, and the mode is one of the DEFAULT_ constants; the listeners and
   * setModeControls keep them in step with the controls.
   */
  private int mLNoiseFloor;
  private int mRNoiseFloor;
  private int mFrequency;
  private int mMode;
  private boolean mLink;
  private boolean mHarmonics;

  // Settings ///////
  private Label mSettingsGroupLabel;

  // Buttons ///////
  private Button mPreviewButton;
  private Button mApplyButton;

  // Controls ///////
  private JSlider mLNoiseFloorControl;
  private Label mLNoiseFloorLabel;
  private JSlider mRNoiseFloorControl;
  private Label mRNoiseFloorLabel;
  private JSlider mFrequencyControl;
  private Label mFrequencyLabel;
  private UCheckBox mLinkCkbx;
  private UCheckBox mHarmonicsCkbx;
  private Label mHarmonicsLabel;
  private RButton mHumRdbtn;
  private Label mHumLabel;
  private RButton mRumbleRdbtn;
  private Label mRumbleLabel;
  private RButton mGeneralRdbtn;
  private Label mGeneralLabel;

  //-----------------------------------------------------------------------------------------------
  public DRController()
  {
    super(TITLE, false); // not MDI
  }

  public final UserSetting getDefaultHum()
  {
    return mDefaultHum;
  }

  public final UserSetting getDefaultStereo()
  {
    return mDefaultStereo;
  }

  public final UserSetting getDefaultRumble()
  {
    return mDefaultRumble;
  }

  public final Process getProcess()
  {
    return (Process) mProcess;
  }

  public final Menus getMenus()
  {
    return (Menus) mMenus;
  }

  public final int getLNoiseFloor()
  {
    return mLNoiseFloor;
  }

  public final int getRNoiseFloor()
  {
    return mRNoiseFloor;
  }

  public final int getFrequency()
  {
    return mFrequency;
  }

  public final int getMode()
  {
    return mMode;
  }

  public final boolean getHarmonics()
  {
    return mHarmonics;
  }

  // overridden Controller methods ///////
  public final String getApplicationName()
  {
    return "DeNoiseLF";
  }

  protected final String getApplicationVersion()
  {
    return VERSION;
  }

  protected final String getApplicationBuild()
  {
    return SUB_BUILD;
  }

  protected final String getDefaultAppendString()
  {
    return "dr";
  }

  protected final String getWebsiteURL()
  {
    return "http://www.audio-tools.example/software_info/denoise.html";
  }

  protected final String getUpdateURL()
  {
    return "http://www.audio-tools.example/downloads/drv.txt";
  }

  /**
   * The UserSetting arguments are name, left and right noise floor, frequency, mode, link and
   * harmonics, the order prepareBatchSetup also uses. So the hum default is 50/50 at 50 Hz, linked
   * and with harmonics. Stereo rumble is 40/70 at 180 Hz, unlinked. General rumble is 50/50 at 50
   * Hz, linked and without harmonics.
   */
  public final void initDefaults()
  {
    mDefaultLeft = 80;
    mDefaultTop = 50;
    mDefaultWidth = 820;
    mDefaultHeight = 470;
    mDefaultHum = new UserSetting("", 50, 50, 50, DEFAULT_HUM, true, true);
    mDefaultStereo = new UserSetting("", 40, 70, 180, DEFAULT_STEREO, false, false);
    mDefaultRumble = new UserSetting("", 50, 50, 50, DEFAULT_RUMBLE, true, false);
  }

  /**
   * Drops every buffer and calls System.gc first so the old arrays can be reclaimed before new
   * ones of mBufferLength are requested. The high and IO arrays are left null for initExtraArrays
   * and getLIOArray to recreate at the new length.
   */
  protected final boolean initMainArrays()
  {
    boolean success = false;

    // clear memory
    mLsamples = null;
    mRsamples = null;
    mLoriginal = null;
    mRoriginal = null;
    mLpreview = null;
    mRpreview = null;
    mLhigh = null;
    mRhigh = null;
    mLIOArray = null; // will be reinitialized later when necessary
    mRIOArray = null;
    System.gc();

    try
    {
      // initialize arrays
      mLsamples = new int[mBufferLength];
      mRsamples = new int[mBufferLength];
      mLoriginal = new int[mBufferLength];
      mRoriginal = new int[mBufferLength];
      mLpreview = new int[mBufferLength];
      mRpreview = new int[mBufferLength];
      // Success is set only after all six allocations have returned.
      success = true;

    }
    catch (Error e)
    {
      // Catching Error is what turns an OutOfMemoryError from a large mBufferLength into a false
      // result; every buffer, including any just allocated, is released again.
      mLsamples = null;
      mRsamples = null;
      mLoriginal = null;
      mRoriginal = null;
      mLpreview = null;
      mRpreview = null;
      mLhigh = null;
      mRhigh = null;
      mLIOArray = null; // will be reinitialized later when necessary
      mRIOArray = null;
      System.gc();
    }
    return success;
  }

  /**
   * Can be called repeatedly: a non-null mLhigh means both high arrays exist and the call returns
   * true without reallocating. initMainArrays clears mLhigh, so after a buffer resize the next
   * call allocates at the new length.
   */
  public final boolean initExtraArrays() // allow multiple calls
  {
    if (mLhigh != null)
      return true; // already initialized

    boolean success = false;
    try
    {
      // initialize arrays
      mLhigh = new int[mBufferLength];
      mRhigh = new int[mBufferLength];
      success = true;
    }
    catch (Error e)
    {
      // Both are nulled on failure so the non-null test above never finds only half of the pair.
      mLhigh = null;
      mRhigh = null;
      System.gc();
    }
    return success;
  }

  /**
   * Both IO arrays are created here on demand, so the left one must be fetched first; getRIOArray
   * alone returns null after initMainArrays has cleared them.
   */
  public final int[] getLIOArray()
  {
    if (mLIOArray == null) // cleared in initMainArrays
      initIOArrays();

    return mLIOArray;
  }

  public final int[] getRIOArray()
  {
    return mRIOArray;
  }

  /**
   * On an allocation Error both arrays stay null and an alert is shown, so getLIOArray then
   * returns null.
   */
  private final void initIOArrays()
  {
    try
    {
      mLIOArray = new int[2 * mBufferLength];
      mRIOArray = new int[2 * mBufferLength];
    }
    catch (Error e)
    {
      mLIOArray = null;
      mRIOArray = null;
      System.gc();
      new Alert(this, Strings.getString(196), false);
    }
  }

  /**
   * Matches menu text: first the three default names in the current language, then the named
   * settings in list order, so the first of two equal names wins. Separators, edit items and
   * unknown names give null.
   */
  public final IUserSetting getSettingByName(String name)
  {
    // Defaults
    if (DRStrings.getString(DRStrings.DLG_DEFAULT_HUM).equals(name))
      return mDefaultHum;
    if (DRStrings.getString(DRStrings.DLG_DEFAULT_STEREO).equals(name))
      return mDefaultStereo;
    if (DRStrings.getString(DRStrings.DLG_DEFAULT_RUMBLE).equals(name))
      return mDefaultRumble;

    for (int i = 0; i < getUserSettingsCount(); i++)
    {
      // Named Settings
      UserSetting setting = (UserSetting) getUserSettingsAt(i);
      if (setting.getName().equals(name))
        return setting;
    }
    return null;
  }

  /**
   * Loads the fields that createInterface later uses as the controls' starting values, so it has
   * to run before the interface is built.
   */
  protected void readPreferences()
  {
    mPrefs = Preferences.userNodeForPackage(DRController.class);

    // get look and feel for Windows
    if (isWindows())
    {
      try
      {
        // A failure to set the look and feel is ignored and the default one stays.
        UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
      }
      catch (Exception e)
      {
      }
    }

    // The returned build decides the migrations below. Each stored value falls back to the general
    // rumble default and passes through limitValue with the same bounds as its slider, and the
    // mode with 0–2.
    int oldBuild = readCommonPreferences(13, BUILD, "denoise.DeNoise");

    // Rumble Controls
    mLNoiseFloor = limitValue(mPrefs.getInt("lnoisefloor", mDefaultRumble.getLNoiseFloor()), 20, 80);
    mRNoiseFloor = limitValue(mPrefs.getInt("rnoisefloor", mDefaultRumble.getRNoiseFloor()), 20, 80);
    mFrequency = limitValue(mPrefs.getInt("frequency", mDefaultRumble.getFrequency()), 20, 220);
    mMode = limitValue(mPrefs.getInt("mode", mDefaultRumble.getMode()), 0, 2);
    if (mMode == DEFAULT_STEREO)
    {
      // prevent incorrect link setting (linking is not possible in this mode)
      mLink = false;

    }
    else
    {
      mLink = mPrefs.getBoolean("link", mDefaultRumble.getLink());
    }

    // Example: preferences from build 18 with only thirdharmonic true give mHarmonics true. All
    // four old keys are removed, and writePreferences saves the merged value under "harmonics".
    if (oldBuild < 19)
    {
      // merge the old per-harmonic settings into one
      mHarmonics = mPrefs.getBoolean("secondharmonic", false);
      mPrefs.remove("secondharmonic");
      mHarmonics |= mPrefs.getBoolean("thirdharmonic", false);
      mPrefs.remove("thirdharmonic");
      mHarmonics |= mPrefs.getBoolean("fourthharmonic", false);
      mPrefs.remove("fourthharmonic");
      mHarmonics |= mPrefs.getBoolean("fifthharmonic", false);
      mPrefs.remove("fifthharmonic");

    }
    else
    {
      mHarmonics = mPrefs.getBoolean("harmonics", false);
    }
    // Harmonics are kept only in hum mode.
    if (mMode != DEFAULT_HUM)
      mHarmonics = false;

    mSettings = mPrefs.get("settings", "TalviTro");
    try
    {
      // Each child node is one named user setting, read with the old build so UserSetting can
      // adapt; for builds below 9 the nodes are deleted instead. An exception ends the loop
      // silently, keeping the settings read so far.
      String[] nodes = mPrefs.childrenNames();

      if (nodes.length > 0)
      {
        for (int i = 0; i < nodes.length; i++)
        {
          Preferences childNode = mPrefs.node(nodes[i]);

          if (oldBuild < 9) // remove settings of old builds
          {
            childNode.removeNode();
          }
          else
          {
            UserSetting setting = new UserSetting(nodes[i]);
            setting.readSetting(childNode, oldBuild);
            mUserSettings.addElement(setting);
          }
        }
      }
    }
    catch (Exception e)
    {
    }

    // DRStrings gets the language here, before createInterface builds its labels from it.
    DRStrings.setLanguage(mLanguage);
  }

  /**
   * Writes the same keys readPreferences reads, then each named setting as a child node named
   * after the setting.
   */
  protected void writePreferences()
  {
    // Rumble Controls
    mPrefs.putInt("lnoisefloor", mLNoiseFloor);
    mPrefs.putInt("rnoisefloor", mRNoiseFloor);
    mPrefs.putInt("frequency", mFrequency);
    mPrefs.putInt("mode", mMode);
    mPrefs.putBoolean("link", mLink);
    mPrefs.putBoolean("harmonics", mHarmonics);

    mPrefs.put("settings", mSettings);

    // write user settings
    if (mUserSettings.size() > 0)
    {
      UserSetting setting;
      Preferences childNode = null;
      String nodePath = mPrefs.absolutePath() + "/";
      for (int i = 0; i < mUserSettings.size(); i++)
      {
        setting = (UserSetting) mUserSettings.elementAt(i);
        // A setting that can't be written (an imported name that is no node name) is skipped,
        // and the others are still written.
        try
        {
          childNode = mPrefs.node(nodePath + setting.getName());
          setting.writeSetting(childNode);
        }
        catch (Exception e)
        {
        }
        childNode = null;
      }
    }

    // The common preferences are written last, with the current BUILD.
    writeCommonPreferences(BUILD, false);
  }


  /**
   * Items 0–2 are the default names in mode order, then a separator and the named settings if
   * there are any. With populateEditMenu, a separator, two items, a separator and one more item
   * follow, then whatever mMenus adds. processSettingsMenu finds the edit items by their distance
   * from the end, and settingsNamed relies on the defaults at 0–2.
   */
  protected final void populateSettingsMenu(Choice menu, boolean populateEditMenu)
  {
    menu.removeAll();
    // Defaults
    menu.addItem(DRStrings.getString(DRStrings.DLG_DEFAULT_HUM));
    menu.addItem(DRStrings.getString(DRStrings.DLG_DEFAULT_STEREO));
    menu.addItem(DRStrings.getString(DRStrings.DLG_DEFAULT_RUMBLE));

    if (getUserSettingsCount() > 0)
    {
      menu.addItem("---");
      for (int i = 0; i < getUserSettingsCount(); i++)
        menu.addItem(getUserSettingsAt(i).getName());
    }
    if (populateEditMenu)
    {
      menu.addItem("---");
      menu.addItem(Strings.getString(198));
      menu.addItem(Strings.getString(199));
      menu.addItem("---");
      menu.addItem(Strings.getString(52));
      mMenus.populateSettingsMenu(menu, getUserSettingsCount());
    }
  }

  public final void finishProcessing(int sampleCount, int length, int initialProgressValue)
  {
    if (mLog != null)
    {
      // Print completion message
      String processString;
      if (mAbortProcess)
      {
        processString = "aborted: " + mCurrentJob.getIOStream().getFileName();
      }
      else
      {
        long now = new Date().getTime();
        // Adding 500 ms rounds to whole seconds: 2499 ms gives 2, 2500 ms gives 3.
        long elapsedTime = (now - mStartTime + 500) / 1000;
        processString = "finished: " + mCurrentJob.getIOStream().getFileName() + " time " + currentTime() +
          " elapsed time " + elapsedTime + " sec" + " samples: " + sampleCount;
      }
      mLog.println(processString);
    }

    // processActionButton disables the controls when a run starts, so in batch mode they are
    // enabled again and the mode controls follow the finished job's setting.
    if (mBatchMode && mCurrentJob != null)
    {
      enableControls(true);

      // update the Hum and Rumble rdbts for the mode, and enable or disable the rumble rdbt
      UserSetting currentParam =
        ((UserSetting) mCurrentJob.getIUserSetting());
      setModeControls(currentParam.getMode(), currentParam.getHarmonics());
    }

    super.finishProcessing(sampleCount, length, initialProgressValue);
  }

  /**
   * processActionButton resumes the process only when pauseForDialog reported that it had to pause
   * it.
   */
  public final void processRegistration()
  {
    // Stop Process if active
    boolean continueProcess = pauseForDialog();

    // Open registration dialog
    Alert registrationDlg = new Alert(this, DRStrings.getString(10), false);
    if (continueProcess)
      processActionButton(); // continue processing
  }

  /**
   * The new setting copies the live values and becomes the selected name.
   */
  public final void saveUserSetting(String settingsName)
  {
    UserSetting newSetting = new UserSetting(settingsName);
    newSetting.updateSetting(mLNoiseFloor, mRNoiseFloor, mFrequency, mMode, mLink, mHarmonics);
    mUserSettings.addElement(newSetting);
    mSettings = settingsName;
  }

  /**
   * The cast requires a UserSetting; the setting is overwritten with the live values and its name
   * becomes the selected one.
   */
  public final void updateUserSetting(IUserSetting setting)
  {
    UserSetting userSetting = (UserSetting) setting;
    userSetting.updateSetting(mLNoiseFloor, mRNoiseFloor, mFrequency, mMode, mLink, mHarmonics);
    mSettings = userSetting.getName();
  }

  /**
   * One branch per status; a status that matches no branch leaves everything unchanged.
   */
  public final void processActionButton()
  {
    // Ready: opens the files, through the dropped file when there is one, and queues a single job
    // with a copy of the live settings; when nothing opens, the status returns to 1.
    if (mStatus == 1) // ready
    {
      mStatus = 2; // single job
      if (mLog != null)
        mLog.println("----");

      // initialize IO and open sound files
      IOStream ioStream = new IOStream(this);
      boolean fileExists = false;

      if (mDragAndDropFile == null)
        fileExists = ioStream.openSoundFiles(mSameFolder);

      else
      {
        fileExists = ioStream.openSoundFiles(mDragAndDropFile, mSameFolder, false);

        if (fileExists)
        {
          if (mShowFilePathAlert)
          {
            Alert alert = new Alert(this, Strings.getString(153) +
                                    shortenString(ioStream.getOutputPath()), true);
            // Bit 8 of the dialog response switches off further file path alerts.
            if ((alert.getDialogResponse() & 8) != 0)
              mShowFilePathAlert = false;
          }
        }
      }

      // if sound files exist add the job
      if (fileExists)
      {
        // disable the stereo rumble mode if the file is not a stereo file
        if (!ioStream.getStereoFile())
        {
          // stereo rumble mode is not allowed to be used if the left and right channels are not from a stereo file
          if (mMode == DEFAULT_STEREO)
          {
            new Alert(this, DRStrings.getString(DRStrings.DLG_STEREO_OFF), false);
            setModeControls(DEFAULT_RUMBLE, false);
          }

          // The stereo rumble button stays disabled until enableControls(true) enables it again;
          // meanwhile setModeControls falls back to the general mode.
          mRumbleRdbtn.setEnabled(false);
          mRumbleLabel.setForeground(Color.gray);
        }

        // add sound file(s) to job(s) and jobList
        mCurrentJob = new Job(ioStream);

        // add parameter set for this job
        UserSetting currentParam = new UserSetting("");

        // The job owns its own UserSetting, so later control changes reach it only through
        // mCurrentJob.getIUserSetting in the listeners.
        currentParam.updateSetting(mLNoiseFloor, mRNoiseFloor, mFrequency, mMode, mLink, mHarmonics);
        mCurrentJob.addIUserSetting(currentParam);

        // add current job to joblist
        addToJobList(mCurrentJob);

        setStartMode();
        mBatchMode = false;

        setWindowTitle(ioStream);
        mDisplay.resetDisplay();
      }
      else
      {
        mStatus = 1; // go back to Ready state
      }

      // The dropped file is used for one press whether or not it opened; the next press takes the
      // other openSoundFiles path.
      mDragAndDropFile = null;

      toFront();
      mDisplay.requestFocus();

    }
    else if (mStatus == 3) // started
    {
      // Started: loads the first job's setting into the controls, logs the start and launches a
      // new Process over the shared buffers.
      mStatus = 4; // process

      mCurrentJob = getJobAt(0); // get the first job sound file

      // transfer settings from Job settings to GUI
      UserSetting currentParam =
        ((UserSetting) mCurrentJob.getIUserSetting());
      // Mode and harmonics are set directly; the slider setValue calls below update the noise
      // floors and frequency through stateChanged. A slider that already holds the value fires no
      // event, and its field already matches it.
      mMode = currentParam.getMode();
      mHarmonics = currentParam.getHarmonics();

      // GUI
      mLinkCkbx.setSelected(currentParam.getLink());
      mLNoiseFloorControl.setValue(currentParam.getLNoiseFloor());
      mRNoiseFloorControl.setValue(currentParam.getRNoiseFloor());
      mFrequencyControl.setValue(currentParam.getFrequency());

      setModeControls(mMode, mHarmonics);

      // Matching the menu here sets mSettings, the name written into the start entry of the log.
      mSettingsNamed = settingsNamed(mSettingsMenu,
                                     mLNoiseFloor, mRNoiseFloor, mFrequency, mMode, mLink, mHarmonics);

      // Create log entry
      if (mLog != null)
      {
        String modeString;
        if (mMode == DEFAULT_HUM)
        {
          modeString = " hum mode ";
        }
        else if (mMode == DEFAULT_STEREO)
        {
          modeString = " stereo rumble mode ";
        }
        else
        {
          modeString = " general mode ";
        }
        mStartTime = new Date().getTime();
        mLog.println("start processing: " + mCurrentJob.getIOStream().getFileName() +
                     " time " + currentTime() + " settings: name " + mSettings + " left noise " +
                     currentParam.getLNoiseFloor() + " right noise " + currentParam.getRNoiseFloor() +
                     modeString + " frequency " + currentParam.getFrequency());
      }

      // start file processing
      setWindowTitle(mCurrentJob.getIOStream());

      enableControls(false);
      mMenus.setStartLabel(false);
      mMenus.enableStartMenu(false);
      mDisplay.resetDisplay();
      mAbortButton.setEnabled(true);

      // Process receives all eight buffers; mLhigh and mRhigh are null unless initExtraArrays has
      // run.
      mProcess = new Process(this, mCurrentJob.getIOStream(), mDisplay, mSoundBar, mLsamples, mRsamples,
                             mLoriginal, mRoriginal, mLpreview, mRpreview, mLhigh, mRhigh);
      mProcess.start();

    }
    else if (mStatus == 5) // progress: pause
    {
      // In progress: the process reads the pause flag, and the pause arrives back through
      // setProcessState.
      mPauseProcess = true;
      setFocus();
    }
    else if (mStatus == 6 || mStatus == 7 ||
             mStatus == PREVIEW) // paused, playing or preview
    {
      // stop play or preview if active
      if (mPlayButton.isEnabled() && mStatus == 7)
        processPlayButton();
      if (mPreviewButton.isEnabled() && mStatus == PREVIEW)
        processPreviewButton();

      mMenus.enableStartMenu(false);
      mPauseProcess = false;

      // Example: paused at a left floor of 50, moved to 55, gives true; moving back to 50 before
      // resuming gives false and no question is asked.
      boolean settingsChanged = (mLNoiseFloorPrePause != mLNoiseFloor || mRNoiseFloorPrePause != mRNoiseFloor ||
                                 mFrequencyPrePause != mFrequency);

      if (settingsChanged)
      {
        // When bit 4 of the response is set, the sliders return to the pause snapshot and their
        // events reset the fields; otherwise the new values stay and are logged.
        if (((new Alert(this, DRStrings.getString(DRStrings.DLG_KEEP_NEW), Strings.getString(121),
                       Strings.getString(122), false)).getDialogResponse() & 4) != 0)
        {
          mLNoiseFloorControl.setValue(mLNoiseFloorPrePause);
          mRNoiseFloorControl.setValue(mRNoiseFloorPrePause);
          mFrequencyControl.setValue(mFrequencyPrePause);

          mSettingsNamed = settingsNamed(mSettingsMenu,
                                         mLNoiseFloor, mRNoiseFloor, mFrequency, mMode, mLink, mHarmonics);
        }
        else
        {
          // Logging settings
          if (mLog != null)
            logNewSettings();
        }
      }
      getMenus().disableEditMenu();
      mPreviewButton.setEnabled(false);
      mApplyButton.setEnabled(false);
      mPlayButton.setEnabled(false);
      mAutoScaleCkbx.setSelected(true);

      // Unlocking lets the paused process continue; when the status was playing or preview, play
      // or preview has already been stopped above.
      if (mProcess != null)
        mProcess.unLock();
    }
  }

  /**
   * A preview starts only from the paused state with play available; a second press during a
   * preview only sets STOP_PREVIEW, and finishPreview restores the controls afterwards.
   */
  protected final void processPreviewButton()
  {
    if (mStatus == 6) // paused
    {
      if (mPlayEnabled)
      {
        // deactivate all controls
        mActionButton.setEnabled(false);
        mMenus.enableMixerSettingsItem(false);
        mApplyButton.setEnabled(false);
        mPlayButton.setEnabled(false);

        // reverse label
        if (mLoop)
          mPreviewButton.setLabel("... " + Strings.getString(45));
        else
          mPreviewButton.setLabel(Strings.getString(124));

        getMenus().setPreviewItem(false);
        mAbortButton.setEnabled(false);

        // While the status is PREVIEW, checkBoxChanged keeps the button label in step with the
        // loop box.
        mStatus = PREVIEW; // set new status
        new PreviewTracker(this, getProcess(), mSoundBar,
                           mCurrentJob.getIOStream().getSampleRate()).start();
      }

    }
    else if (mStatus == PREVIEW)
    {
      mStatus = STOP_PREVIEW;
    }
  }

  /**
   * A preview that ends while processing is in progress keeps status 5; any other status becomes
   * paused.
   */
  protected final void finishPreview(boolean stopped)
  {
    if (mStatus != 5) // not in progress
      mStatus = 6; // paused

    // activate all controls
    mActionButton.setEnabled(true);
    mMenus.enableMixerSettingsItem(mAudioOpen);
    // Apply and the edit menu become available only when the preview was not stopped, so only a
    // complete preview can be applied.
    mApplyButton.setEnabled(!stopped);
    getMenus().enableEditMenu(!stopped);
    mPlayButton.setEnabled(mPlayEnabled);
    mPreviewButton.setEnabled(mPlayEnabled);
    mPreviewButton.setLabel(DRStrings.getString(DRStrings.PREVIEW));
    getMenus().setPreviewItem(true);
    mAbortButton.setEnabled(true);

    repaint();
  }

  /**
   * Commits the previewed result into the samples; apply then stays disabled until another
   * complete preview.
   */
  public final void processApplyButton()
  {
    // apply preview to samples
    ((Process) mProcess).commitPreview();

    mApplyButton.setEnabled(false);
  }

  public final void processSettingsMenu()
  {
    UserSetting selectedSetting = null;

    int itemCount = mSettingsMenu.getItemCount();
    int selectedIndex = mSettingsMenu.getSelectedIndex();

    // Indexes count back from the end of the list built by populateSettingsMenu: the fourth from
    // last is import, the third from last export (only with named settings), the last edit; any
    // other index is looked up as a setting name.
    if (selectedIndex == itemCount - 4) // Import Settings
    {
      toFront();
      boolean continueProcess = pauseForDialog();

      importSettings();

      if (continueProcess)
        processActionButton(); // continue processing

    }
    else if (selectedIndex == itemCount - 3 && getUserSettingsCount() > 0) // Export Settings
    {
      toFront();
      boolean continueProcess = pauseForDialog();

      exportSettings(BUILD);

      if (continueProcess)
        processActionButton(); // continue processing

    }
    else if (selectedIndex == itemCount - 1) // Edit Setting
    {
      toFront();
      boolean continueProcess = pauseForDialog();

      // The dialog can rename or remove settings, so the menu is rebuilt and the previous name
      // reselected if it still exists.
      new SettingsDialog(this, mSettings, 3); // Edit Setting
      mPauseForDialog = false;

      // update menu contents (some may have changed)
      populateSettingsMenu(mSettingsMenu, true);
      for (int i = 0; i < mSettingsMenu.getItemCount(); i++)
      {
        if (mSettings.equals(mSettingsMenu.getItem(i)))
        {
          mSettingsMenu.select(mSettings);
          break;
        }
      }
      // If the name no longer exists, mSettings takes whatever item the rebuilt menu has selected.
      mSettings = mSettingsMenu.getSelectedItem();

      if (continueProcess)
        processActionButton(); // continue processing

    }
    else // Default settings or User settings
    {
      // Separators and edit items give null here and leave the controls unchanged.
      selectedSetting = (UserSetting) getSettingByName(mSettingsMenu.getSelectedItem());
    }

    // The sliders move first and their events update the fields; mLink still holds the old link
    // state meanwhile, so a linked right slider may follow the left one briefly before being set
    // to its own value.
    if (selectedSetting != null)
    {
      mSettings = selectedSetting.getName();

      // GUI
      mLNoiseFloorControl.setValue(selectedSetting.getLNoiseFloor());
      mRNoiseFloorControl.setValue(selectedSetting.getRNoiseFloor());
      mFrequencyControl.setValue(selectedSetting.getFrequency());
      mLink = selectedSetting.getLink();
      mLinkCkbx.setSelected(mLink);
      mHarmonics = selectedSetting.getHarmonics();
      mHarmonicsCkbx.setSelected(mHarmonics);

      setModeControls(selectedSetting.getMode(), selectedSetting.getHarmonics());

      // Logging settings
      if (mLog != null && mStatus == 5)
        logNewSettings();
    }
    // Runs even when nothing was applied, so picking a separator selects the entry that matches
    // the live values again.
    mSettingsNamed = settingsNamed(mSettingsMenu,
                                   mLNoiseFloor, mRNoiseFloor, mFrequency, mMode, mLink, mHarmonics);
  }

  //-----------------------------------------------------------------------------------------------
  public final IUserSetting prepareBatchSetup()
  {
    // Saves the controls' state for restoreSettings and returns a copy of it as the starting
    // setting for the batch setup.
    mIJobHeader = new JobHeader();

    // save latent parameter set so this may be inserted in the controls after the batch setup
    mLNoiseFloorLatent = mLNoiseFloor;
    mRNoiseFloorLatent = mRNoiseFloor;
    mFrequencyLatent = mFrequency;
    mModeLatent = mMode;
    mLinkLatent = mLink;
    mHarmonicsLatent = mHarmonics;

    return new UserSetting("", mLNoiseFloor, mRNoiseFloor, mFrequency, mMode, mLink, mHarmonics);
  }

  /**
   * Goes through the controls so that their listeners rebuild fields, labels and the menu match
   * from the saved values.
   */
  protected void restoreSettings()
  {
    mLNoiseFloorControl.setValue(mLNoiseFloorLatent);
    mRNoiseFloorControl.setValue(mRNoiseFloorLatent);
    mLinkCkbx.setSelected(mLinkLatent);
    mFrequencyControl.setValue(mFrequencyLatent);
    setModeControls(mModeLatent, mHarmonicsLatent);
  }

  protected final IOStreamBase getNewIOStream()
  {
    return new IOStream(this);
  }

  protected final ContentPanelBase getNewContentPanel()
  {
    return new ContentPanel(this);
  }

  protected final JobPanelBase getNewJobPanel(BatchDialog batchDialog, Job job)
  {
    return new JobPanel(this, batchDialog, job);
  }

  protected final IUserSetting getNewUserSetting(String name)
  {
    return new UserSetting(name);
  }

  protected final IShortcuts getNewShortcuts(int left, int top)
  {
    return new Shortcuts(this, left, top);
  }

  //-----------------------------------------------------------------------------------------------
  protected void createInterface()
  {
    // Create Interface
    mMenus = new Menus(this, getSoundSetting(), mLoop);
    setMenuBar(mMenus.getMenuBar());

    ContentPanel contentPanel = (ContentPanel) mContentPanel;

    // Create Display
    mDisplay = new Display(this, mLpreview, mRpreview, mLoriginal, mRoriginal);
    mDisplay.addKeyListener(this);
    contentPanel.addDisplay(mDisplay);

    // SoundBarPanel
    mSoundBar = new SoundBar(this, mDisplay);
    mSoundBar.addKeyListener(this);
    contentPanel.addSoundBar(mSoundBar);
    mDisplay.setSoundBar(mSoundBar);

    // Group Labels
    mSettingsGroupLabel = new Label(DRStrings.getString(DRStrings.SETTINGS));
    contentPanel.addSettingsGroupLabel(mSettingsGroupLabel);

    // Buttons
    mPreviewButton = new Button(DRStrings.getString(DRStrings.PREVIEW));
    mPreviewButton.setEnabled(false);
    mPreviewButton.setFocusable(false);
    mPreviewButton.addActionListener(this);
    mPreviewButton.addKeyListener(this);
    contentPanel.addPreviewButton(mPreviewButton);

    mApplyButton = new Button(DRStrings.getString(DRStrings.APPLY));
    mApplyButton.setEnabled(false);
    mApplyButton.setFocusable(false);
    mApplyButton.addActionListener(this);
    mApplyButton.addKeyListener(this);
    contentPanel.addApplyButton(mApplyButton);
    // disableEditMenu needs mMenus, created above.
    getMenus().disableEditMenu();

    // User Setting Menu
    createSettingsMenu();

    // Controls
    mLNoiseFloorControl = new JSlider(JSlider.HORIZONTAL, 20, 80, mLNoiseFloor);
    mLNoiseFloorControl.setBackground(fillColor);
    mLNoiseFloorControl.setFocusable(true);
    mLNoiseFloorControl.addChangeListener(this);
    mLNoiseFloorControl.addKeyListener(this);
    contentPanel.addLNoiseFloorControl(mLNoiseFloorControl);
    mLNoiseFloorLabel = new Label();
    contentPanel.addLNoiseFloorLabel(mLNoiseFloorLabel);

    mRNoiseFloorControl = new JSlider(JSlider.HORIZONTAL, 20, 80, mRNoiseFloor);
    mRNoiseFloorControl.setBackground(fillColor);
    mRNoiseFloorControl.setFocusable(true);
    mRNoiseFloorControl.addChangeListener(this);
    mRNoiseFloorControl.addKeyListener(this);
    contentPanel.addRNoiseFloorControl(mRNoiseFloorControl);
    mRNoiseFloorLabel = new Label();
    contentPanel.addRNoiseFloorLabel(mRNoiseFloorLabel);
    setNoiseFloorLabels(); // and position them

    mFrequencyControl = new JSlider(JSlider.HORIZONTAL, 20, 220, mFrequency);
    mFrequencyControl.setBackground(fillColor);
    mFrequencyControl.setFocusable(true);
    mFrequencyControl.addChangeListener(this);
    mFrequencyControl.addKeyListener(this);
    contentPanel.addFrequencyControl(mFrequencyControl);
    mFrequencyLabel = new Label();
    setFrequencyLabel(); // and position
    contentPanel.addFrequencyLabel(mFrequencyLabel);

    mLinkCkbx = new UCheckBox(this, mLink, true);
    contentPanel.addLinkCkbx(mLinkCkbx);

    mHarmonicsCkbx = new UCheckBox(this, mHarmonics, true);
    contentPanel.addHarmonicsCkbx(mHarmonicsCkbx);
    mHarmonicsLabel = new Label(DRStrings.getString(DRStrings.HARMONICS));
    contentPanel.addHarmonicsLabel(mHarmonicsLabel);

    // Radio Buttons
    mHumRdbtn = new RButton(this, (mMode == DEFAULT_HUM), true);
    contentPanel.addHumRdbtn(mHumRdbtn);
    mHumLabel = new Label(DRStrings.getString(DRStrings.HUM));
    contentPanel.addHumLabel(mHumLabel);

    mRumbleRdbtn = new RButton(this, (mMode == DEFAULT_STEREO), true);
    contentPanel.addRumbleRdbtn(mRumbleRdbtn);
    mRumbleLabel = new Label(DRStrings.getString(DRStrings.RUMBLE) + " - " + Strings.getString(30));
    contentPanel.addRumbleLabel(mRumbleLabel);

    mGeneralRdbtn = new RButton(this, (mMode == DEFAULT_RUMBLE), true);
    contentPanel.addGeneralRdbtn(mGeneralRdbtn);
    mGeneralLabel = new Label(DRStrings.getString(DRStrings.RUMBLE) + " - " + DRStrings.getString(DRStrings.GENERAL));
    contentPanel.addGeneralLabel(mGeneralLabel);

    // Runs after every radio button, check box, label, the display and the settings menu exist,
    // because setModeControls touches them all.
    setModeControls(mMode, mHarmonics);

    if (mSetInitialDefaults)
    {
      setDefaults(false, true, false);
    }
    super.createInterface();
  }

  /**
   * The label setters recompute each label's position as well, since the new text may differ in
   * length.
   */
  protected void setLanguage(String lc)
  {
    mLanguage = lc;

    // Set strings
    Strings.setLanguage(lc);
    DRStrings.setLanguage(lc);

    // Labels
    mMenus.setLanguage(getSoundSetting(), mStatus < 5, mLoop);
    mSettingsGroupLabel.setText(DRStrings.getString(DRStrings.SETTINGS));

    // Buttons
    mPreviewButton.setLabel(DRStrings.getString(DRStrings.PREVIEW));
    mApplyButton.setLabel(DRStrings.getString(DRStrings.APPLY));

    // Controls
    setNoiseFloorLabels();
    setFrequencyLabel();

    // Radio Buttons
    mHumLabel.setText(DRStrings.getString(DRStrings.HUM));
    mHarmonicsLabel.setText(DRStrings.getString(DRStrings.HARMONICS));
    mRumbleLabel.setText(DRStrings.getString(DRStrings.RUMBLE) + " - " + Strings.getString(30));
    mGeneralLabel.setText(DRStrings.getString(DRStrings.RUMBLE) + " - " + DRStrings.getString(DRStrings.GENERAL));

    super.setLanguage(lc);
  }

  /**
   * Preview follows play. With play off, apply is disabled too; with play on, the edit menu
   * follows the apply button's state.
   */
  protected final void enablePlay(boolean enabled)
  {
    super.enablePlay(enabled);
    mPreviewButton.setEnabled(mPlayEnabled);
    if (mPlayEnabled)
      getMenus().enableEditMenu(mApplyButton.isEnabled()); // ApplyButton status
    else
      mApplyButton.setEnabled(false);

  }

  /**
   * Preview is unavailable while playing; finishPlay enables it again.
   */
  protected void processPlayButton()
  {
    mPreviewButton.setEnabled(false);
    super.processPlayButton();
  }

  protected void finishPlay()
  {
    super.finishPlay();
    mPreviewButton.setEnabled(mPlayEnabled);
  }

  public final void setStartMode()
  {
    super.setStartMode();

    // update pushbuttons
    getMenus().disableEditMenu();
    mPreviewButton.setEnabled(false);
    mApplyButton.setEnabled(false);
  }

  // Listeners ///////
  public final void actionPerformed(ActionEvent e)
  {
    // Preview and apply are handled here, and every event, these included, is then passed on to
    // the base class.
    if (e.getSource() == mPreviewButton)
      processPreviewButton();
    else if (e.getSource() == mApplyButton)
      processApplyButton();

    super.actionPerformed(e);
  }

  public final void keyTyped(KeyEvent e)
  {
  }

  /**
   * Only an ALT release matters, and it goes to the display.
   */
  public final void keyReleased(KeyEvent e)
  {
    if (e.getKeyCode() == KeyEvent.VK_ALT)
      mDisplay.processKeyReleased(e);
  }

  /**
   * ALT goes only to the display; any other key goes to the base class.
   */
  public final void keyPressed(KeyEvent e)
  {
    if (e.getKeyCode() == KeyEvent.VK_ALT)
    {
      mDisplay.processKeyPressed(e);
    }
    else
    {
      super.keyPressed(e);
    }
  }

  public final void radioButtonClicked(RButton rdbt)
  {
    if (mResetButtons)
      return; // return if the procedure is called from the setModeControls method

    // switch to the mode of the selected radio button
    if (rdbt == mHumRdbtn)
      setModeControls(DEFAULT_HUM, mHarmonics);
    // Hum keeps the current harmonics choice, while both rumble modes switch harmonics off.
    if (rdbt == mRumbleRdbtn)
      setModeControls(DEFAULT_STEREO, false);
    if (rdbt == mGeneralRdbtn)
      setModeControls(DEFAULT_RUMBLE, false);

    super.radioButtonClicked(rdbt);
  }

  public final void checkBoxChanged(UCheckBox ckbx)
  {
    // update preview button label
    if (ckbx == mLoopCkbx)
    {
      // Only the label during a preview depends on the loop box.
      if (mStatus == PREVIEW)
      {
        if (mLoopCkbx.isSelected())
          mPreviewButton.setLabel("... " + Strings.getString(45));
        else
          mPreviewButton.setLabel(Strings.getString(124));
      }
    }

    // Link
    if (ckbx == mLinkCkbx)
    {
      // Turning the link on copies the left floor to the right slider, and mLink changes only
      // afterwards, so the right slider's stateChanged still sees the old link state; turning it
      // off leaves both values as they are.
      boolean linkSet = mLinkCkbx.isSelected();

      if (linkSet)
      {
        mRNoiseFloorControl.setValue(mLNoiseFloor);
        // The action listener in the slider (stateChanged) unsets the link checkbox
        // Override the setting after stateChanged has been called
        mLinkCkbx.setSelected(linkSet);
      }
      mLink = linkSet;
      setNoiseFloorLabels();
      mSettingsNamed = settingsNamed(mSettingsMenu,
                                     mLNoiseFloor, mRNoiseFloor, mFrequency, mMode, mLink, mHarmonics);

      // changes for batch mode
      if (mCurrentJob != null)
      {
        // transfer settings from GUI to Job settings
        ((UserSetting) mCurrentJob.getIUserSetting()).setLink(mLink);
      }
    }
    // Harmonics
    if (ckbx == mHarmonicsCkbx)
    {
      // The harmonics box changes only the field, the menu match and the job setting; the mode is
      // untouched.
      mHarmonics = mHarmonicsCkbx.isSelected();
      mSettingsNamed = settingsNamed(mSettingsMenu,
                                     mLNoiseFloor, mRNoiseFloor, mFrequency, mMode, mLink, mHarmonics);

      // changes for batch mode
      if (mCurrentJob != null)
      {
        // transfer settings from GUI to Job settings
        ((UserSetting) mCurrentJob.getIUserSetting()).setHarmonics(mHarmonics);
      }
    }
    super.checkBoxChanged(ckbx);
  }

  // Listen to the sliders
  public final void stateChanged(ChangeEvent e)
  {
    // Left Noise Floor
    if (e.getSource() == mLNoiseFloorControl)
    {
      // Fields, labels and logs update on every value, even mid-drag, but the menu match and the
      // job update wait until getValueIsAdjusting is false at the end of the drag.
      int prevLNoiseFloor = mLNoiseFloor;
      mLNoiseFloor = mLNoiseFloorControl.getValue();

      // Update Label if the slider's value has been changed (pressing - + keys or clicking on the slider)
      if (prevLNoiseFloor != mLNoiseFloor)
      {
        // Linked outside stereo mode, the right slider follows the left and its own event writes
        // the right value into the job; for example, at a linked 50/50, dragging left to 60 sets
        // right to 60.
        if (mLink && mMode != DEFAULT_STEREO)
        {
          mRNoiseFloor = mLNoiseFloor;
          mRNoiseFloorControl.setValue(mRNoiseFloor);
        }
        // Logging settings
        if (mLog != null && mStatus == 5)
          logNewSettings();

        setNoiseFloorLabels();
      }
      if (!mLNoiseFloorControl.getValueIsAdjusting())
      {
        mSettingsNamed = settingsNamed(mSettingsMenu,
                                       mLNoiseFloor, mRNoiseFloor, mFrequency, mMode, mLink, mHarmonics);

        // changes for batch mode
        if (mCurrentJob != null)
        {
          // transfer settings from GUI to Job settings
          ((UserSetting) mCurrentJob.getIUserSetting()).setLNoiseFloor(mLNoiseFloor);
        }
      }
    }
    // Right Noise Floor
    if (e.getSource() == mRNoiseFloorControl)
    {
      int prevRNoiseFloor = mRNoiseFloor;
      mRNoiseFloor = mRNoiseFloorControl.getValue();

      // Update Label if the slider's value has been changed (pressing - + keys or clicking on the slider)
      if (prevRNoiseFloor != mRNoiseFloor)
      {
        // A right value that differs from the left clears the link box, as in stereo mode or when
        // the right slider is moved on its own.
        if (mLink && mLNoiseFloor != mRNoiseFloor)
          mLinkCkbx.setSelected(false);

        setNoiseFloorLabels();

        // Logging settings
        if (mLog != null && mStatus == 5)
          logNewSettings();
      }
      if (!mRNoiseFloorControl.getValueIsAdjusting())
      {
        mSettingsNamed = settingsNamed(mSettingsMenu,
                                       mLNoiseFloor, mRNoiseFloor, mFrequency, mMode, mLink, mHarmonics);

        // changes for batch mode
        if (mCurrentJob != null)
        {
          // transfer settings from GUI to Job settings
          ((UserSetting) mCurrentJob.getIUserSetting()).setRNoiseFloor(mRNoiseFloor);
        }
      }
    }
    // Frequency
    if (e.getSource() == mFrequencyControl)
    {
      // Update Label if the slider's value has been changed (pressing - + keys or clicking on the slider)
      int prevFrequency = mFrequency;
      mFrequency = mFrequencyControl.getValue();

      if (prevFrequency != mFrequency)
      {
        setFrequencyLabel();

        // Logging settings
        if (mLog != null && mStatus == 5)
          logNewSettings();
      }
      if (!mFrequencyControl.getValueIsAdjusting())
      {
        // At the end of a frequency drag setModeControls runs again, refreshing the labels,
        // display and menu match and writing the mode to the job.
        setModeControls(mMode, mHarmonics);
        mSettingsNamed = settingsNamed(mSettingsMenu,
                                       mLNoiseFloor, mRNoiseFloor, mFrequency, mMode, mLink, mHarmonics);

        // changes for batch mode
        if (mCurrentJob != null)
        {
          // transfer settings from GUI to Job settings
          ((UserSetting) mCurrentJob.getIUserSetting()).setFrequency(mFrequency);
          ((UserSetting) mCurrentJob.getIUserSetting()).setHarmonics(mHarmonics);
        }
      }
    }
    super.stateChanged(e);
  }

  protected void enableControls(boolean enabled)
  {
    // Disabling greys the labels; enabling makes them black and reapplies the mode, which hides
    // and disables the controls that the current mode doesn't use.
    mSettingsMenu.setEnabled(enabled);
    mMenus.enableSettingsMenu(enabled);
    mHumRdbtn.setEnabled(enabled);
    mRumbleRdbtn.setEnabled(enabled);
    mGeneralRdbtn.setEnabled(enabled);
    mHarmonicsCkbx.setEnabled(enabled);

    if (enabled)
    {
      mRumbleRdbtn.setEnabled(true); // always enable it in controls panel (independent of the file)

      // set label colors to black
      mHumLabel.setForeground(Color.black);
      mHarmonicsLabel.setForeground(Color.black);
      mRumbleLabel.setForeground(Color.black);
      mGeneralLabel.setForeground(Color.black);

      // update the Hum and Rumble rdbts for the mode
      setModeControls(mMode, mHarmonics);

    }
    else
    {
      // set label colors to gray
      mHumLabel.setForeground(Color.gray);
      mHarmonicsLabel.setForeground(Color.gray);
      mRumbleLabel.setForeground(Color.gray);
      mGeneralLabel.setForeground(Color.gray);
    }
  }

  /**
   * processState 5 means running, and every other value means paused.
   */
  public final void setProcessState(int processState, int processCount)
  {
    if (processState == 5) // progress
    {
      if (mStatus != 5)
      {
        mStatus = 5;
        mActionButton.setLabel(Strings.getString(5));
      }

    }
    else
    {
      // A pause reported while aborting is ignored, so neither the status nor the snapshot
      // changes.
      if (mAbortProcess)
        return;

      // The snapshot below is what processActionButton compares on resume.
      mStatus = 6; // paused

      // store current settings
      mLNoiseFloorPrePause = mLNoiseFloor;
      mRNoiseFloorPrePause = mRNoiseFloor;
      mFrequencyPrePause = mFrequency;

      // update display
      mDisplay.setDisplayState(processState, processCount);
      mSoundBar.refresh(true, true);

      // re-enable pause button if Dialog is not displayed
      if (!mPauseForDialog)
      {
        mActionButton.setLabel(Strings.getString(6));
        mMenus.enableStartMenu(true);
        setFocus();
      }
    }
  }

  /**
   * Defaults are checked in hum, stereo, general order, then the named settings in list order;
   * every branch sets mSettings to the selected text. Example: 50/50 at 50 Hz, linked, general
   * mode, no harmonics selects item 2. With no match, item 3 is selected, which
   * populateSettingsMenu makes a separator whenever more than the defaults are listed.
   */
  public final boolean settingsNamed(Choice settingsMenu, int lNoiseFloor, int rNoiseFloor, int frequency,
                                     int mode, boolean link, boolean harmonics)
  {
    // check default settings Menu items
    if (mDefaultHum.sameAs(lNoiseFloor, rNoiseFloor, frequency, mode, link, harmonics))
    {
      settingsMenu.select(0);
      mSettings = settingsMenu.getSelectedItem();
      return true;
    }
    if (mDefaultStereo.sameAs(lNoiseFloor, rNoiseFloor, frequency, mode, link, harmonics))
    {
      settingsMenu.select(1);
      mSettings = settingsMenu.getSelectedItem();
      return true;
    }
    if (mDefaultRumble.sameAs(lNoiseFloor, rNoiseFloor, frequency, mode, link, harmonics))
    {
      settingsMenu.select(2);
      mSettings = settingsMenu.getSelectedItem();
      return true;
    }
    UserSetting setting;
    if (mUserSettings.size() > 0)
    {
      for (int i = 0; i < mUserSettings.size(); i++)
      {
        setting = (UserSetting) mUserSettings.elementAt(i);
        if (setting.sameAs(lNoiseFloor, rNoiseFloor, frequency, mode, link, harmonics))
        {
          settingsMenu.select(setting.getName());
          mSettings = setting.getName();
          return true;
        }
      }
    }
    settingsMenu.select(3);
    mSettings = settingsMenu.getSelectedItem();
    return false;
  }

  /**
   * Labels show 100 minus the slider value in dB, so a slider at 30 reads 70, and the right label
   * adds its own minus sign. In stereo mode the sliders are labelled for L+R and L-R instead of
   * left and right.
   */
  public final void setNoiseFloorLabels()
  {
    if (mMode != DEFAULT_STEREO)
    {
      mLNoiseFloorLabel.setText(DRStrings.getString(DRStrings.NOISE) + Integer.toString(100 - mLNoiseFloor) + " dB (L)");

      if (mLink)
        mRNoiseFloorLabel.setText("-" + Integer.toString(100 - mRNoiseFloor) + " dB (R=L)");
      else
        mRNoiseFloorLabel.setText("-" + Integer.toString(100 - mRNoiseFloor) + " dB (R)");

    }
    else
    {
      mLNoiseFloorLabel.setText(DRStrings.getString(DRStrings.NOISE) + Integer.toString(100 - mLNoiseFloor) + " dB (H=L+R)");
      mRNoiseFloorLabel.setText("-" + Integer.toString(100 - mRNoiseFloor) + " dB (V=L-R)");
    }
    positionLabel(mLNoiseFloorLabel, mLNoiseFloorControl);
    positionLabel(mRNoiseFloorLabel, mRNoiseFloorControl, 15);
  }

  /**
   * Hum mode labels the frequency as a peak; the other modes label it as a limit.
   */
  public final void setFrequencyLabel()
  {
    if (mMode == DEFAULT_HUM)
      mFrequencyLabel.setText(DRStrings.getString(DRStrings.PEAK) + Integer.toString(mFrequency) + " Hz");
    else
      mFrequencyLabel.setText(DRStrings.getString(DRStrings.LIMIT) + Integer.toString(mFrequency) + " Hz");

    positionLabel(mFrequencyLabel, mFrequencyControl);
  }

  // Private Methods ///////
  private void logNewSettings()
  {
    // Needs a Process for the frame count and rate; every caller runs it with one in place, either
    // in progress or when resuming from a pause.
    String modeString;
    if (mMode == DEFAULT_HUM)
      modeString = " hum mode ";
    else if (mMode == DEFAULT_STEREO)
      modeString = " stereo rumble mode ";
    else
      modeString = " general mode ";

    mLog.println("new settings: time " + sample2Time(mProcess.getFrameCount(), getProcess().getFrameRate()) +
                 " name " + mSettings + " left noise " + mLNoiseFloor + " right noise " + mRNoiseFloor + modeString + " frequency " + mFrequency);
  }

  /**
   * Central mode switch: selects the matching radio button, shows or hides the link and harmonics
   * boxes, refreshes the labels and display, and matches the menu.
   */
  private void setModeControls(int mode, boolean harmonics)
  {
    // fall back to the general mode if the stereo rumble mode is disabled
    if (mode == DEFAULT_STEREO && !mRumbleRdbtn.isEnabled())
    {
      // Example: with a mono file, a stored stereo mode 1 becomes general mode 2 with harmonics
      // off.
      mode = DEFAULT_RUMBLE;
      harmonics = false;
    }

    // mResetButtons stays true until the end, so radioButtonClicked ignores callbacks raised by
    // the setSelected calls below.
    mResetButtons = true;
    mMode = mode;
    // The harmonics box follows the argument, which is false for the modes other than hum.
    mHarmonicsCkbx.setSelected(harmonics);

    // Hum shows the link and harmonics boxes; stereo hides the link box, matching the link being
    // unused there; general shows link and hides harmonics.
    if (mMode == DEFAULT_HUM)
    {
      mRumbleRdbtn.setSelected(false);
      mGeneralRdbtn.setSelected(false);
      mHumRdbtn.setSelected(true);
      mHarmonicsCkbx.setVisible(true);
      mHarmonicsCkbx.setEnabled(true);
      mHarmonicsLabel.setVisible(true);
      mLinkCkbx.setVisible(true);
      mLinkCkbx.setEnabled(true);

    }
    else
    {
      mHumRdbtn.setSelected(false);

      if (mMode == DEFAULT_STEREO)
      {
        mGeneralRdbtn.setSelected(false);
        mRumbleRdbtn.setSelected(true);
        mLinkCkbx.setVisible(false);
        mLinkCkbx.setEnabled(false);
      }
      else
      {
        mRumbleRdbtn.setSelected(false);
        mGeneralRdbtn.setSelected(true);
        mLinkCkbx.setVisible(true);
        mLinkCkbx.setEnabled(true);
      }
      mHarmonicsCkbx.setEnabled(false);
      mHarmonicsCkbx.setVisible(false);
      mHarmonicsLabel.setVisible(false);
    }
    // set the labels
    setNoiseFloorLabels();
    setFrequencyLabel(); // set label and position
    mDisplay.repaint();

    // The match runs after mMode is set, so a mode change alone can move the selection from one
    // default to another.
    mSettingsNamed = settingsNamed(mSettingsMenu,
                                   mLNoiseFloor, mRNoiseFloor, mFrequency, mMode, mLink, mHarmonics); // also sets the menu

    // changes for batch mode
    if (mCurrentJob != null)
      ((UserSetting) mCurrentJob.getIUserSetting()).setMode(mMode);

    mResetButtons = false;
  }
}
