/*
 * Drives the noise-reduction application end to end through its controller: most tests open a
 * generated WAV file, start the job with doAction, and poll mStatus or a button label until the
 * expected state arrives. They then check the written _nr file or the log. The base class gives
 * each test a fresh controller and a temporary folder. noisyTone builds the input signal, while
 * TestRobot's open, process and waitFor keep the order the controller needs: open and wait for
 * status 3, and only then call doAction.
 */
package selmeria;

import static org.junit.Assert.*;
import static selmeria.TestRobot.*;

import java.io.File;
import java.util.Random;

import javax.swing.JSlider;

import org.junit.Test;

import denoise.DNController;

/** DeNoise's jobs, started and driven through its controller as a user does. */
public class DeNoiseJobsTest extends DeNoiseTestBase {


	/** A 440 Hz tone in bursts with white noise under it, all through. */
	static int[][] noisyTone(int rate, int frames, int channels, int scale) {
		// A fixed seed gives the same noise on every run, so the RMS thresholds below stay
		// reproducible.
		Random random = new Random(1);
		int[][] samples = new int[channels][frames];
		for (int n = 0; n < frames; n++) {
			// The tone alternates by quarter seconds: at 44100 Hz, frames 0..11024 carry the note,
			// frames 11025..22049 carry noise only, and so on.
			boolean note = (n / (rate / 4)) % 2 == 0;
			// Tone amplitude 8000 sits over Gaussian noise with a standard deviation of 100; scale
			// multiplies both.
			double tone = note ? 8000 * Math.sin(2 * Math.PI * 440 * n / rate) : 0;
			for (int c = 0; c < channels; c++) {
				// Each channel draws its own Gaussian values, so the channels share the tone but
				// not the noise.
				samples[c][n] = (int) Math.round((tone + 100 * random.nextGaussian()) * scale);
			}
		}
		return samples;
	}

	@Test
	public void startsReadyAndKeepsMovedSliderAndWindow() {
		assertTrue(mController.isShowing());
		// A fresh controller shows at status 1, the same status later tests wait for at the end of
		// processing.
		assertEquals(1, mController.getStatus());
		// The floor slider is found by its 20..80 range rather than by a fixed index.
		JSlider floor = (JSlider) mController.mContentPanel.getComponent(
				indexOfSlider(mController.mContentPanel, 20, 80));
		floor.setValue(63);
		mController.setLocation(33, 44);
		((Controller) mController).writePreferences();
		mController.dispose();
		mController = TestRobot.start(DNController::new);
		// Slider 63 comes back as a floor of -37; other tests pair slider 40 with -60 and slider
		// 50 with -50.
		assertEquals(-37, mController.getNoiseFloor());
		assertEquals(33, mController.getLocation().x);
	}

	private static int indexOfSlider(java.awt.Container panel, int min, int max) {
		for (int i = 0; i < panel.getComponentCount(); i++) {
			// Returns the first JSlider with exactly this minimum and maximum; when none matches,
			// the AssertionError fails the test.
			if (panel.getComponent(i) instanceof JSlider && ((JSlider) panel.getComponent(i)).getMinimum() == min
					&& ((JSlider) panel.getComponent(i)).getMaximum() == max) {
				return i;
			}
		}
		throw new AssertionError("no slider " + min + ".." + max);
	}

	@Test
	public void processesStereoFileAndLowersHissBetweenNotes() throws Exception {
		int rate = 44100, frames = 2 * rate;
		File input = writeWav(mFolder.newFile("hiss.wav"), rate, 16, noisyTone(rate, frames, 2, 1),
				new int[0], new String[0]);
		open(mController, input);
		process(mController);
		// The output file is the input's base name with _nr appended, in the same folder.
		Wav in = readWav(input), out = readWav(new File(mFolder.getRoot(), "hiss_nr.wav"));
		assertEquals(rate, out.rate);
		assertEquals(16, out.bits);
		assertEquals(2, out.channels.length);
		assertEquals(frames, out.channels[1].length);
		// The quiet half-second after the first note: hiss only.
		int from = rate / 4 + rate / 20, to = rate / 2 - rate / 20;
		// The hiss must fall below half its input RMS.
		assertTrue(rms(out.channels[0], from, to) < 0.5 * rms(in.channels[0], from, to));
		// The note itself stays.
		assertTrue(rms(out.channels[0], rate / 20, rate / 5) > 0.8 * rms(in.channels[0], rate / 20, rate / 5));
	}

	/**
	 * Twenty seconds keeps the job running long enough to pause it, abort it or stop at its
	 * markers.
	 */
	private File longFile(int[] markers, String[] names) throws Exception {
		return writeWav(mFolder.newFile("long.wav"), 44100, 16, noisyTone(44100, 20 * 44100, 2, 1),
				markers, names);
	}

	@Test
	public void pausesWithItsTextAndResumesToTheEnd() throws Exception {
		open(mController, longFile(new int[0], new String[0]));
		mController.doAction();
		waitStatus(mController, 5);
		// A second doAction while at status 5 asks for a pause.
		mController.doAction();
		waitFor(() -> Strings.getString(6).equals(mController.mActionButton.getLabel()), "Resume");
		assertTrue(mController.mDisplay.mAtPause);
		mController.doAction();
		// The third doAction resumes the job, and all 20 s of frames must be written.
		waitFor(() -> mController.mStatus == 1, "the end of processing");
		assertEquals(20 * 44100, readWav(new File(mFolder.getRoot(), "long_nr.wav")).channels[0].length);
	}

	@Test
	public void stopsAtEachMarkerWithItsName() throws Exception {
		open(mController, longFile(new int[] { 44100, 3 * 44100 }, new String[] { "Verse", "Chorus" }));
		mController.doAction();
		waitStatus(mController, 6);
		assertTrue(mController.mDisplay.mAtMarker);
		assertEquals("Verse", mController.mProcess.getMarkerName());
		mController.doAction();
		// Status is already 6 from the first stop, so waiting on status alone would pass at once;
		// the marker name tells the second stop apart.
		waitFor(() -> "Chorus".equals(mController.mProcess.getMarkerName()) && mController.mStatus == 6,
				"the second marker");
		mController.doAction();
		waitFor(() -> mController.mStatus == 1, "the end of processing");
	}

	@Test
	public void abortReturnsToReadyAndLogsIt() throws Exception {
		// The log lands under user.home, so pointing it at the temporary folder makes the file
		// readable below and private to this test.
		System.setProperty("user.home", mFolder.getRoot().getPath());
		mController.setLog(true);
		open(mController, longFile(new int[0], new String[0]));
		mController.doAction();
		waitStatus(mController, 5);
		mController.processAbortButton();
		// Ready after abort needs both conditions: status 1 and no process left.
		waitFor(() -> mController.mStatus == 1 && mController.mProcess == null, "ready after abort");
		assertEquals(Strings.getString(1), mController.mActionButton.getLabel());
		mController.setLog(false);
		String log = new String(java.nio.file.Files.readAllBytes(
				new File(mFolder.getRoot(), "DeNoise.log").toPath()));
		assertTrue(log, log.contains("start processing: long.wav"));
		assertTrue(log, log.contains("aborted: long.wav"));
	}

	@Test
	public void refusesToStartOnceTheTrialIsOver() throws Exception {
		// The controller is disposed first because the trial start is read when the next
		// controller starts.
		mController.dispose();
		// Setting the trial start 31 days back leaves 0 days to go.
		java.util.prefs.Preferences.userRoot().node("denoise").putLong("trialstart",
				System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
		mController = TestRobot.start(DNController::new);
		assertEquals(0, mController.getDaysToGo());
		open(mController, longFile(new int[0], new String[0]));
		mController.doAction();
		// There is no state to poll for, since the job must never start, so a fixed half-second
		// wait stands in.
		pause(500);
		assertEquals(3, mController.getStatus());
		assertNull(mController.mProcess);
	}
}
