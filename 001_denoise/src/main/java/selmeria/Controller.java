package selmeria;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Main window and state machine shared by the applications. Constructing a subclass is the whole
 * start-up: defaults, preferences, buffers, content panel, interface, then the trial notice.
 * Status: 1 ready, 2 opening, 3 job queued, 4 starting, 5 processing, 6 paused, 7 playing while
 * paused; the subclasses add their preview states.
 */
public abstract class Controller extends Frame implements ActionListener, KeyListener,
		ChangeListener, UListener, RListener, LayoutManager, ItemListener {

	public static final Color fillColor = new Color(236, 236, 230);
	public static final Dimension DIM0 = new Dimension(0, 0);

	/** Length of the trial in days, counted from the first run. */
	private static final int TRIAL_DAYS = 30;
	private static final long DAY = 24L * 60 * 60 * 1000;

	protected volatile int mStatus = 1;
	protected ProcessBase mProcess;
	protected MenuBase mMenus;
	protected DisplayBase mDisplay;
	protected SoundBarBase mSoundBar;
	protected ContentPanelBase mContentPanel;
	protected IJobHeader mIJobHeader;
	protected Job mCurrentJob;
	protected Preferences mPrefs;
	@SuppressWarnings("rawtypes")
	protected Vector mUserSettings = new Vector();
	protected String mSettings = "";
	protected String mLanguage = "English";
	protected int mBufferLength = 65536;
	protected PrintWriter mLog;
	protected long mStartTime;
	protected File mDragAndDropFile;
	protected Choice mSettingsMenu;
	protected Button mActionButton, mAbortButton, mPlayButton;
	protected UCheckBox mLoopCkbx, mAutoScaleCkbx;
	protected volatile boolean mAbortProcess, mPauseProcess, mPauseForDialog;
	protected boolean mBatchMode, mPlayEnabled, mAudioOpen, mLoop;
	protected boolean mSameFolder = true, mShowFilePathAlert = true;
	protected boolean mSetInitialDefaults, mResetButtons;
	protected boolean mSoundOn = true;
	protected String mMixerName;
	protected int mLeftScale = -60, mRightScale = -60;
	protected int mDefaultLeft, mDefaultTop, mDefaultWidth, mDefaultHeight;

	private final String mTitlePrefix;
	private final Vector<Job> mJobList = new Vector<Job>();
	private int mSoundSetting = 3;
	private boolean mLogOn;
	private IShortcuts mShortcuts;
	private int mShortcutsX, mShortcutsY;
	private Preferences mLicencePrefs;
	private long mTrialStart;
	private Label mLoopLabel, mAutoScaleLabel;

	/**
	 * Runs the whole start-up. The flag is the subclasses' own ("not MDI" for DeNoiseLF); both
	 * applications work in one main window, so it changes nothing here.
	 */
	@SuppressWarnings("unchecked")
	protected Controller(String titlePrefix, boolean mdi) {
		super(titlePrefix);
		mTitlePrefix = titlePrefix;
		setBackground(fillColor);
		setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
		setLayout(this);
		addKeyListener(this);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				quit();
			}
		});

		initDefaults();
		readPreferences();
		if (!initMainArrays()) {
			new Alert(this, Strings.getString(196) + Strings.getString(197), false);
		}
		createCommonControls();
		mContentPanel = getNewContentPanel();
		add(mContentPanel);
		createInterface();

		if (getDaysToGo() >= 0) {
			new About(this, false);
		}
	}

	// ############################################################### hooks

	public abstract String getApplicationName();
	protected abstract String getApplicationVersion();
	protected abstract String getApplicationBuild();
	protected abstract String getDefaultAppendString();
	protected abstract String getWebsiteURL();
	protected abstract String getUpdateURL();
	protected abstract void initDefaults();
	protected abstract boolean initMainArrays();
	protected abstract boolean initExtraArrays();
	public abstract IUserSetting getSettingByName(String name);
	protected abstract void readPreferences();
	protected abstract void writePreferences();
	protected abstract void populateSettingsMenu(Choice menu, boolean allowEdit);
	protected abstract void saveUserSetting(String name);
	protected abstract void updateUserSetting(IUserSetting setting);
	protected abstract void processActionButton();
	protected abstract void processSettingsMenu();
	protected abstract IUserSetting prepareBatchSetup();
	protected abstract void restoreSettings();
	protected abstract IOStreamBase getNewIOStream();
	protected abstract ContentPanelBase getNewContentPanel();
	protected abstract JobPanelBase getNewJobPanel(BatchDialog batchDialog, Job job);
	protected abstract IUserSetting getNewUserSetting(String name);
	protected abstract IShortcuts getNewShortcuts(int left, int top);
	protected abstract void enableControls(boolean enabled);

	// ############################################################### statics

	public static boolean isWindows() {
		return System.getProperty("os.name").startsWith("Windows");
	}

	public static boolean isMacOS() {
		return System.getProperty("os.name").startsWith("Mac");
	}

	/** Platform-dependent spacing adjustments in pixels. */
	public static int getSpc1() {
		return 0;
	}

	public static int getSpc2() {
		return isMacOS() ? 2 : 0;
	}

	public static int getSpc4() {
		return isMacOS() ? 0 : 2;
	}

	public static int getSpc5() {
		return isMacOS() ? 3 : 0;
	}

	public static int getSpc6() {
		return isMacOS() ? 2 : 0;
	}

	public static int limitValue(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}

	// ############################################################### state

	public int getStatus() {
		return mStatus;
	}

	public boolean getAbort() {
		return mAbortProcess;
	}

	public boolean getAudioOpen() {
		return mAudioOpen;
	}

	public boolean getLoop() {
		return mLoop;
	}

	public boolean getAutoScale() {
		return mAutoScaleCkbx.isSelected();
	}

	public int getLeftScale() {
		return mLeftScale;
	}

	public int getRightScale() {
		return mRightScale;
	}

	public void setLeftScale(int scale) {
		mLeftScale = scale;
	}

	public void setRightScale(int scale) {
		mRightScale = scale;
	}

	public int getBufferLength() {
		return mBufferLength;
	}

	/** 1 = removed noise (original minus processed), 2 = original, 3 = processed. */
	public int getSoundSetting() {
		return mSoundSetting;
	}

	protected void setSoundSetting(int soundSetting) {
		mSoundSetting = soundSetting;
	}

	/** Frame count as h:mm:ss.mmm at the given rate. */
	public String sample2Time(int frame, int frameRate) {
		long ms = (long) Math.max(frame, 0) * 1000 / Math.max(frameRate, 1);
		return String.format("%d:%02d:%02d.%03d", ms / 3600000, (ms / 60000) % 60,
				(ms / 1000) % 60, ms % 1000);
	}

	protected String currentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Keeps the end of a long path, which names the folder and file. */
	protected String shortenString(String string) {
		return string.length() <= 60 ? string : "..." + string.substring(string.length() - 57);
	}

	protected void setWindowTitle(IOStreamBase ioStream) {
		setTitle(mTitlePrefix + ioStream.getFileName());
	}

	protected void setFocus() {
		if (mDisplay != null) {
			mDisplay.requestFocus();
		}
	}

	// ############################################################### jobs and settings

	protected void addToJobList(Job job) {
		mJobList.addElement(job);
	}

	protected Job getJobAt(int index) {
		return mJobList.elementAt(index);
	}

	protected int getJobCount() {
		return mJobList.size();
	}

	protected void removeJobAt(int index) {
		mJobList.removeElementAt(index);
	}

	protected int getUserSettingsCount() {
		return mUserSettings.size();
	}

	protected IUserSetting getUserSettingsAt(int index) {
		return (IUserSetting) mUserSettings.elementAt(index);
	}

	/** Creates the settings Choice, fills it and hands it to the content panel. */
	protected void createSettingsMenu() {
		mSettingsMenu = new Choice();
		mSettingsMenu.addItemListener(this);
		mSettingsMenu.addKeyListener(this);
		mContentPanel.setSettingsMenu(mSettingsMenu);
		populateSettingsMenu(mSettingsMenu, true);
		selectCurrentSetting();
	}

	/** Shows mSettings in the Choice, or the first separator when no setting has that name. */
	private void selectCurrentSetting() {
		for (int i = 0; i < mSettingsMenu.getItemCount(); i++) {
			if (mSettingsMenu.getItem(i).equals(mSettings)) {
				mSettingsMenu.select(i);
				return;
			}
		}
		for (int i = 0; i < mSettingsMenu.getItemCount(); i++) {
			if (mSettingsMenu.getItem(i).equals("---")) {
				mSettingsMenu.select(i);
				return;
			}
		}
	}

	/**
	 * Pauses a running process for a modal dialog. Returns true when it paused one; the caller
	 * then resumes it with processActionButton.
	 */
	protected boolean pauseForDialog() {
		if (mStatus != 5) {
			return false;
		}
		mPauseForDialog = true;
		mPauseProcess = true;
		for (int i = 0; i < 500 && mStatus == 5 && mProcess != null; i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		mPauseForDialog = false;
		return mStatus == 6;
	}

	/** Settings file: application name, build, count, then each setting as it writes itself. */
	protected void importSettings() {
		File file = chooseFile(Strings.getString(159), FileDialog.LOAD, null);
		if (file != null) {
			try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
				if (!in.readUTF().equals(getApplicationName())) {
					throw new IOException(file.getName());
				}
				int version = in.readInt();
				for (int n = in.readInt(); n > 0; n--) {
					IUserSetting setting = getNewUserSetting(in.readUTF());
					setting.readSetting(in, version);
					replaceUserSetting(setting);
				}
			} catch (IOException e) {
				new Alert(this, Strings.getString(161) + " " + file.getName(), false);
			}
		}
		populateSettingsMenu(mSettingsMenu, true);
		selectCurrentSetting();
	}

	/** An imported setting replaces a user setting of the same name, or is added. */
	@SuppressWarnings("unchecked")
	private void replaceUserSetting(IUserSetting setting) {
		for (int i = 0; i < getUserSettingsCount(); i++) {
			if (getUserSettingsAt(i).getName().equals(setting.getName())) {
				getUserSettingsAt(i).updateSetting(setting);
				return;
			}
		}
		mUserSettings.addElement(setting);
	}

	protected void exportSettings(int build) {
		File file = chooseFile(Strings.getString(160), FileDialog.SAVE,
				getApplicationName() + ".settings");
		if (file != null) {
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
				out.writeUTF(getApplicationName());
				out.writeInt(build);
				out.writeInt(getUserSettingsCount());
				for (int i = 0; i < getUserSettingsCount(); i++) {
					getUserSettingsAt(i).writeSetting(out);
				}
			} catch (IOException e) {
				new Alert(this, Strings.getString(162) + " " + file.getName(), false);
			}
		}
		selectCurrentSetting();
	}

	private File chooseFile(String title, int mode, String name) {
		FileDialog dialog = new FileDialog(this, title, mode);
		if (name != null) {
			dialog.setFile(name);
		}
		dialog.setVisible(true);
		return dialog.getFile() == null ? null : new File(dialog.getDirectory(), dialog.getFile());
	}

	/**
	 * Puts the controls in step with the values. A reset first writes out everything, removes the
	 * stored values (the trial date and the user settings stay) and reads the preferences again,
	 * so that every value takes its default.
	 */
	@SuppressWarnings("unchecked")
	protected void setDefaults(boolean reset, boolean showWarning, boolean logSettings) {
		if (reset) {
			if (showWarning && (new Alert(this, Strings.getString(140) + "?",
					Strings.getString(123), Strings.getString(122), false).getDialogResponse() & 4) != 0) {
				return;
			}
			writePreferences();
			try {
				for (String key : mPrefs.keys()) {
					if (!key.equals("trialstart") && !key.equals("build")) {
						mPrefs.remove(key);
					}
				}
			} catch (Exception e) {
				// nothing stored to remove
			}
			mUserSettings.removeAllElements();
			readPreferences();
			mLoopCkbx.setSelected(mLoop);
			mAutoScaleCkbx.setSelected(true);
			setLanguage(mLanguage);
			setBounds(mDefaultLeft, mDefaultTop, mDefaultWidth, mDefaultHeight);
		}
		prepareBatchSetup();
		restoreSettings();
		if (logSettings && mLog != null) {
			mLog.println("defaults: time " + currentTime());
		}
	}

	// ############################################################### preferences

	/**
	 * Reads the keys common to both applications from mPrefs and the trial data from the node of
	 * the named class. Returns the build that wrote the preferences, or legacyBuild when none is
	 * stored, which is also the first run.
	 */
	protected int readCommonPreferences(int legacyBuild, int build, String licenceClass) {
		int storedBuild = mPrefs.getInt("build", -1);
		mSetInitialDefaults = storedBuild < 0;

		String system = Locale.getDefault().getDisplayLanguage(Locale.UK);
		mLanguage = mPrefs.get("language",
				system.equals("French") || system.equals("German") ? system : "English");
		Strings.setLanguage(mLanguage);

		mBufferLength = mPrefs.getInt("bufferlength", 65536);
		mLoop = mPrefs.getBoolean("loop", false);
		mSoundSetting = limitValue(mPrefs.getInt("soundsetting", 3), 1, 3);
		mSoundOn = mPrefs.getBoolean("soundon", true);
		mSameFolder = mPrefs.getBoolean("samefolder", true);
		mShowFilePathAlert = mPrefs.getBoolean("filepathalert", true);
		mLeftScale = mPrefs.getInt("leftscale", -60);
		mRightScale = mPrefs.getInt("rightscale", -60);
		mShortcutsX = mPrefs.getInt("shortcutsx", 0);
		mShortcutsY = mPrefs.getInt("shortcutsy", 0);
		mMixerName = mPrefs.get("mixer", null);
		mLogOn = mPrefs.getBoolean("log", false);
		setLog(mLogOn);

		try {
			mLicencePrefs = Preferences.userNodeForPackage(Class.forName(licenceClass));
		} catch (ClassNotFoundException e) {
			mLicencePrefs = mPrefs;
		}
		mTrialStart = mLicencePrefs.getLong("trialstart", 0);
		if (mTrialStart == 0) {
			mTrialStart = System.currentTimeMillis();
			mLicencePrefs.putLong("trialstart", mTrialStart);
			try {
				mLicencePrefs.flush();
			} catch (Exception e) {
				// kept in memory for this run
			}
		}
		return mSetInitialDefaults ? legacyBuild : storedBuild;
	}

	protected void writeCommonPreferences(int build, boolean ownLicence) {
		mPrefs.putInt("build", build);
		mPrefs.put("language", mLanguage);
		mPrefs.putInt("bufferlength", mBufferLength);
		mPrefs.putBoolean("loop", mLoop);
		mPrefs.putInt("soundsetting", mSoundSetting);
		mPrefs.putBoolean("soundon", mSoundOn);
		mPrefs.putBoolean("samefolder", mSameFolder);
		mPrefs.putBoolean("filepathalert", mShowFilePathAlert);
		mPrefs.putBoolean("autoscale", mAutoScaleCkbx.isSelected());
		mPrefs.putInt("leftscale", mLeftScale);
		mPrefs.putInt("rightscale", mRightScale);
		mPrefs.putInt("shortcutsx", mShortcutsX);
		mPrefs.putInt("shortcutsy", mShortcutsY);
		if (mMixerName != null) {
			mPrefs.put("mixer", mMixerName);
		} else {
			mPrefs.remove("mixer");
		}
		mPrefs.putBoolean("log", mLogOn);
		if (isShowing()) {
			mPrefs.putInt("left", getLocation().x);
			mPrefs.putInt("top", getLocation().y);
			mPrefs.putInt("width", getSize().width);
			mPrefs.putInt("height", getSize().height);
		}
		try {
			mPrefs.flush();
		} catch (Exception e) {
			// the values are kept in memory for this run
		}
	}

	// ############################################################### licence and trial

	/** Days of the trial left; negative once registered. A clock set back ends the trial. */
	public int getDaysToGo() {
		if (getUser() != null) {
			return -1;
		}
		long now = System.currentTimeMillis();
		if (now < mTrialStart) {
			return 0;
		}
		return (int) Math.max(0, TRIAL_DAYS - (now - mTrialStart) / DAY);
	}

	/** The registered user, or null: no key is ever accepted here, so this stays null. */
	public String getUser() {
		String user = mLicencePrefs.get("user", null);
		return user != null && checkKey(user, mLicencePrefs.get("key", "")) ? user : null;
	}

	public String getRegString() {
		return getUser() == null ? "" : mLicencePrefs.get("key", "");
	}

	/** The key scheme is not part of this source, so every key is refused. */
	private boolean checkKey(String user, String key) {
		return false;
	}

	/** Asks for a name and a key; a refused key is reported and nothing is stored. */
	protected void processRegistration() {
		boolean continueProcess = pauseForDialog();
		final Dialog dialog = new Dialog(this, Strings.getString(21), true);
		TextField user = new TextField(30), key = new TextField(30);
		Panel fields = new Panel(new GridLayout(2, 2, 5, 5));
		fields.add(new Label(Strings.getString(22)));
		fields.add(user);
		fields.add(new Label(Strings.getString(23)));
		fields.add(key);
		final boolean[] register = { false };
		Button ok = new Button(Strings.getString(21)), cancel = new Button(Strings.getString(24));
		ok.addActionListener(e -> {
			register[0] = true;
			dialog.dispose();
		});
		cancel.addActionListener(e -> dialog.dispose());
		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(ok);
		showDialog(dialog, fields, buttons);
		if (register[0] && !checkKey(user.getText().trim(), key.getText().trim())) {
			new Alert(this, Strings.getString(25), false);
		}
		if (continueProcess) {
			processActionButton();
		}
	}

	private void showDialog(final Dialog dialog, Component centre, Component south) {
		dialog.setBackground(fillColor);
		dialog.add(centre, BorderLayout.CENTER);
		dialog.add(south, BorderLayout.SOUTH);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dialog.dispose();
			}
		});
		dialog.pack();
		dialog.setLocation(getLocation().x + 80, getLocation().y + 80);
		dialog.setVisible(true);
	}

	// ############################################################### help menu

	protected void showAbout() {
		new About(this, true);
	}

	protected void showShortcuts() {
		if (mShortcuts != null) {
			mShortcuts.dispose();
		}
		mShortcuts = getNewShortcuts(mShortcutsX, mShortcutsY);
	}

	/** Called by the shortcuts window as it closes. */
	public void setShortcutsPos(int x, int y) {
		mShortcutsX = x;
		mShortcutsY = y;
		mShortcuts = null;
	}

	/** The first line of the update file is the newest version. */
	protected void checkForUpdates() {
		String message;
		try {
			URLConnection connection = URI.create(getUpdateURL()).toURL().openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(connection.getInputStream()))) {
				String newest = in.readLine().trim();
				if (compareVersions(newest, getApplicationVersion()) > 0) {
					message = Strings.getString(155) + newest + "  " + Strings.getString(156)
							+ getWebsiteURL();
				} else {
					message = Strings.getString(154) + getApplicationVersion();
				}
			}
		} catch (Exception e) {
			message = Strings.getString(157);
		}
		new Alert(this, message, false);
	}

	/** Compares dotted version numbers part by part. */
	static int compareVersions(String a, String b) {
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int va = i < pa.length ? Integer.parseInt(pa[i]) : 0;
			int vb = i < pb.length ? Integer.parseInt(pb[i]) : 0;
			if (va != vb) {
				return va < vb ? -1 : 1;
			}
		}
		return 0;
	}

	protected void showWebsite() {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(URI.create(getWebsiteURL()));
				return;
			}
		} catch (Exception e) {
			// the address is shown instead
		}
		new Alert(this, Strings.getString(156) + getWebsiteURL(), false);
	}

	// ############################################################### file and sound menus

	/** Opens <user.home>/<application name>.log for appending, or closes it. */
	protected void setLog(boolean on) {
		mLogOn = on;
		if (mLog != null) {
			mLog.close();
			mLog = null;
		}
		if (on) {
			try {
				mLog = new PrintWriter(new FileWriter(new File(System.getProperty("user.home"),
						getApplicationName() + ".log"), true), true);
			} catch (IOException e) {
				mLogOn = false;
			}
		}
	}

	protected boolean getLogOn() {
		return mLogOn;
	}

	/** Chooses the mixer that plays the sound; the choice takes effect with the next line. */
	protected void showMixerSettings() {
		final Dialog dialog = new Dialog(this, Strings.getString(27), true);
		final Choice mixers = new Choice();
		mixers.add(Strings.getString(28));
		for (Mixer.Info info : AudioSystem.getMixerInfo()) {
			if (AudioSystem.getMixer(info).isLineSupported(
					new javax.sound.sampled.Line.Info(SourceDataLine.class))) {
				mixers.add(info.getName());
			}
		}
		if (mMixerName != null) {
			mixers.select(mMixerName);
		}
		Button ok = new Button(Strings.getString(123));
		ok.addActionListener(e -> {
			mMixerName = mixers.getSelectedIndex() == 0 ? null : mixers.getSelectedItem();
			dialog.dispose();
		});
		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		showDialog(dialog, mixers, buttons);
	}

	protected void openBatch() {
		if (mStatus == 1 || mStatus == 3) {
			new BatchDialog(this);
		}
	}

	/** File, Open: a queued job is dropped and another file is asked for. */
	protected void openFile() {
		if (mStatus == 1 || mStatus == 3) {
			mJobList.removeAllElements();
			mStatus = 1;
			processActionButton();
			if (mStatus == 1) {
				setReady();
			}
		}
	}

	/** The action button, its menu item and key: Start is refused once the trial is over. */
	protected void doAction() {
		if (mStatus == 3 && getDaysToGo() == 0) {
			new Alert(this, Strings.getString(26), false);
		} else {
			processActionButton();
		}
	}

	/** Abort: a paused process is released, a running one stops at its next block. */
	protected void processAbortButton() {
		ProcessBase process = mProcess;
		int status = mStatus;
		if (process == null || status < 5) {
			return;
		}
		mAbortProcess = true;
		mAbortButton.setEnabled(false);
		if (status == 7) {
			processPlayButton();
		}
		// A running process sees the flag and may finish at once; only a paused one waits here.
		if (status != 5) {
			process.unLock();
		}
	}

	protected void quit() {
		writePreferences();
		setLog(false);
		dispose();
		System.exit(0);
	}

	// ############################################################### play and process

	/** Sets mPlayEnabled, which Play, Preview and Sample follow. */
	protected void enablePlay(boolean enabled) {
		mPlayEnabled = enabled;
		mPlayButton.setEnabled(enabled);
	}

	/** Play while paused (6 to 7); a second press stops it. */
	protected void processPlayButton() {
		if (mStatus == 6 && mPlayEnabled && mProcess != null) {
			mStatus = 7;
			mPlayButton.setLabel(Strings.getString(124));
			mMenus.enableMixerSettingsItem(false);
			mProcess.startPlay();
		} else if (mStatus == 7) {
			mStatus = 6;
			mProcess.stopPlay();
		}
	}

	/** Called when playing ends, by itself or stopped. */
	protected void finishPlay() {
		if (mStatus == 7) {
			mStatus = 6;
		}
		mPlayButton.setLabel(Strings.getString(7));
		mPlayButton.setEnabled(mPlayEnabled);
		mMenus.enableMixerSettingsItem(mAudioOpen);
	}

	/** A job is queued: the action button starts it. */
	protected void setStartMode() {
		mStatus = 3;
		initExtraArrays();
		mActionButton.setLabel(Strings.getString(3));
		mActionButton.setEnabled(true);
		mAbortButton.setEnabled(false);
		mPlayButton.setEnabled(false);
		mMenus.setStartLabel(true);
		mMenus.enableStartMenu(true);
	}

	/**
	 * Called by the process as its last act. Goes on with the next job of a batch, or back to
	 * ready; an abort drops the rest of the batch.
	 */
	protected void finishProcessing(int sampleCount, int endMessage, int errorMessage) {
		ProcessBase process = mProcess;
		mProcess = null;
		if (process != null) {
			process.dispose();
		}
		enablePlay(false);
		if (mJobList.size() > 0) {
			mJobList.removeElementAt(0);
		}
		if (mAbortProcess) {
			mJobList.removeAllElements();
		}
		mAbortProcess = false;
		mPauseProcess = false;
		enableControls(true);
		if (mBatchMode && mJobList.size() > 0) {
			setStartMode();
			processActionButton();
			return;
		}
		mCurrentJob = null;
		setReady();
		if (mBatchMode) {
			mBatchMode = false;
			restoreSettings();
		}
	}

	private void setReady() {
		mStatus = 1;
		mActionButton.setLabel(Strings.getString(1));
		mActionButton.setEnabled(true);
		mAbortButton.setEnabled(false);
		mPlayButton.setEnabled(false);
		mMenus.setStartLabel(true);
		mMenus.enableStartMenu(false);
		setTitle(mTitlePrefix);
		repaint();
	}

	// ############################################################### interface

	private void createCommonControls() {
		mActionButton = newButton(Strings.getString(1));
		mAbortButton = newButton(Strings.getString(4));
		mAbortButton.setEnabled(false);
		mPlayButton = newButton(Strings.getString(7));
		mPlayButton.setEnabled(false);
		mLoopCkbx = new UCheckBox(this, mLoop, true);
		mLoopCkbx.addKeyListener(this);
		mLoopLabel = new Label(Strings.getString(45));
		mAutoScaleCkbx = new UCheckBox(this, mPrefs.getBoolean("autoscale", true), true);
		mAutoScaleCkbx.addKeyListener(this);
		mAutoScaleLabel = new Label(Strings.getString(12));
	}

	private Button newButton(String label) {
		Button button = new Button(label);
		button.setFocusable(false);
		button.addActionListener(this);
		return button;
	}

	Component[] getCommonControls() {
		return new Component[] { mActionButton, mAbortButton, mPlayButton, mLoopCkbx,
				mLoopLabel, mAutoScaleCkbx, mAutoScaleLabel };
	}

	/** Ends the subclass's createInterface: window bounds from the preferences, drop, show. */
	protected void createInterface() {
		setBounds(mPrefs.getInt("left", mDefaultLeft), mPrefs.getInt("top", mDefaultTop),
				mPrefs.getInt("width", mDefaultWidth), mPrefs.getInt("height", mDefaultHeight));
		DropTargetAdapter drop = new DropTargetAdapter() {
			public void drop(DropTargetDropEvent event) {
				processDrop(event);
			}
		};
		new DropTarget(mContentPanel, drop);
		new DropTarget(mDisplay, drop);
		mMenus.enableStartMenu(false);
		setVisible(true);
		toFront();
		setFocus();
	}

	/** A file dropped while ready is opened as if chosen in the file dialog. */
	@SuppressWarnings("unchecked")
	private void processDrop(DropTargetDropEvent event) {
		try {
			event.acceptDrop(DnDConstants.ACTION_COPY);
			List<File> files = (List<File>) event.getTransferable().getTransferData(
					DataFlavor.javaFileListFlavor);
			event.dropComplete(true);
			if (mStatus == 1 && files.size() > 0) {
				mDragAndDropFile = files.get(0);
				processActionButton();
			}
		} catch (Exception e) {
			event.dropComplete(false);
		}
	}

	/** Common labels; the subclasses switch the strings, set their own labels and call this last. */
	protected void setLanguage(String language) {
		mLanguage = language;
		switch (mStatus) {
		case 1:
			mActionButton.setLabel(Strings.getString(1));
			break;
		case 3:
			mActionButton.setLabel(Strings.getString(3));
			break;
		case 5:
			mActionButton.setLabel(Strings.getString(5));
			break;
		default:
			mActionButton.setLabel(Strings.getString(6));
		}
		mAbortButton.setLabel(Strings.getString(4));
		mPlayButton.setLabel(Strings.getString(mStatus == 7 ? 124 : 7));
		mLoopLabel.setText(Strings.getString(45));
		mAutoScaleLabel.setText(Strings.getString(12));
		mContentPanel.setLanguage();
		if (mShortcuts != null) {
			mShortcuts.setLanguage();
		}
		populateSettingsMenu(mSettingsMenu, true);
		selectCurrentSetting();
		mContentPanel.doLayout();
		repaint();
	}

	/** Draws a framed group box; its label sits on the top edge. */
	public void paintBox(Graphics g, int x1, int y1, int x2, int y2, Label label) {
		g.setColor(Color.gray);
		g.drawRoundRect(x1, y1, x2 - x1, y2 - y1, 8, 8);
		g.setColor(Color.white);
		g.drawRoundRect(x1 + 1, y1 + 1, x2 - x1, y2 - y1, 8, 8);
		if (label != null) {
			Dimension size = label.getPreferredSize();
			if (label.getX() != x1 + 10 || label.getY() != y1 - 9 || label.getWidth() != size.width) {
				label.setBounds(x1 + 10, y1 - 9, size.width, 18);
			}
		}
	}

	/** Places a slider's value label above its left end. */
	protected void positionLabel(Label label, JSlider slider) {
		positionLabel(label, slider, 0);
	}

	protected void positionLabel(Label label, JSlider slider, int indent) {
		label.setBounds(slider.getX() + indent, slider.getY() - 19, label.getPreferredSize().width, 18);
	}

	// ############################################################### listeners

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == mActionButton) {
			doAction();
		} else if (e.getSource() == mAbortButton) {
			processAbortButton();
		} else if (e.getSource() == mPlayButton) {
			processPlayButton();
		}
	}

	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == mSettingsMenu) {
			processSettingsMenu();
		}
	}

	/**
	 * Keys shown in the shortcuts window: Space the action button, arrows scroll (Shift: ten
	 * times) and zoom, "." play, P preview, C apply. Text fields keep their own keys.
	 */
	public void keyPressed(KeyEvent k) {
		if (k.getSource() instanceof TextField) {
			return;
		}
		boolean slider = k.getSource() instanceof JSlider;
		switch (k.getKeyCode()) {
		case KeyEvent.VK_SPACE:
			doAction();
			break;
		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_RIGHT:
			if (!slider && mStatus == 6) {
				for (int i = k.isShiftDown() ? 10 : 1; i > 0; i--) {
					mSoundBar.processScrollButton(k.getKeyCode() == KeyEvent.VK_LEFT ? -1 : 1);
				}
			}
			break;
		case KeyEvent.VK_UP:
		case KeyEvent.VK_DOWN:
			if (!slider && mStatus == 6) {
				mDisplay.zoom(k.getKeyCode() == KeyEvent.VK_UP ? 1 : -1);
			}
			break;
		case KeyEvent.VK_PERIOD:
			processPlayButton();
			break;
		case KeyEvent.VK_P:
			mMenus.fireEditItem(KeyEvent.VK_P);
			break;
		case KeyEvent.VK_C:
			mMenus.fireEditItem(KeyEvent.VK_A);
			break;
		default:
		}
	}

	public void keyReleased(KeyEvent k) {
	}

	public void keyTyped(KeyEvent k) {
	}

	public void stateChanged(ChangeEvent e) {
	}

	/** Loop follows its box; Auto Scale redraws the display. */
	public void checkBoxChanged(UCheckBox checkBox) {
		if (checkBox == mLoopCkbx) {
			mLoop = mLoopCkbx.isSelected();
			mMenus.setLoop(mLoop);
		} else if (checkBox == mAutoScaleCkbx && mDisplay != null) {
			mDisplay.repaint();
		}
	}

	public void radioButtonClicked(RButton radioButton) {
	}

	// ############################################################### frame layout

	public void addLayoutComponent(String name, Component component) {
	}

	public void removeLayoutComponent(Component component) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		return DIM0;
	}

	public Dimension minimumLayoutSize(Container parent) {
		return DIM0;
	}

	/** The content panel fills the frame inside its insets. */
	public void layoutContainer(Container parent) {
		Insets insets = getInsets();
		mContentPanel.setBounds(insets.left, insets.top,
				getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom);
	}
}
