package denoise;

import selmeria.Alert;
import selmeria.Controller;
import selmeria.IOStreamBase;
import selmeria.Strings;

/** Class for resampling all sample rates above 96 kHz down by a factor of 2.
 */
public final class IOStream extends IOStreamBase
{
//**************************************************************************************************
//	private constants
//**************************************************************************************************

	private static final int MAX_RATE		= 192000;

//	the buffer size must be a power-of-2!

	private static final int BUFFER_SIZE	= 256;
	/**
	 * Indices wrap with "& BUFFER_MASK", which works only because BUFFER_SIZE is a power of 2.
	 * Negative positions wrap too: -1 maps to 255.
	 */
	private static final int BUFFER_MASK	= BUFFER_SIZE - 1;

//	this is the length of the one-sided lowpass filter

	private static final int FILTER_LENGTH2	= 26;
	/**
	 * Odd length, so there is one center tap at index FILTER_LENGTH2. Here that is 2 * 26 + 1 = 53
	 * taps.
	 */
	private static final int FILTER_LENGTH	= 2 * FILTER_LENGTH2 + 1;

//	cutoff frequency of the lowpass filter relative to the sample rate

	private static final double FILTER_FREQ	= 0.2;

//**************************************************************************************************
//	private member variables
//**************************************************************************************************

//	if true we will resample the input file by 2

	private boolean mResample;

//	the current input sample position, advanced by two for each output sample

	private int mInSamplePos;

//	buffer array for the two-channel samples from the input file

	private int[] mLInSamples;
	private int[] mRInSamples;

//	the current output sample position

	private int mOutSamplePos;

//	buffer array for the two-channel samples to the output file

	private int[] mLOutSamples;
	private int[] mROutSamples;

//	input filter position for filtering the input sample buffer

	private int mInFilterPos;

//	input filter coefficients for filtering the input file

	private double[] mInFilterCoeffs;

//	buffer position for the output filter

	private int mOutFilterPos;

//	output filter coefficients for generating the output file

	private double[] mOutFilterCoeffs;

//**************************************************************************************************
//	constructor / destructor
//**************************************************************************************************

	public IOStream(Controller inController)
		{
		super(inController);
		return;
		}

//**************************************************************************************************
//	public methods - update
//**************************************************************************************************

//	get the absolute maximum rate we can handle - we will not accept inputs that
//	are higher - this will not be called while a job is active

	public final int getMaxRate()
		{
		return MAX_RATE;
		}

//	we will use this to check if we are doing down-sampling at the core level

	public final boolean getResample()
		{
		return mResample;
		}

//	return the number of stereo- or mono-frames when resampling

	public final int getNumberOfFrames()
		{
		if (mResample)
			{
			// Odd counts round up, so 5 input frames give 3 resampled frames.
			return (mNumberOfFrames + 1) / 2;
			}
		else
			{
			return mNumberOfFrames;
			}
		}

//	return the sample rate when resampling

	public final int getSampleRate()
		{
		if (mResample)
			{
			return mSampleRate / 2;
			}
		else
			{
			return mSampleRate;
			}
		}

//	initialize the resampling filter objects - if there is insufficient memory we
//	will show an alert and return false

	public final boolean initResampling()
		{
	//	get the resample flag

		mResample = mSampleRate > 96000;

	//	allocate the member arrays

		if (!mResample)
			{
			return true;
			}

		try
			{
			mLInSamples = new int[BUFFER_SIZE];
			mRInSamples = new int[BUFFER_SIZE];
			mLOutSamples = new int[BUFFER_SIZE];
			mROutSamples = new int[BUFFER_SIZE];
			mInFilterCoeffs = new double[FILTER_LENGTH];
			mOutFilterCoeffs = new double[FILTER_LENGTH];
			}
		catch (Error e)
			{
			disposeResampling();
			System.gc();
			new Alert(mController, Strings.getString(196), false);
			return false;
			}

	//	set up the sample and buffer positions - initialize all of the sample
	//	buffers to zero

		mInSamplePos = -2;
		// Starts one before 0, so the first fill loop writes slot 0.
		mInFilterPos = -1;

		mOutSamplePos = -1;
		mOutFilterPos = -1;

		// Filtering near position 0 reads wrapped slots at the top of the buffer, so these must
		// hold zeros as the signal before the start.
		for (int i = 0; i < BUFFER_SIZE; i++)
			{
			mLInSamples[i] = 0;
			mRInSamples[i] = 0;
			mLOutSamples[i] = 0;
			mROutSamples[i] = 0;
			}

	//	initialize the filter coefficients

		initLoPassFilter(mInFilterCoeffs, 1.0);
		// Writing leaves every second slot unread, so each output sample uses about half the taps.
		// A total gain of 2.0 brings each half back to roughly 1.0.
		initLoPassFilter(mOutFilterCoeffs, 2.0);
		return true;
		}

//	release the resampling objects - this is called at the core level for cleanup
//	operations because we may exit at an arbitrary point

	public final void disposeResampling()
		{
		mLInSamples = null;
		mRInSamples = null;
		mLOutSamples = null;
		mROutSamples = null;
		mInFilterCoeffs = null;
		mOutFilterCoeffs = null;
		return;
		}

//	read next left sample from input stream (works for both mono and stereo file)

	public final int readLeftSample()
		{
		if (!mResample)
			{
			return readSample();
			}

	//	advance the input position by two samples

		mInSamplePos += 2;

	//	fill the buffer up to one filter-length from the current input position

		while (mInFilterPos < mInSamplePos + FILTER_LENGTH)
			{
			mInFilterPos++;

			if (mInFilterPos < mNumberOfFrames)
				{
				// Left is read before right because stereo samples are interleaved frame by frame.
				mLInSamples[mInFilterPos & BUFFER_MASK] = readSample();

				if (mStereoFile)
					{
					mRInSamples[mInFilterPos & BUFFER_MASK] = readSample();
					}
				}
			else
				{
				mLInSamples[mInFilterPos & BUFFER_MASK] = 0;

				if (mStereoFile)
					{
					mRInSamples[mInFilterPos & BUFFER_MASK] = 0;
					}
				}
			}

	//	filter the left input sample position

		return filterIn(mLInSamples, mInSamplePos);
		}

//	read next right sample from input stream

	public final int readRightSample()
		{
		// Uses the buffer and position set by the preceding readLeftSample, so call this after it
		// for the same frame.
		if (!mResample)
			{
			return readSample();
			}

	//	filter from the right input buffer

		return filterIn(mRInSamples, mInSamplePos);
		}

//	write left and right samples to the output stream

	public final void writeSamplePair(int inLeft, int inRight)
		{
		if (!mResample)
			{
			writeSample(inLeft);

			if (mStereoFile)
				{
				writeSample(inRight);
				}

			return;
			}

	//	add the input samples to the buffer and increment the filter position

		mOutFilterPos++;
		// Only even positions are filled, and the increment below skips the odd slot. filterOut
		// reads only slots with the same parity as the stored ones, so stale odd slots are never
		// used.
		mLOutSamples[mOutFilterPos & BUFFER_MASK] = inLeft;
		mROutSamples[mOutFilterPos & BUFFER_MASK] = inRight;
		mOutFilterPos++;

	//	check if we can generate samples - we need one filter length at the start of
	//	the buffer

		if (mOutFilterPos > mOutSamplePos + FILTER_LENGTH)
			{
			// Each input pair yields two output frames, restoring the original rate.
			mOutSamplePos++;
			writeSample(filterOut(mLOutSamples, mOutSamplePos));

			if (mStereoFile)
				{
				writeSample(filterOut(mROutSamples, mOutSamplePos));
				}

			mOutSamplePos++;
			writeSample(filterOut(mLOutSamples, mOutSamplePos));

			if (mStereoFile)
				{
				writeSample(filterOut(mROutSamples, mOutSamplePos));
				}
			}

	//	if we have reached one filter-length from the end of the input waveform,
	//	output the remaining samples produced with an input of zeros

		if (mOutSamplePos >= mNumberOfFrames - FILTER_LENGTH)
			{
			// Feeds zeros past the last input until exactly mNumberOfFrames frames have been
			// written.
			while (++mOutSamplePos < mNumberOfFrames)
				{
				writeSample(filterOut(mLOutSamples, mOutSamplePos));

				if (mStereoFile)
					{
					writeSample(filterOut(mROutSamples, mOutSamplePos));
					}

				mOutFilterPos++;
				mLOutSamples[mOutFilterPos & BUFFER_MASK] = 0;
				mROutSamples[mOutFilterPos & BUFFER_MASK] = 0;
				}
			}

		return;
		}

//**************************************************************************************************
//	private methods - resampling functions
//**************************************************************************************************

//	initialize the low pass filter for resampling by 2x

	private void initLoPassFilter(double[] inCoeffs, double inGain)
		{
		double pi = 4.0 * Math.atan(1.0);

	//	initialize the Blackman-Harris window coefficients

		for (int i = 0; i < FILTER_LENGTH; i++)
			{
			// Uses (i + 1) / (FILTER_LENGTH + 1), so no tap falls on the window's end points.
			double angle = 2.0 * pi * (i + 1) / (FILTER_LENGTH + 1);

			inCoeffs[i] = 0.35875 - 0.48829 * Math.cos(angle) +
						  0.14128 * Math.cos(2.0 * angle) -
						  0.01168 * Math.cos(3.0 * angle);
			}

	//	initialize the sinc coefficients

		for (int i = 0; i < FILTER_LENGTH; i++)
			{
			if (i == FILTER_LENGTH2)
				{
				// At the center the sinc term sin(2*pi*f*x)/x takes its limit value 2*pi*f.
				inCoeffs[i] *= 2.0 * pi * FILTER_FREQ;
				}
			else
				{
				inCoeffs[i] *=
						Math.sin(2.0 * pi * FILTER_FREQ * (i - FILTER_LENGTH2)) /
						(i - FILTER_LENGTH2);
				}
			}

	//	calculate the sum of the filter coefficients

		double sum = 0.0;

		// The tap sum is the DC gain. Dividing by it below makes the DC gain equal inGain.
		for (int i = 0; i < FILTER_LENGTH; i++)
			{
			sum += inCoeffs[i];
			}

	//	normalize the coefficients

		for (int i = 0; i < FILTER_LENGTH; i++)
			{
			inCoeffs[i] *= inGain;
			inCoeffs[i] /= sum;
			}

		return;
		}

//	filter the input at the requested sample position

	private int filterIn(int[] inBuffer, int inPosition)
		{
		// Window spans 26 before to 26 after the position. With the mask, negative positions wrap
		// to the zeroed slots.
		int j = (inPosition - FILTER_LENGTH2) & BUFFER_MASK;
		double sum = 0.0;

		for (int i = 0; i < FILTER_LENGTH; i++)
			{
			sum += mInFilterCoeffs[i] * inBuffer[j++ & BUFFER_MASK];
			}

		// Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3.
		if (sum >= 0.0)
			{
			return (int)(sum + 0.5);
			}
		else
			{
			return (int)(sum - 0.5);
			}
		}

//	filter the output at the requested sample position

	private int filterOut(int[] inBuffer, int inPosition)
		{
	//	start one half filter length before the requested position

		int j = (inPosition - FILTER_LENGTH2) & BUFFER_MASK;

	//	check if we are starting at an even sample, this will be zero for
	//	even samples and one for odd samples, which will be the offset for
	//	the coefficient loop - only every second buffer sample is used

		int k = j & 1;
		double sum = 0.0;

		// An even start uses the 27 even taps 0..52. An odd start shifts to the next even slot and
		// uses the 26 odd taps 1..51.
		if (k == 0)
			{
			for (int i = 0; i <= FILTER_LENGTH2; i++, j += 2, k += 2)
				{
				sum += mOutFilterCoeffs[k] * inBuffer[j & BUFFER_MASK];
				}
			}
		else
			{
			j++;

			for (int i = 0; i < FILTER_LENGTH2; i++, j += 2, k += 2)
				{
				sum += mOutFilterCoeffs[k] * inBuffer[j & BUFFER_MASK];
				}
			}

		if (sum >= 0.0)
			{
			return (int)(sum + 0.5);
			}
		else
			{
			return (int)(sum - 0.5);
			}
		}
	}
