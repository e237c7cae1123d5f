/*
 * Builds the applications' menu bar and keeps it in step with the Controller. Every label comes
 * from Strings by number through relabel, which also sets the check marks from the controller's
 * sound setting, language and loop. Clicks on plain items go to actionPerformed, which calls the
 * matching Controller method. Check items go to itemStateChanged, which updates controller state
 * and then relabels the whole bar. Settings items do nothing until populateSettingsMenu has stored
 * the Choice they mirror.
 */
package selmeria;

import java.awt.CheckboxMenuItem;
import java.awt.Choice;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

/**
 * The menu bar shared by the applications: File, Edit (filled by the subclass), Sound, Settings
 * (a mirror of the settings Choice), Language and Help.
 */
public abstract class MenuBase implements ActionListener, ItemListener {

	/** English display names, the values of Controller.mLanguage, and how each menu shows them. */
	private static final String[] LANGUAGES = { "English", "French", "German" };
	/**
	 * Same order as LANGUAGES and mLanguageItems; relabel never changes these labels, so each
	 * language keeps its own name whichever language is active.
	 */
	private static final String[] LANGUAGE_LABELS = { "English", "Fran\u00e7ais", "Deutsch" };

	protected Menu mEditMenu;

	private Controller mController;
	private MenuBar mMenuBar = new MenuBar();
	private Menu mFileMenu, mSoundMenu, mSettingsMenu, mLanguageMenu, mHelpMenu;
	private MenuItem mOpenItem, mStartItem, mAbortItem, mBatchItem, mQuitItem;
	private CheckboxMenuItem mSameFolderItem, mLogItem, mSoundOnItem, mLoopItem;
	/**
	 * Index i stands for sound setting i + 1, so the three items map to settings 1, 2 and 3.
	 */
	private CheckboxMenuItem[] mSoundItems = new CheckboxMenuItem[3];
	private CheckboxMenuItem[] mLanguageItems = new CheckboxMenuItem[3];
	private MenuItem mMixerItem, mResetItem;
	private MenuItem mShortcutsItem, mAboutItem, mRegisterItem, mUpdateItem, mWebsiteItem;
	private Choice mSettingsChoice;

	/**
	 * The two flags say whether the application has the Edit and the Sound menu; both
	 * applications have them.
	 */
	public MenuBase(Controller controller, int soundSetting, boolean loop, boolean editMenu,
			boolean soundMenu) {
		mController = controller;

		mFileMenu = new Menu();
		mOpenItem = addItem(mFileMenu, new MenuItem("", new MenuShortcut(KeyEvent.VK_O, false)));
		mStartItem = addItem(mFileMenu, new MenuItem());
		mAbortItem = addItem(mFileMenu, new MenuItem());
		// Stays disabled until enableStartMenu finds mStatus at 4 or more.
		mAbortItem.setEnabled(false);
		mBatchItem = addItem(mFileMenu, new MenuItem("", new MenuShortcut(KeyEvent.VK_B, false)));
		mFileMenu.addSeparator();
		mSameFolderItem = addCheck(mFileMenu, controller.mSameFolder);
		mLogItem = addCheck(mFileMenu, controller.getLogOn());
		mFileMenu.addSeparator();
		mQuitItem = addItem(mFileMenu, new MenuItem("", new MenuShortcut(KeyEvent.VK_Q, false)));
		mMenuBar.add(mFileMenu);

		// Created even when it is not shown, because relabel and fireEditItem use it either way.
		mEditMenu = new Menu();
		if (editMenu) {
			mMenuBar.add(mEditMenu);
		}

		// Its items are created even without the menu, since relabel and itemStateChanged refer to
		// them.
		mSoundMenu = new Menu();
		mSoundOnItem = addCheck(mSoundMenu, controller.mSoundOn);
		mSoundMenu.addSeparator();
		for (int i = 0; i < 3; i++) {
			mSoundItems[i] = addCheck(mSoundMenu, false);
		}
		mSoundMenu.addSeparator();
		mLoopItem = addCheck(mSoundMenu, loop);
		mMixerItem = addItem(mSoundMenu, new MenuItem());
		if (soundMenu) {
			mMenuBar.add(mSoundMenu);
		}

		mSettingsMenu = new Menu();
		mMenuBar.add(mSettingsMenu);

		mLanguageMenu = new Menu();
		for (int i = 0; i < 3; i++) {
			mLanguageItems[i] = addCheck(mLanguageMenu, false);
			mLanguageItems[i].setLabel(LANGUAGE_LABELS[i]);
		}
		mMenuBar.add(mLanguageMenu);

		mHelpMenu = new Menu();
		mShortcutsItem = addItem(mHelpMenu, new MenuItem());
		mAboutItem = addItem(mHelpMenu, new MenuItem());
		mRegisterItem = addItem(mHelpMenu, new MenuItem());
		mUpdateItem = addItem(mHelpMenu, new MenuItem());
		mWebsiteItem = addItem(mHelpMenu, new MenuItem());
		mMenuBar.setHelpMenu(mHelpMenu);

		// Not placed in a menu here; populateSettingsMenu appends it after every rebuild, and its
		// single listener stays attached across removeAll.
		mResetItem = new MenuItem();
		mResetItem.addActionListener(this);

		// Sets every label for the first time; startLabel true makes the Start item read Start.
		relabel(soundSetting, true, loop);
	}

	private MenuItem addItem(Menu menu, MenuItem item) {
		item.addActionListener(this);
		menu.add(item);
		return item;
	}

	/**
	 * The label starts empty and is filled in by relabel.
	 */
	private CheckboxMenuItem addCheck(Menu menu, boolean state) {
		CheckboxMenuItem item = new CheckboxMenuItem("", state);
		item.addItemListener(this);
		menu.add(item);
		return item;
	}

	public MenuBar getMenuBar() {
		return mMenuBar;
	}

	protected boolean loopEnabled() {
		return mLoopItem.getState();
	}

	void setLoop(boolean loop) {
		mLoopItem.setState(loop);
	}

	/** Relabels every item of the base menus and sets their check marks. */
	public void setLanguage(int soundSetting, boolean startLabel, boolean loop) {
		relabel(soundSetting, startLabel, loop);
	}

	private void relabel(int soundSetting, boolean startLabel, boolean loop) {
		mFileMenu.setLabel(Strings.getString(125));
		mOpenItem.setLabel(Strings.getString(126));
		setStartLabel(startLabel);
		mAbortItem.setLabel(Strings.getString(129));
		mBatchItem.setLabel(Strings.getString(128));
		mSameFolderItem.setLabel(Strings.getString(148));
		mLogItem.setLabel(Strings.getString(130));
		mQuitItem.setLabel(Strings.getString(131));
		mEditMenu.setLabel(Strings.getString(132));
		mSoundMenu.setLabel(Strings.getString(133));
		mSoundOnItem.setLabel(Strings.getString(134));
		for (int i = 0; i < 3; i++) {
			mSoundItems[i].setLabel(Strings.getString(135 + i));
			// Acts like a radio group: soundSetting 2 checks only the second item, and 0 checks
			// none.
			mSoundItems[i].setState(soundSetting == i + 1);
			// The check follows the controller's language, not the item that was clicked, so a
			// click on an already active language leaves it checked after relabel.
			mLanguageItems[i].setState(LANGUAGES[i].equals(mController.mLanguage));
		}
		mLoopItem.setLabel(Strings.getString(45));
		mLoopItem.setState(loop);
		mMixerItem.setLabel(Strings.getString(138));
		mSettingsMenu.setLabel(Strings.getString(139));
		mResetItem.setLabel(Strings.getString(140));
		mLanguageMenu.setLabel(Strings.getString(141));
		mHelpMenu.setLabel(Strings.getString(142));
		mShortcutsItem.setLabel(Strings.getString(143));
		mAboutItem.setLabel(Strings.getString(144));
		mRegisterItem.setLabel(Strings.getString(145));
		mUpdateItem.setLabel(Strings.getString(146));
		mWebsiteItem.setLabel(Strings.getString(147));
	}

	/** Start before processing, Pause / Resume after. */
	public void setStartLabel(boolean startLabel) {
		mStartItem.setLabel(Strings.getString(startLabel ? 127 : 149));
	}

	public void enableStartMenu(boolean enabled) {
		mStartItem.setEnabled(enabled);
		// Abort needs status 4 or more; Open and Batch need status 1 or 3, whatever the enabled
		// flag says.
		mAbortItem.setEnabled(mController.mStatus >= 4);
		mOpenItem.setEnabled(mController.mStatus == 1 || mController.mStatus == 3);
		mBatchItem.setEnabled(mController.mStatus == 1 || mController.mStatus == 3);
	}

	public void enableMixerSettingsItem(boolean enabled) {
		mMixerItem.setEnabled(enabled);
	}

	public void enableSettingsMenu(boolean enabled) {
		mSettingsMenu.setEnabled(enabled);
	}

	/** Mirrors the settings Choice; choosing an item selects it there, followed by Reset Defaults. */
	public void populateSettingsMenu(Choice settingsChoice, int userSettingsCount) {
		mSettingsChoice = settingsChoice;
		mSettingsMenu.removeAll();
		for (int i = 0; i < settingsChoice.getItemCount(); i++) {
			String item = settingsChoice.getItem(i);
			// Separators take the "---" entries, but the other items keep their Choice index: for
			// A, ---, B, item B gets command "2".
			if (item.equals("---")) {
				mSettingsMenu.addSeparator();
			} else {
				MenuItem menuItem = new MenuItem(item);
				menuItem.setActionCommand(Integer.toString(i));
				menuItem.addActionListener(this);
				mSettingsMenu.add(menuItem);
			}
		}
		mSettingsMenu.addSeparator();
		mSettingsMenu.add(mResetItem);
	}

	/** The P and C keys: runs the edit item with this menu shortcut key when it is enabled. */
	void fireEditItem(int key) {
		for (int i = 0; i < mEditMenu.getItemCount(); i++) {
			MenuItem item = mEditMenu.getItem(i);
			if (item.getShortcut() != null && item.getShortcut().getKey() == key && item.isEnabled()) {
				// Passed to actionPerformed with the item as its source, as a click would be.
				actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, ""));
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == mOpenItem) {
			mController.openFile();
		} else if (source == mStartItem) {
			mController.doAction();
		} else if (source == mAbortItem) {
			mController.processAbortButton();
		} else if (source == mBatchItem) {
			mController.openBatch();
		} else if (source == mQuitItem) {
			mController.quit();
		} else if (source == mMixerItem) {
			mController.showMixerSettings();
		} else if (source == mResetItem) {
			mController.setDefaults(true, true, true);
		} else if (source == mShortcutsItem) {
			mController.showShortcuts();
		} else if (source == mAboutItem) {
			mController.showAbout();
		} else if (source == mRegisterItem) {
			mController.processRegistration();
		} else if (source == mUpdateItem) {
			mController.checkForUpdates();
		} else if (source == mWebsiteItem) {
			mController.showWebsite();
		} else if (source instanceof MenuItem && mSettingsChoice != null) {
			mSettingsChoice.select(Integer.parseInt(e.getActionCommand()));
			// Choice.select fires no item event, so the controller is called explicitly, as if the
			// Choice had been used.
			mController.processSettingsMenu();
		}
	}

	public void itemStateChanged(ItemEvent e) {
		Object source = e.getSource();
		if (source == mSameFolderItem) {
			mController.mSameFolder = mSameFolderItem.getState();
		} else if (source == mLogItem) {
			mController.setLog(mLogItem.getState());
			// The controller may not turn logging on, so the check is reset to what it reports.
			mLogItem.setState(mController.getLogOn());
		} else if (source == mSoundOnItem) {
			mController.mSoundOn = mSoundOnItem.getState();
		} else if (source == mLoopItem) {
			// Drives the controller's loop checkbox; the relabel below then reads
			// mController.mLoop back into this item.
			mController.mLoopCkbx.setSelected(mLoopItem.getState());
		}
		for (int i = 0; i < 3; i++) {
			if (source == mSoundItems[i]) {
				mController.setSoundSetting(i + 1);
			} else if (source == mLanguageItems[i]) {
				mController.setLanguage(LANGUAGES[i]);
			}
		}
		// Runs after every change, so the check marks always show the controller's state, even
		// when AWT has just unchecked a clicked item. Start reads Start while mStatus is below 5.
		relabel(mController.getSoundSetting(), mController.mStatus < 5, mController.mLoop);
	}
}
