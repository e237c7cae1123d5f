package selmeria;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

/**
 * Modal dialog for the named user settings: save the current values under a new name, overwrite a
 * setting with them, rename or delete one. The first fixedEntries names of the settings menu are
 * built-in settings (not in the controller's user settings); they are listed but can't be changed.
 * The caller rebuilds its settings menu afterwards. Deleted and renamed settings lose their
 * preferences node here; the others are written with the preferences.
 */
public final class SettingsDialog extends Dialog implements ActionListener {

	private Controller mController;
	/** The number of built-in names at the top of the list. */
	private int mFixed;
	private List mList = new List(10);
	private TextField mNameField = new TextField(24);
	private Label mMessage = new Label();
	private Button mSaveButton, mUpdateButton, mRenameButton, mDeleteButton, mCloseButton;

	/** Builds the dialog and shows it; returns when it is closed. */
	public SettingsDialog(Controller controller, String currentSettingName, int fixedEntries) {
		super(controller, Strings.getString(60), true);
		mController = controller;
		setBackground(Controller.fillColor);

		Panel top = new Panel(new FlowLayout(FlowLayout.LEFT));
		top.add(new Label(Strings.getString(61)));
		top.add(mNameField);
		add(top, BorderLayout.NORTH);
		add(mList, BorderLayout.CENTER);
		Panel buttons = new Panel(new GridLayout(0, 1, 4, 4));
		mSaveButton = addButton(buttons, 62);
		mUpdateButton = addButton(buttons, 63);
		mRenameButton = addButton(buttons, 64);
		mDeleteButton = addButton(buttons, 65);
		mCloseButton = addButton(buttons, 66);
		Panel east = new Panel();
		east.add(buttons);
		add(east, BorderLayout.EAST);
		add(mMessage, BorderLayout.SOUTH);
		mList.addItemListener(e -> selected());

		// The built-in names are the first items of the settings menu.
		Choice menu = new Choice();
		controller.populateSettingsMenu(menu, false);
		mFixed = Math.min(fixedEntries, menu.getItemCount());
		for (int i = 0; i < mFixed; i++) {
			mList.add(menu.getItem(i));
		}
		fillList(currentSettingName);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		pack();
		setSize(Math.max(getWidth(), 440), getHeight());
		setLocationRelativeTo(controller);
		setVisible(true);
	}

	private Button addButton(Panel panel, int string) {
		Button button = new Button(Strings.getString(string));
		button.addActionListener(this);
		panel.add(button);
		return button;
	}

	/** Lists the user settings after the built-in names and selects the one named. */
	private void fillList(String selectName) {
		while (mList.getItemCount() > mFixed) {
			mList.remove(mFixed);
		}
		for (int i = 0; i < mController.getUserSettingsCount(); i++) {
			mList.add(mController.getUserSettingsAt(i).getName());
		}
		for (int i = 0; i < mList.getItemCount(); i++) {
			if (mList.getItem(i).equals(selectName)) {
				mList.select(i);
			}
		}
		selected();
	}

	/** The selected user setting, or null (none, or a built-in one). */
	private IUserSetting getSelected() {
		int index = mList.getSelectedIndex() - mFixed;
		return index >= 0 ? mController.getUserSettingsAt(index) : null;
	}

	/** A user setting's name goes to the name field; only user settings can be changed. */
	private void selected() {
		IUserSetting setting = getSelected();
		if (setting != null) {
			mNameField.setText(setting.getName());
		}
		mUpdateButton.setEnabled(setting != null);
		mRenameButton.setEnabled(setting != null);
		mDeleteButton.setEnabled(setting != null);
		mMessage.setText(mList.getSelectedIndex() >= 0 && setting == null ? Strings.getString(70) : "");
	}

	/** The name in the field, or null after showing why it can't be used. */
	private String getNewName() {
		String name = mNameField.getText().trim();
		int message = name.length() == 0 ? 67
			: name.equals("---") || name.indexOf('/') >= 0 || name.length() > Preferences.MAX_NAME_LENGTH ? 68
			: mController.getSettingByName(name) != null ? 69 : 0;
		mMessage.setText(message == 0 ? "" : Strings.getString(message));
		return message == 0 ? name : null;
	}

	@SuppressWarnings("unchecked")
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		IUserSetting setting = getSelected();
		String name = null;
		if (source == mSaveButton && (name = getNewName()) != null) {
			mController.saveUserSetting(name);
		}
		else if (source == mUpdateButton && setting != null) {
			mController.updateUserSetting(setting);
			name = setting.getName();
		}
		else if ((source == mRenameButton || source == mDeleteButton) && setting != null) {
			if (source == mRenameButton) {
				if ((name = getNewName()) == null) {
					return;
				}
				IUserSetting renamed = mController.getNewUserSetting(name);
				renamed.updateSetting(setting);
				mController.mUserSettings.setElementAt(renamed, mController.mUserSettings.indexOf(setting));
			}
			else {
				mController.mUserSettings.removeElement(setting);
			}
			// The menu selects the first "---" when the current setting is gone.
			if (setting.getName().equals(mController.mSettings)) {
				mController.mSettings = name != null ? name : "---";
			}
			try {
				mController.mPrefs.node(setting.getName()).removeNode();
			}
			catch (Exception x) {
				// a node that can't be removed brings the setting back at the next start
			}
			setting.dispose();
		}
		else if (source == mCloseButton) {
			dispose();
			return;
		}
		else {
			return;
		}
		fillList(name);
	}
}
