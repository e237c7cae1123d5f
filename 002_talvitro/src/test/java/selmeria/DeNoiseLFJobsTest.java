/*
 * Drives a DRController through the TestRobot helpers as a user would: each test gets a fresh
 * controller after preferences are cleared, writes a synthetic WAV into a temporary folder, opens
 * and processes it, then reads back the "_dr" output and checks its format, length and tone
 * amplitudes.
 */
package selmeria;

import static org.junit.Assert.*;
import static selmeria.TestRobot.*;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import talvitro.DRController;

/** DeNoiseLF's jobs, started and driven through its controller as a user does. */
public class DeNoiseLFJobsTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private DRController mController;

	@Before
	public void start() throws Exception {
		// Cleared first so that settings saved by an earlier run cannot change the mode or status
		// these tests expect.
		clearPreferences();
		mController = TestRobot.start(DRController::new);
	}

	@After
	public void close() {
		mController.dispose();
	}

	/** Amplitude of the frequency f in samples [from, to). */
	static double amplitude(int[] samples, int from, int to, double f, int rate) {
		// A single-bin Fourier sum: correlating with cosine and sine at f, then 2 * hypot / N,
		// gives the peak of a sine at f when the window holds whole cycles; two seconds of 50 Hz
		// is 100 cycles.
		double re = 0, im = 0;
		for (int n = from; n < to; n++) {
			re += samples[n] * Math.cos(2 * Math.PI * f * n / rate);
			im += samples[n] * Math.sin(2 * Math.PI * f * n / rate);
		}
		return 2 * Math.hypot(re, im) / (to - from);
	}

	@Test
	public void startsReadyInItsWindow() {
		assertTrue(mController.isShowing());
		assertEquals(1, mController.getStatus());
	}

	/** Default Hum, with harmonics; at 8000 Hz the upper harmonics lie above the filtered band. */
	@Test
	public void removesHumFromMono24BitFile() throws Exception {
		// Choosing the first settings-menu entry and then processing the menu is what puts the
		// controller into the default Hum mode.
		mController.mSettingsMenu.select(0);
		mController.processSettingsMenu();
		assertEquals(DRController.DEFAULT_HUM, mController.getMode());
		for (int rate : new int[] { 96000, 8000 }) {
			int frames = 4 * rate;
			int[][] samples = new int[1][frames];
			for (int n = 0; n < frames; n++) {
				samples[0][n] = (int) (500000 * Math.sin(2 * Math.PI * 440 * n / rate)
						+ 300000 * Math.sin(2 * Math.PI * 50 * n / rate));
			}
			File input = writeWav(mFolder.newFile("hum" + rate + ".wav"), rate, 24, samples, new int[0],
					new String[0]);
			open(mController, input);
			process(mController);
			Wav out = readWav(new File(mFolder.getRoot(), "hum" + rate + "_dr.wav"));
			assertEquals(24, out.bits);
			assertEquals(rate, out.rate);
			assertEquals(frames, out.channels[0].length);
			// Measures only seconds two to four, so the first two seconds of output are left out
			// of the checks.
			int from = 2 * rate, to = 4 * rate;
			// The 50 Hz hum must drop below 20% of its input level while the 440 Hz tone keeps
			// over 90%.
			assertTrue(amplitude(out.channels[0], from, to, 50, rate) < 0.2 * 300000);
			assertTrue(amplitude(out.channels[0], from, to, 440, rate) > 0.9 * 500000);
		}
	}

	@Test
	public void keepsRateAndLengthOfStereo192kHzFile() throws Exception {
		// One frame past a whole second, so the output length check catches any frame lost or
		// added.
		int rate = 192000, frames = rate + 1;
		int[][] samples = new int[2][frames];
		for (int n = 0; n < frames; n++) {
			samples[0][n] = (int) (10000 * Math.sin(2 * Math.PI * 1000 * n / rate));
			// The right channel is the left inverted, and it is the channel measured below.
			samples[1][n] = -samples[0][n];
		}
		File input = writeWav(mFolder.newFile("high.wav"), rate, 16, samples, new int[0], new String[0]);
		open(mController, input);
		process(mController);
		Wav out = readWav(new File(mFolder.getRoot(), "high_dr.wav"));
		assertEquals(rate, out.rate);
		assertEquals(2, out.channels.length);
		assertEquals(frames, out.channels[1].length);
		assertTrue(amplitude(out.channels[1], rate / 2, rate, 1000, rate) > 0.9 * 10000);
	}
}
