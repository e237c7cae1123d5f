/*
 * Plays a preview range on its own thread while the sound bar cursor follows the audio line. Each
 * pass asks the Process for the range and feeds it one frame advance at a time. It then keeps the
 * cursor moving until the audio nears the range end. Passes repeat while the controller's loop
 * flag is set and no stop is requested. Finally the controller learns whether play was aborted,
 * and the cursor returns to the start.
 */
package talvitro;

import selmeria.SoundBarBase;

/**
 * Runs the Replay/Preview process on a background thread and cursor.
 */
public final class PreviewTracker extends Thread
{
  private DRController mTalviTro;
  private Process mProcess;
  private SoundBarBase mSoundBar;

  private int mSampleRate;

  /**
   * Creates a new PreviewTracker.
   */
  public PreviewTracker(DRController pTalviTro, Process pProcess,
                                         SoundBarBase pSoundBar, int pSampleRate)
  {
    mTalviTro = pTalviTro;
    mProcess = pProcess;
    mSoundBar = pSoundBar;

    mSampleRate = pSampleRate;
  }


  /**
   * Run the Preview process on its own thread to keep display responsive.
   */
  public final void run()
  {
    int frameAdvance = Channel.getFrameAdvance();
    int playEnd,
        playPos,
        scrollStart;
    int soundPosition,
        soundRemaining;
    int previewStart;
    boolean playAborted = false;

    // Wait per cycle in milliseconds: one frame advance of audio, rounded down, plus 1. For
    // example, 1024 frames at 44100 Hz gives 1 + 23 = 24.
    int sleepTime = 1 + 1000 * frameAdvance / mSampleRate;


    mProcess.drainLine();
    do {

      mProcess.initPreview();
      playPos = mProcess.getPreviewStart();
      playEnd = mProcess.getPreviewEnd();
      previewStart = playPos;
      // Offset from audio line position to preview frame. With the line at 5000 and a start of
      // 2000 it is 3000, so a later line of 5500 shows frame 2500.
      scrollStart = mProcess.getSoundLinePosition() - playPos;
      mSoundBar.showPosition(playPos, true);
      while (playPos < playEnd) {
        // Java evaluates the first argument before the increment, so this call plays from the old
        // playPos up to the new one.
        mProcess.playPreview(playPos, playPos += frameAdvance);

        if (mTalviTro.getStatus() == DRController.STOP_PREVIEW &&
            !mTalviTro.getLoop()) {
          playAborted = true;
          break;
        }

        soundRemaining = mProcess.soundSamplesRemaining();
        if (soundRemaining > (2 * frameAdvance)) {
          soundPosition = mProcess.getSoundLinePosition() - scrollStart;
          mSoundBar.showPosition(soundPosition, true);
        }
        // The thread waits only while more than five frame advances are still queued, so feeding
        // never pauses when the line runs low.
        if (soundRemaining > (5 * frameAdvance)) {
          synchronized (this) {
            try {
              soundPosition = mProcess.getSoundLinePosition() - scrollStart;
              mSoundBar.showPosition(soundPosition, true);
              wait(sleepTime);
            } catch (InterruptedException ie) {
              // Not important if sleep fails, loop will continue immediately
            }
          }
        }
      }
      // keep cursor running until audio catches up
      if (!playAborted) {
        soundPosition = mProcess.getSoundLinePosition() - scrollStart;
        synchronized (this) {
          while (soundPosition < (playEnd - frameAdvance)) {
            try {
              mSoundBar.showPosition(mProcess.getSoundLinePosition() - scrollStart, true);
              wait(sleepTime);
            } catch (InterruptedException ie) {
              // Not important if sleep fails, loop will continue immediately
            }
            soundPosition = mProcess.getSoundLinePosition() - scrollStart;
          }
        }
      }
    } while (!playAborted && mTalviTro.getLoop() &&
             mTalviTro.getStatus() != DRController.STOP_PREVIEW);

    if (!playAborted) mProcess.finishPreview();
    mTalviTro.finishPreview(playAborted);
    mProcess.drainLine();

    mSoundBar.showPosition(previewStart, false);

    mTalviTro = null;
    mProcess = null;
    mSoundBar = null;
  }
}
