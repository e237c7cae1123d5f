package selmeria;

import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * The processing thread of a job. run() opens the files, lets the subclass set up its rings and
 * channel threads (initProcess), then reads, hands blocks to the channels through two barriers and
 * writes, stopping at markers and at the user's pause, until the whole file is written. The sound
 * line (signed 16-bit little-endian stereo at the stream's rate) serves live monitoring, Play
 * while paused, Preview and Sample Noise.
 */
public abstract class ProcessBase extends Thread {

	/** Live monitoring goes to the line in pieces of this many bytes. */
	private static final int STREAM_BYTES = 4096;
	/** Frames sent to the line at a time while playing. */
	private static final int PLAY_BLOCK = 1024;

	protected IOStreamBase mIOStream;
	protected DisplayBase mDisplayBase;
	protected SoundBarBase mSoundBarBase;
	/** Set before initProcess: channels, two input frames per frame (even, odd) above 48 kHz. */
	protected boolean mStereoProcess, mDecimated;
	/** Processing frames, the input frame left over when decimating (0 or 1), their rate. */
	protected int mNumberOfFrames, mExtraSamples, mFrameRate;
	/** Play while processing; what is played: 1 removed part, 2 original, 3 processed. */
	protected boolean mIsSound;
	protected int mSoundSetting;
	protected int mProgressCount;
	/** Set by initProcess. */
	protected Barrier mBarrier1, mBarrier2;
	protected Thread[] mProcessingThreads;
	protected volatile int mFrameCount;
	protected int mLoopTotal, mReadCount, mSoundCount, mProcessCountTotal;
	protected volatile int mProcessCountLeft, mProcessCountRight;
	protected volatile boolean mProcessing;
	protected boolean mProcessLocked;

	private final Controller mController;
	private int[] mMarkerFrames = new int[0];
	private String[] mMarkerNames = new String[0];
	private int mNextMarker;
	private String mMarkerName = "";

	private volatile SourceDataLine mLine;
	private String mLineMixer;
	/** Bytes given to the line since it was opened. */
	private volatile long mLineBytes;
	private byte[] mAudioBytes = new byte[32768];
	private final byte[] mStreamBytes = new byte[STREAM_BYTES + 8];
	private int mStreamPos;
	private volatile Thread mPlayThread;
	private volatile boolean mPlayStop;

	public ProcessBase(Controller controller, IOStreamBase ioStream, DisplayBase display,
			SoundBarBase soundBar) {
		super("Process");
		mController = controller;
		mIOStream = ioStream;
		mDisplayBase = display;
		mSoundBarBase = soundBar;
	}

	// ############################################################### hooks

	/** Frames between a position entering the channels and its output being final. */
	public abstract int getMarkerOffset();

	/** Frames between reading a position and playing it. */
	public abstract int getSoundLatency();

	/** Sets up rings, barriers, channel threads and the counters; run() calls it before processing. */
	public abstract void initProcess();

	/** One frame of input, output and live sound; advances the counters. */
	public abstract void processOneSample();

	/** Loads one frame of the ring into the sound buffer with loadAudioBuffer. */
	public abstract int playOneSample(int frame, int pos);

	public abstract void stopAtPause(int frame);

	public abstract void stopAtMarker(int frame);

	public abstract void updateUI();

	/** Resumes a stopped process, or ends it when the controller has been told to abort. */
	public abstract void unLock();

	public abstract void writeExtraSamples();

	/** The last call: reports to the controller. */
	public abstract void finishProcess();

	// ############################################################### the processing thread

	public void run() {
		boolean ok = mIOStream.openStreams() && mIOStream.initResampling();
		int frames = mIOStream.getNumberOfFrames();
		int rate = mIOStream.getSampleRate();
		mStereoProcess = mIOStream.getStereoFile();
		mDecimated = rate > 48000;
		mNumberOfFrames = mDecimated ? frames / 2 : frames;
		mExtraSamples = mDecimated ? frames & 1 : 0;
		mFrameRate = mDecimated ? rate / 2 : rate;
		int shift = (mIOStream.getResample() ? 1 : 0) + (mDecimated ? 1 : 0);
		int markers = 0;
		while (markers < mIOStream.getMarkerCount()
				&& mIOStream.getMarkerFrame(markers) >> shift < mNumberOfFrames) {
			markers++;
		}
		mMarkerFrames = new int[markers];
		mMarkerNames = new String[markers];
		for (int i = 0; i < markers; i++) {
			mMarkerFrames[i] = mIOStream.getMarkerFrame(i) >> shift;
			mMarkerNames[i] = mIOStream.getMarkerName(i);
		}

		initProcess();
		try {
			if (ok) {
				mProcessing = true;
				for (Thread thread : mProcessingThreads) {
					thread.start();
				}
				processLoop();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			ok = false;
		}
		if (mIOStream.getWriteFailed()) {
			new Alert(mController, Strings.getString(175) + mIOStream.getOutputPath(), false);
			ok = false;
		}
		boolean aborted = !ok || mController.getAbort();
		if (aborted) {
			mController.mAbortProcess = true;
			if (mProcessing) {
				unLock();
			}
		}
		for (int i = 0; mProcessingThreads != null && i < mProcessingThreads.length; i++) {
			try {
				mProcessingThreads[i].join(5000);
			} catch (InterruptedException e) {
				break;
			}
		}
		if (!aborted) {
			writeExtraSamples();
			sendStream();
			drain();
		}
		mIOStream.closeFiles(aborted);
		mIOStream.disposeResampling();
		if (!aborted && mIOStream.getWriteFailed()) {
			new Alert(mController, Strings.getString(175) + mIOStream.getOutputPath(), false);
			mController.mAbortProcess = true;
		}
		finishProcess();
	}

	/**
	 * Input is kept one frame advance ahead of the slowest channel (mReadCount starts that far
	 * behind); then the channels run one block between the barriers. Once they are done, the rest
	 * of the ring is written out. Between blocks: abort, progress, markers and the user's pause.
	 */
	private void processLoop() {
		int uiStep = Math.max(mFrameRate / 4, 1);
		int nextUI = 0;
		while (mFrameCount < mLoopTotal) {
			int processed = Math.min(mProcessCountLeft, mProcessCountRight);
			if (processed < mProcessCountTotal && channelsAlive()) {
				while (mReadCount < processed && mFrameCount < mLoopTotal) {
					processOneSample();
				}
				mBarrier1.threadWaiting(false);
				mBarrier2.threadWaiting(false);
			} else {
				for (int n = 0; n < PLAY_BLOCK && mFrameCount < mLoopTotal; n++) {
					processOneSample();
				}
			}
			if (mController.getAbort() || mIOStream.getWriteFailed()) {
				return;
			}
			mIsSound = mController.mSoundOn && mLine != null;
			mSoundSetting = mController.getSoundSetting();
			mProgressCount = Math.max(0, Math.min(mFrameCount - getSoundLatency(), mNumberOfFrames));
			if (mFrameCount >= nextUI) {
				updateUI();
				nextUI = mFrameCount + uiStep;
			}
			processed = Math.min(mProcessCountLeft, mProcessCountRight);
			boolean stopped = false;
			while (mNextMarker < mMarkerFrames.length
					&& processed >= mMarkerFrames[mNextMarker] + getMarkerOffset()) {
				mMarkerName = mMarkerNames[mNextMarker];
				stopped |= stopAt(10, mMarkerFrames[mNextMarker++]);
			}
			if (mController.mPauseProcess && !mController.getAbort()) {
				stopped |= stopAt(9, Math.max(mFrameCount - getSoundLatency(), 0));
			}
			if (mController.getAbort()) {
				return;
			}
			if (stopped) {
				// back to status 5 at once
				updateUI();
				nextUI = mFrameCount + uiStep;
			}
		}
	}

	private boolean channelsAlive() {
		for (Thread thread : mProcessingThreads) {
			if (thread.isAlive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stops at a marker (10) or pause (9) until unLock. A stop that began while the controller set
	 * its abort flag is never unlocked by it (the status stays 5), so a guard unlocks it.
	 */
	private boolean stopAt(int state, int frame) {
		if (mController.getAbort()) {
			return false;
		}
		sendStream();
		if (!sameMixer()) {
			openLine();
		}
		mController.enablePlay(mLine != null);
		Thread guard = new Thread("Abort guard") {
			public void run() {
				try {
					while (!(mController.getAbort() && mController.mStatus == 5)) {
						sleep(200);
					}
					unLock();
				} catch (InterruptedException e) {
					// resumed
				}
			}
		};
		guard.setDaemon(true);
		guard.start();
		if (state == 10) {
			stopAtMarker(frame);
		} else {
			stopAtPause(frame);
		}
		guard.interrupt();
		stopPlay();
		return true;
	}

	// ############################################################### state for the views

	/**
	 * Called by the channel threads (0 left, 1 right) after each block with the position they
	 * have processed.
	 */
	public void noteProgress(int channel, int position) {
		if (channel == 0) {
			mProcessCountLeft = position;
		} else {
			mProcessCountRight = position;
		}
	}

	public int getFrameCount() {
		return mFrameCount;
	}

	public int getProcessCountLeft() {
		return mProcessCountLeft;
	}

	public int getProcessCountRight() {
		return mProcessCountRight;
	}

	/** The name of the marker the process stopped at last. */
	public String getMarkerName() {
		return mMarkerName;
	}

	/** Closes the sound line; subclasses free their arrays and call this. */
	public void dispose() {
		stopPlay();
		closeLine();
	}

	// ############################################################### sound output

	/** Opens the sound line; without one, processing goes on in silence and play stays disabled. */
	protected void initSoundOutput() {
		mSoundSetting = mController.getSoundSetting();
		openLine();
		mIsSound = mController.mSoundOn && mLine != null;
	}

	private boolean sameMixer() {
		String mixer = mController.mMixerName;
		return mixer == null ? mLineMixer == null : mixer.equals(mLineMixer);
	}

	/** On the controller's mixer (null: the system's default), else on the default. */
	private void openLine() {
		closeLine();
		mLineMixer = mController.mMixerName;
		AudioFormat format = new AudioFormat(mIOStream.getSampleRate(), 16, 2, true, false);
		DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
		SourceDataLine line = null;
		try {
			for (Mixer.Info mixer : AudioSystem.getMixerInfo()) {
				if (mixer.getName().equals(mLineMixer) && AudioSystem.getMixer(mixer).isLineSupported(info)) {
					line = (SourceDataLine) AudioSystem.getMixer(mixer).getLine(info);
				}
			}
			if (line == null) {
				line = (SourceDataLine) AudioSystem.getLine(info);
			}
			line.open(format, mIOStream.getSampleRate() / 2 * 4);
			line.start();
			mLine = line;
		} catch (Exception e) {
			// no sound device
		}
		mLineBytes = 0;
		mController.mAudioOpen = mLine != null;
	}

	private void closeLine() {
		SourceDataLine line = mLine;
		mLine = null;
		if (line != null) {
			line.close();
		}
		mController.mAudioOpen = false;
	}

	/**
	 * Puts one frame, two when decimated (the odd pair second), from the 24-bit domain into the
	 * sound buffer at byte pos and returns the next pos. pos -1 is live monitoring: the frames go
	 * to the line by themselves.
	 */
	protected int loadAudioBuffer(int pos, int left, int right, int oddLeft, int oddRight) {
		if (!mStereoProcess) {
			right = left;
			oddRight = oddLeft;
		}
		if (pos < 0) {
			mStreamPos = putFrame(mStreamBytes, mStreamPos, left, right, oddLeft, oddRight);
			if (mStreamPos >= STREAM_BYTES) {
				sendStream();
			}
			return pos;
		}
		if (pos + 8 > mAudioBytes.length) {
			mAudioBytes = Arrays.copyOf(mAudioBytes, 2 * mAudioBytes.length);
		}
		return putFrame(mAudioBytes, pos, left, right, oddLeft, oddRight);
	}

	private int putFrame(byte[] bytes, int pos, int left, int right, int oddLeft, int oddRight) {
		pos = putSample(bytes, putSample(bytes, pos, left), right);
		return mDecimated ? putSample(bytes, putSample(bytes, pos, oddLeft), oddRight) : pos;
	}

	private static int putSample(byte[] bytes, int pos, int sample) {
		sample = IOStreamBase.to16Bits(sample);
		bytes[pos] = (byte) sample;
		bytes[pos + 1] = (byte) (sample >> 8);
		return pos + 2;
	}

	/** Sends the first n bytes of the sound buffer; blocks while the line is full. */
	protected void sendSoundBytesToLine(int n) {
		writeLine(mAudioBytes, n);
	}

	private void sendStream() {
		writeLine(mStreamBytes, mStreamPos);
		mStreamPos = 0;
	}

	/** Without a line the bytes count as played at once, so the trackers never wait. */
	private void writeLine(byte[] bytes, int n) {
		SourceDataLine line = mLine;
		mLineBytes += line != null && n > 0 ? line.write(bytes, 0, n) : n;
	}

	/** Waits until the line has played what it was given (it changes to a newly chosen mixer first). */
	public void drainLine() {
		if (!sameMixer()) {
			openLine();
		}
		drain();
	}

	private void drain() {
		SourceDataLine line = mLine;
		if (line != null && soundSamplesRemaining() > 0) {
			line.drain();
		}
	}

	/** The line's play position in processing frames; only differences matter. */
	public int getSoundLinePosition() {
		SourceDataLine line = mLine;
		long frames = line != null ? line.getLongFramePosition() : mLineBytes / 4;
		return (int) (mDecimated ? frames / 2 : frames);
	}

	/** Processing frames given to the line and not yet played. */
	public int soundSamplesRemaining() {
		SourceDataLine line = mLine;
		if (line == null) {
			return 0;
		}
		long frames = Math.max(0, mLineBytes / 4 - line.getLongFramePosition());
		return (int) (mDecimated ? frames / 2 : frames);
	}

	// ############################################################### play while paused

	/**
	 * Plays the sound bar's selection of the ring (all of it without one) up to the processed
	 * point, again and again while Loop is on, until the status leaves 7 or stopPlay; then calls
	 * the controller's finishPlay.
	 */
	public void startPlay() {
		if (mPlayThread != null) {
			return;
		}
		if (!sameMixer()) {
			openLine();
		}
		mPlayStop = false;
		mPlayThread = new Thread("Play") {
			public void run() {
				play();
			}
		};
		mPlayThread.start();
	}

	/** Stops playing at once and returns when the play thread has called finishPlay. */
	public void stopPlay() {
		Thread thread = mPlayThread;
		if (thread == null) {
			return;
		}
		mPlayStop = true;
		SourceDataLine line = mLine;
		if (line != null) {
			line.flush();
		}
		try {
			thread.join(3000);
		} catch (InterruptedException e) {
			// the thread ends by itself
		}
	}

	private boolean playing() {
		return !mPlayStop && mController.mStatus == 7 && !mController.getAbort();
	}

	private void play() {
		int ring = mLoopTotal - mNumberOfFrames;
		int oldest = mFrameCount - ring;
		int first = Math.max(oldest + mSoundBarBase.getFirstSample(), Math.max(oldest, 0));
		int last = Math.min(oldest + mSoundBarBase.getLastSample(),
				Math.min(mFrameCount - getSoundLatency(), mNumberOfFrames));
		try {
			do {
				int offset = getSoundLinePosition() - first;
				for (int n = first; n < last && playing();) {
					int end = Math.min(last, n + PLAY_BLOCK);
					int pos = 0;
					mSoundSetting = mController.getSoundSetting();
					while (n < end) {
						pos = playOneSample(n++, pos);
					}
					sendSoundBytesToLine(pos);
					mSoundBarBase.showPosition(getSoundLinePosition() - offset, true);
				}
				// the queued sound plays out; a line that stops moving ends the wait
				long moved = System.currentTimeMillis();
				int position = getSoundLinePosition();
				while (playing() && soundSamplesRemaining() > 0
						&& System.currentTimeMillis() - moved < 1000) {
					sleep(20);
					if (getSoundLinePosition() != position) {
						position = getSoundLinePosition();
						moved = System.currentTimeMillis();
						mSoundBarBase.showPosition(position - offset, true);
					}
				}
			} while (playing() && mController.getLoop() && last > first);
		} catch (InterruptedException e) {
			// stop
		} finally {
			SourceDataLine line = mLine;
			if (mPlayStop && line != null) {
				line.flush();
			}
			mSoundBarBase.showPosition(first, false);
			mPlayThread = null;
			mController.finishPlay();
		}
	}
}
