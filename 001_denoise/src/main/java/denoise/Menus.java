package denoise;

import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import selmeria.Controller;
import selmeria.MenuBase;
import selmeria.Strings;

/** The denoise Menus.
 * <p>Adds the denoise-specific options to the edit menu of
 * <code>MenuBase</code>.
 * @see selmeria.MenuBase
 */
public final class Menus extends MenuBase {

// ++++++++++++++++++++++++++++++++++++++++++++++++++++++ Instance Fields

	/** Controller */
	private DNController mDeNoise;

	/** Preview with noise reduction */
	private MenuItem mPreviewItem;

	/** Apply noise reduction */
	private MenuItem mCommitItem;

	/** Take sample */
	private MenuItem mSampleItem;

// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ Constructors

	/** Constructs the Menus object.
	 */
	public Menus(final Controller controller,
	 			final int soundSetting, final boolean loop) {

		super(controller, soundSetting, loop, true, true);

		mDeNoise = (DNController)controller;

		// Preview, apply and sample start disabled until enableEditMenu. MenuShortcut uses the
		// platform's menu key, without shift.
		mPreviewItem = new MenuItem(DNStrings.getString(DNStrings.PREVIEW),
			new MenuShortcut(KeyEvent.VK_P, false));
		mPreviewItem.setEnabled(false);
		mPreviewItem.addActionListener(this);
		mEditMenu.add(mPreviewItem);
		mCommitItem = new MenuItem(DNStrings.getString(DNStrings.APPLY),
			new MenuShortcut(KeyEvent.VK_A, false));
		mCommitItem.setEnabled(false);
		mCommitItem.addActionListener(this);
		mEditMenu.add(mCommitItem);
		mEditMenu.addSeparator();
		mSampleItem = new MenuItem(DNStrings.getString(DNStrings.SAMPLE_NOISE),
			new MenuShortcut(KeyEvent.VK_S, false));
		mSampleItem.setEnabled(false);
		mSampleItem.addActionListener(this);
		mEditMenu.add(mSampleItem);
	}

// +++++++++++++++++++++++++++++++++++++++++++++++++ Superclass Overrides

	/** Sets the language for the Menus.
	 * <p>Overridden to relabel the denoise-specific options.
	 * @param soundSetting the sound setting whose item is checked
	 * @param startLabel specifies whether the start item shows its start
	 *  label
	 * @param loop specifies whether looping is checked
	 */
	public final void setLanguage(final int soundSetting,
			final boolean startLabel,
			final boolean loop) {

		// The base menus are relabelled first; here preview and apply get the idle texts again.
		super.setLanguage(soundSetting, startLabel, loop);

		mPreviewItem.setLabel(DNStrings.getString(DNStrings.PREVIEW));
		mCommitItem.setLabel(DNStrings.getString(DNStrings.APPLY));
	}

	/** Handles any ActionEvent, particularly the selection of any menu option.
	 */
	public final void actionPerformed(final ActionEvent e) {

		// Some of DeNoise's...
		if (e.getSource() == mPreviewItem) {
			// Only the three denoise items are handled here; every other source goes to the base
			// class.
			mDeNoise.processPreviewButton();
		}
		else if (e.getSource() == mCommitItem) {
			mDeNoise.processApplyButton();
		}
		else if (e.getSource() == mSampleItem) {
			mDeNoise.processSampleButton();
		}
		// ... or SelmeRia's menu options
		else {
			super.actionPerformed(e);
		}
	}

// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ Methods

	/** Disables denoise-specific options
	 */
	public final void disableEditMenu() {

	    mPreviewItem.setEnabled(false);
	    mCommitItem.setEnabled(false);
		mSampleItem.setEnabled(false);
	}

	/** Enables denoise-specific options
	 */
	public final void enableEditMenu(final boolean applyEnabled) {

		mPreviewItem.setEnabled(true);
		// Apply is enabled only when applyEnabled is true, while preview and sample are always enabled.
		mCommitItem.setEnabled(applyEnabled);
		mSampleItem.setEnabled(true);
	}

	/** Sets the preview option label for the idle or the running preview,
	 * the latter depending on looping
	 */
	public final void setPreviewItem(final boolean isOff) {

		if (isOff) {
	    	mPreviewItem.setLabel(DNStrings.getString(DNStrings.PREVIEW));
		}
		else {
			// A running preview shows a different label when looping is on.
			if (loopEnabled()) {
	        	mPreviewItem.setLabel("... " + Strings.getString(45));
			}
			else {
	        	mPreviewItem.setLabel(Strings.getString(124));
			}
		}
	}
}
