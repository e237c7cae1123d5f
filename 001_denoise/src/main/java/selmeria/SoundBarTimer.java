package selmeria;

/**
 * Press-and-hold listening on the sound bar while paused. A press arms the timer with the pressed
 * frame. If the button is still down after HOLD ms, the ring is played from that frame through the
 * process's sound line, with the bar's cursor following, until the button goes up (unLock(true)),
 * the processed part of the ring ends or the status leaves 6. A drag or a Shift-click drops the
 * timer from the bar (mSoundBarTimer = null), which cancels it.
 */
public final class SoundBarTimer extends Thread {

	private static final long HOLD = 400;
	/** Frames sent to the line at a time, and the queue kept ahead (frames). */
	private static final int BLOCK = 256, AHEAD = 4 * BLOCK;

	private final SoundBarBase mBar;
	private final Controller mController;
	private final ProcessBase mProcess;
	private final int mStart;
	private boolean mUnlocked;
	private volatile boolean mStop;

	SoundBarTimer(SoundBarBase bar, Controller controller, ProcessBase process, int frame) {
		super("SoundBarTimer");
		setDaemon(true);
		mBar = bar;
		mController = controller;
		mProcess = process;
		mStart = Math.max(frame, 0);
	}

	/** stop true (the button went up) ends the timer; false starts playing without the delay. */
	public synchronized void unLock(boolean stop) {
		mUnlocked = true;
		mStop |= stop;
		notifyAll();
	}

	private synchronized boolean hold() {
		if (!mUnlocked) {
			try {
				wait(HOLD);
			} catch (InterruptedException e) {
				mStop = true;
			}
		}
		return !mStop;
	}

	/** True while this timer is still the bar's and playing may go on. */
	private boolean playing() {
		return !mStop && mBar.mSoundBarTimer == this && mController.getStatus() == 6
				&& mController.getAudioOpen();
	}

	public void run() {
		if (!hold() || !playing()) {
			return;
		}
		mProcess.mSoundSetting = mController.getSoundSetting();
		int frame = mStart;
		int last = Math.min(mProcess.getFrameCount() - mProcess.getSoundLatency(),
				mProcess.mNumberOfFrames);
		while (playing() && frame < last) {
			int end = Math.min(frame + BLOCK, last);
			int position = 0;
			for (; frame < end; frame++) {
				position = mProcess.playOneSample(frame, position);
			}
			mProcess.sendSoundBytesToLine(position);
			mBar.showPosition(frame - mProcess.soundSamplesRemaining(), true);
			while (playing() && mProcess.soundSamplesRemaining() > AHEAD) {
				try {
					sleep(5);
				} catch (InterruptedException e) {
					mStop = true;
				}
			}
		}
		mBar.showPosition(frame, false);
	}
}
