/*
 * Tests named user settings through the settings menu and its dialog. The menu's last item opens
 * the dialog, the third from last exports and the fourth from last imports, each answered by a
 * script queued in TestRobot.sScripts before the choice. mFloor must be looked up again after
 * every restart, because the new controller has a slider of its own.
 */
package selmeria;

import static org.junit.Assert.*;
import static selmeria.TestRobot.*;

import java.awt.Dialog;
import java.awt.TextField;
import java.io.File;
import java.util.function.Consumer;

import javax.swing.JSlider;

import org.junit.Before;
import org.junit.Test;

import denoise.DNController;
import denoise.UserSetting;

/** DeNoise's named settings: the settings dialog, export and import, reset. */
public class SettingsJobsTest extends DeNoiseTestBase {

	private JSlider mFloor;

	@Before
	public void findFloor() throws Exception {
		// The slider is private to the controller, so it is read by reflection.
		mFloor = field(mController, "mNoiseFloorControl");
	}

	private void startAgain() throws Exception {
		// Callers dispose the old controller first, and this start reads the preferences it wrote.
		mController = TestRobot.start(DNController::new);
		findFloor();
	}

	/** Opens the settings dialog from the menu's last item and works it with the script. */
	private void editSettings(Consumer<Dialog> script) {
		sScripts.add(script);
		// The call blocks while the dialog is shown, and the script works it from the answering
		// thread.
		chooseSetting(mController, mController.mSettingsMenu.getItemCount() - 1);
	}

	private static void name(Dialog d, String name) {
		find(d, TextField.class, null).setText(name);
	}

	/**
	 * Selects every item equal to the text; with no match the selection is left unchanged.
	 */
	private static void select(Dialog d, String item) {
		java.awt.List list = find(d, java.awt.List.class, null);
		for (int i = 0; i < list.getItemCount(); i++) {
			if (list.getItem(i).equals(item)) {
				list.select(i);
			}
		}
	}

	private boolean inMenu(String name) {
		for (int i = 0; i < mController.mSettingsMenu.getItemCount(); i++) {
			if (mController.mSettingsMenu.getItem(i).equals(name)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void savesRenamesDeletesAndChoosesAcrossARestart() throws Exception {
		// Alpha is stored at slider 60 and Beta at 40. In the scripts, 62 saves under the typed
		// name, 64 renames the selected setting, 65 deletes it and 66 closes the dialog, as the
		// menu checks after them confirm.
		mFloor.setValue(60);
		editSettings(d -> {
			name(d, "Alpha");
			click(d, Strings.getString(62));
			click(d, Strings.getString(66));
		});
		mFloor.setValue(40);
		editSettings(d -> {
			name(d, "Beta");
			click(d, Strings.getString(62));
			select(d, "Beta");
			name(d, "Gamma");
			click(d, Strings.getString(64));
			select(d, "Alpha");
			click(d, Strings.getString(65));
			click(d, Strings.getString(66));
		});
		assertTrue(inMenu("Gamma"));
		assertFalse(inMenu("Alpha") || inMenu("Beta"));
		((Controller) mController).writePreferences();
		mController.dispose();
		startAgain();
		assertTrue(inMenu("Gamma"));
		assertFalse(inMenu("Alpha") || inMenu("Beta"));
		// Moving the floor to 70 first makes the choice visible: Gamma is Beta renamed, saved at
		// slider 40, so it reads back as -60.
		mFloor.setValue(70);
		for (int i = 0; i < mController.mSettingsMenu.getItemCount(); i++) {
			if (mController.mSettingsMenu.getItem(i).equals("Gamma")) {
				chooseSetting(mController, i);
			}
		}
		assertEquals(-60, mController.getNoiseFloor());
	}

	@Test
	public void exportedSettingsComeBackWithTheirValues() throws Exception {
		UCheckBox automatic = field(mController, "mTrackNoiseCkbx");
		((Controller) mController).saveUserSetting("Off");
		automatic.setSelected(true);
		mFloor.setValue(30);
		((Controller) mController).saveUserSetting("On");
		File file = new File(mFolder.getRoot(), "my.settings");
		answerFile(file);
		// Export writes my.settings, with the file dialog answered by the queued script; the
		// objects read afterwards become the baseline for the comparison.
		chooseSetting(mController, mController.mSettingsMenu.getItemCount() - 3);
		UserSetting off = (UserSetting) mController.getSettingByName("Off");
		UserSetting on = (UserSetting) mController.getSettingByName("On");
		// Emptying the list ensures that every setting found after import came from the file.
		mController.mUserSettings.removeAllElements();
		answerFile(file);
		chooseSetting(mController, mController.mSettingsMenu.getItemCount() - 4);
		for (UserSetting before : new UserSetting[] { off, on }) {
			UserSetting after = (UserSetting) mController.getSettingByName(before.getName());
			assertEquals(before.getTrackNoise(), after.getTrackNoise());
			assertEquals(before.getTrackResidual(), after.getTrackResidual());
			assertEquals(before.getNoiseFloor(), after.getNoiseFloor());
			// The one of reduction and residual floor in use; the other is derived from it.
			assertEquals(before.getTrackResidual() ? before.getResidualFloor() : before.getNoiseReduction(),
					after.getTrackResidual() ? after.getResidualFloor() : after.getNoiseReduction());
			assertEquals(before.getBalance(), after.getBalance());
		}
		// The imported names also reach the menu.
		assertTrue(inMenu("Off") && inMenu("On"));
	}

	@Test
	public void resetRestoresTheDefaults() throws Exception {
		mFloor.setValue(70);
		JSlider[] bands = field(mController, "mBandNoiseControl");
		bands[3].setValue(40);
		((Controller) mController).setDefaults(true, true, true);
		assertEquals(-50, mController.getNoiseFloor());
		assertEquals(0, mController.getBandNoise(3));
		assertEquals(50, mFloor.getValue());
	}
}
