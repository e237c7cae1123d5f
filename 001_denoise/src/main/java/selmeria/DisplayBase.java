package selmeria;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;

/**
 * The signal display above the controls. The base keeps the geometry, the view (centre frame,
 * zoom) and the status texts; the subclass paints everything in paintPanel, which the base calls
 * on an off-screen image. Layout from top to bottom: left band, text band, right band. The waveform
 * of a band is drawn around its axis and clamped to plus or minus mLeftAxis.
 */
public abstract class DisplayBase extends Canvas {

	/** Colour of the original waveform and of the progress bar. */
	protected static final Color lightRed = new Color(255, 150, 150);
	protected static final Color progressColor = new Color(150, 180, 230);

	/** Height of the text band between the two channel bands, at least. */
	private static final int TEXT_BAND = 20;
	/** Samples per pixel when a display is made. */
	private static final int DEFAULT_SCALE = 16;
	/** Peaks below this (about -96 dB of full scale) are not scaled up further. */
	private static final double MIN_PEAK = 256.0;

	protected int mWidth, mHeight;
	protected int mLeftTop, mLeftBottom, mLeftAxis;
	protected int mRightTop, mRightBottom, mRightAxis;
	/** Amplitude in pixels of a full-scale (auto-scaled) peak. */
	protected int mLimit;

	/** Samples per pixel (N:1). */
	protected int mHorizontalScale = DEFAULT_SCALE;
	/** The frame at the centre of the view. */
	protected int mDisplayFrame;
	/** Frames across the view, mWidth * mHorizontalScale. */
	protected int mDisplayLength;
	protected int mFrameRate;
	protected ProcessBase mProcessBase;
	protected boolean mStereo = true;
	protected boolean mShowSpectrum;

	protected boolean mProgressMode;
	protected double mProgressFract;
	protected String mTime = "";
	protected boolean mAtMarker, mAtPause;
	/** Statistics line (Strings 119/120) instead of the time; nothing sets it yet. */
	protected boolean mStatsMode;
	protected int mTotal;
	/** Red text in the middle of the text band (e.g. "Mono"); drawn while mModeStringPos > 0. */
	protected String mModeString = "";
	protected int mModeStringPos;

	private Controller mController;
	private SoundBarBase mSoundBar;
	private Image mImage;
	/** View last painted, so the sound bar is repainted when it changes. */
	private int mPaintedFrame = -1, mPaintedLength = -1;

	public DisplayBase(Controller controller) {
		mController = controller;
		setBackground(Color.white);
	}

	// ############################################################### hooks

	/** Paints the whole display into g (background included). */
	protected abstract void paintPanel(Graphics g);

	/** Sets mModeString for the data just given (mono or stereo). */
	protected abstract void setModeString();

	/** Called when processing stops at a pause or marker, with the frame now shown. */
	protected abstract void setDisplayState(int frame);

	/** Before a file is opened or processed: back to the start state. */
	public abstract void resetDisplay();

	/** Returns true when the display used the key. */
	public abstract boolean processKeyPressed(KeyEvent e);

	public abstract void processKeyReleased(KeyEvent e);

	// ############################################################### data and state

	public void setSoundBar(SoundBarBase soundBar) {
		mSoundBar = soundBar;
	}

	/** A process starts: its data are shown from now on; frameRate is in processing frames. */
	public void setProcessData(ProcessBase process, int frameRate) {
		mProcessBase = process;
		mFrameRate = frameRate;
		mStereo = process.mStereoProcess;
		mDisplayFrame = process.getFrameCount();
		setModeString();
		repaint();
	}

	/**
	 * Processing stopped: state 9 at a pause, 10 at a marker; frame is where (ProcessBase passes
	 * the last frame heard, or the marker's frame). The view is centred there.
	 */
	public void setDisplayState(int state, int frame) {
		mAtPause = state == 9;
		mAtMarker = state == 10;
		mProgressMode = false;
		mDisplayFrame = Controller.limitValue(frame, 0,
				mProcessBase == null ? 0 : mProcessBase.getFrameCount());
		mTime = mController.sample2Time(mDisplayFrame, mFrameRate);
		repaint();
		// The hook may show a modal alert: on the event thread, so that the process thread can
		// wait in its lock meanwhile and a Resume is never blocked by it.
		int displayFrame = mDisplayFrame;
		EventQueue.invokeLater(() -> {
			setDisplayState(displayFrame);
			repaint();
		});
	}

	/** Progress while processing: the bar shows progress / numberOfFrames, the text its time. */
	public void showProgress(int progress, int numberOfFrames, int loopTotal, int unused1,
			int unused2) {
		progress = Controller.limitValue(progress, 0, Math.max(numberOfFrames, 0));
		mProgressMode = true;
		mAtPause = mAtMarker = false;
		mProgressFract = numberOfFrames > 0 ? (double) progress / numberOfFrames : 0.0;
		mTime = mController.sample2Time(progress, mFrameRate);
		repaint();
		if (mSoundBar != null) {
			mSoundBar.refresh(true, true);
		}
	}

	public boolean getShowSpectrum() {
		return mShowSpectrum;
	}

	public int getDisplayLength() {
		return mDisplayLength;
	}

	/** The first frame of the view; SoundBarBase.processScroll moves it. */
	public int getDisplayOffset() {
		return mDisplayFrame - mDisplayLength / 2;
	}

	/**
	 * Zoom by one step of two: direction > 0 (Up key) zooms in, direction < 0 (Down) out. The view
	 * never spans more than the ring buffer. While paused, a waveform view that now reaches before
	 * the ring is scrolled back into it.
	 */
	public void zoom(int direction) {
		int scale = direction > 0 ? mHorizontalScale / 2 : mHorizontalScale * 2;
		scale = Math.min(Math.max(scale, 1), maxScale());
		if (scale == mHorizontalScale) {
			return;
		}
		mHorizontalScale = scale;
		mDisplayLength = mWidth * mHorizontalScale;
		if (mSoundBar != null && mProcessBase != null && !mShowSpectrum
				&& mController.getStatus() == 6 && getDisplayOffset()
						< Math.max(mProcessBase.getFrameCount() - mController.getBufferLength(), 0)) {
			mSoundBar.processScroll(0, false);
		}
		repaint();
	}

	/** The largest power of two that keeps the view within the ring buffer. */
	private int maxScale() {
		int max = 1;
		while (mWidth > 0 && (long) mWidth * max * 2 <= mController.getBufferLength()) {
			max *= 2;
		}
		return max;
	}

	/** The peak magnitude of ring[start .. start+length) (wrapping), never below MIN_PEAK. */
	protected double setPeak(int[] ring, int start, int length) {
		int mask = ring.length - 1;
		int peak = 0;
		for (int i = 0; i < length; i++) {
			peak = Math.max(peak, Math.abs(ring[(start + i) & mask]));
		}
		return Math.max(peak, MIN_PEAK);
	}

	// ############################################################### geometry and painting

	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		setGeometry(width, height);
	}

	/**
	 * Two equal channel bands with the text band between them; 4 * mLeftAxis plus the text band
	 * fills the height, so each band spans its axis plus or minus mLeftAxis.
	 */
	private void setGeometry(int width, int height) {
		mWidth = width;
		mHeight = height;
		int axis = Math.max((height - 1 - TEXT_BAND) / 4, 1);
		mLeftTop = 0;
		mLeftAxis = axis;
		mLeftBottom = 2 * axis;
		mRightBottom = Math.max(height - 1, mLeftBottom + 2 * axis);
		mRightAxis = mRightBottom - axis;
		mRightTop = mRightAxis - axis;
		mLimit = Math.max(axis - 2, 1);
		mDisplayLength = mWidth * mHorizontalScale;
		mImage = null;
	}

	public void update(Graphics g) {
		paint(g);
	}

	/** Paints through the subclass's paintPanel on an off-screen image. */
	public void paint(Graphics g) {
		int width = getWidth(), height = getHeight();
		if (width <= 0 || height <= 0) {
			return;
		}
		if (width != mWidth || height != mHeight) {
			setGeometry(width, height);
		}
		if (mImage == null) {
			mImage = createImage(width, height);
		}
		if (mImage == null) {
			return;
		}
		Graphics og = mImage.getGraphics();
		og.setFont(getFont());
		FontMetrics fm = og.getFontMetrics();
		mModeStringPos = mModeString == null || mModeString.length() == 0 ? 0
				: Math.max((mWidth - fm.stringWidth(mModeString)) / 2, 1);
		paintPanel(og);
		og.dispose();
		g.drawImage(mImage, 0, 0, null);
		if (mSoundBar != null
				&& (mDisplayFrame != mPaintedFrame || mDisplayLength != mPaintedLength)) {
			mPaintedFrame = mDisplayFrame;
			mPaintedLength = mDisplayLength;
			mSoundBar.repaint();
		}
	}
}
