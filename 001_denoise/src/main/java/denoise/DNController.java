/*
 * Main controller of a noise-reduction audio editor window. It holds the live reduction settings
 * (noise floor, reduction amount, residual floor, balance and a 15-band noise profile), keeps them
 * in step with their sliders, check boxes and text fields, and passes changes to a running
 * Process. A control change enters through stateChanged, checkBoxChanged or keyReleased and
 * updates the matching field. Where relevant it then calls setParameters on the process, writes
 * the value into the current job's setting, rechecks through settingsNamed which saved setting
 * matches, and logs the change. Preferences are read, with migration from older formats, and
 * written back, and named settings live in child preference nodes. mStatus sequences opening,
 * processing, pausing, previewing and sampling, with snapshots taken at pause and before batch
 * setup; initDefaults must run before createInterface, which uses its arrays and band centres.
 */
package denoise;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Label;
import java.awt.TextField;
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
import selmeria.SettingsDialog;
import selmeria.Strings;
import selmeria.UCheckBox;

/**
 * Extends the shared Controller: most overrides add this application's controls and settings to
 * what the base class does, and call the base method afterwards.
 */
public class DNController extends Controller {
	/**
	 * BUILD is passed to readCommonPreferences, writeCommonPreferences and exportSettings;
	 * readPreferences compares the stored preference number against fixed thresholds to migrate
	 * values written in older formats.
	 */
	public static final int BUILD = 31;
	public static final String SUB_BUILD = "31e";
	public static final String VERSION = "2.8.4";
	public static final String TITLE = "DeNoise " + VERSION + ": ";

	/**
	 * Noise-type codes stored in mNoiseType and the noisetype preference. readPreferences clamps a
	 * stored code into WHITE..USER_DEFINED, and adjustCheckBoxes sets USER_DEFINED whenever the
	 * band sliders match none of the three presets.
	 */
	public static final int WHITE = 0;
	public static final int VINYL = 1;
	public static final int SHELLAC = 2;
	public static final int USER_DEFINED = 3;

	/**
	 * Preset band profiles in dB, indexed 0..14 like mBandCentre. They are filled by initDefaults
	 * from the band centres; being static, all instances share the values computed last.
	 */
	private static int[] sBandNoiseVinyl = new int[15];
	private static int[] sBandNoiseShellac = new int[15];

	/**
	 * Extra mStatus values for a running preview and a requested stop, kept apart from the small
	 * numbered states handled in processActionButton.
	 */
	public static final int PREVIEW = 101;
	public static final int STOP_PREVIEW = 102;

	/**
	 * Sample buffers, each mBufferLength ints, handed to Process when processing starts.
	 * initMainArrays owns the first six and initExtraArrays the six odd ones, which may stay null.
	 */
	private int[] mLsamples, mRsamples;
	private int[] mLoriginal, mRoriginal, mLpreview, mRpreview;
	private int[] mLoddSamples, mRoddSamples;
	private int[] mLoddOriginal, mRoddOriginal, mLoddPreview, mRoddPreview;

	/**
	 * Result of the last settingsNamed call: true when the current values equal a saved user
	 * setting.
	 */
	private boolean mSettingsNamed = true;
	/**
	 * Latent copies are taken by prepareBatchSetup and put back by restoreSettings, so setting up
	 * a batch does not lose the main window's values.
	 */
	private boolean mTrackNoiseLatent, mTrackResidualLatent;
	private int mNoiseFloorLatent, mNoiseReductionLatent, mResidualFloorLatent;
	private int mBalanceLatent;
	private int[] mBandNoiseLatent;
	/**
	 * PrePause copies are taken in setProcessState when the process stops; on resume they are
	 * compared with the live values and restored if the user cancels the change.
	 */
	private boolean mTrackNoisePrePause, mTrackResidualPrePause;
	private int mNoiseFloorPrePause, mNoiseReductionPrePause;
	private int mResidualFloorPrePause, mBalancePrePause;
	private int[] mBandNoisePrePause;

	/**
	 * True only inside setNewNoiseProfile, so the slider handlers skip their own setParameters
	 * calls and one combined update is made at the end.
	 */
	private boolean mResettingNoiseLevels = false;

	/**
	 * Live settings. mNoiseFloor and mResidualFloor hold slider values 20..80 (dB plus 100),
	 * mNoiseReduction 0..26, mBalance and each mBandNoise entry -24..24 (slider value minus 25).
	 */
	private int mNoiseType;
	private boolean mTrackNoise, mTrackResidual;
	private int mNoiseFloor;
	private int mNoiseReduction;
	private int mResidualFloor, mBalance;
	private int[] mBandNoise;
	private boolean mShowSamplesAlert, mTrackNoiseAlert;

	private Label mSettingsGroupLabel;

	private Button mPreviewButton;
	private Button mApplyButton;
	private Button mSampleButton;

	private UCheckBox mWhiteNoiseCkbx;
	private Label mWhiteNoiseLabel;
	private UCheckBox mVinylNoiseCkbx;
	private Label mVinylNoiseLabel;
	private UCheckBox mShellacNoiseCkbx;
	private Label mShellacNoiseLabel;

	private UCheckBox mTrackNoiseCkbx;
	private Label mTrackNoiseLabel;
	private UCheckBox mTrackResidualCkbx;

	private JSlider mNoiseFloorControl;
	private Label mNoiseFloorLabel;

	private JSlider mNoiseReductionControl;
	private Label mNoiseReductionLabel;

	private JSlider mResidualFloorControl;
	private Label mResidualFloorLabel;

	/**
	 * One vertical slider and one text field per band; index i matches mBandCentre[i] and
	 * mBandNoise[i].
	 */
	private JSlider[] mBandNoiseControl;
	private TextField[] mBandNoiseField;

	private JSlider mBalanceControl;
	private TextField mBalanceField;
	private Label mBalanceLabel;

	/**
	 * Band centre frequencies in Hz, built by initDefaults: 80, 120, 180, 270, 410, 620, 930,
	 * 1400, 2100, 3150, 4750, 7100, 10700, 16000, 24000.
	 */
	private int[] mBandCentre;

	// ###############################################################

	public DNController() {
		super(TITLE, true);
	}

	// ###############################################################

	public final Process getProcess() {
		// Casts the base-class process field; callers in this class check mProcess for null before
		// using it.
		return (Process) mProcess;
	}

	public final Menus getMenus() {
		return (Menus) mMenus;
	}

	// ###############################################################

	public static int getBandNoiseVinyl(int band) {
		// band must be 0..14; the arrays are filled by initDefaults.
		return sBandNoiseVinyl[band];
	}

	public static int getBandNoiseShellac(int band) {
		return sBandNoiseShellac[band];
	}

	/**
	 * Converts the slider value to dB: a slider at 50 gives -50.
	 */
	public final int getNoiseFloor() {
		return mNoiseFloor - 100;
	}

	public final boolean getTrackNoise() {
		return mTrackNoise;
	}

	public final boolean getTrackResidual() {
		return mTrackResidual;
	}

	public final int getNoiseReduction() {
		return mNoiseReduction;
	}

	/**
	 * Same conversion as the noise floor: slider 38 gives -62 dB.
	 */
	public final int getResidualFloor() {
		return mResidualFloor - 100;
	}

	public final int getNoiseType() {
		return mNoiseType;
	}

	public final boolean getPauseForDialog() {
		return mPauseForDialog;
	}

	/**
	 * Suppressed while processing is paused for a dialog, whatever the stored flag says.
	 */
	public final boolean getShowSamplesAlert() {
		return (mShowSamplesAlert && !mPauseForDialog);
	}

	public final void setShowSamplesAlert(boolean state) {
		mShowSamplesAlert = state;
	}

	public final int getBalance() {
		return mBalance;
	}

	public final int getBandCentre(int band) {
		return mBandCentre[band];
	}

	public final int getBandNoise(int band) {
		return mBandNoise[band];
	}

	// ###############################################################

	@Override
	public final String getApplicationName() {
		return "DeNoise";
	}

	@Override
	protected final String getApplicationVersion() {
		return VERSION;
	}

	@Override
	protected final String getApplicationBuild() {
		return SUB_BUILD;
	}

	@Override
	protected final String getDefaultAppendString() {
		return "nr";
	}

	@Override
	protected final String getWebsiteURL() {
		return "http://www.audio-tools.example/software_info/denoise.html";
	}

	@Override
	protected final String getUpdateURL() {
		return "http://www.audio-tools.example/downloads/dnv.txt";
	}

	// ###############################################################

	@Override
	protected final void initDefaults() {
		// Default window position and size used by the base class when no stored geometry applies.
		mDefaultLeft = 70;
		mDefaultTop = 40;
		mDefaultWidth = 820;
		mDefaultHeight = 500;

		mBandNoiseControl = new JSlider[15];
		mBandNoiseField = new TextField[15];
		mBandNoise = new int[15];
		mBandCentre = new int[15];
		mBandNoiseLatent = new int[15];
		mBandNoisePrePause = new int[15];

		// calculate geometrically spaced frequencies for centre of bands
		int freq = 80;
		mBandCentre[0] = freq;
		for (int i = 1; i < 15; i++) {
			// Each step multiplies by 1.5, adds 5 and truncates, then snaps to a grid that
			// coarsens with frequency: 930 becomes 1400 and stays 1400 on the 50 Hz grid; 4750
			// becomes 7130 and snaps to 7100 on the 100 Hz grid.
			freq = (int) (freq * 1.5 + 5.0);
			if (freq < 1000) {
				// Below 1 kHz the value is truncated to tens (125 gives 120); the later branches
				// add a bias before dividing, so values near the next grid point move up to it
				// (16055 plus 495 gives 16000, 24005 gives 24000).
				freq = ((freq / 10) * 10);
			} else if (freq < 5000) {
				freq = ((freq + 20) / 50) * 50;
			} else if (freq < 15000) {
				freq = ((freq + 45) / 100) * 100;
			} else {
				freq = ((freq + 495) / 1000) * 1000;
			}
			mBandCentre[i] = freq;
		}

		for (int i = 0; i < 15; i++) {
			mBandNoise[i] = 0;
			// freq is reused as an extra dB offset. Vinyl adds 0 for bands 0..7 and then 1..7;
			// shellac adds -5 up to band 7, rising to +2 at band 14. getBandNoise reads
			// mBandCentre, so the centres must exist before this loop.
			freq = Math.max(i - 7, 0);
			// Band 0 at 80 Hz: the high-pass term is 10*log10(1+(50/80)^2) = 1.43 dB, the knee
			// term 10*log10(1+(500.5/80)^2) = 16.04 dB and the low-pass term about 0.01 dB, so
			// 16.03 - 1.43 = 14.6 rounds to 15, and vinyl band 0 is 15.
			sBandNoiseVinyl[i] = getBandNoise(i, 50.0, 500.5, 2125.0) + freq;
			freq = Math.max(i - 12, -5);
			// The 1e10 low-pass corner makes that term vanish and a high-pass corner of 1 Hz is
			// almost nothing; band 0 gives about 16.03, rounded to 16, plus -5 = 11.
			sBandNoiseShellac[i] = getBandNoise(i, 1.0, 500.0, 1.0e10) + freq;
		}
	}

	// --------------------------------

	@SuppressWarnings("unchecked")
	protected final boolean initMainArrays() {
		// Returns true only when all six main buffers were allocated. Every buffer, the odd ones
		// included, is dropped first, so after a successful call initExtraArrays has to run again
		// if the odd buffers are needed.
		boolean memOK = false;

		mLsamples = mRsamples = null;
		mLoriginal = mRoriginal = mLpreview = mRpreview = null;
		mLoddSamples = mRoddSamples = null;
		mLoddOriginal = mRoddOriginal = mLoddPreview = mRoddPreview = null;
		// References are cleared and a collection requested before allocating, so buffers of an
		// earlier length need not be held alongside the new ones.
		System.gc();

		try {
			mLsamples = new int[mBufferLength];
			mRsamples = new int[mBufferLength];
			mLoriginal = new int[mBufferLength];
			mRoriginal = new int[mBufferLength];
			mLpreview = new int[mBufferLength];
			mRpreview = new int[mBufferLength];

			memOK = true;
		} catch (Error e) {
			// Any Error, such as OutOfMemoryError for a large mBufferLength, leaves all twelve
			// references null and the method returns false; partly allocated arrays are not kept.
			mLsamples = mRsamples = null;
			mLoriginal = mRoriginal = mLpreview = mRpreview = null;
			mLoddSamples = mRoddSamples = null;
			mLoddOriginal = mRoddOriginal = mLoddPreview = mRoddPreview = null;
			System.gc();
		}

		return memOK;
	}

	protected final boolean initExtraArrays() {
		// Only mLoddSamples is checked: this method and initMainArrays always allocate or clear
		// the six odd buffers together, so one stands for all.
		if (mLoddSamples != null) {
			return true;
		}

		boolean memOK = false;

		try {
			mLoddSamples = new int[mBufferLength];
			mRoddSamples = new int[mBufferLength];
			mLoddOriginal = new int[mBufferLength];
			mRoddOriginal = new int[mBufferLength];
			mLoddPreview = new int[mBufferLength];
			mRoddPreview = new int[mBufferLength];
			
			memOK = true;
		} catch (Error e) {
			// On failure the main buffers stay allocated; only the odd set is dropped and false is
			// returned.
			mLoddSamples = mRoddSamples = null;
			mLoddOriginal = mRoddOriginal = mLoddPreview = mRoddPreview = null;
			System.gc();
		}

		return memOK;
	}

	// ###############################################################

	// overrides method in Controller
	@SuppressWarnings("unchecked")
	public final IUserSetting getSettingByName(String settingName) {
		// Linear search in list order: with two settings of the same name the first wins, and null
		// comes back when no setting has that name.
		UserSetting setting;

		for (int i = 0; i < getUserSettingsCount(); i++) {
			setting = (UserSetting) getUserSettingsAt(i);
			if (setting.getName().equals(settingName)) {
				return setting;
			}
		}

		return null;
	}

	// --------------------------------

	protected final void readPreferences() {
		int userPrefsVersion;
		Preferences subnode;
		String[] childrenNodes;
		UserSetting setting;
		int i;

		// All preferences live under the node for this class's package.
		mPrefs = Preferences.userNodeForPackage(DNController.class);

		if (isWindows()) {
			try {
				// A failure to set the look and feel is ignored and the default one stays.
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows."
						+ "WindowsLookAndFeel");
			} catch (Exception e) {
				// nothing to do
			}
		}

		// Returns the preference format number stored by an earlier run; the branches below use it
		// to convert values written in older formats.
		userPrefsVersion = readCommonPreferences(20, BUILD,
				"denoise.DNController");

		// Keys that are no longer read are deleted so the store keeps no stale entries.
		mPrefs.remove("appendns");
		mPrefs.remove("32bitalert");
		mPrefs.remove("trackprofile");
		mPrefs.remove("regprintcount");

		// A missing key gives USER_DEFINED; codes outside 0..3 are clamped into range.
		mNoiseType = limitValue(mPrefs.getInt("noisetype", USER_DEFINED),
				WHITE, USER_DEFINED);

		mTrackNoise = mPrefs.getBoolean("tracknoise", false);

		// Residual tracking is only read while noise tracking is on, matching checkBoxChanged,
		// which clears and disables the residual box when noise tracking is turned off.
		if (mTrackNoise) {
			mTrackResidual = mPrefs.getBoolean("trackresidual", false);
		} else {
			mTrackResidual = false;
		}

		mNoiseFloor = mPrefs.getInt("noisefloor", 50);
		// Older formats stored the floor 3 lower, so 47 read from them becomes 50 before the clamp
		// to 20..80.
		if (userPrefsVersion < 24) {
			mNoiseFloor += 3;
		}
		mNoiseFloor = limitValue(mNoiseFloor, 20, 80);

		// Only one of the pair is read and the other is derived. Tracking: residual 38 with floor
		// 50 gives reduction 12. Otherwise reduction 12 with floor 50 gives residual 38, while
		// floor 25 gives 13, which is clamped up to 20.
		if (mTrackResidual) {
			mResidualFloor = limitValue(mPrefs.getInt("residualfloor", 38),
					20, 80);
			mNoiseReduction = limitValue(mNoiseFloor - mResidualFloor, 0, 26);
		} else {
			mNoiseReduction = limitValue(mPrefs.getInt("noisereduction", 12),
					0, 26);
			mResidualFloor = limitValue(mNoiseFloor - mNoiseReduction, 20, 80);
		}

		// Formats 21..23 stored balance offset by 21 with range -20..20, so a stored 25 becomes 4;
		// formats up to 20 had no balance and it resets to 0.
		if (userPrefsVersion > 23) {
			mBalance = limitValue(mPrefs.getInt("balance", 0), -24, 24);
		} else if (userPrefsVersion > 20) {
			mBalance = limitValue(mPrefs.getInt("balance", 21) - 21, -20, 20);
		} else {
			mBalance = 0;
		}

		for (i = 0; i < 15; i++) {
			// Old band keys used a dash and the same offset of 21; each is read, converted and
			// removed, and writePreferences later stores the dashless key.
			if (userPrefsVersion > 23) {
				mBandNoise[i] = limitValue(mPrefs.getInt("bandnoise" + i, 0),
						-24, 24);
			} else {
				mBandNoise[i] = limitValue(mPrefs.getInt("bandnoise-" + i, 21) - 21,
						-20, 20);
				mPrefs.remove("bandnoise-" + i);
			}
		}

		// a preset noise type must match the stored band profile
		if (mNoiseType == VINYL && mBandNoise[5] != getBandNoiseVinyl(5)) {
			// Only band 5 is compared; a mismatch there turns the stored preset type into
			// USER_DEFINED.
			mNoiseType = USER_DEFINED;
		}
		if (mNoiseType == SHELLAC && mBandNoise[5] != getBandNoiseShellac(5)) {
			mNoiseType = USER_DEFINED;
		}

		// Name of the last current setting; the default equals the separator label that
		// populateSettingsMenu adds.
		mSettings = mPrefs.get("settings", "---");

		mShowSamplesAlert = mPrefs.getBoolean("samplesalert", true);
		mTrackNoiseAlert = mPrefs.getBoolean("tracknoisealert", true);

		// read user settings
		try {
			// Each child node is one saved setting, with the node name as the setting name. An
			// exception ends the loop but keeps the settings already added.
			childrenNodes = mPrefs.childrenNames();
			if (childrenNodes.length > 0) {
				// there are user-defined settings
				for (i = 0; i < childrenNodes.length; i++) {
					subnode = mPrefs.node(childrenNodes[i]);
					setting = new UserSetting(childrenNodes[i]);
					setting.readSetting(subnode, userPrefsVersion);
					mUserSettings.addElement(setting);
				}
			}
		} catch (Exception e) {
			// ignore exception
		}

		// write preferences to the backing store
		try {
			// Flushing here stores the key removals and conversions made above even if
			// writePreferences never runs.
			mPrefs.flush();
		} catch (Exception e) {
			// ignore exception
		}

		DNStrings.setLanguage(mLanguage);
	}

	// --------------------------------

	protected void writePreferences() {
		Preferences subnode;
		UserSetting setting;
		int i;
		String subnodePath;

		// Values are written in the current form (dashless bandnoise keys, balance and bands
		// without offset), the form readPreferences expects for format numbers above 23.
		mPrefs.putInt("noisetype", mNoiseType);
		mPrefs.putBoolean("tracknoise", mTrackNoise);
		mPrefs.putBoolean("trackresidual", mTrackResidual);
		mPrefs.putInt("noisefloor", mNoiseFloor);
		mPrefs.putInt("noisereduction", mNoiseReduction);
		mPrefs.putInt("residualfloor", mResidualFloor);
		mPrefs.putInt("balance", mBalance);
		for (i = 0; i < 15; i++) {
			mPrefs.putInt("bandnoise" + i, mBandNoise[i]);
		}
		mPrefs.put("settings", mSettings);

		mPrefs.putBoolean("samplesalert", mShowSamplesAlert);
		mPrefs.putBoolean("tracknoisealert", mTrackNoiseAlert);

		// write user settings
		if (mUserSettings.size() > 0) {
			// Setting nodes are addressed by absolute path, so each name is resolved with this
			// node's path as prefix.
			subnodePath = mPrefs.absolutePath() + "/";

			for (i = 0; i < mUserSettings.size(); i++) {
				setting = (UserSetting) mUserSettings.elementAt(i);
				// A setting that can't be written (an imported name that is no node name) is
				// skipped, and the others are still written.
				try {
					subnode = mPrefs.node(subnodePath + setting.getName());
					setting.writeSetting(subnode);
				} catch (Exception e) {
					// ignore exception
				}
			}

			subnodePath = null;
		}

		// BUILD goes along with the common settings that the base class writes.
		writeCommonPreferences(BUILD, true);
	}

	// --------------------------------

	// populate settings menu with current settings
	protected final void populateSettingsMenu(Choice settingssMenu,
			boolean allowEdit) {
		// Rebuilt from scratch: saved setting names first in list order, then, only when editing
		// is allowed, the fixed command items. processSettingsMenu and settingsNamed find entries
		// by counting from the end, so adding or reordering trailing items shifts those positions.
		settingssMenu.removeAll();

		if (getUserSettingsCount() > 0) {
			for (int i = 0; i < getUserSettingsCount(); i++) {
				UserSetting userSettings = (UserSetting) getUserSettingsAt(i);
				settingssMenu.addItem(userSettings.getName());
			}
		}

		if (allowEdit) {
			settingssMenu.addItem("---");
			settingssMenu.addItem(Strings.getString(198));
			settingssMenu.addItem(Strings.getString(199));
			settingssMenu.addItem("---");
			settingssMenu.addItem(Strings.getString(52));
			// Menus appends further items after the five above, so the final positions of the
			// trailing entries also depend on it.
			getMenus().populateSettingsMenu(settingssMenu, getUserSettingsCount());
		}
	}

	// ###############################################################

	// overrides method in Controller
	protected final void finishProcessing(int sampleCount, int endMessage,
			int errorMessage) {
		String logString;

		// Nothing is logged without a log; an aborted run records only the file name.
		if (mLog != null) {
			if (mAbortProcess) {
				mLog.println("aborted: "
						+ mCurrentJob.getIOStream().getFileName());
			} else {
				logString = "finished: "
						+ mCurrentJob.getIOStream().getFileName();
				logString += " time " + currentTime();
				// Elapsed time in whole seconds, rounded: 2499 ms gives 2, 2500 ms gives 3.
				// mStartTime is set at start only when a log exists, which is the only case that
				// reads it here.
				logString += " elapsed time "
						+ ((((new Date()).getTime()) - mStartTime + 500) / 1000);
				logString += " sec samples: " + sampleCount;
				mLog.println(logString);
			}
		}

		super.finishProcessing(sampleCount, endMessage, errorMessage);
	}

	// ###############################################################

	// overrides method in Controller
	@SuppressWarnings("unchecked")
	protected final void saveUserSetting(String name) {
		// Appended without checking for an existing setting of the same name; getSettingByName and
		// settingsNamed then find the earlier one first.
		UserSetting newSetting = new UserSetting(name);
		newSetting.updateSetting(mNoiseType, mTrackNoise, mTrackResidual,
				mNoiseFloor, mNoiseReduction, mResidualFloor, mBalance,
				mBandNoise);
		mUserSettings.addElement(newSetting);

		mSettings = name;
	}

	// --------------------------------

	// overrides method in Controller
	protected final void updateUserSetting(IUserSetting updateSetting) {
		// Overwrites the given setting with the live values and makes its name current.
		UserSetting setting = (UserSetting) updateSetting;

		setting.updateSetting(mNoiseType, mTrackNoise, mTrackResidual,
				mNoiseFloor, mNoiseReduction, mResidualFloor, mBalance,
				mBandNoise);

		mSettings = setting.getName();
	}

	// ###############################################################

	// overrides method in Controller
	protected final void processActionButton() {
		int i;
		UserSetting iUserSetting;
		String logString;

		// mStatus selects the branch: 1 opens files, 3 starts processing, 5 pauses, and 6, 7 or
		// PREVIEW resume; each branch moves the status on, and other values do nothing here.
		if (mStatus == 1) {
			// Open
			mStatus = 2;

			if (mLog != null) {
				mLog.println("----");
			}

			boolean foundFile = false;

			// A new stream for each open; it is kept only if a file was found.
			IOStream iOStream = new IOStream(this);

			// Without a dropped file the stream asks for the files itself; a dropped file is
			// opened directly.
			if (mDragAndDropFile == null) {
				// try to obtain input and output file(s)
				foundFile = iOStream.openSoundFiles(mSameFolder);
			} else {
				foundFile = iOStream.openSoundFiles(mDragAndDropFile,
						mSameFolder, false);

				if (foundFile && mShowFilePathAlert) {
					// check destination folder and show alert if necessary
					int response = (new Alert(this, Strings
							.getString(153)
							+ shortenString(iOStream.getOutputPath()), true))
							.getDialogResponse();

					// A set 8 bit in the reply turns this alert off for later drops, as the same
					// bit does for the tracking alert in checkBoxChanged.
					if ((response & 8) != 0) {
						mShowFilePathAlert = false;
					}
				}
			}

			if (foundFile) {
				// open single file dialog
				mCurrentJob = new Job(iOStream);

				// create a user setting for each job in case 'batch' button is
				// pressed
				UserSetting defaultSetting = new UserSetting("",
						mNoiseType, mTrackNoise, mTrackResidual,
						mNoiseFloor, mNoiseReduction, mResidualFloor,
						mBalance, mBandNoise);
				// The job carries an unnamed copy of the current values; later control changes
				// write into this copy, and starting reads it back.
				mCurrentJob.addIUserSetting(defaultSetting);

				addToJobList(mCurrentJob);

				setStartMode();

				// set batch mode flag false
				mBatchMode = false;

				setWindowTitle(iOStream);

				mDisplay.resetDisplay();
			} else {
				// dialog cancelled by user
				iOStream = null;
				// Cancelled: back to status 1 so the action button opens again.
				mStatus = 1;
			}

			// The dropped file is consumed whether or not it opened.
			mDragAndDropFile = null;

			toFront();
			mDisplay.requestFocus();
		}

		else if (mStatus == 3) {
			// Play / Start processing

			mStatus = 4;

			// fetch save settings for current job
			mCurrentJob = getJobAt(0);
			// Only the first job in the list is processed here.
			iUserSetting = (UserSetting) mCurrentJob.getIUserSetting();

			// Settings saved with the job override the current ones when processing starts;
			// setting the sliders keeps controls and fields in step. The fields are set first, so
			// the slider handlers see no change: the labels and balance field are set below.
			mTrackNoise = iUserSetting.getTrackNoise();
			mTrackResidual = iUserSetting.getTrackResidual();
			mNoiseFloor = iUserSetting.getNoiseFloor();
			mNoiseReduction = iUserSetting.getNoiseReduction();
			mResidualFloor = iUserSetting.getResidualFloor();
			mBalance = iUserSetting.getBalance();

			// A tracking box that changes derives one of the pair from the other; the job's own pair
			// is kept.
			int reduction = mNoiseReduction, residual = mResidualFloor;
			mTrackNoiseCkbx.setSelected(mTrackNoise);
			mTrackResidualCkbx.setSelected(mTrackResidual);
			mNoiseReduction = reduction;
			mResidualFloor = residual;

			mNoiseFloorControl.setValue(mNoiseFloor);
			mNoiseReductionControl.setValue(mNoiseReduction);
			mResidualFloorControl.setValue(mResidualFloor);
			setNoiseFloorLabel();
			setNoiseReductionLabel();
			setResidualFloorLabel();

			// Balance and band sliders use the +25 offset. mBandNoise is not set from the job, so
			// each band slider that moves makes its handler update mBandNoise, its field, the job
			// copy and the preset boxes.
			mBalanceControl.setValue(mBalance + 25);
			mBalanceField.setText(Integer.toString(mBalance));
			for (i = 0; i < 15; i++) {
				mBandNoiseControl[i].setValue(iUserSetting.getBandNoise(i) + 25);
			}

			// mNoiseType is not read from the job setting; it stays as before unless a band change
			// made adjustCheckBoxes derive it.
			mSettingsNamed = settingsNamed(mSettingsMenu, mNoiseType,
					mTrackNoise, mTrackResidual, mNoiseFloor, mNoiseReduction,
					mResidualFloor, mBalance, mBandNoise);

			if (mLog != null) {
				// mStartTime is set only when logging, matching its only reader in
				// finishProcessing.
				mStartTime = (new Date()).getTime();
				logString = "start processing: "
						+ mCurrentJob.getIOStream().getFileName();
				logString += " time " + currentTime();
				logString += " settings:";
				logString += " name " + mSettings;
				// The log gives both floors in dB (value minus 100) and the other values as
				// stored.
				logString += " floor " + (iUserSetting.getNoiseFloor() - 100);
				logString += " balance " + iUserSetting.getBalance();
				logString += " reduction " + iUserSetting.getNoiseReduction();
				logString += " residual floor "
						+ (iUserSetting.getResidualFloor() - 100);
				logString += " " + iUserSetting.getBandNoise(0);
				logString += " " + iUserSetting.getBandNoise(1);
				logString += " " + iUserSetting.getBandNoise(2);
				logString += " " + iUserSetting.getBandNoise(3);
				logString += " " + iUserSetting.getBandNoise(4);
				logString += " " + iUserSetting.getBandNoise(5);
				logString += " " + iUserSetting.getBandNoise(6);
				logString += " " + iUserSetting.getBandNoise(7);
				logString += " " + iUserSetting.getBandNoise(8);
				logString += " " + iUserSetting.getBandNoise(9);
				logString += " " + iUserSetting.getBandNoise(10);
				logString += " " + iUserSetting.getBandNoise(11);
				logString += " " + iUserSetting.getBandNoise(12);
				logString += " " + iUserSetting.getBandNoise(13);
				logString += " " + iUserSetting.getBandNoise(14);

				mLog.println(logString);
			}

			setWindowTitle(mCurrentJob.getIOStream());

			mMenus.setStartLabel(false);
			mMenus.enableStartMenu(false);
			mDisplay.resetDisplay();
			mAbortButton.setEnabled(true);

			// All twelve buffers are handed over; the odd ones are null when initExtraArrays was
			// not called or failed.
			mProcess = new Process(this, mCurrentJob.getIOStream(), mDisplay,
					mSoundBar, mLsamples, mRsamples, mLoriginal, mRoriginal,
					mLpreview, mRpreview, mLoddSamples, mRoddSamples,
					mLoddOriginal, mRoddOriginal, mLoddPreview, mRoddPreview);
			mProcess.start();
		}

		else if (mStatus == 5) {
			// Pause
			mPauseProcess = true;
			// mStatus is left as it is here; setProcessState moves it to 6 when called with any
			// status other than 5.
			setFocus();
		}

		else if (mStatus == 6 || mStatus == 7
				|| mStatus == DNController.PREVIEW) {
			// Resume, Pause, Edit / Play / Preview / Stop preview

			if (mPlayButton.isEnabled() && mStatus == 7) {
				// An active play (status 7) or preview is first passed to its own button handler;
				// for a preview that sets STOP_PREVIEW.
				processPlayButton();
			}

			if (mPreviewButton.isEnabled() && mStatus == DNController.PREVIEW) {
				processPreviewButton();
			}

			// disable menu start item
			mMenus.enableStartMenu(false);
			// The pause flag is cleared before the settings check, while the process itself is
			// only unlocked at the end of this branch.
			mPauseProcess = false;

			// check if settings change on pause
			boolean settingsChanged = (mTrackNoisePrePause != mTrackNoise
					|| mTrackResidualPrePause != mTrackResidual
					|| mNoiseFloorPrePause != mNoiseFloor
					|| mNoiseReductionPrePause != mNoiseReduction
					|| mResidualFloorPrePause != mResidualFloor
					|| mBalancePrePause != mBalance);
			// Any band that differs from its pause-time copy counts as a change; the copies come
			// from setProcessState.
			for (i = 0; i < 15; i++) {
				if (mBandNoisePrePause[i] != mBandNoise[i]) {
					settingsChanged = true;
				}
			}

			// check if noise values have changed
			if (settingsChanged) {
				// ask the user if he really wants to edit them
				int response = (new Alert(this,
						DNStrings.getString(DNStrings.DLG_KEEP_NEW),
						Strings.getString(121),
						Strings.getString(122), false))
						.getDialogResponse();

				// A set 4 bit marks the cancel choice; any other reply keeps the new values.
				if ((response & 4) != 0) {
					// user selected Cancel on alert dialog
					// restore noise settings from those in use when pause
					// button was clicked
					mTrackNoiseCkbx.setSelected(mTrackNoisePrePause);
					mTrackResidualCkbx.setSelected(mTrackResidualPrePause);
					// Restoring through the controls lets their handlers refresh labels, text
					// fields, the job copy and the preset boxes; the floor and pair sliders come
					// after the tracking boxes, so values a box derives are overwritten by the
					// saved ones.
					mNoiseFloorControl.setValue(mNoiseFloorPrePause);
					mNoiseReductionControl.setValue(mNoiseReductionPrePause);
					mResidualFloorControl.setValue(mResidualFloorPrePause);
					mBalanceControl.setValue(mBalancePrePause + 25);
					for (i = 0; i < 15; i++) {
						mBandNoiseControl[i].setValue(mBandNoisePrePause[i] + 25);
					}
					mSettingsNamed = settingsNamed(mSettingsMenu, mNoiseType,
							mTrackNoise, mTrackResidual, mNoiseFloor,
							mNoiseReduction, mResidualFloor, mBalance,
							mBandNoise);
				} else {
					// log the new settings if required
					if (mLog != null) {
						logNewSettings();
					}
				}
			}

			getMenus().disableEditMenu();
			// Preview, apply, play and sample are switched off for the resumed run, and the edit
			// menu with them.
			mPreviewButton.setEnabled(false);
			mApplyButton.setEnabled(false);
			mPlayButton.setEnabled(false);
			mSampleButton.setEnabled(false);
			mAutoScaleCkbx.setSelected(true);

			// check if process has already completed
			if (mProcess != null) {
				// ensure process is unlocked
				mProcess.unLock();
			}
		}
	}

	// ###############################################################

	protected final void processPreviewButton() {
		// A preview starts only from status 6 with playable samples. A click during a preview only
		// requests a stop by changing the status; finishPreview re-enables the controls later.
		if (mStatus == 6) {
			if (mPlayEnabled) {
				// disable start button while playing
				mActionButton.setEnabled(false);
				// disable mixer listener
				mMenus.enableMixerSettingsItem(false);
				mSampleButton.setEnabled(false);
				mApplyButton.setEnabled(false);
				mPlayButton.setEnabled(false);
				// show the stop label on the preview button
				if (mLoop) {
					// The label depends on looping and is also switched by checkBoxChanged when
					// the loop box changes during a preview.
					mPreviewButton.setLabel("... "
							+ Strings.getString(45));
				} else {
					mPreviewButton
							.setLabel(Strings.getString(124));
				}
				getMenus().setPreviewItem(false);
				mAbortButton.setEnabled(false);

				// set status
				mStatus = DNController.PREVIEW;

				// start thread to update sound bar while playing
				new PreviewTracker(this, getProcess(), mSoundBar,
						mCurrentJob.getIOStream().getSampleRate()).start();
			}
		} else if (mStatus == DNController.PREVIEW) {
			// stop preview
			mStatus = DNController.STOP_PREVIEW;
		}
	}

	// --------------------------------

	protected final void finishPreview(boolean stopped) {
		// A status of 5 set meanwhile is kept; otherwise the window returns to status 6.
		if (mStatus != 5) {
			mStatus = 6;
		}
		mActionButton.setEnabled(true);
		mMenus.enableMixerSettingsItem(mAudioOpen);
		// Sampling, play and preview come back according to mPlayEnabled.
		mSampleButton.setEnabled(mPlayEnabled);
		// Apply and the edit menu are offered only if the preview was not stopped before its
		// end.
		mApplyButton.setEnabled(!stopped);
		getMenus().enableEditMenu(!stopped);
		mPlayButton.setEnabled(mPlayEnabled);
		mPreviewButton.setEnabled(mPlayEnabled);
		mPreviewButton.setLabel(DNStrings.getString(DNStrings.PREVIEW));
		getMenus().setPreviewItem(true);
		mAbortButton.setEnabled(true);
		repaint();
	}

	// ###############################################################

	public final void processApplyButton() {
		// Commits the previewed result in the process and disables Apply until another preview
		// ends without being stopped.
		getProcess().commitPreview();
		mApplyButton.setEnabled(false);
	}

	// ###############################################################

	public final void processSampleButton() {
		// Without playable samples only an alert is shown. Otherwise the sample button is
		// relabelled and disabled until finishSampleNoise restores it, and a tracker thread runs
		// the sampling.
		if (mPlayEnabled) {
			// disable start button while playing
			mActionButton.setEnabled(false);
			// disable mixer listener
			mMenus.enableMixerSettingsItem(false);
			mSampleButton.setLabel(DNStrings.getString(DNStrings.SAMPLING));
			mSampleButton.setEnabled(false);
			mPlayButton.setEnabled(false);

			// start thread to update sound bar while playing
			new SampleTracker(this, getProcess(), mSoundBar,
					mCurrentJob.getIOStream().getSampleRate()).start();

		} else {
			// samples not available
			new Alert(this, Strings.getString(151), false);
		}
	}

	// --------------------------------

	public final void finishSampleNoise() {
		mActionButton.setEnabled(true);
		mMenus.enableMixerSettingsItem(mAudioOpen);
		mPreviewButton.setEnabled(mPlayEnabled);
		mPlayButton.setEnabled(mPlayEnabled);
		mSampleButton.setLabel(DNStrings.getString(DNStrings.SAMPLE_NOISE));
		mSampleButton.setEnabled(mPlayEnabled);
		repaint();
	}

	// ###############################################################

	// set noise floor - return true if value changed
	public final boolean setNoiseFloor(int noiseFloor) {
		// noiseFloor is in dB: -45 moves the slider to 55, and stateChanged then updates
		// mNoiseFloor and the labels. Returns false when the slider already holds that value, so
		// no update follows.
		if (mNoiseFloorControl.getValue() != 100 + noiseFloor) {
			mNoiseFloorControl.setValue(100 + noiseFloor);
			return true;
		}
		return false;
	}

	// set balance - return true if value changed
	public final boolean setBalance(int balance) {
		// balance uses the same +25 slider offset as the band sliders: 3 becomes 28.
		if (mBalanceControl.getValue() != balance + 25) {
			mBalanceControl.setValue(balance + 25);
			return true;
		}
		return false;
	}

	// set all noise related settings
	public final boolean setNewNoiseProfile(int noiseFloor, int[] bandNoise,
			int balance, boolean autoTurned) {
		boolean settingsChanged = false;
		int i;

		// Set around the slider writes so that each stateChanged skips its own setParameters call;
		// one call follows below when anything changed.
		mResettingNoiseLevels = true;

		if (setNoiseFloor(noiseFloor)) {
			settingsChanged = true;
		}

		if (setBalance(balance)) {
			settingsChanged = true;
		}

		for (i = 0; i < 15; i++) {
			// bandNoise must hold at least 15 values in the same dB scale as mBandNoise.
			if (mBandNoiseControl[i].getValue() != bandNoise[i] + 25) {
				settingsChanged = true;
				mBandNoiseControl[i].setValue(bandNoise[i] + 25);
			}
		}

		mResettingNoiseLevels = false;

		if (settingsChanged) {
			mSettingsNamed = settingsNamed(mSettingsMenu, mNoiseType,
					mTrackNoise, mTrackResidual, mNoiseFloor, mNoiseReduction,
					mResidualFloor, mBalance, mBandNoise);

			// While previewing the process is left untouched; the sliders still hold the new
			// values.
			if (mProcess != null && mStatus != DNController.PREVIEW) {
				// only update if there is a process running
				// allow an update with a new settings even if paused
				getProcess().setParameters(true, autoTurned);
				mDisplay.repaint();
			}
		}

		// Returns whether the values match a saved setting; if nothing changed this is the result
		// of the previous check.
		return mSettingsNamed;
	}

	// ###############################################################

	// detect change of settings from settings menu
	// overrides method in Controller
	protected final void processSettingsMenu() {
		UserSetting userSettings = null;
		boolean dialogPause;

		// Command items are found by their position counted from the end of the menu, following
		// the order built by populateSettingsMenu; any other item is looked up by name.
		int items = mSettingsMenu.getItemCount();
		int item = mSettingsMenu.getSelectedIndex();

		// get selected setting

		// check for "import"
		if (item == items - 4) {
			toFront();
			// When pauseForDialog returns true, processActionButton runs after the dialog, and in
			// the stopped states it takes the resume path.
			dialogPause = pauseForDialog();

			importSettings();

			if (dialogPause) {
				processActionButton();
			}
		}

		// check for "export"
		else if (item == items - 3 && getUserSettingsCount() > 0) {
			// Export is offered only when there are saved settings to export.
			toFront();
			dialogPause = pauseForDialog();

			exportSettings(BUILD);

			if (dialogPause) {
				processActionButton();
			}
		}

		// check for settings dialog
		else if (item == items - 1) {
			toFront();
			dialogPause = pauseForDialog();

			new SettingsDialog(this, mSettings, 0);
			// Cleared right after the dialog so getShowSamplesAlert and setProcessState act
			// normally again.
			mPauseForDialog = false;

			// update the settings menu
			populateSettingsMenu(mSettingsMenu, true);
			// The dialog may rename or delete settings, so the menu is rebuilt and the old name
			// reselected if it still exists; otherwise mSettings becomes whatever item is selected
			// then.
			for (int i = 0; i < mSettingsMenu.getItemCount(); i++) {
				if (mSettings.equals(mSettingsMenu.getItem(i))) {
					mSettingsMenu.select(mSettings);
					break;
				}
			}

			mSettings = mSettingsMenu.getSelectedItem();

			if (dialogPause) {
				processActionButton();
			}
		}

		else {
			// Separators and command labels give null here, so nothing is applied.
			userSettings = (UserSetting) getSettingByName(mSettingsMenu
					.getSelectedItem());
		}

		// if settings have been selected from one of the saved settings
		// change settings
		if (userSettings != null) {

			// Applied through the controls so every handler updates its field, label and the
			// process. The tracking boxes come before the sliders so the stored pair wins over
			// derived values, and adjustCheckBoxes below recomputes mNoiseType from the band
			// sliders.
			mSettings = userSettings.getName();
			mNoiseType = userSettings.getNoiseType();
			mTrackNoiseCkbx.setSelected(userSettings.getTrackNoise());
			mTrackResidualCkbx.setSelected(userSettings.getTrackResidual());
			mNoiseFloorControl.setValue(userSettings.getNoiseFloor());
			mNoiseReductionControl.setValue(userSettings.getNoiseReduction());
			mResidualFloorControl.setValue(userSettings.getResidualFloor());
			mBalanceControl.setValue(userSettings.getBalance() + 25);
			for (int i = 0; i < 15; i++) {
				mBandNoiseControl[i].setValue(userSettings.getBandNoise(i) + 25);
			}

			// check preset channels settings
			adjustCheckBoxes();

			// The job copy is written after the controls have settled, so it stores the values the
			// handlers left.
			if (mCurrentJob != null) {
				// if mCurrentJob is null, we are not looking at a job so can't
				// change setting
				UserSetting iUserSetting = (UserSetting) mCurrentJob
						.getIUserSetting();
				iUserSetting.setNoiseType(mNoiseType);
				iUserSetting.setTrackNoise(mTrackNoise);
				iUserSetting.setTrackResidual(mTrackResidual);
				iUserSetting.setNoiseFloor(mNoiseFloor);
				iUserSetting.setNoiseReduction(mNoiseReduction);
				iUserSetting.setResidualFloor(mResidualFloor);
				iUserSetting.setBalance(mBalance);
				for (int i = 0; i < 15; i++) {
					iUserSetting.setBandNoise(i, mBandNoise[i]);
				}
			}

			// output settings to log file if required
			if (mLog != null && mStatus == 5) {
				// Logged only in status 5, the state in which the action button pauses, while the
				// process can report its frame count.
				logNewSettings();
			}
		}

		// Rechecked on every path, after import, export or the dialog too, so the menu shows the
		// matching name or the fallback entry.
		mSettingsNamed = settingsNamed(mSettingsMenu, mNoiseType, mTrackNoise,
				mTrackResidual, mNoiseFloor, mNoiseReduction, mResidualFloor,
				mBalance, mBandNoise);
	}

	// ###############################################################

	// overrides method in Controller
	@SuppressWarnings("unchecked")
	protected final IUserSetting prepareBatchSetup() {
		// Copies the live values into the latent fields and returns them as a new setting named
		// batch.
		mIJobHeader = new JobHeader();

		mTrackNoiseLatent = mTrackNoise;
		mTrackResidualLatent = mTrackResidual;
		mNoiseFloorLatent = mNoiseFloor;
		mNoiseReductionLatent = mNoiseReduction;
		mResidualFloorLatent = mResidualFloor;
		mBalanceLatent = mBalance;
		for (int i = 0; i < 15; i++) {
			mBandNoiseLatent[i] = mBandNoise[i];
		}

		UserSetting defaultSetting = new UserSetting("batch");
		defaultSetting.updateSetting(mNoiseType, mTrackNoise, mTrackResidual,
				mNoiseFloor, mNoiseReduction, mResidualFloor, mBalance,
				mBandNoise);

		return defaultSetting;
	}

	// overrides method in Controller
	protected final void restoreSettings() {
		// Bands go first so adjustCheckBoxes sees the restored profile. The tracking boxes come
		// before the floor, reduction and residual sliders, because toggling a box derives one of
		// the pair and the slider writes then put the saved values back.
		mBalanceControl.setValue(mBalanceLatent + 25);
		for (int i = 0; i < 15; i++) {
			mBandNoiseControl[i].setValue(mBandNoiseLatent[i] + 25);
		}
		adjustCheckBoxes();
		mTrackNoiseCkbx.setSelected(mTrackNoiseLatent);
		mTrackResidualCkbx.setSelected(mTrackResidualLatent);
		mNoiseFloorControl.setValue(mNoiseFloorLatent);
		mNoiseReductionControl.setValue(mNoiseReductionLatent);
		mResidualFloorControl.setValue(mResidualFloorLatent);
	}

	// ###############################################################

	// overrides method in Controller
	protected final IOStreamBase getNewIOStream() {
		// Factory overrides let the base class build this application's own stream, content panel,
		// job panel, setting and shortcut types.
		return new IOStream(this);
	}

	// overrides method in Controller
	protected final ContentPanelBase getNewContentPanel() {
		return new ContentPanel(this);
	}

	// overrides method in Controller
	protected final JobPanelBase getNewJobPanel(BatchDialog batchDialog,
			Job currentJob) {
		return new JobPanel(this, batchDialog, currentJob);
	}

	// overrides method in Controller
	protected final IUserSetting getNewUserSetting(String name) {
		return new UserSetting(name);
	}

	// overrides method in Controller
	protected final IShortcuts getNewShortcuts(int left, int top) {
		return new Shortcuts(this, left, top);
	}

	// ###############################################################

	@SuppressWarnings("unchecked")
	protected final void createInterface() {
		int i;

		// Controls are created with the values readPreferences stored and in the arrays
		// initDefaults created, so both must have run first.
		mMenus = new Menus(this, getSoundSetting(), mLoop);
		setMenuBar(mMenus.getMenuBar());

		ContentPanel contentPanel;
		contentPanel = (ContentPanel) this.mContentPanel;

		mDisplay = new Display(this);
		mDisplay.addKeyListener(this);
		contentPanel.addDisplay(mDisplay);

		mSoundBar = new SoundBar(this, mDisplay);
		mSoundBar.addKeyListener(this);
		contentPanel.addSoundBar(mSoundBar);

		mDisplay.setSoundBar(mSoundBar);

		mSettingsGroupLabel = new Label(DNStrings
				.getString(DNStrings.SETTINGS));
		contentPanel.addSettingsGroupLabel(mSettingsGroupLabel);

		// Buttons are not focusable, which keeps keyboard focus on the display and sliders, yet
		// they still pass key events to this controller.
		mPreviewButton = new Button(DNStrings
				.getString(DNStrings.PREVIEW));
		mPreviewButton.setEnabled(false);
		mPreviewButton.setFocusable(false);
		mPreviewButton.addActionListener(this);
		mPreviewButton.addKeyListener(this);
		contentPanel.addPreviewButton(mPreviewButton);

		mApplyButton = new Button(DNStrings.getString(DNStrings.APPLY));
		mApplyButton.setEnabled(false);
		mApplyButton.setFocusable(false);
		mApplyButton.addActionListener(this);
		mApplyButton.addKeyListener(this);
		contentPanel.addApplyButton(mApplyButton);
		getMenus().disableEditMenu();

		mSampleButton = new Button(DNStrings.getString(DNStrings.SAMPLE_NOISE));
		mSampleButton.setEnabled(false);
		mSampleButton.setFocusable(false);
		mSampleButton.addActionListener(this);
		mSampleButton.addKeyListener(this);
		contentPanel.addSampleButton(mSampleButton);

		// create settings menu
		createSettingsMenu();

		// The range 20..80 matches the clamp in readPreferences; the label shows the value minus
		// 100 in dB.
		mNoiseFloorControl = new JSlider(JSlider.HORIZONTAL, 20, 80, mNoiseFloor);
		mNoiseFloorControl.setBackground(fillColor);
		mNoiseFloorControl.setFocusable(true);
		mNoiseFloorControl.addChangeListener(this);
		mNoiseFloorControl.addKeyListener(this);
		contentPanel.addNoiseFloorControl(mNoiseFloorControl);

		mNoiseFloorLabel = new Label();
		setNoiseFloorLabel();
		contentPanel.addNoiseFloorLabel(mNoiseFloorLabel);

		mTrackNoiseLabel = new Label(DNStrings.getString(DNStrings.AUTOMATIC));
		contentPanel.addTrackNoiseLabel(mTrackNoiseLabel);

		mTrackNoiseCkbx = new UCheckBox(this, mTrackNoise, true);
		mTrackNoiseCkbx.addKeyListener(this);
		contentPanel.addTrackNoiseCkbx(mTrackNoiseCkbx);

		// Residual tracking can only be switched while noise tracking is on.
		mTrackResidualCkbx = new UCheckBox(this, mTrackResidual, true);
		mTrackResidualCkbx.addKeyListener(this);
		mTrackResidualCkbx.setEnabled(mTrackNoise);
		contentPanel.addTrackResidualCkbx(mTrackResidualCkbx);

		// Reduction range 0..26, where 26 gets its own maximum label.
		mNoiseReductionControl = new JSlider(JSlider.HORIZONTAL, 0, 26,
				mNoiseReduction);
		mNoiseReductionControl.setBackground(fillColor);
		mNoiseReductionControl.setFocusable(true);
		mNoiseReductionControl.addChangeListener(this);
		mNoiseReductionControl.addKeyListener(this);
		contentPanel.addNoiseReductionControl(mNoiseReductionControl);

		mNoiseReductionLabel = new Label();
		setNoiseReductionLabel();
		contentPanel.addNoiseReductionLabel(mNoiseReductionLabel);

		mResidualFloorControl = new JSlider(JSlider.HORIZONTAL, 20, 80,
				mResidualFloor);
		mResidualFloorControl.setBackground(fillColor);
		mResidualFloorControl.setFocusable(true);
		mResidualFloorControl.addChangeListener(this);
		mResidualFloorControl.addKeyListener(this);
		contentPanel.addResidualFloorControl(mResidualFloorControl);

		mResidualFloorLabel = new Label();
		setResidualFloorLabel();
		contentPanel.addResidualFloorLabel(mResidualFloorLabel);

		mWhiteNoiseCkbx = new UCheckBox(this, mNoiseType == WHITE, true);
		mWhiteNoiseCkbx.addKeyListener(this);
		contentPanel.addWhiteNoiseCkbx(mWhiteNoiseCkbx);

		mWhiteNoiseLabel = new Label(DNStrings.getString(DNStrings.WHITE));
		contentPanel.addWhiteNoiseLabel(mWhiteNoiseLabel);

		mVinylNoiseCkbx = new UCheckBox(this, mNoiseType == VINYL, true);
		mVinylNoiseCkbx.addKeyListener(this);
		contentPanel.addVinylNoiseCkbx(mVinylNoiseCkbx);

		mVinylNoiseLabel = new Label(DNStrings.getString(DNStrings.VINYL));
		contentPanel.addVinylNoiseLabel(mVinylNoiseLabel);

		mShellacNoiseCkbx = new UCheckBox(this, mNoiseType == SHELLAC, true);
		mShellacNoiseCkbx.addKeyListener(this);
		contentPanel.addShellacNoiseCkbx(mShellacNoiseCkbx);

		mShellacNoiseLabel = new Label(DNStrings
				.getString(DNStrings.SHELLAC));
		contentPanel.addShellacNoiseLabel(mShellacNoiseLabel);

		for (i = 0; i < 15; i++) {
			// Range 0..49 with the +25 offset; stateChanged pushes 0 up to 1, so usable values are
			// -24..24. The tooltip shows the band centre, for example 410Hz for band 4.
			mBandNoiseControl[i] = new JSlider(JSlider.VERTICAL, 0, 49,
					mBandNoise[i] + 25);
			mBandNoiseControl[i].setBackground(fillColor);
			mBandNoiseControl[i].setFocusable(true);
			mBandNoiseControl[i].addChangeListener(this);
			mBandNoiseControl[i].addKeyListener(this);
			mBandNoiseControl[i]
					.setToolTipText(mBandCentre[i] + "Hz");
			contentPanel.addBandNoiseControl(mBandNoiseControl[i], i);

			mBandNoiseField[i] = new TextField();
			// A smaller field font is used on macOS.
			if (isMacOS()) {
				mBandNoiseField[i].setFont(getFont().deriveFont(9.0F));
			} else {
				mBandNoiseField[i].setFont(getFont().deriveFont(10.0F));
			}
			mBandNoiseField[i].setText(Integer.toString(mBandNoise[i]));
			mBandNoiseField[i].addActionListener(this);
			mBandNoiseField[i].addKeyListener(this);
			contentPanel.addBandNoiseField(mBandNoiseField[i], i);
		}

		// The balance slider uses the same 0..49 range and +25 offset as the bands.
		mBalanceControl = new JSlider(JSlider.VERTICAL, 0, 49, mBalance + 25);
		mBalanceControl.setBackground(fillColor);
		mBalanceControl.setFocusable(true);
		mBalanceControl.addChangeListener(this);
		mBalanceControl.addKeyListener(this);
		mBalanceControl.setToolTipText(DNStrings
				.getString(DNStrings.NOISE_FLOOR)
				+ " Balance");
		contentPanel.addBalanceControl(mBalanceControl);

		mBalanceField = new TextField();
		if (isMacOS()) {
			mBalanceField.setFont(getFont().deriveFont(9.0F));
		} else {
			mBalanceField.setFont(getFont().deriveFont(10.0F));
		}
		mBalanceField.setText(Integer.toString(mBalance));
		mBalanceField.addActionListener(this);
		mBalanceField.addKeyListener(this);
		contentPanel.addBalanceField(mBalanceField);

		mBalanceLabel = new Label("-");
		contentPanel.addBalanceLabel(mBalanceLabel);

		// reset defaults if first run
		if (mSetInitialDefaults) {
			// First run: the fields are reset to built-in values, floor 50 and reduction 12, so
			// the residual floor is 50 - 12 = 38, with all bands and balance at 0.
			mTrackNoise = false;
			mTrackResidual = false;
			mNoiseFloor = 50;
			mNoiseReduction = 12;
			mResidualFloor = mNoiseFloor - mNoiseReduction;
			mBalance = 0;

			for (i = 0; i < 15; i++) {
				mBandNoise[i] = 0;
			}

			setDefaults(false, true, false);
		}

		// The base class completes the interface after all of these controls exist.
		super.createInterface();
	}

	// ###############################################################

	protected final void setLanguage(String language) {
		// Both string tables switch before any text is rebuilt below.
		this.mLanguage = language;

		Strings.setLanguage(this.mLanguage);
		DNStrings.setLanguage(this.mLanguage);

		mMenus.setLanguage(getSoundSetting(), (mStatus < 5),
				mLoop);

		mSettingsGroupLabel.setText(DNStrings.getString(DNStrings.SETTINGS));
		mPreviewButton.setLabel(DNStrings
				.getString(DNStrings.PREVIEW));
		mApplyButton.setLabel(DNStrings.getString(DNStrings.APPLY));
		mSampleButton.setLabel(DNStrings.getString(DNStrings.SAMPLE_NOISE));
		mTrackNoiseLabel.setText(DNStrings.getString(DNStrings.AUTOMATIC));
		mWhiteNoiseLabel.setText(DNStrings.getString(DNStrings.WHITE));
		mVinylNoiseLabel.setText(DNStrings.getString(DNStrings.VINYL));
		mShellacNoiseLabel.setText(DNStrings.getString(DNStrings.SHELLAC));
		mBalanceControl.setToolTipText(DNStrings
				.getString(DNStrings.NOISE_FLOOR) + " Balance");

		// The value labels are rebuilt because their text joins a translated prefix to the number.
		setNoiseFloorLabel();
		setNoiseReductionLabel();
		setResidualFloorLabel();

		super.setLanguage(language);
	}

	// ###############################################################

	protected final void setStartMode() {
		// After the base reset, the edit menu and the preview, apply and sample buttons are also
		// turned off; enablePlay turns preview and sample back on.
		super.setStartMode();

		getMenus().disableEditMenu();
		mPreviewButton.setEnabled(false);
		mApplyButton.setEnabled(false);
		mSampleButton.setEnabled(false);
	}

	// ---------------------------------------------------------

	protected final void enablePlay(boolean samplesOK) {
		// Apply is never enabled here: when play is possible the edit menu follows Apply's current
		// state, otherwise Apply is turned off.
		super.enablePlay(samplesOK);

		mPreviewButton.setEnabled(mPlayEnabled);
		mSampleButton.setEnabled(mPlayEnabled);

		if (mPlayEnabled) {
			getMenus().enableEditMenu(mApplyButton.isEnabled());
		} else {
			mApplyButton.setEnabled(false);
		}
	}

	// ---------------------------------------------------------

	// overrides method in Controller
	protected void processPlayButton() {
		// Preview and sampling are blocked during playback; finishPlay restores them from
		// mPlayEnabled.
		mPreviewButton.setEnabled(false);
		mSampleButton.setEnabled(false);

		super.processPlayButton();
	}

	// ---------------------------------------------------------

	// overrides method in Controller
	protected void finishPlay() {
		super.finishPlay();

		mPreviewButton.setEnabled(mPlayEnabled);
		mSampleButton.setEnabled(mPlayEnabled);
	}

	// ###############################################################

	public final void actionPerformed(ActionEvent e) {
		// This class's own buttons are handled first, then every event also goes to the base
		// handler.
		if (e.getSource() == mPreviewButton) {
			processPreviewButton();
		} else if (e.getSource() == mApplyButton) {
			processApplyButton();
		} else if (e.getSource() == mSampleButton) {
			processSampleButton();
		}

		super.actionPerformed(e);
	}

	// ###############################################################

	public final void keyReleased(KeyEvent k) {
		// Fields are parsed on every key release, so typed values take effect without Enter.
		if (k.getKeyCode() == KeyEvent.VK_ALT) {
			// Alt key released
			mDisplay.processKeyReleased(k);
		}

		else if (k.getSource() == mBalanceField) {
			int balance;
			String text = mBalanceField.getText();
			try {
				// Input is clamped to -24..24, so typing 30 gives 24 and slider 49; unparsable
				// text keeps the current value and leaves the field as typed. The slider's handler
				// then updates mBalance and rewrites the field.
				balance = Math.min(Math.max(Integer.parseInt(text), -24), 24);
			} catch (NumberFormatException e) {
				balance = mBalance;
			}
			// Only a real change moves the slider; an equal value causes no event.
			if (balance != mBalance) {
				mBalanceControl.setValue(balance + 25);
			}
		}

		else {
			for (int i = 0; i < 15; i++) {
				if (k.getSource() == mBandNoiseField[i]) {
					int noise;
					String text = mBandNoiseField[i].getText();
					try {
						// Same clamp as the balance field: -40 gives -24 and slider 1.
						noise = Math.min(Math.max(Integer.parseInt(text), -24),
								24);
					} catch (NumberFormatException e) {
						noise = mBandNoise[i];
					}
					if (noise != mBandNoise[i]) {
						mBandNoiseControl[i].setValue(noise + 25);
					}
				}
			}
		}

	}

	// ---------------------------------------------------------

	public final void keyPressed(KeyEvent k) {
		int key = k.getKeyCode();

		// S starts sampling only while the sample button is enabled; otherwise the key goes to the
		// base class like any other.
		if (key == KeyEvent.VK_S && mSampleButton.isEnabled()) {
			processSampleButton();
		} else if (key == KeyEvent.VK_ALT) {
			// Alt key pressed
			mDisplay.processKeyPressed(k);
		} else {
			super.keyPressed(k);
		}
	}

	// ###############################################################

	// overrides method in Controller
	public final void checkBoxChanged(UCheckBox checkBox) {
		// Toggling loop during a preview switches the stop label to match the new loop state.
		if (checkBox == mLoopCkbx && mStatus == DNController.PREVIEW) {
			if (mLoopCkbx.isSelected()) {
				mPreviewButton.setLabel("... "
						+ Strings.getString(45));
			} else {
				mPreviewButton
						.setLabel(Strings.getString(124));
			}
		}

		if (checkBox == mTrackNoiseCkbx) {
			// track noise floor
			mTrackNoise = mTrackNoiseCkbx.isSelected();

			// The warning appears each time tracking is switched on, until the don't-show bit
			// comes back in a reply.
			if (mTrackNoise && mTrackNoiseAlert) {
				Alert alert = new Alert(this,
						DNStrings.getString(DNStrings.TRACK_ALERT), true);

				int alertReply = alert.getDialogResponse();
				if ((alertReply & 8) != 0) {
					// don't show the warning alert next time
					mTrackNoiseAlert = false;
				}
			}

			// if tracking floor, enable residual tracking option
			if (mTrackNoise) {
				mTrackResidualCkbx.setEnabled(true);
			} else {
				// turn off residual tracking if floor tracking turned off
				mTrackResidualCkbx.setSelected(false);
				mTrackResidualCkbx.setEnabled(false);
			}

			mSettingsNamed = settingsNamed(mSettingsMenu, mNoiseType,
					mTrackNoise, mTrackResidual, mNoiseFloor, mNoiseReduction,
					mResidualFloor, mBalance, mBandNoise);

			// Only the tracking flag is copied into the job here; reduction or residual values
			// derived by the residual box reach the job through the slider handlers.
			if (mCurrentJob != null) {
				// if mCurrentJob is null, we are not looking at a job so can't
				// change setting
				((UserSetting) mCurrentJob.getIUserSetting())
						.setTrackNoise(mTrackNoise);
			}

			// update run-time value if processing
			if (mProcess != null) {
				getProcess().setParameters(false, false);
				mDisplay.repaint();
			}

			if (mLog != null && mStatus == 5) {
				logNewSettings();
			}
		}

		// track residual floor
		if (checkBox == mTrackResidualCkbx) {
			mTrackResidual = mTrackResidualCkbx.isSelected();

			// if tracking residual, derive residual floor from noise floor
			// and noise reduction
			if (mTrackResidual) {
				// Tracking: residual = floor - reduction, clamped to 20..80, so 50 - 12 gives 38.
				// Untracking: reduction = floor - residual, clamped to 0..26, so 50 - 40 gives 10
				// and 30 - 60 gives 0.
				mResidualFloor = limitValue(mNoiseFloor - mNoiseReduction, 20,
						80);
				// The slider write fires stateChanged, which updates the label, the job copy and
				// the process.
				mResidualFloorControl.setValue(mResidualFloor);
			} else {
				// if untracking residual, derive noise reduction from noise
				// floor and residual floor, at most 26dB
				mNoiseReduction = Math.min(Math.max(mNoiseFloor - mResidualFloor, 0), 26);
				mNoiseReductionControl.setValue(mNoiseReduction);
			}

			mContentPanel.doLayout();

			mSettingsNamed = settingsNamed(mSettingsMenu, mNoiseType,
					mTrackNoise, mTrackResidual, mNoiseFloor, mNoiseReduction,
					mResidualFloor, mBalance, mBandNoise);

			if (mCurrentJob != null) {
				// if mCurrentJob is null, we are not looking at a job so can't
				// change setting
				((UserSetting) mCurrentJob.getIUserSetting())
						.setTrackResidual(mTrackResidual);
			}

			// update run-time value if processing
			if (mProcess != null) {
				getProcess().setParameters(false, false);
				mDisplay.repaint();
			}

			if (mLog != null && mStatus == 5) {
				logNewSettings();
			}
		}

		if (checkBox == mWhiteNoiseCkbx) {
			// Checking a preset loads its profile into the band sliders only if it is not already
			// the current type; unchecking makes the type user-defined. adjustCheckBoxes then
			// recomputes all three boxes from the slider values, so a box unchecked while the
			// sliders still match its profile is checked again.
			if (mWhiteNoiseCkbx.isSelected()) {
				if (mNoiseType != WHITE) {
					mNoiseType = WHITE;
					for (int i = 0; i < 15; i++) {
						// All bands at 0 dB (slider 25) form the white profile.
						mBandNoiseControl[i].setValue(25);
					}
				}
			} else {
				if (mNoiseType == WHITE) {
					mNoiseType = USER_DEFINED;
				}
			}
			adjustCheckBoxes();
		}

		if (checkBox == mVinylNoiseCkbx) {
			if (mVinylNoiseCkbx.isSelected()) {
				if (mNoiseType != VINYL) {
					mNoiseType = VINYL;
					for (int i = 0; i < 15; i++) {
						mBandNoiseControl[i].setValue(getBandNoiseVinyl(i) + 25);
					}
				}
			} else {
				if (mNoiseType == VINYL) {
					mNoiseType = USER_DEFINED;
				}
			}
			adjustCheckBoxes();
		}

		if (checkBox == mShellacNoiseCkbx) {
			if (mShellacNoiseCkbx.isSelected()) {
				if (mNoiseType != SHELLAC) {
					mNoiseType = SHELLAC;
					for (int i = 0; i < 15; i++) {
						mBandNoiseControl[i].setValue(getBandNoiseShellac(i) + 25);
					}
				}
			} else {
				if (mNoiseType == SHELLAC) {
					mNoiseType = USER_DEFINED;
				}
			}
			adjustCheckBoxes();
		}

		// The base class sees every box, the loop box included.
		super.checkBoxChanged(checkBox);
	}

	// ###############################################################

	// detect slider value moves and show updated labels
	public final void stateChanged(ChangeEvent e) {
		// oldValue screens out events that bring no change, such as setValue calls from code that
		// has already updated the field.
		int oldValue = 0;

		if (e.getSource() == mNoiseFloorControl) {
			oldValue = mNoiseFloor;
			mNoiseFloor = mNoiseFloorControl.getValue();

			// During a drag each step updates the labels and the running process; naming, the job
			// copy and the log wait for the release below.
			if (oldValue != mNoiseFloor) {
				setNoiseFloorLabel();
				setResidualFloorLabel();

				// update run-time value if processing
				if (mProcess != null && !mResettingNoiseLevels) {
					getProcess().setParameters(false, true);
					mDisplay.repaint();
				}
			}

			// following commands run each time knob 'let go'
			if (!mNoiseFloorControl.getValueIsAdjusting()) {

				// setValue calls from code are not adjusting, so they also reach this part.
				mSettingsNamed = settingsNamed(mSettingsMenu, mNoiseType,
						mTrackNoise, mTrackResidual, mNoiseFloor,
						mNoiseReduction, mResidualFloor, mBalance, mBandNoise);

				if (mCurrentJob != null) {
					// if mCurrentJob is null, we are not looking at a job so
					// can't change setting
					((UserSetting) mCurrentJob.getIUserSetting())
							.setNoiseFloor(mNoiseFloor);
				}

				if (mLog != null && mStatus == 5) {
					logNewSettings();
				}
			}
		}

		else if (e.getSource() == mNoiseReductionControl) {
			oldValue = mNoiseReduction;
			mNoiseReduction = mNoiseReductionControl.getValue();
			if (oldValue != mNoiseReduction) {
				setNoiseReductionLabel();

				// update run-time value if processing
				if (mProcess != null && !mResettingNoiseLevels) {
					getProcess().setParameters(false, true);
					mDisplay.repaint();
				}
			}

			// following commands run each time knob 'let go'
			if (!mNoiseReductionControl.getValueIsAdjusting()) {

				mSettingsNamed = settingsNamed(mSettingsMenu, mNoiseType,
						mTrackNoise, mTrackResidual, mNoiseFloor,
						mNoiseReduction, mResidualFloor, mBalance, mBandNoise);

				if (mCurrentJob != null) {
					// if mCurrentJob is null, we are not looking at a job so
					// can't change setting
					((UserSetting) mCurrentJob.getIUserSetting())
							.setNoiseReduction(mNoiseReduction);
				}

				if (mLog != null && mStatus == 5) {
					logNewSettings();
				}
			}
		}

		else if (e.getSource() == mResidualFloorControl) {
			oldValue = mResidualFloor;
			mResidualFloor = mResidualFloorControl.getValue();
			if (oldValue != mResidualFloor) {
				setResidualFloorLabel();

				// update run-time value if processing
				if (mProcess != null && !mResettingNoiseLevels) {
					getProcess().setParameters(false, true);
					mDisplay.repaint();
				}
			}

			// following commands run each time knob 'let go'
			if (!mResidualFloorControl.getValueIsAdjusting()) {

				mSettingsNamed = settingsNamed(mSettingsMenu, mNoiseType,
						mTrackNoise, mTrackResidual, mNoiseFloor,
						mNoiseReduction, mResidualFloor, mBalance, mBandNoise);

				if (mCurrentJob != null) {
					// if mCurrentJob is null, we are not looking at a job so
					// can't change setting
					((UserSetting) mCurrentJob.getIUserSetting())
							.setResidualFloor(mResidualFloor);
				}

				if (mLog != null && mStatus == 5) {
					logNewSettings();
				}
			}
		}

		else if (e.getSource() == mBalanceControl) {
			// Slider value 0 would mean -25, outside -24..24, so it is pushed to 1; that setValue
			// fires this handler again with the valid value.
			if (mBalanceControl.getValue() == 0) {
				mBalanceControl.setValue(1);
			} else {
				oldValue = mBalance;
				// Balance and band sliders have no release check: each change updates the field,
				// process, naming, job copy and log at once.
				mBalance = mBalanceControl.getValue() - 25;

				if (oldValue != mBalance) {
					mBalanceField.setText(Integer.toString(Math.min(Math
							.max(mBalance, -24), 24)));

					// update run-time value if processing
					if (mProcess != null && !mResettingNoiseLevels) {
						getProcess().setParameters(false, true);
						mDisplay.repaint();
					}

					mSettingsNamed = settingsNamed(mSettingsMenu, mNoiseType,
							mTrackNoise, mTrackResidual, mNoiseFloor,
							mNoiseReduction, mResidualFloor, mBalance,
							mBandNoise);

					if (mCurrentJob != null) {
						// if mCurrentJob is null, we are not looking at a job
						// so can't change setting
						((UserSetting) mCurrentJob.getIUserSetting())
								.setBalance(mBalance);
					}

					if (mLog != null && mStatus == 5) {
						logNewSettings();
					}

					adjustCheckBoxes();
				}
			}
		}

		else {
			for (int i = 0; i < 15; i++) {
				if (e.getSource() == mBandNoiseControl[i]) {
					// Same push from 0 to 1 as the balance slider, keeping each band at -24 or
					// above.
					if (mBandNoiseControl[i].getValue() == 0) {
						mBandNoiseControl[i].setValue(1);
					} else {
						oldValue = mBandNoise[i];
						mBandNoise[i] = mBandNoiseControl[i].getValue() - 25;

						if (oldValue != mBandNoise[i]) {
						mBandNoiseField[i].setText(Integer.toString(Math
								.min(Math.max(mBandNoise[i], -24), 24)));

						// update run-time value if processing
						if (mProcess != null && !mResettingNoiseLevels) {
							// Band changes pass true as the first argument of setParameters, as
							// setNewNoiseProfile does; the floor, reduction, residual and balance
							// paths pass false.
							getProcess().setParameters(true, true);
							mDisplay.repaint();
						}

						mSettingsNamed = settingsNamed(mSettingsMenu,
								mNoiseType, mTrackNoise, mTrackResidual,
								mNoiseFloor, mNoiseReduction, mResidualFloor,
								mBalance, mBandNoise);

						if (mCurrentJob != null) {
							// if mCurrentJob is null, we are not looking at a
							// job so can't change setting
							((UserSetting) mCurrentJob.getIUserSetting()).setBandNoise(
									i, mBandNoise[i]);
						}

						if (mLog != null && mStatus == 5) {
							logNewSettings();
						}
						}

						// Runs on every non-zero event from a band slider, including ones that
						// leave the value unchanged, so the preset boxes always follow the
						// sliders.
						adjustCheckBoxes();
					}
				}
			}
		}

		// Every slider event also reaches the base handler.
		super.stateChanged(e);
	}

	// ###############################################################

	// overrides method in Controller
	protected void setDefaults(boolean reset, boolean showWarning,
			boolean logSettings) {
		// A full reset also brings back both don't-show-again alerts.
		if (reset) {
			mShowSamplesAlert = true;
			mTrackNoiseAlert = true;
		}

		super.setDefaults(reset, showWarning, logSettings);
	}

	// ###############################################################

	// overrides method in Controller
	protected void enableControls(boolean state) {
	}

	// ###############################################################

	public final void setProcessState(int status, int frame) {

		// A report of 5 sets mStatus to 5 once, with the action button label for that state; any
		// other report moves to status 6 and takes the pause-time snapshot.
		if (status == 5) {
			if (mStatus != 5) {
				mStatus = 5;
				mActionButton.setLabel(Strings.getString(5));
			}
		}

		else {
			if (mAbortProcess) {
				return; // preserve new displayed status
			}

			mStatus = 6;

			// remember current value of noise setting in case reset on resume
			mTrackNoisePrePause = mTrackNoise;
			mTrackResidualPrePause = mTrackResidual;
			mNoiseFloorPrePause = mNoiseFloor;
			mNoiseReductionPrePause = mNoiseReduction;
			mResidualFloorPrePause = mResidualFloor;
			mBalancePrePause = mBalance;
			for (int i = 0; i < 15; i++) {
				mBandNoisePrePause[i] = mBandNoise[i];
			}

			mDisplay.setDisplayState(status, frame);
			mSoundBar.refresh(true, true);

			// While a dialog caused the pause, the button label, start menu and focus are left as
			// they are.
			if (!mPauseForDialog) {
				mActionButton.setLabel(Strings.getString(6));
				mMenus.enableStartMenu(true);
				setFocus();
			}
		}
	}

	// ###############################################################

	// method called by ui components when settings changed to check if named
	// settings
	public final boolean settingsNamed(Choice settingsMenu,
			int noiseTypePar, boolean trackNoisePar, boolean trackResidualPar,
			int noiseFloorPar, int noiseReductionPar, int residualFloorPar,
			int balancePar, int[] bandNoisePar) {
		// Finds the first saved setting equal to the given values via sameAs and selects it.
		// Without a match the item five places from the end of the menu is selected and its label
		// becomes mSettings, which writePreferences stores and the log lines show.
		if (mUserSettings.size() > 0) {
			for (int j = 0; j < mUserSettings.size(); j++) {
				UserSetting usrSetting = (UserSetting) mUserSettings
						.elementAt(j);
				if (usrSetting.sameAs(noiseTypePar, trackNoisePar,
						trackResidualPar, noiseFloorPar, noiseReductionPar,
						residualFloorPar, balancePar, bandNoisePar)) {
					mSettings = usrSetting.getName();
					settingsMenu.select(mSettings);
					return true;
				}
			}
		}

		// The count comes from mSettingsMenu while the select acts on settingsMenu; every caller
		// here passes mSettingsMenu.
		settingsMenu.select(mSettingsMenu.getItemCount() - 5);
		mSettings = settingsMenu.getSelectedItem();

		return false;
	}

	// ###############################################################

	public final void setNoiseFloorLabel() {
		// A slider value of 55 shows -45 dB.
		mNoiseFloorLabel.setText(DNStrings.getString(DNStrings.NOISE_FLOOR)
				+ Integer.toString(mNoiseFloor - 100)
				+ " dB");
		positionLabel(mNoiseFloorLabel, mNoiseFloorControl);
	}

	// ---------------------------------------------------------

	public final void setNoiseReductionLabel() {
		// 26 is the top of the reduction slider and gets its own label without a number.
		if (mNoiseReduction == 26) {
			mNoiseReductionLabel.setText(DNStrings
					.getString(DNStrings.REDUCTION_MAX));
		} else {
			mNoiseReductionLabel.setText(DNStrings
					.getString(DNStrings.REDUCTION)
					+ Integer.toString(mNoiseReduction)
					+ " dB");
		}
		positionLabel(mNoiseReductionLabel, mNoiseReductionControl);
	}

	// ---------------------------------------------------------

	public final void setResidualFloorLabel() {
		mResidualFloorLabel.setText(DNStrings
				.getString(DNStrings.RESIDUAL_FLOOR)
				+ Integer.toString(mResidualFloor - 100)
				+ " dB");
		positionLabel(mResidualFloorLabel, mResidualFloorControl);
	}

	// ###############################################################

	private void setBandNoiseField(int index) {
		// Same parse and clamp as keyReleased, but when the value is unchanged or unparsable the
		// field is reset to the current value, discarding the typed text.
		int i = index;
		int band;
		String text = mBandNoiseField[i].getText();
		try {
			band = Math.min(Math.max(Integer.parseInt(text), -24), 24);
		} catch (NumberFormatException e) {
			band = mBandNoise[i];
		}
		if (band != mBandNoise[i]) {
			mBandNoiseControl[i].setValue(band + 25);
		} else {
			mBandNoiseField[i].setText(Integer.toString(mBandNoise[i]));
		}
	}

	// ---------------------------------------------------------

	private int getBandNoise(int band, double highPassVal, double highPassKnee,
			double lowPassVal) {
		// Level at the band centre f built from three first-order curves: a knee term
		// 10*log10(1+(knee/f)^2) minus a low-pass term 10*log10(1+(f/lp)^2) minus a high-pass term
		// 10*log10(1+(hp/f)^2).
		double highPassDB;
		double kneeLessLowPassDB;
		int roundedLevel;
		double levelDB;

		double temp;

		// calculate theoretical dB level for this band
		temp = (highPassVal / mBandCentre[band]);
		highPassDB = 10.0 * Math.log(1.0 + temp * temp) / Math.log(10.0);
		temp = (highPassKnee / mBandCentre[band]);
		kneeLessLowPassDB = 10.0 * Math.log(1.0 + temp * temp) / Math.log(10.0);
		temp = (mBandCentre[band] / lowPassVal);
		kneeLessLowPassDB -= 10.0 * Math.log(1.0 + temp * temp) / Math.log(10.0);

		levelDB = kneeLessLowPassDB - highPassDB;

		// Rounds half away from zero: 14.6 gives 15, -2.5 gives -3, -2.4 gives -2.
		if (levelDB > 0) {
			roundedLevel = (int) (levelDB + 0.5);
		} else {
			roundedLevel = (int) (levelDB - 0.5);
		}

		return roundedLevel;
	}

	// ---------------------------------------------------------

	private void adjustCheckBoxes() {
		int i;

		boolean isWhite = true;
		boolean isVinyl = true;
		boolean isShellac = true;

		for (i = 0; i < 15; i++) {
			// Compares slider positions rather than mBandNoise, so the result also holds while a
			// handler has not yet updated the field.
			if (mBandNoiseControl[i].getValue() != 25) {
				isWhite = false;
			}
			if (mBandNoiseControl[i].getValue() != getBandNoiseVinyl(i) + 25) {
				isVinyl = false;
			}
			if (mBandNoiseControl[i].getValue() != getBandNoiseShellac(i) +
					25) {
				isShellac = false;
			}
		}

		mWhiteNoiseCkbx.setSelected(isWhite);
		mVinylNoiseCkbx.setSelected(isVinyl);
		mShellacNoiseCkbx.setSelected(isShellac);
		
		// White wins if several match; only the three presets are candidates, and any other
		// profile is USER_DEFINED.
		if (isWhite) {
			mNoiseType = WHITE;
		}
		else  if (isVinyl) {
			mNoiseType = VINYL;
		}
		else  if (isShellac) {
			mNoiseType = SHELLAC;
		} else {
			mNoiseType = USER_DEFINED;
		}

		mSettingsNamed = settingsNamed(mSettingsMenu, mNoiseType, mTrackNoise,
				mTrackResidual, mNoiseFloor, mNoiseReduction, mResidualFloor,
				mBalance, mBandNoise);
	}

	// ###############################################################

	// output new settings to log file
	private void logNewSettings() {
		// Needs a live process for the frame count, and callers check mLog first. The floor is
		// written in dB, while reduction and residual floor are written as stored slider values.
		String logString = "new settings: time "
				+ sample2Time(mProcess.getFrameCount(), getProcess()
						.getFrameRate());
		logString += " name " + mSettings;
		logString += " track noise " + mTrackNoise;
		logString += " residual " + mTrackResidual;
		logString += " floor " + (mNoiseFloor - 100);
		logString += " balance " + mBalance;
		logString += " profile " + mBandNoise[0];
		logString += " " + mBandNoise[1];
		logString += " " + mBandNoise[2];
		logString += " " + mBandNoise[3];
		logString += " " + mBandNoise[4];
		logString += " " + mBandNoise[5];
		logString += " " + mBandNoise[6];
		logString += " " + mBandNoise[7];
		logString += " " + mBandNoise[8];
		logString += " " + mBandNoise[9];
		logString += " " + mBandNoise[10];
		logString += " " + mBandNoise[11];
		logString += " " + mBandNoise[12];
		logString += " " + mBandNoise[13];
		logString += " " + mBandNoise[14];
		logString += " reduction " + mNoiseReduction;
		logString += " residual " + mResidualFloor;

		mLog.println(logString);
	}
	
}
