/*
 * Zoom bar for the editor, built on the shared sound bar base. It turns scroll buttons and mouse
 * clicks or drags on the bar into scroll requests, and setDisplayState sends them on to the
 * Display. Pixel positions on the bar are converted to frames from the frame count, the display
 * length and the samples per pixel.
 */
package talvitro;

import java.awt.event.MouseEvent;

import selmeria.Controller;
import selmeria.DisplayBase;
import selmeria.SoundBarBase;

/**
 * Editor's zoom bar.
 */
public final class SoundBar extends SoundBarBase
{
  private DRController mTalviTro;

  public SoundBar(Controller pTalviTro, DisplayBase pDisplay)
  {
    super(pTalviTro, pDisplay);
    mTalviTro = (DRController)pTalviTro;
  }

  /**
   * pFromMouse is ignored; the display must be a Display for this cast to succeed.
   */
  public final void setDisplayState(boolean pFromMouse, int pFrame)
  {
    ((Display)mDisplayBase).processScroll(pFrame);
  }

  public final void processScrollButton(int pMotion)
  {
    // Scrolling acts only when the controller status is 6. Each press moves one frame advance
    // while the spectrum is shown, otherwise a quarter of the display; a display length of 8000
    // moves 2000 frames.
    if (mTalviTro.getStatus() == 6) {
      if (mDisplayBase.getShowSpectrum()) {
        if (pMotion > 0) {
          processScroll(Channel.getFrameAdvance(), false);
        } else {
          processScroll(-Channel.getFrameAdvance(), false);
        }
      } else {
        if (pMotion > 0) {
          processScroll(mDisplayBase.getDisplayLength() / 4, false);
        } else {
          processScroll(-mDisplayBase.getDisplayLength() / 4, false);
        }
      }
    }
  }

  /**
   * The timer is dropped here, so mouseReleased will not unlock it afterwards.
   */
  public final void processMouseActions(boolean pMouseDown, boolean pSelectAll)
  {
    mSoundBarTimer = null;
    mMouseDown = pMouseDown;
    if (pSelectAll) {
      mFirstPosition = mFirstPossible;
      mSecondPosition = mLastPossible;
      processScroll(mFirstPosition - mDisplayBase.getDisplayOffset(), true);
      mShowSelection = true;
      repaint();
    } else if (!mMouseDown && (mSecondPosition == mFirstPosition)) {
      // Maps the clicked pixel to a frame and scrolls by its distance from the current offset. For
      // example, 100000 frames, a display length of 8000, 200 samples per pixel, a 500-pixel bar
      // and pixel 399 give 100000 - 4000 - 20000 = 76000.
      processScroll(mProcessBase.getFrameCount() -
                    (mDisplayBase.getDisplayLength() / 2) -
                    (int)(mSamplesPerPixel * (getSize().width - mFirstPosition - 1)) -
                    mDisplayBase.getDisplayOffset(), true);
      mFirstPosition = mSecondPosition = 0;
      mShowSelection = true;
      repaint();
    }
  }

  public final void mouseReleased(MouseEvent pEvent)
  {
    int offset = 0;

    if (mTalviTro.getAudioOpen() &&
        mTalviTro.getStatus() == 6 &&
        mSoundBarTimer != null) mSoundBarTimer.unLock(true);

    if (mMouseDown) {
      mMouseDown = false;
      // Uses the left end of the drag whichever way it ran, so a backward drag scrolls to the same
      // frame as a forward one.
      if (mSecondPosition >= mFirstPosition) {
        offset = mProcessBase.getFrameCount() -
                 (mDisplayBase.getDisplayLength() / 2) -
                 (int)(mSamplesPerPixel * (getSize().width - mFirstPosition - 1));
      } else {
        offset = mProcessBase.getFrameCount() -
                 (mDisplayBase.getDisplayLength() / 2) -
                 (int)(mSamplesPerPixel * (getSize().width - mSecondPosition - 1));
      }
      processScroll(offset - mDisplayBase.getDisplayOffset(), true);
      mShowSelection = true;
      repaint();
    }
  }
}
