package selmeria;

import static org.junit.Assert.*;
import static selmeria.TestRobot.*;

import java.awt.Button;
import java.awt.Choice;
import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.swing.JSlider;

import org.junit.Test;


/** Listening on the stand-in sound device: monitoring, Play, Preview and Apply, Sample Noise. */
public class ListenJobsTest extends DeNoiseTestBase {

	private static final int RATE = 44100;


	/** Noise only for the first six seconds, then the noisy tone; ten seconds in all. */
	private File file(String name) throws Exception {
		int[][] samples = DeNoiseJobsTest.noisyTone(RATE, 10 * RATE, 2, 1);
		Random random = new Random(2);
		for (int n = 0; n < 6 * RATE; n++) {
			samples[0][n] = samples[1][n] = (int) (1000 * random.nextGaussian());
		}
		return writeWav(mFolder.newFile(name), RATE, 16, samples, new int[0], new String[0]);
	}

	/** Opens and starts the file, and pauses once this many frames have been read. */
	private void pauseAt(File file, int frames) {
		open(mController, file);
		mController.doAction();
		waitFor(() -> mController.mProcess != null && mController.mProcess.getFrameCount() > frames, "progress");
		mController.doAction();
		waitFor(() -> Strings.getString(6).equals(mController.mActionButton.getLabel()), "the pause");
	}

	@Test
	public void monitorsWhileProcessingAndPlaysWhenPaused() throws Exception {
		pauseAt(file("play.wav"), 2 * RATE);
		assertTrue(mController.getAudioOpen());
		assertTrue(mController.mProcess.getSoundLinePosition() > RATE);
		assertTrue(mController.mPlayButton.isEnabled());
		mController.mLoopCkbx.setSelected(true);
		press(mController.mPlayButton);
		assertEquals(7, mController.getStatus());
		pause(300);
		assertEquals(7, mController.getStatus());
		press(mController.mPlayButton);
		assertEquals(6, mController.getStatus());
		assertEquals(Strings.getString(7), mController.mPlayButton.getLabel());
		mController.mLoopCkbx.setSelected(false);
		press(mController.mPlayButton);
		waitStatus(mController, 6);
	}

	@Test
	public void appliedPreviewIsWhatIsWritten() throws Exception {
		JSlider floor = field(mController, "mNoiseFloorControl");
		Button preview = field(mController, "mPreviewButton"), apply = field(mController, "mApplyButton");
		File input = file("applied.wav");
		pauseAt(input, 2 * RATE);
		int paused = mController.mProcess.getFrameCount();
		floor.setValue(75);
		press(preview);
		waitFor(apply::isEnabled, "the end of the preview");
		press(apply);
		// Resumed with the settings of before the pause: only the previewed part has the new floor.
		sAnswer = Strings.getString(122);
		mController.doAction();
		waitFor(() -> mController.mStatus == 1, "the end of processing");
		int[] in = readWav(input).channels[0];
		int[] out = readWav(new File(mFolder.getRoot(), "applied_nr.wav")).channels[0];
		// The preview covers most of the ring: the last mBufferLength frames before the pause.
		assertTrue(rms(out, paused - 50000, paused - 20000) < 0.5 * rms(in, paused - 50000, paused - 20000));
		assertTrue(rms(out, RATE / 20, RATE / 4) > 0.7 * rms(in, RATE / 20, RATE / 4));
		assertEquals(50, floor.getValue());
	}

	/** With noise tracking on, a block counts one failure at most, however often it is previewed. */
	@Test
	public void trackingPreviewsKeepTheFailureCount() throws Exception {
		Button preview = field(mController, "mPreviewButton"), apply = field(mController, "mApplyButton");
		// Hiss with a whistle in the top band, which fails the flatness test in every frame.
		Random random = new Random(3);
		int[][] samples = new int[2][10 * RATE];
		for (int n = 0; n < 10 * RATE; n++) {
			samples[0][n] = samples[1][n] = (int) (1000 * random.nextGaussian()
					+ 4000 * Math.sin(2 * Math.PI * 20000 * n / RATE));
		}
		pauseAt(writeWav(mFolder.newFile("whistle.wav"), RATE, 16, samples, new int[0], new String[0]), 2 * RATE);
		((UCheckBox) field(mController, "mTrackNoiseCkbx")).setSelected(true);
		Object channel = field(mController.mProcess, "mLeftChannel");
		for (int i = 0; i < 2; i++) {
			press(preview);
			waitFor(apply::isEnabled, "the end of the preview");
			boolean[] flags = field(channel, "mSFMFailFlags");
			int set = 0;
			for (boolean flag : flags) {
				set += flag ? 1 : 0;
			}
			assertEquals(set, (int) field(channel, "mSFMFailTotal"));
		}
		mController.processAbortButton();
		waitStatus(mController, 1);
	}

	@Test
	public void sampledNoiseSetsTheFloor() throws Exception {
		List<String> alerts = new Vector<String>();
		Button sample = field(mController, "mSampleButton");
		sScripts.add(d -> HelpJobsTest.copyLinesAndClose(d, alerts));
		mController.processSampleButton();
		assertEquals(List.of(Strings.getString(151)), alerts);
		pauseAt(file("noise.wav"), 2 * RATE);
		press(sample);
		waitFor(() -> sample.isEnabled(), "the end of sampling");
		assertTrue(mController.getNoiseFloor() > -40);
		mController.processAbortButton();
		waitStatus(mController, 1);
	}

	@Test
	public void chosenMixerIsKept() throws Exception {
		sScripts.add(d -> {
			Choice mixers = find(d, Choice.class, null);
			mixers.select(mixers.getItemCount() - 1);
			click(d, Strings.getString(123));
		});
		mController.showMixerSettings();
		assertNotNull(mController.mMixerName);
		((Controller) mController).writePreferences();
		assertEquals(mController.mMixerName, mController.mPrefs.get("mixer", null));
	}
}
