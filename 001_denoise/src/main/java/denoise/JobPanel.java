package denoise;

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
import selmeria.UCheckBox;
import selmeria.UListener;

/** The denoise JobPanel, holding the denoise settings of one batch job.
 */
public final class JobPanel extends JobPanelBase
		implements
			UListener, ChangeListener, LayoutManager {

// ++++++++++++++++++++++++++++++++++++++++++++++++++++++ Instance Fields

	/** Controller */
	private DNController mDeNoise;

	/** Noise floor control */
	private JSlider mNoiseFloorControl;

	/** Noise floor indicator */
	private Label mNoiseFloorLabel;

	/** Noise reduction control */
	private JSlider mNoiseReductionControl;

	/** Noise reduction indicator */
	private Label mNoiseReductionLabel;

	/** Residual floor control */
	private JSlider mResidualFloorControl;

	/** Residual floor indicator */
	private Label mResidualFloorLabel;

	/** ...track noise checkbox */
	private UCheckBox mTrackNoiseCkbx;

	/** ...track residual checkbox */
	private UCheckBox mTrackResidualCkbx;

	/** ...white noise checkbox */
	private UCheckBox mWhiteNoiseCkbx;

	/** ...white noise label */
	private Label mWhiteNoiseLabel;

	/** ...vinyl noise checkbox */
	private UCheckBox mVinylNoiseCkbx;

	/** ...vinyl noise label */
	private Label mVinylNoiseLabel;

	/** ...shellac noise checkbox */
	private UCheckBox mShellacNoiseCkbx;

	/** ...shellac noise label */
	private Label mShellacNoiseLabel;

	/** Noise type (0 white, 1 vinyl, 2 shellac, 3 custom) */
	private int mNoiseType;

	/** Track noise */
	private boolean mTrackNoise;

	/** Track residual level */
	private boolean mTrackResidual;

	/** Noise floor level (slider scale 20 - 80, shown minus 100) */
	private int mNoiseFloor;

	/** Noise reduction (0 - 26) */
	private int mNoiseReduction;

	/** Residual floor (slider scale 20 - 80, shown minus 100) */
	private int mResidualFloor;

	/** Override balance */
	private int mBalance;

	/** Stored override balance */
	private int mBalanceSaved;

	/** Band noise levels in slider units */
	private int[] mBandNoise = new int[15];

	/** Stored band noise levels in slider units */
	private int[] mBandNoiseSaved = new int[15];

	/** Adjusting settings menu indicator */
	private boolean mSettingsAdjusting = false;

// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ Constructors

	/** Constructs the JobPanel object from the dialog's current settings.
	 */
	public JobPanel(final Controller controller,
	 				final BatchDialog batchDialog, final Job job) {

		// The controller must be a DNController, or this cast throws ClassCastException.
		super(controller, batchDialog, job);
		mDeNoise = (DNController)controller;

		// Create user setting file entry
		mJob.addIUserSetting(new UserSetting(""));
		// Retrieve processing variables from the dialog
		UserSetting us = (UserSetting)(mBatchDialog.getIUserSetting());
		// The stored noise floor must lie within 20 to 80, because JSlider rejects an initial
		// value outside its range.
		mNoiseFloor = us.getNoiseFloor();
		mNoiseFloorControl = new JSlider(
			JSlider.HORIZONTAL, 20, 80, mNoiseFloor);
		mNoiseFloorControl.setBackground(Controller.fillColor);
		mNoiseFloorControl.setFocusable(true);
		mNoiseFloorControl.addChangeListener(this);
		add(mNoiseFloorControl);
		// The label shows the slider value minus 100, e.g. slider 60 reads -40.
		mNoiseFloorLabel = new Label(Integer.toString(mNoiseFloor - 100));
		add(mNoiseFloorLabel);
		mTrackNoise = us.getTrackNoise();
		mTrackNoiseCkbx = new UCheckBox(this, mTrackNoise, true);
		mTrackNoiseCkbx.setBackground(Controller.fillColor);
		add(mTrackNoiseCkbx);
		mTrackResidual = us.getTrackResidual();
		mTrackResidualCkbx = new UCheckBox(this, mTrackResidual, true);
		mTrackResidualCkbx.setBackground(Controller.fillColor);
		add(mTrackResidualCkbx);
		// The stored reduction must lie within the slider range 0 to 26.
		mNoiseReduction = us.getNoiseReduction();
		mNoiseReductionControl = new JSlider(
			JSlider.HORIZONTAL, 0, 26, mNoiseReduction);
		mNoiseReductionControl.setBackground(Controller.fillColor);
		mNoiseReductionControl.setFocusable(true);
		mNoiseReductionControl.addChangeListener(this);
		add(mNoiseReductionControl);
		mNoiseReductionLabel = new Label(Integer.toString(mNoiseReduction));
		add(mNoiseReductionLabel);
		// The stored residual floor must lie within 20 to 80, like the noise floor.
		mResidualFloor = us.getResidualFloor();
		mResidualFloorControl = new JSlider(
			JSlider.HORIZONTAL, 20, 80, mResidualFloor);
		mResidualFloorControl.setBackground(Controller.fillColor);
		mResidualFloorControl.setFocusable(true);
		mResidualFloorControl.addChangeListener(this);
		add(mResidualFloorControl);
		mResidualFloorLabel = new Label(
			Integer.toString(mResidualFloor - 100));
		add(mResidualFloorLabel);
		mNoiseType = us.getNoiseType();
		mWhiteNoiseCkbx = new UCheckBox(
			this, mNoiseType == DNController.WHITE, true);
		mWhiteNoiseCkbx.setBackground(Controller.fillColor);
		add(mWhiteNoiseCkbx);
		mWhiteNoiseLabel = new Label("W");
		add(mWhiteNoiseLabel);
		mVinylNoiseCkbx = new UCheckBox(
			this, mNoiseType == DNController.VINYL, true);
		add(mVinylNoiseCkbx);
		mVinylNoiseCkbx.setBackground(Controller.fillColor);
		mVinylNoiseLabel = new Label("V");
		add(mVinylNoiseLabel);
		mShellacNoiseCkbx = new UCheckBox(
			this, mNoiseType == DNController.SHELLAC, true);
		mShellacNoiseCkbx.setBackground(Controller.fillColor);
		add(mShellacNoiseCkbx);
		mShellacNoiseLabel = new Label("S");
		add(mShellacNoiseLabel);
		// All 15 band values come from the dialog's setting, in slider units.
		for (int i = 0; i < mBandNoise.length; i++) {
			mBandNoise[i] = us.getBandNoise(i);
		}
		mBalance = us.getBalance();
		// Prepare settings menu
		mSettingsMenu.addItem("---");
		// The menu gets its "---" entry before settingsNamed is given the starting values.
		mSettingsNamed = mDeNoise.settingsNamed(mSettingsMenu, mNoiseType,
			mTrackNoise, mTrackResidual, mNoiseFloor,
			mNoiseReduction, mResidualFloor, mBalance, mBandNoise);

		// Store settings in the job
		us = (UserSetting)(mJob.getIUserSetting());
		// The job's own setting receives the dialog's values at once, so an unchanged job still
		// carries them.
		us.updateSetting(mNoiseType, mTrackNoise, mTrackResidual,
			mNoiseFloor, mNoiseReduction,
			mResidualFloor, mBalance, mBandNoise);

		// Provide a layout for the components
		setLayout(this);
	}

// +++++++++++++++++++++++++++++++++++++++++++++++++ Superclass Overrides

	/** Disposes the JobPanel.
	 */
	public final void dispose() {

		// After this the panel's handlers must not run, as the fields they use are null.
		mNoiseFloorControl = null;
		mNoiseFloorLabel = null;
		mNoiseReductionControl = null;
		mNoiseReductionLabel = null;
		mResidualFloorControl = null;
		mResidualFloorLabel = null;
		mTrackNoiseCkbx = null;
		mTrackResidualCkbx = null;
		mWhiteNoiseCkbx = null;
		mWhiteNoiseLabel = null;
		mVinylNoiseCkbx = null;
		mVinylNoiseLabel = null;
		mShellacNoiseCkbx = null;
		mShellacNoiseLabel = null;
		mBandNoise = null;
		mBandNoiseSaved = null;
		mDeNoise = null;

		super.dispose();
	}

	/** Unused override.
	 */
	public final void addLayoutComponent(final String s, final Component c) {
	}

	/** Unused override.
	 */
	public final void removeLayoutComponent(final Component c) {
	}

	/** Unused override.
	 */
	public final Dimension preferredLayoutSize(final Container c) {

		// This layout reports no size, so the panel's size must come from its container.
		return new Dimension(0, 0);
	}

	/** Unused override.
	 */
	public final Dimension minimumLayoutSize(final Container c) {

		return new Dimension(0, 0);
	}

	/** Lays out the JobPanel.
	 */
	public final void layoutContainer(final Container c) {

		final int h = getSize().height;
		final int w = getSize().width;
		final int spc1 = Controller.getSpc1();
		final int spc2 = Controller.getSpc2();
		final int spc4 = Controller.getSpc4();
		mFileNameLabel.setBounds(10, 4, 180, 18);

		mNoiseFloorControl.setBounds(195, 3 - spc4, 110, 22);
		mNoiseFloorLabel.setBounds(307, 4, 28, 18);

		mTrackNoiseCkbx.setBounds(335, 4, 18 + spc1, 18);

		// Show either reduction or residual; the other is moved out of view
		if (mTrackResidual) {
			// Both sliders share the slot at x 360; the hidden one stays added but sits at y -100,
			// out of view, and keeps its value.
			mNoiseReductionControl.setBounds(360, -100, 110, 22);
			mNoiseReductionLabel.setBounds(472, -100, 23, 18);

			mResidualFloorControl.setBounds(360, 3 - spc4, 110, 22);
			mResidualFloorLabel.setBounds(472, 4, 23, 18);
		}
		else {
			mNoiseReductionControl.setBounds(360, 3 - spc4, 110, 22);
			mNoiseReductionLabel.setBounds(472, 4, 23, 18);
			mResidualFloorControl.setBounds(360, -100, 110, 22);
			mResidualFloorLabel.setBounds(472, -100, 23, 18);
		}

		mTrackResidualCkbx.setBounds(500, 4, 18 + spc1, 18);

		// S, V, W, placed from right to left
		int x = 610;
		mShellacNoiseCkbx.setBounds(x - spc2, 4, 18 + spc1, 18);

		int d = mShellacNoiseLabel.getPreferredSize().width - spc2;
		x -= d - spc1;
		mShellacNoiseLabel.setBounds(x, 4, d, 18);

		x -= 32 - d + spc1;
		mVinylNoiseCkbx.setBounds(x - spc2, 4, 18 + spc1, 18);

		d = mVinylNoiseLabel.getPreferredSize().width - spc2;
		x -= d - spc1;
		mVinylNoiseLabel.setBounds(x, 4, d, 18);

		x -= 32 - d + spc1;
		mWhiteNoiseCkbx.setBounds(x - spc2, 4, 18 + spc1, 18);

		d = mWhiteNoiseLabel.getPreferredSize().width - spc2;
		// x is not moved after the last label, so the white label is placed from x directly.
		mWhiteNoiseLabel.setBounds(x - (d - spc1), 4, d, 18);

		mSettingsMenu.setBounds(635, 0, 130, 24);
	}

	/** Paints the JobPanel.
	 */
	public final void paint(final Graphics g) {

		// Set backgrounds for all components
		mFileNameLabel.setBackground(getBackground());
		// Children take the panel's current background on every paint, so they follow any change
		// to it.
		mNoiseFloorControl.setBackground(getBackground());
		mNoiseFloorLabel.setBackground(getBackground());
		mNoiseReductionControl.setBackground(getBackground());
		mNoiseReductionLabel.setBackground(getBackground());
		mResidualFloorControl.setBackground(getBackground());
		mResidualFloorLabel.setBackground(getBackground());
		mTrackNoiseCkbx.setBackground(getBackground());
		mTrackResidualCkbx.setBackground(getBackground());
		mWhiteNoiseLabel.setBackground(getBackground());
		mWhiteNoiseCkbx.setBackground(getBackground());
		mVinylNoiseLabel.setBackground(getBackground());
		mVinylNoiseCkbx.setBackground(getBackground());
		mShellacNoiseLabel.setBackground(getBackground());
		mShellacNoiseCkbx.setBackground(getBackground());
		mSettingsMenu.setBackground(getBackground());
		super.paint(g);
	}

	/** Adjusts a parameter after change of the relevant slider.
	 */
	public final void stateChanged(ChangeEvent e) {

		// The field and label follow every tick of the slider. The menu is matched again only once
		// a drag ends, and not while a preset is being restored.
		if (e.getSource() == mNoiseFloorControl) {
			// Check if changed at all
			if (mNoiseFloor != mNoiseFloorControl.getValue()) {
				mNoiseFloor = mNoiseFloorControl.getValue();
				mNoiseFloorLabel.setText(Integer.toString(mNoiseFloor - 100));
			}
			if (!mNoiseFloorControl.getValueIsAdjusting() &&
			 	!mSettingsAdjusting){
				mSettingsNamed = mDeNoise.settingsNamed(mSettingsMenu,
					mNoiseType, mTrackNoise, mTrackResidual, mNoiseFloor,
					mNoiseReduction, mResidualFloor, mBalance, mBandNoise);
			}
		}

		if (e.getSource() == mNoiseReductionControl) {
			// Check if changed at all
			if (mNoiseReduction != mNoiseReductionControl.getValue()) {
				mNoiseReduction = mNoiseReductionControl.getValue();
				mNoiseReductionLabel.setText(Integer.toString(mNoiseReduction));
			}
			if (!mNoiseReductionControl.getValueIsAdjusting() &&
			 	!mSettingsAdjusting){
				mSettingsNamed = mDeNoise.settingsNamed(mSettingsMenu,
					mNoiseType, mTrackNoise, mTrackResidual, mNoiseFloor,
					mNoiseReduction, mResidualFloor, mBalance, mBandNoise);
			}
		}

		if (e.getSource() == mResidualFloorControl) {
			// Check if changed at all
			if (mResidualFloor != mResidualFloorControl.getValue()) {
				mResidualFloor = mResidualFloorControl.getValue();
				mResidualFloorLabel.setText(
						Integer.toString(mResidualFloor - 100));
			}
			if (!mResidualFloorControl.getValueIsAdjusting() &&
			 	!mSettingsAdjusting){
				mSettingsNamed = mDeNoise.settingsNamed(mSettingsMenu,
					mNoiseType, mTrackNoise, mTrackResidual, mNoiseFloor,
					mNoiseReduction, mResidualFloor, mBalance, mBandNoise);
			}
		}

		// This runs for every slider event, even one without a value change.
		mBatchDialog.disableRemoveJobPanel();
	}

	/** Adjusts a parameter after selection/deselection of the relevant
	 * checkbox.
	 */
	public final void checkBoxChanged(UCheckBox checkBox) {

		// Track noise
		if (checkBox == mTrackNoiseCkbx) {

			mTrackNoise = mTrackNoiseCkbx.isSelected();

			// Without noise tracking, residual tracking is cleared and the checkbox disabled.
			if (mTrackNoise) {
				mTrackResidualCkbx.setEnabled(true);
			}
			else {
				mTrackResidualCkbx.setSelected(false);
				mTrackResidualCkbx.setEnabled(false);
			}

			mSettingsNamed = mDeNoise.settingsNamed(mSettingsMenu,
				mNoiseType, mTrackNoise, mTrackResidual, mNoiseFloor,
				mNoiseReduction, mResidualFloor, mBalance, mBandNoise);

			// The layout is redone because the track residual state decides which slider is
			// visible.
			mBatchDialog.doLayout();
		}

		if (checkBox == mTrackResidualCkbx) {
			mTrackResidual = mTrackResidualCkbx.isSelected();
			// Track residual
			if (mTrackResidual) {
				// Change residual floor slider
				mResidualFloor = Controller.limitValue(
					mNoiseFloor - mNoiseReduction, 20, 80);
				// setValue fires stateChanged, which updates the label and the menu.
				mResidualFloorControl.setValue(mResidualFloor);
			}
			else {
				// The reduction is the floor minus the residual, held in 0 to 26. E.g. 60 and 50
				// give 10, while 70 and 30 give 40, capped to 26.
				mNoiseReduction = Math.min(Math.max(
					mNoiseFloor - mResidualFloor, 0), 26);
				mNoiseReductionControl.setValue(mNoiseReduction);
			}
			mSettingsNamed = mDeNoise.settingsNamed(mSettingsMenu,
				mNoiseType, mTrackNoise, mTrackResidual, mNoiseFloor,
				mNoiseReduction, mResidualFloor, mBalance, mBandNoise);

			mBatchDialog.doLayout();
		}

		// Noise type
		if (checkBox == mWhiteNoiseCkbx) {

			if (mWhiteNoiseCkbx.isSelected()) {

				// Selecting a preset first saves the current bands and balance, so deselecting it
				// brings them back as custom type 3. Switching straight from one preset to another
				// saves the previous preset's spectrum.
				if (mNoiseType != DNController.WHITE) {

					// Store all custom values
					for (int i = 0; i < mBandNoise.length; i++) {
						mBandNoiseSaved[i] = mBandNoise[i];
					}
					mBalanceSaved = mBalance;
					// Set white noise type
					mNoiseType = DNController.WHITE;
					mBalance = 0;
					// Flat spectrum
					for (int i = 0; i < mBandNoise.length; i++) {
						mBandNoise[i] = 0;
					}
					mVinylNoiseCkbx.setSelected(false);
					mShellacNoiseCkbx.setSelected(false);
				}
			}
			else {
				// Only the active preset's deselection restores the saved values; other
				// deselections leave the type as it is.
				if (mNoiseType == DNController.WHITE) {
					// Set custom noise type
					mNoiseType = DNController.USER_DEFINED;
					mBalance = mBalanceSaved;
					// Restore all custom values
					for (int i = 0; i < mBandNoise.length; i++) {
						mBandNoise[i] = mBandNoiseSaved[i];
					}
				}
			}
			// Checkbox states are then derived from the band values, not from the click.
			adjustCheckBoxes();
		}

		if (checkBox == mVinylNoiseCkbx) {

			if (mVinylNoiseCkbx.isSelected()) {

				if (mNoiseType != DNController.VINYL) {
					// Store all custom values
					for (int i = 0; i < mBandNoise.length; i++) {
						mBandNoiseSaved[i] = mBandNoise[i];
					}
					// Set vinyl noise type
					mNoiseType = DNController.VINYL;
					mBalanceSaved = mBalance;
					// Load spectrum from predefined
					for (int i = 0; i < mBandNoise.length; i++) {
						mBandNoise[i] = DNController.getBandNoiseVinyl(i);
					}
					mBalance = 0;
					mWhiteNoiseCkbx.setSelected(false);
					mShellacNoiseCkbx.setSelected(false);
				}
			}
			else {
				if (mNoiseType == DNController.VINYL) {
					// Set custom noise type
					mNoiseType = DNController.USER_DEFINED;
					mBalance = mBalanceSaved;
					for (int i = 0; i < mBandNoise.length; i++) {
						mBandNoise[i] = mBandNoiseSaved[i];
					}
				}
			}
			adjustCheckBoxes();
		}

		if (checkBox == mShellacNoiseCkbx) {

			if (mShellacNoiseCkbx.isSelected()) {

				if (mNoiseType != DNController.SHELLAC) {
					// Store all custom values
					for (int i = 0; i < mBandNoise.length; i++) {
						mBandNoiseSaved[i] = mBandNoise[i];
					}
					// Set shellac noise type
					mNoiseType = DNController.SHELLAC;
					mBalanceSaved = mBalance;
					// Load spectrum from predefined
					for (int i = 0; i < mBandNoise.length; i++) {
						mBandNoise[i] = DNController.getBandNoiseShellac(i);
					}
					mBalance = 0;
					mWhiteNoiseCkbx.setSelected(false);
					mVinylNoiseCkbx.setSelected(false);
				}
			}
			else {
				if (mNoiseType == DNController.SHELLAC) {
					// Set custom noise type
					mNoiseType = DNController.USER_DEFINED;
					mBalance = mBalanceSaved;
					for (int i = 0; i < mBandNoise.length; i++) {
						mBandNoise[i] = mBandNoiseSaved[i];
					}
				}
			}
			adjustCheckBoxes();
		}

		mBatchDialog.disableRemoveJobPanel();
	}

	/** Restores saved preset settings after selection from the menu.
	 */
	public final void processSettingsMenu(){

		UserSetting us = (UserSetting)(
			mController.getSettingByName(mSettingsMenu.getSelectedItem()));

		// No setting of that name
		if (us == null) {
			// Reflect menu selection retrieval
			mSettingsNamed = mDeNoise.settingsNamed(mSettingsMenu, mNoiseType,
				mTrackNoise, mTrackResidual, mNoiseFloor,
				mNoiseReduction, mResidualFloor, mBalance, mBandNoise);
			mBatchDialog.disableRemoveJobPanel();
			return;
		}

		// Set adjusting flag, so that sliders don't have to be handled
		// individually
		mSettingsAdjusting = true;

		// Restore preset settings
		mNoiseType = us.getNoiseType();
		mNoiseFloor = us.getNoiseFloor();
		// mNoiseFloor is assigned before setValue, so the listener sees no change and leaves the
		// label; it is set here instead.
		mNoiseFloorControl.setValue(mNoiseFloor);
		mNoiseFloorLabel.setText(Integer.toString(mNoiseFloor - 100));
		mTrackNoise = us.getTrackNoise();
		mTrackNoiseCkbx.setSelected(mTrackNoise);
		mTrackResidual = us.getTrackResidual();
		mTrackResidualCkbx.setSelected(mTrackResidual);
		mNoiseReduction = us.getNoiseReduction();
		mResidualFloor = us.getResidualFloor();

		// Only the slider visible for this tracking mode is updated.
		if (mTrackResidual) {
			mResidualFloorControl.setValue(mResidualFloor);
			mResidualFloorLabel.setText(
				Integer.toString(mResidualFloor - 100));
		}
		else {
			mNoiseReductionControl.setValue(mNoiseReduction);
			mNoiseReductionLabel.setText(Integer.toString(mNoiseReduction));
		}
		mBalance = us.getBalance();
		for (int i = 0; i < mBandNoise.length; i++) {
			mBandNoise[i] = us.getBandNoise(i);
		}
		adjustCheckBoxes();

		// Reset adjusting settings menu indicator
		mSettingsAdjusting = false;

		// Reset positions in menu
		mSettingsNamed = mDeNoise.settingsNamed(mSettingsMenu, mNoiseType,
			mTrackNoise, mTrackResidual, mNoiseFloor,
			mNoiseReduction, mResidualFloor, mBalance, mBandNoise);

		mBatchDialog.disableRemoveJobPanel();
	}

// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ Methods

	/** Stores current processing options in the job.
	 * @see selmeria.BatchDialog
	*/
	protected final void finalizeJob() {

		// Store processing options;
		UserSetting iUserSetting = (UserSetting)(mJob.getIUserSetting());
		// The job keeps whatever the panel shows at this point.
		iUserSetting.updateSetting(mNoiseType, mTrackNoise, mTrackResidual,
			mNoiseFloor, mNoiseReduction, mResidualFloor, mBalance, mBandNoise);
	}

	/** Finds out whether the predefined spectral shapes have been met and
	 * selects the matching checkboxes.
	 * Used after changes of checkboxes and menu.
	 */
	private void adjustCheckBoxes() {

		boolean isWhite = true;
		boolean isVinyl = true;
		boolean isShellac = true;

		// White means all bands 0; vinyl and shellac require an exact match on every band.
		// mNoiseType is not changed here.
		for (int i = 0; i < mBandNoise.length; i++) {
			if (mBandNoise[i] != 0) {
				isWhite = false;
			}
			if (mBandNoise[i] != DNController.getBandNoiseVinyl(i)) {
				isVinyl = false;
			}
			if (mBandNoise[i] != DNController.getBandNoiseShellac(i)) {
				isShellac = false;
			}
		}

		mWhiteNoiseCkbx.setSelected(isWhite);
		mVinylNoiseCkbx.setSelected(isVinyl);
		mShellacNoiseCkbx.setSelected(isShellac);
		// Adjust settings menu according to new button states
		mSettingsNamed = mDeNoise.settingsNamed(mSettingsMenu, mNoiseType,
			mTrackNoise, mTrackResidual, mNoiseFloor,
			mNoiseReduction, mResidualFloor, mBalance, mBandNoise);
	}
}
