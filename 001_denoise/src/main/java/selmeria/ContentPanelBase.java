package selmeria;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.Panel;

/**
 * The window's content: sound bar on top, display, then the main and sound boxes side by side and
 * the settings box across the bottom. The subclass computes the metrics and places its own
 * controls; the base places the common ones.
 */
public abstract class ContentPanelBase extends Panel implements LayoutManager {

	protected Controller mController;
	protected int mWidth, mHeight;
	protected int mMainHeight, mSettingsHeight, mSoundWidth, mMainWidth;
	protected int mDisplayHeight, mDisplayVpos, mMainVpos, mSettingsVpos;
	protected Choice mSettingsMenu;
	protected Label mMainGroupLabel, mSoundGroupLabel;
	protected SoundBarBase mSoundBar;

	private DisplayBase mDisplay;
	/** Action, Abort, Play, Loop box and label, Auto Scale box and label. */
	private Component[] mCommon;

	public ContentPanelBase(Controller controller) {
		mController = controller;
		setLayout(this);
		setBackground(Controller.fillColor);
		mMainGroupLabel = new Label(Strings.getString(10));
		add(mMainGroupLabel);
		mSoundGroupLabel = new Label(Strings.getString(11));
		add(mSoundGroupLabel);
		mCommon = controller.getCommonControls();
		for (Component component : mCommon) {
			add(component);
		}
	}

	/** Sets the size fields and the metrics before the layout manager runs. */
	public void doLayout() {
		mWidth = getWidth();
		mHeight = getHeight();
		calculateMetrics();
		super.doLayout();
	}

	public abstract void calculateMetrics();

	public void addDisplay(DisplayBase display) {
		add(display);
		mDisplay = display;
	}

	void setSettingsMenu(Choice settingsMenu) {
		add(settingsMenu);
		mSettingsMenu = settingsMenu;
	}

	void setLanguage() {
		mMainGroupLabel.setText(Strings.getString(10));
		mSoundGroupLabel.setText(Strings.getString(11));
	}

	/**
	 * Places Action, Abort, Play and the two given buttons in a row in the main box and returns the
	 * x where the settings column starts.
	 */
	protected int layoutMainButtons(Button extra1, Button extra2) {
		Component[] buttons = { mCommon[0], mCommon[1], mCommon[2], extra1, extra2 };
		int gap = 10;
		int width = Math.min(110, (mMainWidth - 2 * gap - 4 * gap) / 5);
		int height = Math.min(27 + Controller.getSpc5(), mMainHeight - 20);
		int x = 15 + gap;
		int y = mMainVpos + (mMainHeight - height) / 2 + 3;
		for (Component button : buttons) {
			button.setBounds(x, y, width, height);
			x += width + gap;
		}
		return 15;
	}

	/** Loop and Auto Scale, each a box with its label, side by side in the sound box. */
	protected void layoutSoundGroup() {
		int x = mWidth - mSoundWidth - 15 + 15;
		int y = mMainVpos + mMainHeight / 2 - 7;
		for (int i = 3; i < 7; i += 2) {
			mCommon[i].setBounds(x, y, 24, 20);
			Label label = (Label) mCommon[i + 1];
			label.setBounds(x + 26, y, label.getPreferredSize().width, 20);
			x += (mSoundWidth - 15) / 2;
		}
	}

	/** The sound bar over the display, both across the whole width. */
	protected void finalizeLayout() {
		if (mSoundBar != null) {
			mSoundBar.setBounds(15, 15, mWidth - 30, mDisplayVpos - 25);
		}
		if (mDisplay != null) {
			mDisplay.setBounds(15, mDisplayVpos, mWidth - 30, Math.max(mDisplayHeight, 10));
		}
	}
}
