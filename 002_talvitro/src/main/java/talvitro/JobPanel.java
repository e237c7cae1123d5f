/*
 * Builds one row of a batch dialog that edits a job's settings: two noise-floor sliders with a
 * link checkbox, a frequency slider, a harmonics checkbox, three mode radio buttons and the
 * inherited settings menu. The fields mLNoiseFloor, mRNoiseFloor, mFrequency, mMode, mLink and
 * mHarmonics mirror the controls. Slider, checkbox and radio callbacks update those fields, and
 * setModeControls keeps button selection and checkbox visibility in step with the mode. After most
 * changes, mTalviTro.settingsNamed receives the settings menu and all six values, and its result
 * is stored in mSettingsNamed. finalizeJob copies the fields into the job's UserSetting, and the
 * panel lays out its own children at fixed pixel positions.
 */
package talvitro;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.LayoutManager;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import selmeria.BatchDialog;
import selmeria.Controller;
import selmeria.Job;
import selmeria.JobPanelBase;
import selmeria.RButton;
import selmeria.RListener;
import selmeria.UCheckBox;
import selmeria.UListener;

public final class JobPanel extends JobPanelBase
	implements RListener, UListener, LayoutManager, ChangeListener
{
	//Instance variables.
	private DRController mTalviTro;
	private JSlider mLNoiseFloorControl;
	private Label mLNoiseFloorLabel;
	private JSlider mRNoiseFloorControl;
	private Label mRNoiseFloorLabel;
	private JSlider mFrequencyControl;
	private Label mFrequencyLabel;
	private UCheckBox mLinkCkbx;
	private UCheckBox mHarmonicsCkbx;
	private RButton mHumRdbtn;
	private RButton mRumbleRdbtn;
	private RButton mGeneralRdbtn;
	private int mLNoiseFloor;
	private int mRNoiseFloor;
	private int mFrequency;
	private int mMode;
	private boolean mLink;
	private boolean mHarmonics;
	/**
	 * Set to true while setModeControls changes button selections, so that radioButtonClicked
	 * ignores any callback raised during that time.
	 */
	private boolean mResetButtons = false;

	//Constructors.
	public JobPanel(Controller controller, BatchDialog batchDialog,
		Job job) {
		super(controller, batchDialog, job);
		mTalviTro = (DRController)controller;
		// Attaches a fresh UserSetting to the job for finalizeJob to fill in, while the starting
		// values are read from the batch dialog's setting.
		mJob.addIUserSetting(new UserSetting(""));
		UserSetting defaultSetting =
(UserSetting)mBatchDialog.getIUserSetting();
		//L noise floor.
		mLNoiseFloor = defaultSetting.getLNoiseFloor();
		// Noise-floor sliders run from 20 to 80, and their labels show the distance below 100 as a
		// negative number, so a value of 40 reads "-60".
		mLNoiseFloorControl = new JSlider(JSlider.HORIZONTAL, 20, 80, mLNoiseFloor);
		mLNoiseFloorControl.setBackground(Controller.fillColor);
		mLNoiseFloorControl.setFocusable(true);
		mLNoiseFloorControl.addChangeListener(this);
		add(mLNoiseFloorControl);
		mLNoiseFloorLabel = new Label("-" + Integer.toString(100 -
mLNoiseFloor));
		add(mLNoiseFloorLabel);
		//R noise floor.
		mRNoiseFloor = defaultSetting.getRNoiseFloor();
		mRNoiseFloorControl = new JSlider(JSlider.HORIZONTAL, 20, 80, mRNoiseFloor);
		mRNoiseFloorControl.setBackground(Controller.fillColor);
		mRNoiseFloorControl.setFocusable(true);
		mRNoiseFloorControl.addChangeListener(this);
		add(mRNoiseFloorControl);
		mRNoiseFloorLabel = new Label("-" + Integer.toString(100 -
mRNoiseFloor));
		add(mRNoiseFloorLabel);
		//Frequency.
		mFrequency = defaultSetting.getFrequency();
		// The frequency slider runs from 20 to 220, and its label shows the raw value.
		mFrequencyControl = new JSlider(20, 220, mFrequency);
		mFrequencyControl.setBackground(DRController.fillColor);
		mFrequencyControl.addChangeListener(this);
		add(mFrequencyControl);
		mFrequencyLabel = new Label(Integer.toString(mFrequency));
		add(mFrequencyLabel);
		//Mode.
		mMode = defaultSetting.getMode();
		//Link.
		mLink = defaultSetting.getLink();
		mLinkCkbx = new UCheckBox(this, mLink, true);
		add(mLinkCkbx);
		//Harmonics.
		mHarmonics = defaultSetting.getHarmonics();
		mHarmonicsCkbx = new UCheckBox(this, mHarmonics, true);
		add(mHarmonicsCkbx);
		//Mode radio buttons.
		mHumRdbtn = new RButton(this, mMode == DRController.DEFAULT_HUM, true);
		add(mHumRdbtn);
		mRumbleRdbtn = new RButton(this, mMode == DRController.DEFAULT_STEREO, true);
		add(mRumbleRdbtn);
		mGeneralRdbtn = new RButton(this, mMode == DRController.DEFAULT_RUMBLE, true);
		add(mGeneralRdbtn);
		//Add "---".
		if (mSettingsMenu.getItemCount() == 3)
			mSettingsMenu.addItem("---");
		//Check for a named setting and activate parent settings menu
		//order.
		mSettingsNamed = mTalviTro.settingsNamed(mSettingsMenu,
			mLNoiseFloor, mRNoiseFloor, mFrequency,	mMode, mLink,
			mHarmonics);
		//If this is not a stereo file, disable rumble mode.
		if (!mJob.getIOStream().getStereoFile()) {
			// This call runs while mRumbleRdbtn is still enabled, so it switches straight to
			// DEFAULT_RUMBLE with harmonics false. Once the button is disabled, setModeControls
			// itself redirects any later DEFAULT_STEREO request.
			if (mMode == DRController.DEFAULT_STEREO)
				setModeControls(DRController.DEFAULT_RUMBLE, false);
			mRumbleRdbtn.setEnabled(false);
		}
		//Set mode controls.
		setModeControls(mMode, mHarmonics);
		// The panel acts as its own LayoutManager, so layoutContainer places every child.
		setLayout(this);
	}

	//Methods.
	public final void dispose() {
		// Drops the child references before the base class disposes, so none of them may be used
		// afterwards.
		mTalviTro = null;
		mLNoiseFloorControl = null;
		mLNoiseFloorLabel = null;
		mRNoiseFloorControl = null;
		mRNoiseFloorLabel = null;
		mFrequencyControl = null;
		mFrequencyLabel = null;
		mLinkCkbx = null;
		mHarmonicsCkbx = null;
		mHumRdbtn = null;
		mRumbleRdbtn = null;
		mGeneralRdbtn = null;
		super.dispose();
	}

	/********************** Begin Layout Manager **********************/
	public final void addLayoutComponent(String name, Component comp) {
	}
	
	public final void removeLayoutComponent(Component comp) {
	}
	
	/**
	 * Reports a zero size, because layoutContainer uses fixed coordinates whatever the container
	 * size is.
	 */
	public final Dimension preferredLayoutSize(Container target) {
		return(new Dimension(0, 0));
	}
	
	public final Dimension minimumLayoutSize(Container target) {
		return(new Dimension(0, 0));
	}
	
	/**
	 * Positions are fixed pixels from left to right. spc1 widens checkbox and radio cells
	 * leftward, and spc4 shifts the sliders upward; both values come from Controller.
	 */
	public final void layoutContainer(Container target) {
		//Get values.
		int height = getSize().height;
		int width = getSize().width;
		int spc1 = Controller.getSpc1();
		int spc4 = Controller.getSpc4();
		//File name.
		mFileNameLabel.setBounds(10, 4, 180, 18);
		//L noise floor slider.
		mLNoiseFloorControl.setBounds(200, 3 - spc4, 100, 22);
		//L noise floor label.
		mLNoiseFloorLabel.setBounds(297, 4, 30, 18);
		//Link checkbox.
		mLinkCkbx.setBounds(330 - spc1, 4, 18 + spc1, 18);
		//R noise floor slider.
		mRNoiseFloorControl.setBounds(350, 3 - spc4, 100, 22);
		//R noise floor label.
		mRNoiseFloorLabel.setBounds(447, 4, 30, 18);
		//Frequency slider.
		mFrequencyControl.setBounds(480, 3 - spc4, 100, 22);
		//Frequency label.
		mFrequencyLabel.setBounds(577, 4, 35, 18);
		//Harmonics checkbox.
		mHarmonicsCkbx.setBounds(610 - spc1, 4, 18 + spc1, 18);
		//Hum radio button.
		mHumRdbtn.setBounds(630 - spc1, 4, 18 + spc1, 18);
		//Rumble radio button.
		mRumbleRdbtn.setBounds(650 - spc1, 4, 18 + spc1, 18);
		//General radio button.
		mGeneralRdbtn.setBounds(670 - spc1, 4, 18 + spc1, 18);
		//Settings menu.
		mSettingsMenu.setBounds(708, 0, 100, 24);
	}
	/********************** End Layout Manager **********************/

	//Match the child backgrounds to the panel background.
	public final void paint(Graphics g) {
		// Backgrounds are copied again on each paint, so the children follow any change to the
		// panel background.
		mFileNameLabel.setBackground(getBackground());
		mLNoiseFloorControl.setBackground(getBackground());
		mLNoiseFloorLabel.setBackground(getBackground());
		mLinkCkbx.setBackground(getBackground());
		mRNoiseFloorControl.setBackground(getBackground());
		mRNoiseFloorLabel.setBackground(getBackground());
		mFrequencyControl.setBackground(getBackground());
		mFrequencyLabel.setBackground(getBackground());
		mHarmonicsCkbx.setBackground(getBackground());
		mHumRdbtn.setBackground(getBackground());
		mRumbleRdbtn.setBackground(getBackground());
		mGeneralRdbtn.setBackground(getBackground());
		mSettingsMenu.setBackground(getBackground());
		super.paint(g);
	}

	public final void radioButtonClicked(RButton obj) {
		// Ignores clicks raised while setModeControls is updating the buttons.
		if (mResetButtons) return;
		if (obj == mHumRdbtn)
			setModeControls(DRController.DEFAULT_HUM, mHarmonics);
		// The modes other than hum pass false for harmonics here, which also clears the harmonics
		// checkbox.
		if (obj == mRumbleRdbtn)
			setModeControls(DRController.DEFAULT_STEREO, false);
		if (obj == mGeneralRdbtn)
			setModeControls(DRController.DEFAULT_RUMBLE, false);
		mBatchDialog.disableRemoveJobPanel();
	}

	public final void checkBoxChanged(UCheckBox obj) {
		if (obj == mLinkCkbx) {
			boolean linkSet = mLinkCkbx.isSelected();
			// When the link is turned on, R snaps to L. That setValue fires stateChanged for the R
			// slider while mLink still holds its old value, so the unlink check there does not act
			// on the new link state; mLink is updated only afterwards.
			if (linkSet) {
				//Set to same.
				mRNoiseFloorControl.setValue(mLNoiseFloor);
				//This may be overriden above.
				mLinkCkbx.setSelected(linkSet);
			}
			mLink = linkSet;
			setNoiseFloorLabels();
			//Check for a named setting.
			mSettingsNamed = mTalviTro.settingsNamed(mSettingsMenu,
				mLNoiseFloor, mRNoiseFloor, mFrequency, mMode,
				mLink, mHarmonics);
		}
		if (obj == mHarmonicsCkbx) {
			mHarmonics = mHarmonicsCkbx.isSelected();
			//Check for a named setting.
			mSettingsNamed = mTalviTro.settingsNamed(mSettingsMenu,
				mLNoiseFloor, mRNoiseFloor, mFrequency, mMode,
				mLink, mHarmonics);
		}
		mBatchDialog.disableRemoveJobPanel();
	}

	public final void stateChanged(ChangeEvent e) {
		if (e.getSource() == mLNoiseFloorControl) {
			//Get current value.
			int old = mLNoiseFloor;
			//Get new value.
			mLNoiseFloor = mLNoiseFloorControl.getValue();
			if (old != mLNoiseFloor) {
				// The link copies L into R except in DEFAULT_STEREO mode. The copy fires the R
				// branch, which finds L equal to R and leaves the link on.
				if (mLink && mMode != DRController.DEFAULT_STEREO) {
					mRNoiseFloor = mLNoiseFloor;
					mRNoiseFloorControl.setValue(mRNoiseFloor);
				}
				setNoiseFloorLabels();
			}
			// The named-setting lookup waits until the drag ends, so it runs once per adjustment
			// rather than for every intermediate value.
			if (!mLNoiseFloorControl.getValueIsAdjusting())
				mSettingsNamed = mTalviTro.settingsNamed(
					mSettingsMenu, mLNoiseFloor, mRNoiseFloor,
					 mFrequency, mMode, mLink, mHarmonics);
		}
		if (e.getSource() == mRNoiseFloorControl) {
			//Get current value.
			int old = mRNoiseFloor;
			//Get new value.
			mRNoiseFloor = mRNoiseFloorControl.getValue();
			if (old != mRNoiseFloor) {
				// Moving R away from L while linked unticks the link checkbox; for example, with L
				// at 50, dragging R to 55 breaks the link.
				if (mLink && mLNoiseFloor != mRNoiseFloor)
					mLinkCkbx.setSelected(false);
				setNoiseFloorLabels();
			}
			if (!mRNoiseFloorControl.getValueIsAdjusting())
				mSettingsNamed = mTalviTro.settingsNamed(
					mSettingsMenu, mLNoiseFloor, mRNoiseFloor,
					mFrequency, mMode, mLink, mHarmonics);
		}
		if (e.getSource() == mFrequencyControl) {
			//Get current value.
			int old = mFrequency;
			//Get new value.
			mFrequency = mFrequencyControl.getValue();
			if (old != mFrequency)
				mFrequencyLabel.setText(Integer.toString(
mFrequency));
			if (!mFrequencyControl.getValueIsAdjusting()) {
				// On release, setModeControls refreshes the labels and runs the named-setting
				// lookup with the new frequency, and then the lookup runs once more here.
				setModeControls(mMode, mHarmonics);
				mSettingsNamed = mTalviTro.settingsNamed(
					mSettingsMenu, mLNoiseFloor, mRNoiseFloor,
					mFrequency, mMode, mLink, mHarmonics);
			}
		}
		mBatchDialog.disableRemoveJobPanel();
	}

	/**
	 * Looks up the selected menu name in the controller and, if a setting is found, pushes each of
	 * its values into the controls.
	 */
	public final void processSettingsMenu() {
		//Get next selected item.
		UserSetting selectedSetting = (UserSetting)
mController.getSettingByName(mSettingsMenu.getSelectedItem());
		//Copy to this setting panel.
		if (selectedSetting != null) {
			mSettings = selectedSetting.getName();
			// Each setValue fires stateChanged, which updates the matching field. L is set first,
			// so if an old link is still on in a mode other than DEFAULT_STEREO, R is copied from
			// L and then overwritten with the setting's own value.
			mLNoiseFloorControl.setValue(
selectedSetting.getLNoiseFloor());
			mRNoiseFloorControl.setValue(
selectedSetting.getRNoiseFloor());
			mFrequencyControl.setValue(selectedSetting.getFrequency());
			mLink = selectedSetting.getLink();
			mLinkCkbx.setSelected(mLink);
			mHarmonics = selectedSetting.getHarmonics();
			mHarmonicsCkbx.setSelected(mHarmonics);
			// The mode is applied last and also sets the harmonics checkbox. If rumble is
			// disabled, a DEFAULT_STEREO setting becomes DEFAULT_RUMBLE.
			setModeControls(selectedSetting.getMode(),
				selectedSetting.getHarmonics());
		}
		//Activate parent settings menu order.
		mSettingsNamed = mTalviTro.settingsNamed(mSettingsMenu,
			mLNoiseFloor, mRNoiseFloor, mFrequency,	mMode, mLink,
			mHarmonics);
		mBatchDialog.disableRemoveJobPanel();
	}

	/**
	 * Writes the six current field values into the job's UserSetting.
	 */
	protected final void finalizeJob() {
		//Save settings to job.
		((UserSetting)mJob.getIUserSetting()).updateSetting(mLNoiseFloor,
			mRNoiseFloor, mFrequency, mMode, mLink, mHarmonics);
	}

	private void setModeControls(int mode, boolean harmonics) {
		// With rumble disabled, a DEFAULT_STEREO request recurses once as DEFAULT_RUMBLE without
		// harmonics.
		if (mode == DRController.DEFAULT_STEREO && !mRumbleRdbtn.isEnabled()) {
			setModeControls(DRController.DEFAULT_RUMBLE, false);
			return;
		}
		mResetButtons = true;
		mMode = mode;
		// The harmonics box follows the argument, which is false for the modes other than hum.
		mHarmonicsCkbx.setSelected(harmonics);
		// Hum shows both harmonics and link, DEFAULT_STEREO hides link, and the remaining mode
		// shows link. Harmonics is hidden and disabled in every mode except hum.
		if (mMode == DRController.DEFAULT_HUM) {
			mRumbleRdbtn.setSelected(false);
			mGeneralRdbtn.setSelected(false);
			mHumRdbtn.setSelected(true);
			mHarmonicsCkbx.setVisible(true);
			mHarmonicsCkbx.setEnabled(true);
			mLinkCkbx.setVisible(true);
			mLinkCkbx.setEnabled(true);
		}
		else {
			mHumRdbtn.setSelected(false);
			if (mMode == DRController.DEFAULT_STEREO) {
				mGeneralRdbtn.setSelected(false);
				mRumbleRdbtn.setSelected(true);
				mLinkCkbx.setVisible(false);
				mLinkCkbx.setEnabled(false);
			}
			else {
				mRumbleRdbtn.setSelected(false);
				mGeneralRdbtn.setSelected(true);
				mLinkCkbx.setVisible(true);
				mLinkCkbx.setEnabled(true);
			}
			mHarmonicsCkbx.setEnabled(false);
			mHarmonicsCkbx.setVisible(false);
		}
		setNoiseFloorLabels();
		mFrequencyLabel.setText(Integer.toString(mFrequency));
		mSettingsNamed = mTalviTro.settingsNamed(mSettingsMenu,
			mLNoiseFloor, mRNoiseFloor, mFrequency,	mMode, mLink,
			mHarmonics);
		// The flag is cleared only at the end, so radioButtonClicked ignores every button change
		// made above.
		mResetButtons = false;
	}

	/**
	 * Labels are derived from the fields, not the sliders, so callers must update the fields
	 * first.
	 */
	public final void setNoiseFloorLabels() {
		mLNoiseFloorLabel.setText("-" +
			Integer.toString(100 - mLNoiseFloor));
		mRNoiseFloorLabel.setText("-" +
			Integer.toString(100 - mRNoiseFloor));
	}
}
