/*
 * Runs on its own thread to step through the noise range in blocks of one frame advance, handing
 * each block to the process's sampleNoiseBlock while keeping pace with the playing sound line. The
 * loop sleeps in short waits whenever sampling gets ahead of playback, and it moves the sound bar
 * marker to follow the line. Once the last block is done, it waits for playback to reach the end
 * of the range. It then restores the bar's old position and tells the controller that noise
 * sampling has finished.
 */
package denoise;

import selmeria.SoundBarBase;

public final class SampleTracker extends Thread {

  private DNController mDeNoise;
  private Process mProcess;
  private SoundBarBase mSoundBar;
  private int mSampleRate;

  public SampleTracker(DNController controller, Process process, SoundBarBase bar,
             int sampleRate) {
    mDeNoise = controller;
    mProcess = process;
    mSoundBar = bar;
    mSampleRate = sampleRate;
  }

  public final void run() {
    int i, k, l;
    int waitMS;
    int lastSample, firstSample;
    int frameAdvance = Channel.getFrameAdvance();
    int offset;         // Offset of the sound line from the noise start
    int temp = mSoundBar.getDisplayPosition();

    // One frame's duration in milliseconds plus one; e.g. 512 frames at 44100 Hz gives
    // 512000/44100 = 11, then 12 ms. The +1 keeps the value above zero, since wait(0) would block
    // until notified.
    waitMS = frameAdvance * 1000/mSampleRate + 1;

    mProcess.drainLine();
// Following functions are from process
    mProcess.initSampleNoise();
    firstSample = mProcess.getNoiseStart();
    lastSample = mProcess.getNoiseEnd();
    // Playback position minus this offset gives the matching sample index inside the noise range,
    // which is what the bar is shown at.
    offset = mProcess.getSoundLinePosition() - firstSample;   // Store offset:
    k = firstSample;
    mSoundBar.showPosition(k,true);

    while (k < lastSample) {
      l = k;
      k += frameAdvance;
      mProcess.sampleNoiseBlock(l,k);

      if (k < lastSample) {
        int soundLeft = mProcess.soundSamplesRemaining();
        // Above two frames of buffered sound the marker is moved; above five, the thread also
        // pauses one frame time so sampling does not run further ahead.
        if (soundLeft > 2*frameAdvance) {
          mSoundBar.showPosition(mProcess.getSoundLinePosition() - offset,true);
        }
        if (soundLeft > 5*frameAdvance) {
          synchronized(this) {
            try {
              mSoundBar.showPosition(mProcess.getSoundLinePosition() - offset,true);
              this.wait(waitMS);
            } catch(InterruptedException e) {
            }
          }
        }
      }
      else {
        // Wait until playback has nearly reached the end of the noise sample
        i = mProcess.getSoundLinePosition() - offset;
        synchronized(this) {
          // Stops once playback is within one frame advance of lastSample, re-reading the line
          // position after every wait.
          while (i < lastSample - frameAdvance) {
            try {
              mSoundBar.showPosition(
                  mProcess.getSoundLinePosition() - offset,
                  true);
              this.wait(waitMS);
            } catch(InterruptedException e) {
            }
            i = mProcess.getSoundLinePosition() - offset;
          }
        }
      }
    }

    mProcess.drainLine();
    // The position read at the start is restored with false, so the marker shown during sampling
    // is replaced before the controller is notified.
    mSoundBar.showPosition(temp,false);
    mDeNoise.finishSampleNoise();

    mDeNoise = null;
    mProcess = null;
    mSoundBar = null;
  }
}
