/*
 * Runs a two-file batch from start to end through the controller. A dialog script adds the second
 * file and gives each job its own controls, processing pauses at the second file's marker, and
 * then it resumes to the end. The log, the output files and the restored controls are checked
 * afterwards. Each slider value maps to a floor 100 dB lower: 40 gives -60, 70 gives -30 and 45
 * gives -55.
 */
package selmeria;

import static org.junit.Assert.*;
import static selmeria.TestRobot.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JSlider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import denoise.DNController;

/** A batch of two files, each processed with its own settings, then the controls put back. */
public class BatchJobTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void processesEachJobWithItsOwnSetting() throws Exception {
		clearPreferences();
		// DeNoise.log is read back from this folder once the batch is done.
		System.setProperty("user.home", mFolder.getRoot().getPath());
		DNController controller = TestRobot.start(DNController::new);
		controller.setLog(true);
		int[][] tone = DeNoiseJobsTest.noisyTone(44100, 44100, 1, 1);
		File first = writeWav(mFolder.newFile("first.wav"), 44100, 16, tone, new int[0], new String[0]);
		// The second job stops at a marker, where the controls show its setting.
		File second = writeWav(mFolder.newFile("second.wav"), 44100, 16, tone, new int[] { 22050 },
				new String[] { "Middle" });
		JSlider floor = field(controller, "mNoiseFloorControl");
		// 40 sets the main floor to -60 dB, which the first job keeps and the controls show again
		// after the batch.
		floor.setValue(40);
		open(controller, first);
		// Runs on the batch dialog d once openBatch shows it; the rows in its scroll pane are the
		// jobs in order.
		sScripts.add(d -> {
			answerFile(second);
			click(d, Strings.getString(72));
			java.awt.Container rows = (java.awt.Container) find(d, java.awt.ScrollPane.class, null)
					.getComponent(0);
			find((JobPanelBase) rows.getComponent(1), JSlider.class, null).setValue(70);
			// The first job tracks the noise and keeps a residual floor of its own.
			try {
				((UCheckBox) field(rows.getComponent(0), "mTrackNoiseCkbx")).setSelected(true);
				((UCheckBox) field(rows.getComponent(0), "mTrackResidualCkbx")).setSelected(true);
				((JSlider) field(rows.getComponent(0), "mResidualFloorControl")).setValue(45);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			click(d, Strings.getString(123));
		});
		controller.openBatch();
		assertEquals(2, controller.getJobCount());
		controller.doAction();
		// Status 6 is the pause at the second file's marker, where the controls show the second
		// job's setting.
		waitStatus(controller, 6);
		java.awt.Label floorLabel = field(controller, "mNoiseFloorLabel");
		assertEquals(denoise.DNStrings.getString(8) + "-30 dB", floorLabel.getText());
		assertEquals(70, floor.getValue());
		assertEquals((int) field(controller, "mResidualFloor"),
				((JSlider) field(controller, "mResidualFloorControl")).getValue());
		controller.doAction();
		waitFor(() -> controller.mStatus == 1 && controller.mProcess == null, "the end of processing");
		controller.setLog(false);
		String log = new String(Files.readAllBytes(new File(mFolder.getRoot(), "DeNoise.log").toPath()));
		assertTrue(log, log.matches("(?s).*start processing: first.wav .* floor -60 .* residual floor -55 .*"));
		assertTrue(log, log.matches("(?s).*start processing: second.wav .* floor -30 .*"));
		assertTrue(new File(mFolder.getRoot(), "first_nr.wav").exists());
		assertTrue(new File(mFolder.getRoot(), "second_nr.wav").exists());
		// The controls are back at the first job's setting, the slider's 40, once the batch has
		// finished.
		assertEquals(-60, controller.getNoiseFloor());
		controller.dispose();
	}
}
