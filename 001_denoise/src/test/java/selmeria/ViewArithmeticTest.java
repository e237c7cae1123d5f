package selmeria;

import static org.junit.Assert.assertEquals;

import java.awt.Graphics;
import java.awt.event.KeyEvent;

import org.junit.Test;

/**
 * Sound bar selection and scrolling, and the display's band geometry. The bar is 400 pixels over
 * a ring of 4096 frames (10.24 frames a pixel); the display is 100 pixels at 16:1 (1600 frames).
 */
public class ViewArithmeticTest {

	private static final int RING = 4096;

	private static class View extends DisplayBase {
		View() {
			super(null);
		}

		protected void paintPanel(Graphics g) {
		}

		protected void setModeString() {
		}

		protected void setDisplayState(int frame) {
		}

		public void resetDisplay() {
		}

		public boolean processKeyPressed(KeyEvent e) {
			return false;
		}

		public void processKeyReleased(KeyEvent e) {
		}
	}

	/** The click, Shift and scroll code of denoise/talvitro SoundBar (the same in both). */
	private static class Bar extends SoundBarBase {
		Bar(DisplayBase display) {
			super(null, display);
		}

		protected void setDisplayState(boolean fromMouse, int frame) {
			mDisplayBase.mDisplayFrame = frame;
		}

		public void processScrollButton(int direction) {
			processScroll(direction * mDisplayBase.getDisplayLength() / 4, false);
		}

		protected void processMouseActions(boolean mouseDown, boolean selectAll) {
			mMouseDown = mouseDown;
			if (selectAll) {
				mFirstPosition = mFirstPossible;
				mSecondPosition = mLastPossible;
				processScroll(mFirstPosition - mDisplayBase.getDisplayOffset(), true);
				mShowSelection = true;
			} else if (!mMouseDown && mSecondPosition == mFirstPosition) {
				processScroll(mProcessBase.getFrameCount() - mDisplayBase.getDisplayLength() / 2
						- (int) (mSamplesPerPixel * (getWidth() - mFirstPosition - 1))
						- mDisplayBase.getDisplayOffset(), true);
				mFirstPosition = mSecondPosition = 0;
				mShowSelection = true;
			}
		}

		void click(int x) {
			mFirstPosition = mSecondPosition = x;
			processMouseActions(false, false);
		}
	}

	private View mView = new View();
	private Bar mBar = new Bar(mView);

	/** Display and bar on a process that has read frameCount frames into a ring of RING. */
	private void start(int frameCount) {
		ProcessBase process = new ProcessBase(null, null, null, null) {
			public int getMarkerOffset() { return 0; }
			public int getSoundLatency() { return 0; }
			public void initProcess() { }
			public void processOneSample() { }
			public int playOneSample(int frame, int pos) { return pos; }
			public void stopAtPause(int frame) { }
			public void stopAtMarker(int frame) { }
			public void updateUI() { }
			public void unLock() { }
			public void writeExtraSamples() { }
			public void finishProcess() { }
		};
		process.mFrameCount = frameCount;
		mView.setBounds(0, 0, 100, 200);
		mBar.setBounds(0, 0, 400, 40);
		mView.setProcessData(process, 44100);
		mBar.setProcessData(process, mView, new int[RING], new int[RING], null);
	}

	@Test
	public void dragSelectsRingOffsetsOfThePixels() {
		start(10000);
		mBar.mFirstPosition = 299; // dragged right to left
		mBar.mSecondPosition = 100;
		mBar.mShowSelection = true;
		// pixel 100 is frame 10000 - (int)(10.24 * 299) = 6939; Process: 10000 + 1035 - 4096
		assertEquals(1035, mBar.getFirstSample());
		// the end takes in pixel 299 whole: up to pixel 300, 10000 - 1013
		assertEquals(RING - 1013, mBar.getLastSample());
		mBar.refresh(true, false); // pause: the ring moved on, the selection is gone
		assertEquals(0, mBar.getFirstSample());
		assertEquals(RING, mBar.getLastSample());
	}

	@Test
	public void shiftSelectsTheFilledPartOfTheRing() {
		start(1000); // the 1000 frames fill the bar: 2.5 a pixel
		mBar.mFirstPosition = mBar.mSecondPosition = 350;
		mBar.processMouseActions(false, true);
		assertEquals(RING - 1000, mBar.getFirstSample()); // frame 0
		assertEquals(RING, mBar.getLastSample());
		assertEquals(800, mView.mDisplayFrame); // scrolled to the start: half a display in
	}

	@Test
	public void clickCentresAndScrollingStaysInTheRing() {
		start(10000);
		mBar.click(200);
		assertEquals(10000 - 2037, mView.mDisplayFrame); // (int)(10.24 * 199)
		assertEquals(10000 - 2037 - 800, mView.getDisplayOffset());
		mBar.processScrollButton(1);
		assertEquals(10000 - 2037 + 400, mView.mDisplayFrame);
		mBar.click(0); // the waveform view stops half a display after the oldest frame
		assertEquals(10000 - RING + 800, mView.mDisplayFrame);
		mView.mShowSpectrum = true; // a spectrum may look at the oldest frames
		mBar.click(0);
		assertEquals(10000 - 4085, mView.mDisplayFrame);
		mBar.click(399);
		mBar.processScrollButton(1);
		assertEquals(10000, mView.mDisplayFrame);
	}

	@Test
	public void bandsFillTheDisplay() {
		for (int height = 60; height < 70; height++) {
			mView.setBounds(0, 0, 100, height);
			assertEquals(0, mView.mLeftTop);
			assertEquals(2 * mView.mLeftAxis, mView.mLeftBottom);
			assertEquals(mView.mLeftAxis, mView.mRightAxis - mView.mRightTop);
			assertEquals(mView.mLeftAxis, mView.mRightBottom - mView.mRightAxis);
			assertEquals(height - 1, mView.mRightBottom);
			assertEquals(20, mView.mRightTop - mView.mLeftBottom, 3);
		}
	}
}
