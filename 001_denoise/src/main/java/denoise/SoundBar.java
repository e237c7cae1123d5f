/*
 * Adapts the shared sound bar to this program's controller and display. Scroll requests are passed
 * on to the Display as a frame number, and the scroll buttons work only while the controller
 * status is 6. Mouse clicks and drags turn a pixel position on the bar into a scroll amount
 * relative to the current display offset, so that the chosen point ends up in the middle of the
 * display.
 */
package denoise;

import java.awt.event.MouseEvent;

import selmeria.Controller;
import selmeria.DisplayBase;
import selmeria.SoundBarBase;

public final class SoundBar extends SoundBarBase {

  private DNController mDeNoise;

  public SoundBar(Controller aController, DisplayBase aDisplay) {
    super(aController, aDisplay);
    // The controller passed in must be a DNController, or this cast throws.
    mDeNoise = (DNController)aController;
  }

  /**
   * fromMouse is ignored. The display must be a Display, and only the frame is passed on.
   */
  public final void setDisplayState(boolean fromMouse, int frame) {
    ((Display)mDisplayBase).processScroll(frame);
  }

  public final void processScrollButton(int direction) {
    if (mDeNoise.getStatus() == 6) {
      if (mDisplayBase.getShowSpectrum()) {  // Spectrum shown?
        if (direction > 0) {
          // With the spectrum shown, a button press moves one frame advance; otherwise it moves a
          // quarter of the display, e.g. 1000 frames for a display length of 4000.
          processScroll(Channel.getFrameAdvance(),false);
        }
        else {
          processScroll(-Channel.getFrameAdvance(),false);
        }
      }
      else {
        if (direction > 0) {
          processScroll(mDisplayBase.getDisplayLength()/4,false);
        }
        else {
          processScroll(-mDisplayBase.getDisplayLength()/4,false);
        }
      }
    }
  }

  public final void processMouseActions(boolean drag, boolean shift) {
    // Dropping the timer means mouseReleased skips its unlock call unless a timer is set again.
    mSoundBarTimer = null;
    mMouseDown = drag;
    if (shift) {
      // Shift selects the whole possible range and scrolls from the display offset to its first
      // position.
      mFirstPosition = mFirstPossible;
      mSecondPosition = mLastPossible;
      processScroll(mFirstPosition - mDisplayBase.getDisplayOffset(),true);
      mShowSelection = true;
      repaint();
    }
    else {
      if (!mMouseDown) {
        if (mSecondPosition == mFirstPosition) {  // Handle mouse down-up
          // The pixel's distance from the right edge times samples per pixel, taken from the frame
          // count and then less half the display, gives the frame to centre. E.g. 100000 frames,
          // display 2000, 100 samples per pixel, width 500 and click at 299 give 100000 - 1000 -
          // 20000 = 79000, minus the offset.
          processScroll(
            mProcessBase.getFrameCount() -
            mDisplayBase.getDisplayLength()/2 -
            (int)(mSamplesPerPixel * (getSize().width - mFirstPosition - 1)) -
            mDisplayBase.getDisplayOffset(),
            true);
          // Both positions are reset to zero after a plain click, so the click does not also leave
          // a selection behind.
          mFirstPosition = mSecondPosition = 0;
          mShowSelection = true;
          repaint();
        }
      }
    }
  }

  public final void mouseReleased(MouseEvent e) {
    int center;
    int length;
    int i;

    if (mDeNoise.getAudioOpen()) {
      if (mDeNoise.getStatus() == 6) {
        // This unlock happens only with audio open and status 6, and before the drag handling
        // below.
        if (mSoundBarTimer != null) mSoundBarTimer.unLock(true);
      }
    }
    if (mMouseDown) {
      mMouseDown = false;
// Show selection area and get center of band (screen coordinates)
      if (mSecondPosition >= mFirstPosition) {
        length = getSize().width - mFirstPosition - 1;
        i = mProcessBase.getFrameCount() -
            mDisplayBase.getDisplayLength()/2 -
            (int)(mSamplesPerPixel * length);
      }
      else {
        length = getSize().width - mSecondPosition - 1;
        i = mProcessBase.getFrameCount() -
            mDisplayBase.getDisplayLength()/2 -
            (int)(mSamplesPerPixel * length);
      }
      center = i - mDisplayBase.getDisplayOffset();
      processScroll(center,true);
      mShowSelection = true;
      repaint();
    }
  }
}
