package denoise;

import selmeria.SoundBarBase;

/** Tracks and visualises preview replay.
 * Runs as a separate thread.
 */
public final class PreviewTracker extends Thread {

// ++++++++++++++++++++++++++++++++++++++++++++++++++++++ Instance Fields

	private DNController mDeNoise;

	private Process mProcess;

	private SoundBarBase mSoundBar;

	private int mSampleRate;

// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ Constructor

	/** Constructs the PreviewTracker object.
	 */
	public PreviewTracker(final DNController controller,
	final Process process, final SoundBarBase soundBar, final int sampleRate) {

		mDeNoise = controller;
		mProcess = process;
		mSoundBar = soundBar;
		mSampleRate = sampleRate;
	}

// ++++++++++++++++++++++++++++++++++++++++++++++++++++ Thread Overrides

	/** Runs the PreviewTracker. Repeats while looping until stopped.
	 */
	public final void run() {

		int previewStart, previewEnd;
		int position, startPosition, offset, soundSamplesRemaining;
		int frameAdvance;
		boolean previewWasStopped = false;
		// Wait time of about one frame, in ms
		int sleepTime;
		frameAdvance = Channel.getFrameAdvance();
		// One frame in ms, rounded down plus 1; e.g. 1024 samples at 44100 Hz gives 24. The +1
		// keeps it above 0, since wait(0) would wait without limit.
		sleepTime = 1000 * frameAdvance / mSampleRate + 1;
		// Drain the sound line before the preview
		mProcess.drainLine();
		do {
			// Prepare the preview
			mProcess.initPreview();
			previewStart = mProcess.getPreviewStart();
			previewEnd = mProcess.getPreviewEnd();
			// offset maps sound line positions back to preview sample positions.
			offset = mProcess.getSoundLinePosition() - previewStart;
			// Show progress in soundbar immediately
			position = previewStart;
			mSoundBar.showPosition(position, true);
			// Play next frame unless stopped
			while (position < previewEnd) {
				startPosition = position;
				position += frameAdvance;
				// Plays the samples from startPosition up to position, one frame per pass.
				mProcess.playPreview(startPosition, position);
				// Status 102: stopped
				if (mDeNoise.getStatus() == DNController.STOP_PREVIEW
				 && !mDeNoise.getLoop()) {
					previewWasStopped = true;
					break;
				}
				// Update soundbar while enough samples are queued
				soundSamplesRemaining = mProcess.soundSamplesRemaining();
				// The bar is updated only while more than 2 frames are queued, and playback sleeps
				// only above 5.
				if (soundSamplesRemaining > 2 * frameAdvance) {
					mSoundBar.showPosition(
						mProcess.getSoundLinePosition() - offset, true);
				}
				// Wait while the sound line is well filled
				if (soundSamplesRemaining > 5 * frameAdvance) {
					// wait needs this object's monitor, or it throws IllegalMonitorStateException.
					synchronized(this) {
						try {
							mSoundBar.showPosition(
								mProcess.getSoundLinePosition() - offset, true);
							wait(sleepTime);
						}
						catch (InterruptedException e) {// Ignored
						}
					}
				}
			}
			// Wait for the rest of the output unless stopped
			if (!previewWasStopped) {
				position = mProcess.getSoundLinePosition() - offset;
				synchronized(this) {
					// The wait ends once playback is within one frame of the preview end.
					while (position < previewEnd - frameAdvance) {
						try {
							mSoundBar.showPosition(
								mProcess.getSoundLinePosition() - offset, true);
							wait(sleepTime);
						}
						catch (InterruptedException e) {// Ignored
						}
						position = mProcess.getSoundLinePosition() - offset;
					}
				}
			}
		}
		// Each pass re-reads the preview bounds, so looping restarts from a fresh initPreview.
		while (!previewWasStopped && mDeNoise.getLoop()
			&& mDeNoise.getStatus() != DNController.STOP_PREVIEW);
		// finishPreview on the process runs only when the preview ended by itself.
		if (!previewWasStopped) {
			mProcess.finishPreview();
		}
		mDeNoise.finishPreview(previewWasStopped);
		// Drain the sound line again
		mProcess.drainLine();
		// The bar returns to the last pass's preview start.
		mSoundBar.showPosition(previewStart, false);
		mDeNoise = null;
		mProcess = null;
		mSoundBar = null;
	}
}
