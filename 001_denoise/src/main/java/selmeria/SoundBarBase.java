package selmeria;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Overview of the ring buffer above the display. The right edge is the newest frame
 * (getFrameCount()), the left edge the oldest frame of the file still in the ring; pixel x stands
 * for frame frameCount - mSamplesPerPixel * (width - x - 1). The bar shades the span shown on the
 * display, the selection and the playback cursor. While paused: a click centres the display there,
 * a drag selects, Shift-click selects all, and holding the button plays from the pressed point
 * (SoundBarTimer) when a sound line is open.
 */
public abstract class SoundBarBase extends Canvas implements MouseListener, MouseMotionListener {

	private static final Color VIEW_COLOR = new Color(215, 225, 245);
	private static final Color SELECTION_COLOR = new Color(255, 225, 150);
	private static final Color VIEW_WAVE = new Color(50, 80, 160);
	private static final Color SELECTION_WAVE = new Color(170, 100, 0);

	protected DisplayBase mDisplayBase;
	protected ProcessBase mProcessBase;
	/** The ends of the selection, in pixels; equal ends select nothing. */
	protected int mFirstPosition, mSecondPosition;
	/** The range of select-all, in pixels. */
	protected int mFirstPossible, mLastPossible;
	protected boolean mMouseDown, mShowSelection;
	protected double mSamplesPerPixel = 1.0;
	/** Armed by a press; the subclass's mouse actions drop it and its release unlocks it. */
	protected volatile SoundBarTimer mSoundBarTimer;

	private Controller mController;
	private int[] mLring, mRring;
	private int mPlayPosition;
	private boolean mShowPlayPosition;
	private int mPressX;
	private Image mImage;

	public SoundBarBase(Controller controller, DisplayBase display) {
		mController = controller;
		mDisplayBase = display;
		setBackground(Color.white);
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	// ############################################################### hooks

	/** Shows the given centre frame on the display (after processScroll). */
	protected abstract void setDisplayState(boolean fromMouse, int frame);

	/** Scroll buttons and arrow keys: direction > 0 scrolls forward. */
	public abstract void processScrollButton(int direction);

	/** Called on a press (mouseDown false) and while dragging (true); selectAll on Shift. */
	protected abstract void processMouseActions(boolean mouseDown, boolean selectAll);

	// ############################################################### data and positions

	/** A process starts: lRing/rRing are its rings (power-of-two length); extra is unused. */
	public void setProcessData(ProcessBase process, DisplayBase display, int[] lRing, int[] rRing,
			Object extra) {
		mProcessBase = process;
		mDisplayBase = display;
		mLring = lRing;
		mRring = rRing;
		refresh(true, true);
	}

	/** newData: the ring has moved on, so the scale is renewed and the selection dropped. */
	public void refresh(boolean newData, boolean repaint) {
		if (newData) {
			mFirstPosition = mSecondPosition = 0;
			mShowSelection = mMouseDown = mShowPlayPosition = false;
		}
		setScale();
		if (repaint) {
			repaint();
		}
	}

	/**
	 * Moves the display by delta frames from getDisplayOffset(). The centre stays in the ring, and
	 * the waveform view (half a display from the oldest frame) does not run off its start.
	 */
	protected void processScroll(int delta, boolean fromMouse) {
		int length = mDisplayBase.getDisplayLength();
		int frameCount = frameCount();
		int oldest = Math.max(frameCount - ringLength(), 0);
		int low = Math.min(oldest + (mDisplayBase.getShowSpectrum() ? 0 : length / 2), frameCount);
		int centre = mDisplayBase.getDisplayOffset() + delta + length / 2;
		setDisplayState(fromMouse, Controller.limitValue(centre, low, frameCount));
		repaint();
	}

	/** Start of the selection as a ring offset (0 = frame frameCount - ring length); all without. */
	public int getFirstSample() {
		int oldest = ringLength() - Math.min(frameCount(), ringLength());
		int x = Math.min(mFirstPosition, mSecondPosition);
		return !hasSelection() || x <= mFirstPossible ? oldest : Math.max(ringOffset(x), oldest);
	}

	/** End of the selection (exclusive, the whole last pixel) as a ring offset. */
	public int getLastSample() {
		if (!hasSelection()) {
			return ringLength();
		}
		return Math.min(ringOffset(Math.max(mFirstPosition, mSecondPosition) + 1), ringLength());
	}

	/** Playback cursor at the given frame; show false hides it again. */
	public void showPosition(int frame, boolean show) {
		mPlayPosition = frame;
		mShowPlayPosition = show;
		repaint();
	}

	/** The playback cursor's frame while shown, else the display's centre frame. */
	public int getDisplayPosition() {
		return mShowPlayPosition ? mPlayPosition : mDisplayBase.mDisplayFrame;
	}

	private boolean hasSelection() {
		return mShowSelection && mFirstPosition != mSecondPosition;
	}

	private int frameCount() {
		return mProcessBase == null ? 0 : mProcessBase.getFrameCount();
	}

	private int ringLength() {
		return mLring == null ? 0 : mLring.length;
	}

	/** The frame at pixel x, as the subclasses count it. */
	private int frameAt(int x) {
		return frameCount() - (int) (mSamplesPerPixel * (getWidth() - x - 1));
	}

	private int ringOffset(int x) {
		return Math.max(frameAt(x) - frameCount() + ringLength(), 0);
	}

	private int pixelAt(int frame) {
		return getWidth() - 1 - (int) ((frameCount() - frame) / mSamplesPerPixel);
	}

	/**
	 * Spreads the filled part of the ring (all of it once the file has filled it) over the width,
	 * so every pixel holds frames of the file and select-all is the whole bar.
	 */
	private void setScale() {
		int width = Math.max(getWidth(), 1);
		mSamplesPerPixel = Math.max(Math.min(frameCount(), ringLength()), 1) / (double) width;
		mFirstPossible = 0;
		mLastPossible = width - 1;
	}

	// ############################################################### mouse

	private boolean active() {
		return mProcessBase != null && mController.getStatus() == 6;
	}

	public void mousePressed(MouseEvent e) {
		if (!active()) {
			return;
		}
		boolean selectAll = e.isShiftDown();
		mPressX = Controller.limitValue(e.getX(), mFirstPossible, mLastPossible);
		mFirstPosition = mSecondPosition = mPressX;
		processMouseActions(false, selectAll);
		// Play is off while Sample plays, so the two never share the line.
		if (!selectAll && mController.getAudioOpen() && mController.mPlayButton.isEnabled()) {
			mSoundBarTimer = new SoundBarTimer(this, mController, mProcessBase, frameAt(mPressX));
			mSoundBarTimer.start();
		}
	}

	public void mouseDragged(MouseEvent e) {
		if (!active() || e.isShiftDown()) {
			return;
		}
		if (!mMouseDown) {
			mFirstPosition = mPressX;
		}
		mSecondPosition = Controller.limitValue(e.getX(), mFirstPossible, mLastPossible);
		processMouseActions(true, false);
		mShowSelection = true;
		repaint();
	}

	/** The subclasses finish a drag here. */
	public void mouseReleased(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}

	// ############################################################### painting

	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		setScale();
	}

	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		int width = getWidth(), height = getHeight();
		if (width <= 0 || height <= 0) {
			return;
		}
		if (mImage == null || mImage.getWidth(null) != width || mImage.getHeight(null) != height) {
			mImage = createImage(width, height);
			if (mImage == null) {
				return;
			}
		}
		Graphics og = mImage.getGraphics();
		og.setColor(getBackground());
		og.fillRect(0, 0, width, height);
		if (mProcessBase != null && mLring != null) {
			setScale();
			paintBar(og, width, height);
		}
		og.setColor(Color.black);
		og.drawRect(0, 0, width - 1, height - 1);
		og.dispose();
		g.drawImage(mImage, 0, 0, null);
	}

	/**
	 * Shaded view and selection, the peak envelope of both channels (coloured within them), the
	 * display's centre and the playback cursor.
	 */
	private void paintBar(Graphics g, int width, int height) {
		boolean view = !mDisplayBase.mProgressMode;
		int offset = mDisplayBase.getDisplayOffset();
		int x1 = Math.max(pixelAt(offset), mFirstPossible);
		int x2 = pixelAt(offset + mDisplayBase.getDisplayLength());
		if (view) {
			g.setColor(VIEW_COLOR);
			g.fillRect(x1, 1, Math.max(x2 - x1, 1), height - 2);
		}
		if (hasSelection()) {
			int first = Math.min(mFirstPosition, mSecondPosition);
			g.setColor(SELECTION_COLOR);
			g.fillRect(first, 1, Math.max(mFirstPosition, mSecondPosition) - first + 1, height - 2);
		}
		int frameCount = frameCount();
		int mask = mLring.length - 1;
		int[] peaks = new int[width];
		int max = 1;
		for (int x = mFirstPossible; x < width; x++) {
			int end = Math.min(frameAt(x + 1), frameCount);
			for (int f = Math.max(frameAt(x), 0); f < end; f++) {
				int i = f & mask;
				peaks[x] = Math.max(peaks[x], Math.max(Math.abs(mLring[i]), Math.abs(mRring[i])));
			}
			max = Math.max(max, peaks[x]);
		}
		int middle = height / 2;
		int selection1 = hasSelection() ? Math.min(mFirstPosition, mSecondPosition) : width;
		int selection2 = Math.max(mFirstPosition, mSecondPosition);
		for (int x = mFirstPossible; x < width; x++) {
			int y = (int) ((long) peaks[x] * (middle - 2) / max);
			g.setColor(x >= selection1 && x <= selection2 ? SELECTION_WAVE
					: view && x >= x1 && x < x2 ? VIEW_WAVE : Color.darkGray);
			g.drawLine(x, middle - y, x, middle + y);
		}
		if (view) {
			g.setColor(Color.blue);
			x1 = pixelAt(mDisplayBase.mDisplayFrame);
			g.drawLine(x1, 1, x1, height - 2);
		}
		if (mShowPlayPosition) {
			g.setColor(Color.red);
			x1 = pixelAt(mPlayPosition);
			g.drawLine(x1, 1, x1, height - 2);
		}
	}
}
