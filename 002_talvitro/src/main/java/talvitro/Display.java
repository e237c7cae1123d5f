/*
 * Draws the sample view and the low-frequency spectrum for the talvitro controller, on top of the
 * scrolling, scaling and progress state inherited from DisplayBase. The controller hands in four
 * sample buffers at construction. Each channel has an original buffer and a processed one, and all
 * four are read as rings through a bit mask. The waveform view plots processed samples in grey and
 * original minus processed in red. Scrolling and setDisplayState call analyzeLFContent, which
 * windows 65536 samples, runs RealFFT (built on ComplexFFT, FFTSort and ComplexDLA) and stores
 * power spectra. paintPanel plots those spectra while ALT is held.
 */
package talvitro;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.KeyEvent;

import selmeria.Alert;
import selmeria.DisplayBase;
import selmeria.Strings;

/**
 * Most drawing state read here (mWidth, mHeight, the axis and band coordinates, mStereo,
 * mHorizontalScale, mProcessBase) is inherited and not set in this class.
 */
public final class Display extends DisplayBase {

// members
	private       DRController  mTalviTro     ;
	/**
	 * Original and processed sample rings for left and right. Indices are reduced with `length -
	 * 1` of mLsamples, so all four must share that length, and it must be a power of two for the
	 * mask to wrap.
	 */
	private final int[]   mLoriginal   ;
	private final int[]   mRoriginal   ;
	private final int[]   mLsamples    ;
	private final int[]   mRsamples    ;
	/**
	 * mFFTtemp1 holds the windowed input and then the packed transform in place. mFFTtemp2 is the
	 * scratch array that ComplexFFT ping-pongs with.
	 */
	private       double[]   mFFTtemp1    ;
	private       double[]   mFFTtemp2    ;
	private       double[]   mWindow      ;
	private       double[]   mLorigFFT     ;
	private       double[]   mRorigFFT     ;
	private       double[]   mLsamplFFT    ;
	private       double[]   mRsamplFFT    ;
	/**
	 * Power-spectrum length, FFT_LENGTH / 2 + 1 = 32769 bins, from DC up to and including Nyquist.
	 */
	private       int   mNumberOfBins;
	/**
	 * Set by processScroll and cleared at the end of paintPanel, so further scroll requests are
	 * dropped until the pending repaint has been drawn.
	 */
	private       boolean	mLocked = false;

// FFT length
	public static final int FFT_LENGTH = 65536;

// constants
	private static final int FORWARD           = -1;
	/**
	 * Sign of the twiddle angle in ComplexDLA: FORWARD (-1) gives the forward transform and
	 * INVERSE (+1) the inverse.
	 */
	private static final int INVERSE           = 1;
	/**
	 * 4 * atan(1) is pi, because atan(1) is pi / 4.
	 */
	private static final double pi = 4.0 * Math.atan (1.0);

/****************************************************************************/

	public Display (DRController talvitro, int[] leftSamples, int[] rightSamples,
	                int[] leftOriginal, int[] rightOriginal) {
		super (talvitro);
		// The controller reference is kept both here and in DisplayBase, because this class calls
		// controller-specific methods such as getAutoScale and setLeftScale.
		mTalviTro = talvitro;
		mShowSpectrum = false;
// set up reference to sample buffers
		mLsamples = leftSamples;
		mRsamples = rightSamples;
		mLoriginal = leftOriginal;
		mRoriginal = rightOriginal;
// set up FFT buffers
		try {
			// Seven double arrays of up to 65536 elements are allocated, so an Error such as
			// running out of memory is caught here instead of escaping the constructor.
			mFFTtemp1 = new double[FFT_LENGTH];
			mFFTtemp2 = new double[FFT_LENGTH];
			mWindow = new double[FFT_LENGTH];
			mLsamplFFT = new double[FFT_LENGTH / 2 + 1];
			mRsamplFFT = new double[FFT_LENGTH / 2 + 1];
			mLorigFFT = new double[FFT_LENGTH / 2 + 1];
			mRorigFFT = new double[FFT_LENGTH / 2 + 1];
			// 65536 / 2 + 1 = 32769, matching the length of the four spectrum arrays above.
			mNumberOfBins = FFT_LENGTH / 2 + 1;
         } catch (Error e) {
			// On an allocation Error an Alert is built from two message strings, and construction
			// then goes on to the window loop.
			new Alert(mTalviTro, 
				  Strings.getString(196)+
				  Strings.getString(197),
				  false);
		}
// calculate Hanning window function
		double a = 1.0;
		// b = sqrt(1 / 0x8000), about 0.00552. It becomes the peak value of the window.
		double b = Math.sqrt (a / 0x8000);
		a = 4.0 * Math.atan (a);  // pi
		for (int sample = 0; sample < FFT_LENGTH; sample++) {
			double phi = a * sample / FFT_LENGTH;
			double s = Math.sin (phi);
			// w[s] = b * sin^2(pi * s / N). It is 0 at s = 0, reaches b at s = N / 2 = 32768, and
			// falls back toward 0 at the end, which tapers both edges of each analysed block.
			mWindow[sample] = b * s * s;  // Hanning window
		}
	}

/****************************************************************************/

	public final void setModeString() {
		// Mono shows message string 31 as the transient mode text, while stereo clears it.
		if (!mStereo) {
			mModeString = Strings.getString(31);
		} else {
			mModeString = "";
		}
	}

/****************************************************************************/

	public final void setDisplayState(int currentFrame) {
		// Leaves spectrum view and recomputes all spectra at the given frame. analyzeLFContent
		// dereferences mProcessBase, so it must already be set.
		mShowSpectrum = false;
		analyzeLFContent(currentFrame);		// show LF content
	}

/****************************************************************************/

	public final void resetDisplay() {
		mProgressMode = false;
		mProgressFract = 0.0;
		// With no process attached the view starts at frame 0. Otherwise it jumps to the current
		// frame count, that is, the end of what has been read so far.
		if (mProcessBase == null) {
			mDisplayFrame = 0;
		} else {
			mDisplayFrame = mProcessBase.getFrameCount();
		}
		mStatsMode = false;
		mModeString = "";
		mModeStringPos = 0;
	}

/****************************************************************************/

	public final boolean processKeyPressed(KeyEvent e) {
		// Only ALT is handled. Any other key returns false so the caller can pass it on.
		boolean oldShowSpectrum = mShowSpectrum;
		switch (e.getKeyCode()) {
			case KeyEvent.VK_ALT:
				mShowSpectrum = true;
				// A repaint happens only when the flag actually flips and the controller reports
				// status 6. Key auto-repeat, which fires further key-pressed events, therefore
				// does not redraw.
				if (oldShowSpectrum != mShowSpectrum &&
				    mTalviTro.getStatus() == 6 ) {
					repaint ();
				}
				// ALT is reported as consumed even when no repaint happened.
				return true;
			default: return false;
		}
	}

/****************************************************************************/

	public final void processKeyReleased(KeyEvent e) {
		boolean oldShowSpectrum = mShowSpectrum;
		switch (e.getKeyCode()) {
			case KeyEvent.VK_ALT:
				mShowSpectrum = false;
				break;
		}
		// Releasing any other key leaves the flag unchanged, so nothing is repainted.
		if (oldShowSpectrum != mShowSpectrum &&
		    mTalviTro.getStatus() == 6 ) {
			repaint ();
		}
	}

/****************************************************************************/

	public final void paintPanel(Graphics g) {
		double scale;
		int j1;
		int y1;
		int x1;
		int y2;
		int x2;
		int x3;
		double factor = 0.0;
		int index;
		int sample1;
		int limit;
		String s;
		int maxLen;
		FontMetrics fm;

// erase display
		g.setColor (getBackground());
		g.fillRect (0, 0, mWidth, mHeight);

// draw frame around display
		g.setColor (Color.black);
		g.drawRect (0, 0, mWidth - 1, mHeight - 1);

// show original/filtered mode legend
		if (mTalviTro.getMode() == DRController.DEFAULT_STEREO) {
			// The legend appears only in the controller's DEFAULT_STEREO mode. In spectrum view
			// the second line moves to the top of the right half, above the right-channel plot.
			g.drawString ("H = L + R", 6, 16);
			if (mShowSpectrum) {
				g.drawString ("V = L - R", mWidth / 2 + 6, 16);
			} else {
				g.drawString ("V = L - R", 6, mHeight - 6);
			}
		}

// display peaks
		mDisplayLength = mWidth * mHorizontalScale;
		// mDisplayLength is the number of samples across the panel. sample1 puts mDisplayFrame at
		// the centre, so it goes negative near the start and the mask then wraps it to the end of
		// the ring.
		sample1 = mDisplayFrame - mDisplayLength / 2;
		if (!mProgressMode && mProcessBase != null) {
			if (mShowSpectrum) {
// plot spectrum of original/filtered signals
				paintSpectrum (g, 0, mLorigFFT, mLsamplFFT);
				// The spectrum path returns early, so it skips the progress bar, cursor text, zoom
				// box, stats and frame redraw below, but it still has to clear mLocked.
				if (mStereo) {
					paintSpectrum (g, mWidth / 2, mRorigFFT,
					               mRsamplFFT);
				}
				mLocked = false;
				return;
			}
// plot original and filtered data
			index = mLsamples.length - 1;
			// limit stops the traces at the last frame read. For example, if the frame count is
			// 1000, sample1 is 800 and mDisplayLength is 600, only 200 samples are drawn.
			limit = mProcessBase.getFrameCount () - sample1;
			limit = Math.min (limit, mDisplayLength);
			// x3 is the pixel column of mDisplayFrame, normally the panel centre, clamped to 0. It
			// marks a marker or pause with a vertical line.
			x3 = (mDisplayFrame - sample1) / mHorizontalScale;
			x3 = Math.max (x3, 0);
			g.setColor (Color.gray);
			if (mAtMarker || mAtPause) {
				g.drawLine (x3, mLeftTop, x3, mLeftBottom);
				if (mStereo) {
					g.drawLine (x3, mRightTop, x3, mRightBottom);
				}
			}
			g.setColor (Color.darkGray);
			g.drawLine (0, mLeftAxis, mWidth - 1, mLeftAxis);
			g.drawLine (0, mRightAxis, mWidth - 1, mRightAxis);
			// In auto-scale mode the window peak is mapped to mLimit pixels, and the peak is
			// reported back as a whole-dB scale value. 8.686 is 20 / ln 10, which turns a
			// natural-log ratio into decibels.
			if (mTalviTro.getAutoScale()) {
				// calculate display scale 
				double peak = setPeak (mLsamples, sample1, limit);
				scale = mLimit / peak;
				// Worked example: peak = 1.6777216E07 / 10 gives ln 10 * 8.686 = 20.0, so j1 =
				// -(int)(20.5) = -20.
				j1 = -(int) (8.686 * Math.log (1.6777216E07 / peak) + 0.5);
				mTalviTro.setLeftScale (j1);
				if (mStereo) {
					peak = setPeak (mRsamples, sample1, limit);
					factor = mLimit / peak;
					j1 = - (int) (8.686 *
					              Math.log (1.6777216E07 / peak) + 0.5);
					mTalviTro.setRightScale (j1);
				}
			} else {
				// retrieve user-specified scale factor
				scale = 1.6777216E07 * Math.exp (mTalviTro.getLeftScale() / 8.686);
				// Manual scale inverts the auto-scale formula. A stored value of -20 gives exp(-20
				// / 8.686) = 0.1, so a signal of 1.6777216E06 reaches mLimit pixels.
				scale = mLimit / scale;
				if (mStereo) {
					factor = 1.6777216E07 *
					         Math.exp (mTalviTro.getRightScale() / 8.686);
					factor = mLimit / factor;
				}
			}
// plot left measured samples
			g.setColor (Color.darkGray);
			// Values are clamped to plus or minus the left axis offset so a trace cannot leave its
			// band.
			y2 = Math.min ((int) (scale * mLsamples[index & sample1]), mLeftAxis);
			y2 = Math.max (y2, -mLeftAxis);
			x2 = 0;
			for (int i = 0; i < limit;) {
				x1 = x2;
				y1 = y2;
				// `+` binds tighter than `&`, so this reads sample (i + 1 + sample1) masked into
				// the ring. The pre-increment also moves i, so the loop draws segments for i =
				// 1..limit.
				y2 = (int) (scale * mLsamples[++i + sample1 & index]);
				y2 = Math.min (y2, mLeftAxis);
				y2 = Math.max (y2, -mLeftAxis);
				x2 = i / mHorizontalScale;
				// Once the sample passes the processed count minus half the filter length, the
				// trace turns light grey. The colour is not reset inside the loop, so the rest of
				// the trace stays light grey.
				if (sample1 + i > mProcessBase.getProcessCountLeft() -
				                  Channel.getFilterLength() / 2 ) {
					g.setColor (Color.lightGray);
				}
				g.drawLine (x1, mLeftAxis - y1, x2, mLeftAxis - y2);
			}
			if (mStereo) {
// plot right measured samples
				g.setColor (Color.darkGray);
				y2 = Math.min ((int) (factor * mRsamples[index & sample1]), mLeftAxis);
				y2 = Math.max (y2, -mLeftAxis);
				x2 = 0;
				for (int i = 0; i < limit;) {
					x1 = x2;
					y1 = y2;
					y2 = (int) (factor *
					            mRsamples[++i + sample1 & index]);
					y2 = Math.min (y2, mLeftAxis);
					y2 = Math.max (y2, -mLeftAxis);
					x2 = i / mHorizontalScale;
					if (sample1 + i > mProcessBase.getProcessCountRight() -
					                  Channel.getFilterLength() / 2 ) {
						g.setColor (Color.lightGray);
					}
					g.drawLine (x1, mRightAxis - y1,
					            x2, mRightAxis - y2);
				}
			}
// plot left removed content
			g.setColor (Color.red);
			// The red trace is what processing took out, original minus processed, drawn with the
			// same scale as the channel itself.
			y2 = Math.min ((int) (scale * (mLoriginal[index & sample1] -
			                               mLsamples[index & sample1])), mLeftAxis);
			y2 = Math.max (y2, -mLeftAxis);
			x2 = 0;
			for (int i = 0; i < limit;) {
				x1 = x2;
				y1 = y2;
				y2 = (int) (scale * (mLoriginal[++i + sample1 & index] -
				                     mLsamples[i + sample1 & index]));
				y2 = Math.min (y2, mLeftAxis);
				y2 = Math.max (y2, -mLeftAxis);
				x2 = i / mHorizontalScale;
				g.drawLine (x1, mLeftAxis - y1, x2, mLeftAxis - y2);
			}
			if (mStereo) {
// plot right removed content
				g.setColor (Color.red);
				y2 = Math.min ((int) (factor *
				                      (mRoriginal[index & sample1] -
				                       mRsamples[index & sample1])), mLeftAxis);
				y2 = Math.max (y2, -mLeftAxis);
				x2 = 0;
				for (int i = 0; i < limit;) {
					x1 = x2;
					y1 = y2;
					y2 = (int) (factor *
					            (mRoriginal[++i + sample1 & index] -
					             mRsamples[i + sample1 & index]));
					y2 = Math.min (y2, mLeftAxis);
					y2 = Math.max (y2, -mLeftAxis);
					x2 = i / mHorizontalScale;
					g.drawLine (x1, mRightAxis - y1,
					            x2, mRightAxis - y2);
				}
			}
		}

// show progress bar
		if (mProgressMode) {
			g.setColor (progressColor);
			// The bar width is the fraction of the inner width, so mProgressFract 0.5 on a
			// 403-pixel panel fills 200 pixels in the band between the two channel areas.
			g.fillRect (1, mLeftBottom + 1, (int) ((mWidth - 3) *
				mProgressFract), mRightTop - mLeftBottom - 1);
			g.setColor (Color.black);
			g.drawString (Strings.getString(114) + mTime,
				      5, (mLeftBottom + mRightTop) / 2 + 6);
		}

// show transient mode string
		if (mModeStringPos > 0) {
			// The mode string is drawn only while its x position is positive. resetDisplay sets
			// the position to 0, which hides it.
			g.setColor (Color.red);
			g.drawString (mModeString, mModeStringPos, (mLeftBottom + mRightTop) / 2 + 6);
		}

// show cursor position expressed in time
		if (!mProgressMode && !mStatsMode && mProcessBase != null) {
			g.setColor (Color.black);
			if (mAtMarker) {
				g.drawString (Strings.getString(114) + mTime +
					      Strings.getString(115) + mProcessBase.getMarkerName() + "\"",
					      5, (mLeftBottom + mRightTop) / 2 + 6);
			} else
			if (mAtPause) {
				g.drawString (Strings.getString(114) + mTime +
					      Strings.getString(116),
					      5, (mLeftBottom + mRightTop) / 2 + 6);
			}
// show horizontal zoom ratio
			fm = g.getFontMetrics ();
			// The zoom box is sized from the measured text width, then the box is filled, the text
			// drawn and a divider placed 91 pixels left of the text end.
			s = Strings.getString(54) + mHorizontalScale + ":1";
			maxLen = fm.stringWidth (s);
			g.setColor (DRController.fillColor);
			g.fillRect (mWidth - maxLen - 90, mLeftBottom + 1,
				    maxLen + 89, mRightTop - mLeftBottom - 1);
			g.setColor (Color.black);
			g.drawString (s, mWidth - maxLen - 86,
				      (mLeftBottom + mRightTop) / 2 + 6);
			g.drawLine (mWidth - maxLen - 91, mLeftBottom,
				    mWidth - maxLen - 91, mRightTop);
		}

// show statistics
		if (mStatsMode) {
			g.setColor (Color.black);
			// Statistics replace the cursor text. A zero total shows message 120, otherwise
			// message 119 followed by the total.
			if (mTotal == 0) {
				g.drawString (Strings.getString(120),
					      5, (mLeftBottom + mRightTop) / 2 + 6);
			} else {
				g.drawString (Strings.getString(119) + mTotal,
					      5, (mLeftBottom + mRightTop) / 2 + 6);
			}
		}

// redraw frame around display
		g.setColor (Color.black);
		// The frame and zero axes are drawn again last because the traces, bar and boxes above may
		// have painted over them.
		g.drawRect (0, 0, mWidth - 1, mHeight - 1);
		g.drawLine (0, mLeftBottom, mWidth - 1, mLeftBottom);
		g.drawLine (0, mRightTop, mWidth - 1, mRightTop);

// redraw zero axis
		g.setColor (Color.darkGray);
		g.drawLine (0, mLeftAxis, mWidth - 1, mLeftAxis);
		g.drawLine (0, mRightAxis, mWidth - 1, mRightAxis);
		// This releases the scroll lock taken in processScroll.
		mLocked = false;
	}

/****************************************************************************/

	public final void processScroll(int frame) {
// move display to the given frame
		if (mLocked) return;
		// The lock stays set until paintPanel runs, so scroll events that arrive before the
		// repaint is drawn are ignored.
		mLocked = true;
		mDisplayFrame = frame;
		// mTime is the text used by the cursor and progress labels, so it must be updated before
		// the repaint.
		mTime = mTalviTro.sample2Time (mDisplayFrame, mFrameRate);
		analyzeLFContent (mDisplayFrame);
		repaint ();
	}

/****************************************************************************/

	private void paintSpectrum (Graphics g, int offset,
	                            double[] original, double[] filtered) {
		// Plots one channel's original (light grey) and processed (blue) power spectra into a
		// half-width panel starting at offset, with a log frequency axis and a 12-division level
		// axis.
		double dB20coeff;
		int spectrumHeight;
		double signalStrength;
		int x;
		int yOriginal;
		int xOld;
		int yOriginalOld;
		int yFilteredOld;
		int yFiltered;
		int yDiffOld;
		int yDiff;
		double xCoeff;
		int minBin;
		int maxBin;
		double logCoeff;
		int freq;
		int pixelHeight;

// height of one scale division
		pixelHeight = mHeight / 12;
		// 0.434 is log10(e), so dB20coeff * ln(p / ref) equals pixelHeight * log10(p / ref). That
		// means each tenfold rise in power climbs one division.
		dB20coeff = pixelHeight * 0.434;
		spectrumHeight = mHeight;
// reference power level
		signalStrength = 2.815E14 * Math.exp (-20.72300253281142);
// plotted bin range
		xCoeff = 0.025 * mFrameRate / mNumberOfBins;
		// minBin and maxBin are the bins where bin * xCoeff is about 1 and 16. At mFrameRate
		// 44100, minBin = round(29.72) = 30 and maxBin = round(475.56) = 476.
		minBin = double2int (40.0 * mNumberOfBins / mFrameRate);
		maxBin = double2int (640.0 * mNumberOfBins / mFrameRate);
		logCoeff = Math.log(16.0);
	// draw lines between adjacent bins
		x = xOld = 0;
		// All previous-point values start at 0. Nothing is drawn until the first bin has set a
		// real previous point.
		yFiltered = yFilteredOld = yOriginal = yOriginalOld = 
		  			yDiff = yDiffOld = 0;
		g.setColor (Color.lightGray);
		for (int bin = minBin; bin < maxBin; bin++) {
			xOld = x;
			yOriginalOld = yOriginal;
			yFilteredOld = yFiltered;
			yDiffOld = yDiff;
			// The first plotted bin lands at or near offset, which fails the xOld > offset test
			// below, so no segment is drawn from the panel edge.
			x = double2int ((mWidth / 2) * Math.log (bin * xCoeff) / logCoeff) + offset;
			yOriginal = double2int (dB20coeff * Math.log (original[bin] /
				signalStrength));
		// The level is clamped to at least 1 pixel, so bins at or below the reference power,
		// including zero power (log gives -infinity), sit just above the bottom line.
		yOriginal = Math.max (yOriginal, 1);
		yFiltered = double2int (dB20coeff * Math.log (filtered[bin] /
				signalStrength));
		yFiltered = Math.max (yFiltered, 1);
		yDiff = double2int (dB20coeff * Math.log (filtered[bin] /
				original[bin]));
		yDiff = Math.min (yDiff, 10 * pixelHeight);
			// This also keeps the right-channel plot (offset = mWidth / 2) from joining its first
			// point to x = 0.
			if (xOld > offset) {
				g.setColor(Color.lightGray);
				g.drawLine (xOld, spectrumHeight - yOriginalOld,
				            x,    spectrumHeight - yOriginal);
				g.setColor(Color.blue);
				g.drawLine (xOld, spectrumHeight - yFilteredOld,
				            x,    spectrumHeight - yFiltered);
			}
		}
// draw dB scale
		g.setColor (Color.black);
		// A baseline and a right-hand divider are drawn, then ticks at every division, with longer
		// ticks at divisions 5 and 10. The 0 dB label sits on division 10.
		g.drawLine (offset, spectrumHeight - 1, offset +
			    (mWidth / 2), spectrumHeight - 1);
		g.drawLine (offset + (mWidth / 2), 0, offset +
			    (mWidth / 2), mHeight);
		g.drawLine (offset, spectrumHeight - pixelHeight,
			    offset + 4, spectrumHeight - pixelHeight);
		g.drawLine (offset, spectrumHeight - 2 * pixelHeight,
			    offset + 4, spectrumHeight - 2 * pixelHeight);
		g.drawLine (offset, spectrumHeight - 3 * pixelHeight,
			    offset + 4, spectrumHeight - 3 * pixelHeight);
		g.drawLine (offset, spectrumHeight - 4 * pixelHeight,
			    offset + 4, spectrumHeight - 4 * pixelHeight);
		g.drawLine (offset, spectrumHeight - 5 * pixelHeight,
			    offset + 6, spectrumHeight - 5 * pixelHeight);
		g.drawLine (offset, spectrumHeight - 6 * pixelHeight,
			    offset + 4, spectrumHeight - 6 * pixelHeight);
		g.drawLine (offset, spectrumHeight - 7 * pixelHeight,
			    offset + 4, spectrumHeight - 7 * pixelHeight);
		g.drawLine (offset, spectrumHeight - 8 * pixelHeight,
			    offset + 4, spectrumHeight - 8 * pixelHeight);
		g.drawLine (offset, spectrumHeight - 9 * pixelHeight,
			    offset + 4, spectrumHeight - 9 * pixelHeight);
		g.drawLine (offset, spectrumHeight - 10 * pixelHeight,
			    offset + 6, spectrumHeight - 10 * pixelHeight);
		g.drawString ("0dB", offset + 10, spectrumHeight - 10 * pixelHeight + 4);
		g.drawLine (offset, spectrumHeight - 11 * pixelHeight,
			    offset + 4, spectrumHeight - 11 * pixelHeight);
		g.drawLine (offset, spectrumHeight - 12 * pixelHeight,
			    offset + 4, spectrumHeight - 12 * pixelHeight);

// draw frequency scale
		freq = 1;
		// Ticks use the same log16 mapping at factors 1.5 to 15.5 in steps of 0.5. Longer ticks
		// fall at 2.5, 5, 7.5, 10, 12.5 and 15, and the labels 50, 100, 200 and 300 mark factors
		// 2.5, 5, 10 and 15, that is, the factor times 20.
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 1.5) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 2.0) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 2.5) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 8);
		g.drawString ("50", x - 7, spectrumHeight - 10);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 3.0) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 3.5) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 4.0) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 4.5) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 5.0) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 8);
		g.drawString ("100", x - 12, spectrumHeight - 10);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 5.5) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 6.0) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 6.5) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 7.0) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 7.5) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 8);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 8.0) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 8.5) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 9.0) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 9.5) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 10.0) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 8);
		g.drawString ("200", x - 12, spectrumHeight - 10);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 10.5) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 11.0) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 11.5) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 12.0) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 12.5) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 8);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 13.0) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 13.5) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 14.0) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 14.5) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 15.0) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 8);
		g.drawString ("300", x - 16, spectrumHeight - 10);
		x = offset + double2int ((mWidth / 2) * (Math.log (freq * 15.5) / logCoeff));
		g.drawLine (x, spectrumHeight, x, spectrumHeight - 4);
	}

/****************************************************************************/

	private int double2int (double z) {
// convert double to int, rounding to nearest integer
		return (z > 0.0) ? (int) (z + 0.5) : (int) (z - 0.5);
	}

/****************************************************************************/

	public final void analyzeLFContent (int sampleNumber) {
		int firstSample;

		// The 65536-sample block is centred on sampleNumber but starts no earlier than -32768 and
		// ends before frameCount minus the sound latency. For example, sampleNumber 1000 gives
		// max(-31768, -32768) = -31768, and negative starts wrap through the mask.
		firstSample = Math.max (sampleNumber - FFT_LENGTH / 2, -FFT_LENGTH / 2);
        	firstSample = Math.min (firstSample,
            	    mProcessBase.getFrameCount () - mProcessBase.getSoundLatency () - FFT_LENGTH);
		// Each call reuses mFFTtemp1 and mFFTtemp2, so the four spectra are computed one after
		// another and never at the same time.
		analyzeLFContent (firstSample, mLoriginal, mLorigFFT);
		analyzeLFContent (firstSample, mLsamples , mLsamplFFT);
		if (mStereo) {
			analyzeLFContent (firstSample, mRoriginal, mRorigFFT);
			analyzeLFContent (firstSample, mRsamples, mRsamplFFT);
		}
    }

/****************************************************************************/

	private void analyzeLFContent (int firstSample, int[] samples, double[] spectrum) {
		int index;

		// The mask comes from mLsamples even when another channel's buffer is passed, which relies
		// on all four buffers having the same length.
		index = mLsamples.length - 1;
// copy samples to be processed into windowed array
		for (int sample = 0; sample < FFT_LENGTH; sample++) {
			// firstSample is a local copy, so advancing it here does not affect the caller.
			mFFTtemp1[sample] = mWindow[sample] *
					    samples[index & firstSample++];
		}
// perform FFT
		RealFFT (mFFTtemp1, mFFTtemp2, FFT_LENGTH);
// compute power spectrum
		spectrum[0] = mFFTtemp1[0] * mFFTtemp1[0];	// DC component
		// RealFFT packs the purely real DC term into element 0 and the Nyquist term into element
		// 1, so each of them needs only one square.
		spectrum[FFT_LENGTH / 2] = mFFTtemp1[1] * mFFTtemp1[1];// nyquist frequency
		index = 2;
		// Bins 1..32767 sit in pairs from element 2 on, real then imaginary. Each power is re^2 +
		// im^2.
		for (int bin = 1; bin < FFT_LENGTH / 2; bin++) {
			spectrum[bin] = mFFTtemp1[index] * mFFTtemp1[index] +
				   mFFTtemp1[index + 1] * mFFTtemp1[index + 1];
			index += 2;
		}
	}

/****************************************************************************/

	private void RealFFT (double[] x, double[] y, int n) {
		// Transforms n real samples in place by treating them as n / 2 interleaved complex values,
		// running a half-length forward complex FFT, and then splitting the result into the true
		// spectrum of the real sequence. y must hold at least n doubles as scratch.
		double theta;
		double alpha;
		double beta;
		double wr;
		double wi;
		double wtemp;
		double h1r;
		double h1i;
		double h2r;
		double h2i;
		double first;
		int np1;
		int re1;
		int im1;
		int re2;
		int im2;

// half-length complex FFT of the interleaved real data
		ComplexFFT (x, y, n / 2, FORWARD);
		// alpha = -2 sin^2(theta / 2) = cos(theta) - 1 and beta = sin(theta). Adding the update
		// below rotates (wr, wi) by theta each step without calling sin or cos.
		theta = 2.0 * pi / n;
		alpha = Math.sin (0.5 * theta);
		alpha *= -2.0 * alpha;
		beta = Math.sin (theta);
// separate the two half transforms into the spectrum of the real sequence
// sine and cosine trig values calculated recursively
		wr = 1.0 + alpha;
		// The twiddle starts at (cos theta, sin theta) because k = 0 is handled separately after
		// the loop.
		wi = beta;
		np1 = n + 1;
		re1 = 0;
		// re1 runs 2, 4, ..., n / 2, and re2 = n - re1 is its mirror, so bin k is processed
		// together with bin n/2 - k. For n = 8 the pairs are (2, 6) and then (4, 4), the
		// self-paired middle.
		while (re1 < n / 2) {
			re1 += 2;
			im1 = re1 + 1;
			re2 = np1 - im1;
			im2 = re2 + 1;
			h1r = 0.5 * (x[re1] + x[re2]);
			h1i = 0.5 * (x[im1] - x[im2]);
			h2r = 0.5 * (x[im1] + x[im2]);
			h2i = 0.5 * (x[re2] - x[re1]);
			// h1 is the transform of the even samples and h2 that of the odd samples. Combining
			// them with the twiddle gives both mirrored output bins at once.
			x[re1] = h1r + wr * h2r + wi * h2i;
			x[im1] = h1i + wr * h2i - wi * h2r;
			x[re2] = h1r - wr * h2r - wi * h2i;
			x[im2] = -h1i + wr * h2i - wi * h2r;
			wtemp = wr;
			wr += wr * alpha - wi * beta;
			wi += wi * alpha + wtemp * beta;
		}
// DC and nyquist components packed into the first two elements
		first = x[0];
		// The DC and Nyquist values are both real, so they share elements 0 and 1.
		x[0] = first + x[1];
		x[1] = first - x[1];
	}

/****************************************************************************/

	private void InvRealFFT (double[] x, double[] y, int n) {
		// Undoes RealFFT's packing. It rebuilds the half-length complex spectrum from the
		// real-sequence spectrum and then runs the inverse complex FFT, leaving n real samples in
		// x.
		double theta;
		double alpha;
		double beta;
		double wr;
		double wi;
		double wtemp;
		double h1r;
		double h1i;
		double h2r;
		double h2i;
		double first;
		int np1;
		int re1;
		int im1;
		int re2;
		int im2;

		theta = 2.0 * pi / n;
		alpha = Math.sin (0.5 * theta);
		alpha *= -2.0 * alpha;
		beta = Math.sin (theta);
// set up input data for in-place transform
// sine and cosine trig values calculated recursively
		wr = 1.0 + alpha;
		wi = beta;
		np1 = n + 1;
		re1 = 0;
		while (re1 < n / 2) {
			re1 += 2;
			im1 = re1 + 1;
			re2 = np1 - im1;
			im2 = re2 + 1;
			h1r = 0.5 * (x[re1] + x[re2]);
			h1i = 0.5 * (x[im1] - x[im2]);
			h2r = 0.5 * (x[re1] - x[re2]);
			h2i = 0.5 * (x[im1] + x[im2]);
			x[re1] = h1r - wr * h2i - wi * h2r;
			x[im1] = h1i + wr * h2r - wi * h2i;
			x[re2] = h1r + wr * h2i + wi * h2r;
			x[im2] = -h1i + wr * h2r - wi * h2i;
			wtemp = wr;
			wr += wr * alpha - wi * beta;
			wi += wi * alpha + wtemp * beta;
		}
		first = x[0];
		// The DC and Nyquist values in elements 0 and 1 are unpacked back into the first complex
		// value, with a factor of 0.5.
		x[0] = 0.5 * (first + x[1]);
		x[1] = 0.5 * (first - x[1]);
		// The complex stage runs last here, which is the reverse of the order used in RealFFT.
		ComplexFFT (x, y, n / 2, INVERSE);
	}

/****************************************************************************/

	private void ComplexFFT (double[] x, double[] y, int n, int direction) {
		// Computes an in-place complex FFT of n interleaved values in x by reordering them with
		// repeated stride-4 sorts, then running butterfly passes with growing span. n is expected
		// to be a power of two.
		int multiplier_threshold;
		int numFactor;
		int reshuffleLevel;
		int ntmp;
		int ndone;

		multiplier_threshold = 2;
		ntmp = n;
		numFactor = 0;
		while (ntmp > multiplier_threshold) {
			ntmp = ntmp / 4;
			numFactor++;
		}
// reshuffle (if necessary)
		ndone = 0;
		// Levels run n, n/4, n/16, ... while above 1. Sorts alternate direction, x to y and then y
		// to x, and level 4 or below needs no sort. For n = 32768, eight levels are counted and
		// the last sort, at level 8, writes into y.
		reshuffleLevel = n;
		while (reshuffleLevel > 1) {
			if (reshuffleLevel > 4) {
				if ((ndone & 0x1) == 0) {
					FFTSort (x, y, n, reshuffleLevel);
				} else {
					FFTSort (y, x, n, reshuffleLevel);
				}
			}
			ndone++;
			reshuffleLevel = reshuffleLevel / 4;
		}
// make sure reshuffling result is in x
		if ((ndone & 0x1) == 0) {
			// An even count means the final sort left its output in y, so the data is copied back.
			// For n = 4 no sort runs, the count is 1, and the data is already in x.
			for (int index = 0; index < 2 * n; index++) {
				x[index] = y[index];
			}
		}
// butterfly passes: a radix-2 pass if the level ran out, otherwise radix-4
		for (int pass = 0; pass < ndone; pass++) {
			// The leftover level is 0 when n is 2 times a power of 4, which calls for one radix-2
			// pass at span 2. For n = 32768 the passes then run radix-4 at spans 8, 32, ...,
			// 32768, eight passes in all. For a power of 4 the level ends at 1 and every pass is
			// radix-4.
			if (reshuffleLevel == 0) {
				reshuffleLevel = 2;
				ComplexDLA (x, n, reshuffleLevel, 2, direction);
			} else {
				reshuffleLevel = reshuffleLevel * 4;
				ComplexDLA (x, n, reshuffleLevel, 4, direction);
			}
		}
	}

/****************************************************************************/

	private void FFTSort (double[] x, double[] y, int n, int cycle) {
		// Within each block of `cycle` complex values, writes the values at positions 0, 4, 8,
		// ..., then 1, 5, 9, ..., then 2, ... and then 3, .... For cycle 8 the order is 0, 4, 1,
		// 5, 2, 6, 3, 7.
		int cycleDiv = 4;
		int cycleLength;
		int delLength;
		int src;
		int dst;

		cycleLength = n / cycle;
		delLength = cycle / cycleDiv;
		dst = 0;
		src = 0;
// x = original array
// y = sorted output
		for (int pass = 0; pass < cycleLength; pass++) {
			for (int del = 0; del < cycleDiv; del++) {
				for (int fourees = 0; fourees < delLength; fourees++) {
					y[dst++] = x[src++];
					y[dst++] = x[src];
					// src has already advanced by 1, so adding 7 moves 8 doubles, which is 4
					// complex values, to the next value in this residue class.
					src += 7;
				}
				// After delLength copies, src is 2 * cycle past its start. Stepping back leaves it
				// 2 doubles, one complex value, further on, at the next residue.
				src -= 2 * cycle - 2;
			}
			// After the four residues src is 8 past the block start, so this moves it to the start
			// of the next block.
			src += 2 * cycle - 8;
		}
	}

/****************************************************************************/

	private void ComplexDLA (double[] x, int n, int span, int radix, int direction) {
		double wr;
		double wi;
		double wr2;
		double wi2;
		double wr3;
		double wi3;
		double alpha;
		double beta;
		double gamma;
		double delta;
		double epsilon;
		double zeta;
		double s;
		double old;
		double ar, ai;
		double br, bi;
		double cr, ci;
		double dr, di;
		int m;
		int span_2;
		int legStep;
		int n2;
		int ind1r;
		int ind1i;
		int ind2r;
		int ind2i;
		int ind3r;
		int ind3i;
		int ind4r;
		int ind4i;

	// This is one butterfly pass over groups of span complex values with the given radix, which
	// must be 2 or 4. The legs of a butterfly are legStep = 2 * span / radix doubles apart. The
	// twiddle of leg k advances by k * 2 pi * direction / span for each j. So direction = -1 gives
	// the forward transform and +1 the inverse, with no scaling.
	m = span / radix;
	span_2 = 2 * span;
	legStep = 2 * m;
	n2 = 2 * n;
	if (radix == 2) {
		s = Math.sin (direction * pi / span);
		// The same cos - 1 / sin recurrence as in RealFFT advances the twiddle by the angle
		// direction * 2pi / span once per j.
		alpha = -2.0 * s * s;
		beta = Math.sin (2.0 * direction * pi / span);
		wr = 1.0;
		wi = 0.0;
		for (int j = 0; j < legStep; j += 2) {
			for (int block = 0; block < n2; block += span_2) {
				ind1r = j + block;
				ind1i = ind1r + 1;
				ind2r = ind1r + legStep;
				ind2i = ind2r + 1;
				ar = x[ind1r];
				ai = x[ind1i];
				br = wr * x[ind2r] - wi * x[ind2i];
				bi = wi * x[ind2r] + wr * x[ind2i];
				x[ind1r] = ar + br;
				x[ind1i] = ai + bi;
				x[ind2r] = ar - br;
				x[ind2i] = ai - bi;
			}
			old = wr;
			wr += wr * alpha - wi * beta;
			wi += wi * alpha + old * beta;
		}
	} else
	if (radix == 4) {
		// Leg 2 uses the base angle, and legs 3 and 4 use twice and three times that angle. Each
		// leg has its own recurrence so that the three twiddles stay in step.
		s = Math.sin (direction * pi / span);
		alpha = -2.0 * s * s;
		beta = Math.sin (2.0 * direction * pi / span);
		wr = 1.0;
		wi = 0.0;
		s = Math.sin (2.0 * direction * pi / span);
		gamma = -2.0 * s * s;
		delta = Math.sin (4.0 * direction * pi / span);
		wr2 = 1.0;
		wi2 = 0.0;
		s = Math.sin (3.0 * direction * pi / span);
		epsilon = -2.0 * s * s;
		zeta = Math.sin (6.0 * direction * pi / span);
		wr3 = 1.0;
		wi3 = 0.0;
		for (int j = 0; j < legStep; j += 2) {
			for (int block = 0; block < n2; block += span_2) {
				ind1r = j + block;
				ind1i = ind1r + 1;
				ind2r = ind1r + legStep;
				ind3r = ind2r + legStep;
				ind4r = ind3r + legStep;
				ind2i = ind2r + 1;
				ind3i = ind3r + 1;
				ind4i = ind4r + 1;
				ar = x[ind1r];
				ai = x[ind1i];
				br = wr * x[ind2r] - wi * x[ind2i];
				bi = wi * x[ind2r] + wr * x[ind2i];
				cr = wr2 * x[ind3r] - wi2 * x[ind3i];
				ci = wi2 * x[ind3r] + wr2 * x[ind3i];
				dr = wr3 * x[ind4r] - wi3 * x[ind4i];
				di = wi3 * x[ind4r] + wr3 * x[ind4i];
				// Outputs 1 and 3 combine the legs with factors (1, 1, 1, 1) and (1, -1, 1, -1),
				// which do not depend on the direction.
				x[ind1r] = ar + br + cr + dr;
				x[ind1i] = ai + bi + ci + di;
				x[ind3r] = ar - br + cr - dr;
				x[ind3i] = ai - bi + ci - di;
// sign of the odd outputs depends on the transform direction
				if (direction > 0) {
					// For the inverse the odd outputs multiply leg b by +i and leg d by -i, and
					// for the forward transform the signs swap. Changing either branch changes
					// which transform this computes.
					x[ind2r] = ar - bi - cr + di;
					x[ind2i] = ai + br - ci - dr;
					x[ind4r] = ar + bi - cr - di;
					x[ind4i] = ai - br - ci + dr;
				} else {
					x[ind2r] = ar + bi - cr - di;
					x[ind2i] = ai - br - ci + dr;
					x[ind4r] = ar - bi - cr + di;
					x[ind4i] = ai + br - ci - dr;
				}
			}
			old = wr;
			wr += wr * alpha - wi * beta;
			wi += wi * alpha + old * beta;
			old = wr2;
			wr2 += wr2 * gamma - wi2 * delta;
			wi2 += wi2 * gamma + old * delta;
			old = wr3;
			wr3 += wr3 * epsilon - wi3 * zeta;
			wi3 += wi3 * epsilon + old * zeta;
		}
	}
	}
//	end complex_dla
}
