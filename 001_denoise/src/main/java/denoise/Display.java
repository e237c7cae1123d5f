/*
 * Draws the denoise view for a DNController, either as spectra or as waveforms. In spectrum mode,
 * which is the default and applies whenever ALT is not held, each channel gets its own panel: the
 * left channel uses the left half of the width and, in stereo, the right channel uses the right
 * half. Each panel plots the noisy, clean, AMT and noise-variance curves on a logarithmic
 * frequency axis, with the gain curve drawn around a separate baseline. While ALT is held, it
 * instead draws the original and processed samples centred on the current frame. setProcessData
 * hands over the buffers by reference, and processScroll moves the frame, asks the Process to
 * analyze it and then repaints.
 */
package denoise;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.KeyEvent;

import selmeria.Alert;
import selmeria.DisplayBase;
import selmeria.ProcessBase;
import selmeria.Strings;

public final
class Display
  extends DisplayBase
{

  /**
   * Sample buffers that are read through a mask of length-1 taken from mLpreview, so the buffers
   * are expected to share a power-of-two length.
   */
  private int[]    mLpreview;
  private int[]    mRpreview;
  private int[]    mLoriginal;
  private int[]    mRoriginal;

  /**
   * Per-bin spectral arrays that paintSpectrum reads; only the first mNumberOfBins entries are
   * drawn.
   */
  private double[] mLnoisyData;
  private double[] mRnoisyData;
  private double[] mLcleanData;
  private double[] mRcleanData;
  private double[] mLgain;
  private double[] mRgain;
  private double[] mLAMT;
  private double[] mRAMT;
  private double[] mLnoiseVar;
  private double[] mRnoiseVar;
  private int      mNumberOfBins;

  private DNController mDeNoise;
  /**
   * Set while processScroll runs, so a nested scroll call returns at once instead of re-entering
   * analyzeFrame.
   */
  private boolean      mLocked;

  /**
   * Sets the span of the frequency axis in paintSpectrum; a zero value makes the log scale
   * meaningless.
   */
  private int mSampleRate;

  public
  Display(DNController p)
  {
    super(p);
    mDeNoise = p;
    mShowSpectrum = true;
  }

  public final
  void setModeString()
  {
    // A mode string is only set for mono; in stereo it is cleared.
    if (!mStereo) {
      mModeString = Strings.getString(31);
    } else {
      mModeString = "";
    }
  }

  public final
  void setDisplayState(int frame)
  {
    // mShowSpectrum is forced true here, so the marker branch below only depends on mAtMarker and
    // the dialog pause.
    mShowSpectrum = true;

    if (mDeNoise.getShowSamplesAlert() && mDeNoise.getStatus() == 6) {
      Alert a = new Alert(mDeNoise, DNStrings.getString(DNStrings.DLG_ALT_KEY), true);
      // If the dialog response has the 8 bit set, the alert is switched off so it does not come
      // back.
      if ((a.getDialogResponse() & 8) != 0)
      mDeNoise.setShowSamplesAlert(false);

    } else if (mAtMarker && mShowSpectrum && !mDeNoise.getPauseForDialog()) {

      // The marker name is closed with a quote character, matching the text that paintPanel draws
      // at a marker.
      new Alert(mDeNoise, Strings.getString(114)
		+       mTime
		+       Strings.getString(115)
		+       mProcessBase.getMarkerName()
		+       "\"", false);
    }
  }

  public final
  void setProcessData(ProcessBase p, int frameCount,
		      int sampleRate, int[] Lpreview, int[] Rpreview, 
		      int[] Loriginal, int[] Roriginal,
		      double[] LnoisyData, double[] RnoisyData, 
		      double[] LcleanData, double[] RcleanData,
		      double[] Lgain, double[] Rgain, 
		      double[] LAMT, double[] RAMT,
		      double[] LnoiseVar, double[] RnoiseVar,
		      int numberOfBins) 
  {

    // The arrays below are stored as references, not copied, so later writes by the caller show up
    // on the next paint.
    super.setProcessData(p, frameCount);
    mSampleRate = sampleRate;
    mLpreview = Lpreview;
    mRpreview = Rpreview;
    mLoriginal = Loriginal;
    mRoriginal = Roriginal;
    mLnoisyData = LnoisyData;
    mRnoisyData = RnoisyData;     
    mLcleanData = LcleanData;
    mRcleanData = RcleanData;
    mLgain   = Lgain;
    mRgain   = Rgain;
    mLAMT = LAMT;
    mRAMT = RAMT;
    mLnoiseVar = LnoiseVar;
    mRnoiseVar = RnoiseVar;
    mNumberOfBins = numberOfBins;		  
  }

  public final
  void resetDisplay()
  {
    mProgressMode = false;
    mProgressFract = 0.0;
    // With a process loaded, the view jumps to its last frame; without one, it jumps to frame 0.
    if (mProcessBase == null) {
      mDisplayFrame = 0;
    } else {
      mDisplayFrame = mProcessBase.getFrameCount();
    }
    mStatsMode = false;
    mModeString = "";
    mModeStringPos = 0;
  }

  public final
  boolean processKeyPressed(KeyEvent ke)
  {
    // Pressing ALT switches to the waveform view; the return value tells the caller whether the
    // key was consumed.
    boolean origMode = mShowSpectrum;
    if (ke.getKeyCode() == KeyEvent.VK_ALT) {
      mShowSpectrum = false;
      // The repaint only happens on an actual mode change and only when the status is 6, so
      // auto-repeat key presses do not redraw.
      if (origMode != mShowSpectrum
	  && mDeNoise.getStatus() == 6) {
	repaint();
      }
      return true;
    } else {
      return false;
    }
  }

  public final
  void processKeyReleased(KeyEvent ke)
  {
    boolean origMode = mShowSpectrum;
    // Releasing ALT restores the spectrum view; other keys leave the mode unchanged but still run
    // the change check.
    if (ke.getKeyCode() == KeyEvent.VK_ALT) mShowSpectrum = true;
    if (origMode != mShowSpectrum
	&& mDeNoise.getStatus() == 6) {
      repaint();
    }
  }

  public final
  void paintPanel(Graphics g)
  {
    int index, offset, sample, x = 0,y = 0, last_x = 0,last_y = 0;
    double Lfactor = 0.0, Rfactor = 0.0;

    // fill background
    g.setColor(this.getBackground());
    // The background and border are drawn first, so that every view, including the spectrum view
    // that returns early, starts from a cleared panel.
    g.fillRect(0, 0, mWidth, mHeight);

    // draw border
    g.setColor(Color.black);
    g.drawRect(0, 0, mWidth - 1, mHeight - 1);

    if (!mProgressMode && mProcessBase != null) {

      // ANDing with this mask makes indexes wrap around the buffer; a negative start index wraps
      // to the end because of two's-complement arithmetic.
      int ampMask = mLpreview.length-1; // wraps the index into the buffer

      // Draw waveform view

      // first determine one end of the selection to be displayed;
      // the display is centred on the current frame.

      mDisplayLength = mWidth * mHorizontalScale;
      // index is the first sample shown, half a window before the current frame; for example, with
      // a width of 400 and a scale of 4, it is mDisplayFrame-800.
      index = mDisplayFrame - mDisplayLength / 2;

      // if spectrum mode on then draw spectrum and exit
      if (mShowSpectrum) {
	paintSpectrum(g, 0, 0, mWidth/2, mHeight, mLnoisyData, mLcleanData, mLgain, mLAMT, mLnoiseVar);

	if (mStereo) {
	  paintSpectrum(g, mWidth/2, 0, mWidth/2, mHeight, mRnoisyData, mRcleanData, mRgain, mRAMT, mRnoiseVar);
	}
	// Returning here skips the progress bar, the mode string, the detail text and the final border
	// and graduation lines, so the spectrum view shows none of them.
	return;
      }

      // The window is cut short where it would run past the last frame; the cursor ends up near
      // mWidth/2, because mDisplayFrame-index is half the window.
      int length = Math.min(mProcessBase.getFrameCount() - index, mDisplayLength);

      // cursor follows the track
      int cursorPosition = Math.max((mDisplayFrame - index)/mHorizontalScale,0);

      // draw an edit cursor in a light colour
      g.setColor(Color.gray);

      if (mAtMarker || mAtPause) {
	g.drawLine(cursorPosition, mLeftTop, cursorPosition, mLeftBottom);
	if (mStereo) {
	  g.drawLine(cursorPosition, mRightTop, cursorPosition, mRightBottom);
	}
      }

      // mark the axis lines
      g.setColor(Color.darkGray);
      g.drawLine(0, mLeftAxis, mWidth - 1, mLeftAxis);
      g.drawLine(0, mRightAxis, mWidth - 1, mRightAxis);

      double max, power;

      // With auto-scale on, each channel is fitted to the value setPeak returns, and the resulting
      // level is sent back to the controller in whole dB.
      if (mDeNoise.getAutoScale()) {

	// scale each channel to its own peak and report the
	// peak level in dB
	max = setPeak(mLpreview, index, length);
	Lfactor = mLimit/max;
	// add 0.5 to round-off
	power = 8.686 * Math.log(0x1000000/max);
	// 8.686 is 20/ln(10), so power is 20*log10 of 2^24/max; for max=2^23 that gives about 6.02,
	// which rounds to -6.
	int iPower = -(int)(power + 0.5);

	mDeNoise.setLeftScale(iPower); 

	if (mStereo) {
	  max = setPeak(mRpreview, index, length);
	  Rfactor = mLimit/max;
	  power = 8.686 * Math.log(0x1000000/max);
	  iPower = -(int)(power + 0.5);
	  mDeNoise.setRightScale(iPower);
	}
      } else {

	// scales are in dB
	max = Math.exp(mDeNoise.getLeftScale()/8.686)*0x1000000; // bits-based constant
	// This is the inverse of the auto-scale formula: a stored scale of -6 gives a max of about
	// 2^23, so both modes map the same level to the same factor.
	Lfactor = mLimit/max;
	if (mStereo) {
	  max = Math.exp(mDeNoise.getRightScale()/8.686)*0x1000000; // bits-based constant
	  Rfactor = mLimit/max;
	}
      }

      // draw the original left waveform in red 
      g.setColor(lightRed);

      offset = 0;
      x = 0;
      sample = index;
      // Each trace starts from the sample at index and then draws one segment per sample; x only
      // advances once every mHorizontalScale samples, so several segments can share a column.
      y = Math.max(Math.min((int)(Lfactor*mLoriginal[index&ampMask]),
			    mLeftAxis),
                   -mLeftAxis);

      // Each y is clamped to plus or minus mLeftAxis pixels and drawn above or below its axis, so
      // a loud sample cannot draw outside its strip.
      while (offset < length) {

	offset++;
	sample++;
	last_y = y;
	y = Math.max(Math.min((int)(Lfactor*mLoriginal[sample&ampMask]),
			      mLeftAxis),
                     -mLeftAxis);
	last_x = x;
	x = offset/mHorizontalScale;

	g.drawLine(last_x, mLeftAxis-last_y, x, mLeftAxis-y);
      }

      if (mStereo) {

	// index2 plays the role of sample for the right original trace; the loop otherwise matches the
	// left one.
	int index2 = index;
	offset = 0;
	x = 0;
	y = Math.max(Math.min((int)(Rfactor*mRoriginal[index&ampMask]),
			      mLeftAxis),
                     -mLeftAxis);

	while (offset < length) {

	  offset++;
	  index2++;
	  last_y = y;
	  y = Math.max(Math.min((int)(Rfactor*mRoriginal[index2&ampMask]),
				mLeftAxis),
                       -mLeftAxis);
	  last_x = x;
	  x = offset/mHorizontalScale;
	  g.drawLine(last_x, mRightAxis-last_y, x, mRightAxis-y);
	}
      }

      // draw the left output waveform in grey
      g.setColor(Color.darkGray);

      offset = 0;
      x = 0;
      sample = index;
      // The processed preview is drawn after the original, so where the two traces overlap the
      // grey line covers the red one.
      y = Math.max(Math.min((int)(Lfactor*mLpreview[index&ampMask]),
			    mLeftAxis),
                   -mLeftAxis);

      while (offset < length) {

	offset++;
	sample++;
	last_y = y;
	y = Math.max(Math.min((int)(Lfactor*mLpreview[sample&ampMask]),
			      mLeftAxis),
                     -mLeftAxis);
	last_x = x;
	x = offset/mHorizontalScale;
	g.drawLine(last_x, mLeftAxis-last_y, x, mLeftAxis-y);
      }

      if (mStereo) {
	offset = 0;
	x = 0;
	sample = index;
	y = Math.max(Math.min((int)(Rfactor*mRpreview[index&ampMask]),
			      mLeftAxis),
                     -mLeftAxis);

	while (offset < length) {
	  
	  offset++;
	  sample++;
	  last_y = y;
	  y = Math.max(Math.min((int)(Rfactor*mRpreview[sample&ampMask]),
				mLeftAxis),
                       -mLeftAxis);
	  last_x = x;
	  x = offset/mHorizontalScale;
	  g.drawLine(last_x, mRightAxis-last_y, x, mRightAxis-y);
	}
      }
    }

    // draw progress if needed
    if (mProgressMode) {
      g.setColor(progressColor);
      // The bar fills the strip between the two channel areas in proportion to mProgressFract,
      // from 0 to 1.
      g.fillRect(1, mLeftBottom+1, (int)((mWidth-3)*mProgressFract),
		 mRightTop-mLeftBottom-1);
      // over fill with time
      g.setColor(Color.black);
      g.drawString(Strings.getString(114) + mTime, 5,
		   (mLeftBottom+mRightTop)/2 + 6);
    }

    // draw modestring if needed
    if (mModeStringPos > 0) {
      g.setColor(Color.red);
      g.drawString(mModeString, mModeStringPos,
		   (mLeftBottom+mRightTop)/2 + 6);
    }

    // write some details
    if (!mProgressMode && !mStatsMode && mProcessBase != null) {
      g.setColor(Color.black);
      int pos = 5;
      // The text baseline sits 6 pixels below the middle of the strip between the channels.
      int dist = (mLeftBottom+mRightTop)/2 + 6;

      if (mAtMarker) {
	g.drawString(Strings.getString(114) + mTime
		     + Strings.getString(115)
		     + mProcessBase.getMarkerName() + "\"", pos, dist);
      } else if (mAtPause) {
	g.drawString(Strings.getString(114) + mTime + Strings.getString(116), pos, dist);
      }

      // The zoom label is measured first, so that its filled box and the separator line to its
      // left can be placed from the right edge.
      FontMetrics fm = g.getFontMetrics();
      String zoom = Strings.getString(53) + mHorizontalScale + ":1";
      int length = fm.stringWidth(zoom);

      g.setColor(DNController.fillColor);
      g.fillRect(mWidth-length-90, mLeftBottom+1,
		 length+89, mRightTop-mLeftBottom-1);

      g.setColor(Color.black);
      g.drawString(zoom, mWidth-length-86, dist);

      // draw separator line
      g.drawLine(mWidth-length-91, mLeftBottom, mWidth-length-91, mRightTop);
    }

    if (mStatsMode) {
      g.setColor(Color.black);
      int pos = 5;
      int dist = (mLeftBottom+mRightTop)/2 + 6;
      // A total of zero gets its own message instead of a count.
      if (mTotal == 0) {
	g.drawString(Strings.getString(120), pos, dist);
      } else {
	g.drawString(Strings.getString(119) + mTotal, pos, dist);
      }
    }

    // draw border
    g.setColor(Color.black);
    // The border and the graduation lines are drawn again last, so that the fills above cannot
    // cover them.
    g.drawRect(0, 0, mWidth - 1, mHeight - 1);
    // draw graduation lines
    g.drawLine(0, mLeftBottom, mWidth - 1, mLeftBottom);
    g.drawLine(0, mRightTop, mWidth - 1, mRightTop);
    // mark the axis lines
    g.setColor(Color.darkGray);
    g.drawLine(0, mLeftAxis, mWidth - 1, mLeftAxis);
    g.drawLine(0, mRightAxis, mWidth - 1, mRightAxis);
  }

  public final
  void processScroll(int displayFrame)
  {
    // ignore if locked
    if (mLocked) return;
    // lock
    mLocked = true;
    // The frame is set before analyzeFrame runs, so the analysis and the time label both refer to
    // the new position.
    mDisplayFrame = displayFrame;
    mTime = mDeNoise.sample2Time(mDisplayFrame, mFrameRate);
    ((Process)mProcessBase).analyzeFrame(mDisplayFrame);

    // release lock
    mLocked = false;
    // The repaint comes after the lock is released, so a scroll triggered during painting is not
    // dropped.
    repaint();
  }

  private
  void paintSpectrum(Graphics g, int left, int top, int width, int height,
		     double[] noisy, double[] clean, double[] gain, double[] amt, double[] noiseVar) {

    // The panel height is split into 16 steps; the gain baseline sits 13 steps up, and gain can
    // rise about 3 steps or fall 13. For a height of 320, a step is 20 pixels, the baseline is
    // 260, maxGain is 60 and minGain is -260.
    int heightDB = height/16;
    int bottomLevel = 13*heightDB;
    int maxGain = height - bottomLevel;
    int minGain = -bottomLevel;
    // 0.434 is 1/ln(10), so rangedB*ln(x) is heightDB*log10(x): each step covers one decade of the
    // spectral value above floor.
    double rangedB = heightDB*0.434;
    // Gain uses four steps per decade, so a gain of 0.1 lands 4 steps below the baseline, which is
    // where the -20dB tick is drawn.
    double scale = 4*rangedB;
    // A value equal to this floor maps to 0 pixels; all curves are then held at least 1 pixel
    // above the bottom.
    double floor = Channel.getFloor(); // numeric floor
    int bottom = top + height; // in pixels
    int windowWidth = width;
    // x is width*ln(u)/norm, with u = i*binLength. By the tick labels, one unit of u is 20 Hz, so
    // at 44100 Hz norm is ln(1102.5) and the right edge is 22050 Hz.
    double norm = Math.log(0.5*0.05*mSampleRate);
    double binLength = 0.5*0.05*mSampleRate/this.mNumberOfBins;

    // draw horizontal axes at bottomLevel dB
    g.setColor(Color.lightGray);
    // This lightGray line is the gain baseline: a gain of 1, which is 0dB, is drawn on it.
    g.drawLine(left, bottom-bottomLevel, left + width, bottom-bottomLevel);

    int x1 = left, y1, yNoisy1, yClean1, y10 =0;
    int x2, y2, yNoisy2, yClean2, y20=0;

    // The values for bin 0 only seed the first segment; bin 0 has no x position of its own because
    // ln(0) is undefined, so the first segment starts from the left edge.
    yNoisy1 = Math.max(double2int(rangedB*Math.log(noisy[0]/floor)), 1);
    yClean1 = Math.max(double2int(rangedB*Math.log(clean[0]/floor)), 1);
    y10 = Math.max(Math.min(double2int(scale*Math.log(gain[0])), maxGain), minGain);

    for (int i=1; i<this.mNumberOfBins; ++i) {

      // paint noisy spectrum
      x2 = left + Math.max(double2int((windowWidth*Math.log(i*binLength))/norm), 1);
      // The noisy, clean and gain curves share one loop and one x per bin; the previous point is
      // carried in the *1 variables.
      yNoisy2 = Math.max(double2int(rangedB*Math.log(noisy[i]/floor)), 1);
      g.setColor(Color.gray);
      g.drawLine(x1, bottom-yNoisy1, x2, bottom-yNoisy2);

      // paint clean spectrum
      yClean2 = Math.max(double2int(rangedB*Math.log(clean[i]/floor)), 1);
      g.setColor(Color.blue);
      g.drawLine(x1, bottom-yClean1, x2, bottom-yClean2);

      // paint gain, blue where it is 0dB, red elsewhere
      y20 =Math.max(Math.min(double2int(scale*Math.log(gain[i])), maxGain), minGain);

      // A segment is blue only when both of its ends round to exactly 0 pixels, meaning the gain
      // is unchanged; any attenuation or boost turns it red.
      if ((y10 == 0) && (y20 == 0)) {
	g.setColor(Color.blue);
      } else {	
	g.setColor(Color.red);
      }
      // The gain is drawn relative to the baseline: positive y moves up and negative y moves down
      // toward the bottom.
      g.drawLine(x1, bottom-y10-bottomLevel, x2, bottom-y20-bottomLevel);

      x1 = x2;
      yNoisy1 = yNoisy2;
      yClean1 = yClean2;
      y10 = y20;
    }

    x1 = left;
    // The AMT curve and the noise-variance curve use the same x mapping and floor, drawn in
    // separate passes so each keeps its own colour.
    y1 = Math.max(double2int(rangedB*Math.log(amt[0]/floor)), 1);

    // paint AMT curve
    for (int i=1; i<this.mNumberOfBins; ++i) {

      x2 = left + Math.max(double2int((windowWidth*Math.log(i*binLength))/norm), 1);
      y2 = Math.max(double2int(rangedB*Math.log(amt[i]/floor)), 1);
      g.setColor(Color.orange);
      g.drawLine(x1, bottom-y1, x2, bottom-y2);

      x1 = x2; 
      y1 = y2;
    }

    x1 = left;
    y1 = Math.max(double2int(rangedB*Math.log(noiseVar[0]/floor)), 1);

    // paint noise variance
    for (int i=1; i<this.mNumberOfBins; ++i) {

      x2 = left + Math.max(double2int((windowWidth*Math.log(i*binLength))/norm), 1);
      y2 = Math.max(double2int(rangedB*Math.log(noiseVar[i]/floor)), 1);
      g.setColor(Color.lightGray);
      g.drawLine(x1, bottom-y1, x2, bottom-y2);

      x1 = x2; 
      y1 = y2;
    }

    // draw axes
    g.setColor(Color.black);
    g.drawLine(left, (bottom - 1), left + width, (bottom - 1));
    g.drawLine(left + width, top, left + width, bottom);

    // label the scale
    g.drawLine(left, bottom-heightDB, left+4, bottom-heightDB);
    g.drawLine(left, bottom-2*heightDB, left+4, bottom-2*heightDB);
    g.drawLine(left, bottom-3*heightDB, left+4, bottom-3*heightDB);
    g.drawLine(left, bottom-4*heightDB, left+4, bottom-4*heightDB);

    // Every fifth tick is longer, and the tenth is labelled 0dB, ten decades above floor.
    g.drawLine(left, bottom-5*heightDB, left+6, bottom-5*heightDB);
    g.drawLine(left, bottom-6*heightDB, left+4, bottom-6*heightDB);
    g.drawLine(left, bottom-7*heightDB, left+4, bottom-7*heightDB);
    g.drawLine(left, bottom-8*heightDB, left+4, bottom-8*heightDB);
    g.drawLine(left, bottom-9*heightDB, left+4, bottom-9*heightDB);

    g.drawLine(left, bottom-10*heightDB, left+6, bottom-10*heightDB);
    g.drawString("0dB", left+10, bottom-10*heightDB+4); 

    g.drawString("Spectra", left+10, bottom-27);

    // draw gain scale
    g.drawLine(left+width, bottom-bottomLevel+4*heightDB, left+width-4, bottom-bottomLevel+4*heightDB);
    g.drawLine(left+width, bottom-bottomLevel+2*heightDB, left+width-4, bottom-bottomLevel+2*heightDB);
    g.drawLine(left+width, bottom-bottomLevel, left+width-4, bottom-bottomLevel);
    g.drawLine(left+width, bottom-bottomLevel-2*heightDB, left+width-4, bottom-bottomLevel-2*heightDB);
    // The gain scale has ticks every two steps, which is 10 dB at this scale, from -20dB up to
    // +10dB; only -20dB is labelled.
    g.drawString("-20dB", left+width-46, bottom-bottomLevel+4*heightDB+4); 
    g.drawString("Gain",left+width-35,bottom-bottomLevel-5);

    // x-axis labeling

    x1 = left + double2int(windowWidth*(Math.log(2.5)/norm));
    g.drawLine(x1, bottom, x1, bottom-4);

    // The u values of 5, 50 and 500 are the labelled decades at 100Hz, 1kHz and 10kHz; the shorter
    // ticks mark 2.5 and 10 times within each decade.
    x1 = left + double2int(windowWidth*(Math.log(5)/norm));
    g.drawLine(x1, bottom, x1, bottom-6);
    g.drawString("100Hz", x1-20,bottom-10);

    x1 = left + double2int(windowWidth*(Math.log(10)/norm));
    g.drawLine(x1, bottom, x1, bottom-4);

    x1 = left + double2int(windowWidth*(Math.log(25)/norm));
    g.drawLine(x1, bottom, x1, bottom-4);

    x1 = left + double2int(windowWidth*(Math.log(50)/norm));
    g.drawLine(x1, bottom, x1, bottom-6);
    g.drawString("1kHz", x1-16,bottom-10);

    x1 = left + double2int(windowWidth*(Math.log(100)/norm));
    g.drawLine(x1, bottom, x1, bottom-4);

    x1 = left + double2int(windowWidth*(Math.log(250)/norm));
    g.drawLine(x1, bottom, x1, bottom-4);

    x1 = left + double2int(windowWidth*(Math.log(500)/norm));
    g.drawLine(x1, bottom, x1, bottom-6);
    g.drawString("10kHz",x1-18,bottom-10);

    x1 = left + double2int(windowWidth*(Math.log(1000)/norm));
    g.drawLine(x1, bottom, x1, bottom-4);
  }

  private
  int double2int(double input)
  {
    // Rounds half away from zero, since the cast truncates toward zero: 2.5 becomes 3, -2.5
    // becomes -3, and -2.4 becomes -2.
    if (input>0.0)
      return (int)(input+0.5);
    else
      return (int)(input-0.5);
  }

}
