package denoise;

import selmeria.Alert;
import selmeria.Barrier;
import selmeria.DisplayBase;
import selmeria.IOStreamBase;
import selmeria.ProcessBase;
import selmeria.SoundBarBase;
import selmeria.Strings;

public final class Process
    extends ProcessBase
{
    private DNController mDeNoise;
    private Channel mLeftChannel;
    private Channel mRightChannel;
    private int mBufferLength;
    private int mBufferMask;
    private int[] mLsamples;			// input and noise-reduced samples
    private int[] mRsamples;
    private int[] mLpreview;			// noise-reduction preview samples
    private int[] mRpreview;
    private int[] mLoriginal;			// samples at noise-reduction input
    private int[] mRoriginal;
    private int[] mLoddSamples;
    private int[] mRoddSamples;
    private int[] mLoddOriginal;
    private int[] mRoddOriginal;
    private int[] mLoddPreview;
    private int[] mRoddPreview;
    private double[] mEvenWindow;		// even-sample synthesis window
    private double[] mOddWindow;		// odd-sample synthesis window
    private int mWindowLength;
    private double[] mRelVar;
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
    private int[] mNoiseBandEdge;
    private double[] mLeftVars;
    private double[] mRightVars;
    private double[] mAmat;
    private double[] mBvec;
    private double[] mBmat;
    private double[] mCmat;
    private int mPreviewStart;
    private int mPreviewEnd;
    private boolean mCommitToEnd;
    private int mNoiseStart;
    private int mNoiseEnd;
    private double mLNoiseFloorRatio;
    private double mRNoiseFloorRatio;

//-----------------------------------------------------------------------------------------
//	Constructor.
//-----------------------------------------------------------------------------------------

    public Process(DNController deNoise,
                   IOStreamBase ioStream,
                   DisplayBase displayBase,
                   SoundBarBase soundBarBase,
                   int[] LSamples,
                   int[] RSamples,
                   int[] Loriginal,
                   int[] Roriginal,
                   int[] Lpreview,
                   int[] Rpreview,
                   int[] LoddSamples,
                   int[] RoddSamples,
                   int[] LoddOriginal,
                   int[] RoddOriginal,
                   int[] LoddPreview,
                   int[] RoddPreview)
    {
	super(deNoise, ioStream, displayBase, soundBarBase);

	mDeNoise = deNoise;
	mBufferLength = LSamples.length;
	// The sample arrays are rings indexed with "& mBufferMask". That wraps correctly only when the
	// buffer length is a power of two; for example, a length of 8192 gives a mask of 8191.
	mBufferMask = mBufferLength - 1;
	mLsamples = LSamples;
	mRsamples = RSamples;
	mLoriginal = Loriginal;
	mRoriginal = Roriginal;
	mLpreview = Lpreview;
	mRpreview = Rpreview;
	mLoddSamples = LoddSamples;
	mRoddSamples = RoddSamples;
	mLoddOriginal = LoddOriginal;
	mRoddOriginal = RoddOriginal;
	mLoddPreview = LoddPreview;
	mRoddPreview = RoddPreview;

// allocate work arrays

	try
	{
	    mNoiseBandEdge = new int[17];
	    mLeftVars = new double[15];
	    mRightVars = new double[15];
	    mAmat = new double[25];
	    mBvec = new double[5];
	    mBmat = new double[75];
	    mCmat = new double[75];
	}
	catch (Error e)
	{
	    new Alert(mDeNoise,
		      Strings.getString(196) + Strings.getString(197),
		      false);
	}

// initialize polynomial fit parameters

	for (int m = 0 ; m < 5 ; m++)
	{
	    for (int n = 0 ; n < 5 ; n++)
	    {
		// This builds the normal-equation matrix for a least-squares fit of a 5-coefficient
		// polynomial to 15 band values at positions k = 0..14. A[m][n] is the sum of k^(m+n),
		// stored as m + 5n; for example, A[0][0] = 15 and A[1][0] = 0+1+...+14 = 105.
		mAmat[m + 5 * n] = 0.0;
		for (int k = 0 ; k < 15 ; k++)
		    mAmat[m + 5 * n] += Math.pow(k, m + n);
	    }
	}
	// The matrix is factored once here. Every later fit only calls solve(), which expects mAmat to
	// hold these factors.
	factor(mAmat, 5);

// initialization for upward extension

	int idx = 0;
	// mBmat[15m + k] = k^m, so summing it against 15 band values y gives the right-hand side, the
	// sum of k^m * y[k], for coefficient m.
	for (int m = 0 ; m < 5 ; m++)
	{
	    for (int k = 0 ; k < 15 ; k++)
		mBmat[idx++] = Math.pow(k, m);
	}

// initialization for downward interpolation

	idx = 0;
	// mCmat[5k + m] = k^m, which evaluates the fitted polynomial back at each band position k.
	for (int k = 0 ; k < 15 ; k++)
	{
	    for (int m = 0 ; m < 5 ; m++)
		mCmat[idx++] = Math.pow(k, m);
	}
    }

//-----------------------------------------------------------------------------------------
//	Dispose of all private variables.
//-----------------------------------------------------------------------------------------

    public final void dispose()
    {
	mLeftChannel.dispose();
	mLeftChannel = null;

	// The right channel is null in mono.
	if (mRightChannel != null)
	    mRightChannel.dispose();
	mRightChannel = null;

	mLsamples = null;
	mRsamples = null;
	mLoriginal = null;
	mRoriginal = null;
	mLpreview = null;
	mRpreview = null;
	mLoddSamples = null;
	mRoddSamples = null;
	mLoddOriginal = null;
	mRoddOriginal = null;
	mLoddPreview = null;
	mRoddPreview = null;
	mRelVar = null;
	mLnoisyData = null;
	mRnoisyData = null;
	mLcleanData = null;
	mRcleanData = null;
	mLgain = null;
	mRgain = null;
	mLAMT = null;
	mRAMT = null;
	mLnoiseVar = null;
	mRnoiseVar = null;
	mNoiseBandEdge = null;
	mAmat = null;
	mBvec = null;
	mBmat = null;
	mCmat = null;
	mLeftVars = null;
	mRightVars = null;
	mEvenWindow = null;
	mOddWindow = null;

	super.dispose();
    }

//-----------------------------------------------------------------------------------------
//	Get values that define characteristics of the loaded sound.
//-----------------------------------------------------------------------------------------

    public final boolean getPitchOrThump()
    {
	return false;
    }

    public final int getMarkerOffset()
    {
	return (Channel.getFilterLength());
    }

    public final int getSoundLatency()
    {
	return (Channel.getFrameAdvance() + Channel.getFilterLength());
    }

//-----------------------------------------------------------------------------------------
//	Initialize data-dependent parameters -- called when a new sound has been assigned but
//	before processing begins.
//-----------------------------------------------------------------------------------------

    public final void initProcess()
    {
// initialize running parameters

	mDeNoise.setProcessState(5, 0);

// allocate arrays

	try
	{
	    if (mStereoProcess)
            {
		// The barrier party count is one more than the number of channel threads created below:
		// two in stereo, one in mono.
		mBarrier1 = new Barrier(3);
		mBarrier2 = new Barrier(3);
            }
	    else
            {
		mBarrier1 = new Barrier(2);
		mBarrier2 = new Barrier(2);
            }

	    mLeftChannel = new Channel(mDeNoise,
				       this,
				       0,
				       mBarrier1,
				       mBarrier2,
				       mIOStream.getSampleRate());
	    if (mStereoProcess)
		mRightChannel = new Channel(mDeNoise,
					    this,
					    1,
					    mBarrier1,
					    mBarrier2,
					    mIOStream.getSampleRate());
	    else
		mRightChannel = null;
	}
	catch (Error e)
	{
	    new Alert(mDeNoise,
		      Strings.getString(196) + Strings.getString(197),
		      false);
	}

// set data-dependent parameters

	mWindowLength = Channel.getFrameAdvance();

// dynamically allocate arrays for drawing the noise profile

	initSoundOutput();

	try
	{
	    mRelVar = new double[Channel.getBinCount()];
	    mLnoisyData = new double[Channel.getBinCount()];
	    mRnoisyData = new double[Channel.getBinCount()];
	    mLcleanData = new double[Channel.getBinCount()];
	    mRcleanData = new double[Channel.getBinCount()];
	    mLgain = new double[Channel.getBinCount()];
	    mRgain = new double[Channel.getBinCount()];
	    mLAMT = new double[Channel.getBinCount()];
	    mRAMT = new double[Channel.getBinCount()];
	    mLnoiseVar = new double[Channel.getBinCount()];
	    mRnoiseVar = new double[Channel.getBinCount()];
	    mEvenWindow = new double[mWindowLength];
	    if (mDecimated)
		mOddWindow = new double[mWindowLength];
	}
	catch (Error e)
	{
	    new Alert(mDeNoise,
		      Strings.getString(196) + Strings.getString(197),
		      false);
	}

// set the synthesis windows

	if (!mDecimated)
	{
	    // Without decimation, w[k] = sin^2(90° * k / L) rises from 0 at k = 0 toward 1 at k = L.
	    // finishPreview uses it as a crossfade weight.
	    double angle = 2. * Math.atan(1.);		// -i.e. 90 deg
	    for (int k = 0 ; k < mWindowLength ; k++)
	    {
		mEvenWindow[k] = Math.sin(angle * k / mWindowLength);
		mEvenWindow[k] *= mEvenWindow[k];
	    }
	}
	else
	{
	    // In decimated mode each frame holds an even and an odd sample, so the ramp covers 2L
	    // full-rate positions at half the angle step. Even sample k gets sin^2(45° * 2k / L) and
	    // odd sample k gets sin^2(45° * (2k+1) / L). This is the same curve as the non-decimated
	    // window, taken at k and k + 0.5.
	    double angle = Math.atan(1.);		// -i.e. 45 deg
	    int nterm = 0;
	    for (int k = 0 ; k < mWindowLength ; k++)
	    {
		mEvenWindow[k] = Math.sin(angle * nterm / mWindowLength);
		mEvenWindow[k] *= mEvenWindow[k];
		nterm++;
		mOddWindow[k] = Math.sin(angle * nterm / mWindowLength);
		mOddWindow[k] *= mOddWindow[k];
		nterm++;
	    }
	}

// set bands for re-estimating the noise variance

	mNoiseBandEdge[0] =
	    Math.min(Channel.getFFTLength2(),
		     Channel.getFFTLength() * getBandEdge(0) / mIOStream.getSampleRate());
	// Each edge is an FFT bin, FFTLength * edgeFrequency / sampleRate, truncated and capped at
	// FFTLength2; for example, 2048 * 1000 / 44100 gives bin 46. Slot 16 ends up holding the count
	// of bands whose edge is more than (int)(1.1 * previous edge): 5 to 6 counts, 10 to 11 does
	// not.
	int nb = 0;
	for (int n = 1 ; n < 16 ; n++)
        {
	    mNoiseBandEdge[n] =
		Math.min(Channel.getFFTLength2(),
			 Channel.getFFTLength() * getBandEdge(n) / mIOStream.getSampleRate());
	    if (mNoiseBandEdge[n] > (int)(1.1 * mNoiseBandEdge[n - 1]))
		nb++;
	    mNoiseBandEdge[16] = nb;
        }

// allocate arrays for Display

	((Display) mDisplayBase).setProcessData(this,
                                                mFrameRate,
                                                mIOStream.getSampleRate(),
                                                mLpreview,
                                                mRpreview,
                                                mLoriginal,
                                                mRoriginal,
                                                mLnoisyData,
                                                mRnoisyData,
                                                mLcleanData,
                                                mRcleanData,
                                                mLgain,
                                                mRgain,
                                                mLAMT,
                                                mRAMT,
                                                mLnoiseVar,
                                                mRnoiseVar,
                                                Channel.getBinCount());

	mSoundBarBase.setProcessData(this, mDisplayBase, mLsamples, mRsamples, null);

// set up the processing threads

	if (mStereoProcess)
	{
	    mProcessingThreads = new Thread[2];
	    mProcessingThreads[0] = mLeftChannel;
	    mProcessingThreads[1] = mRightChannel;
	}
	else
	{
	    mProcessingThreads = new Thread[1];
	    mProcessingThreads[0] = mLeftChannel;
	}

// initialize sound channels

	if (mDecimated)
        {
	    // In decimated mode the channels count full-rate samples, two per frame plus the extra
	    // samples.
	    mLeftChannel.init(mDeNoise,
				   2 * mNumberOfFrames + mExtraSamples,
				   mRelVar,
				   mNoiseBandEdge,
				   mLoriginal,
				   mLoddOriginal,
				   mLnoisyData,
				   mLcleanData,
				   mLgain,
				   mLAMT,
				   mLnoiseVar);
        }
	else
        {
	    mLeftChannel.init(mDeNoise,
				   mNumberOfFrames,
				   mRelVar,
				   mNoiseBandEdge,
				   mLoriginal,
				   mLoddOriginal,
				   mLnoisyData,
				   mLcleanData,
				   mLgain,
				   mLAMT,
				   mLnoiseVar);
        }
	// Processing counts run in frames and include the filter length on top of the sound length.
	mProcessCountTotal = mNumberOfFrames + Channel.getFilterLength();
	mProcessCountLeft = 0;
	if (mStereoProcess)
	{
	    if (mDecimated)
            {
		mRightChannel.init(mDeNoise,
				   2 * mNumberOfFrames + mExtraSamples,
				   mRelVar,
				   mNoiseBandEdge,
				   mRoriginal,
				   mRoddOriginal,
				   mRnoisyData,
				   mRcleanData,
				   mRgain,
				   mRAMT,
				   mRnoiseVar);
            }
	    else
            {
		mRightChannel.init(mDeNoise,
				   mNumberOfFrames,
				   mRelVar,
				   mNoiseBandEdge,
				   mRoriginal,
				   mRoddOriginal,
				   mRnoisyData,
				   mRcleanData,
				   mRgain,
				   mRAMT,
				   mRnoiseVar);
            }
	    mProcessCountRight = 0;
	}
	else
	{
	    mRightChannel = null;
	    // In mono the right counter starts at the total, so it reads as already finished.
	    mProcessCountRight = mProcessCountTotal;
	}

// set the new settings parameters

	setParameters(true, true);

// set initial input/output parameters

	mFrameCount = 0;
	mLoopTotal = mNumberOfFrames + mBufferLength;
	mReadCount = - Channel.getFrameAdvance();
	// Sound output starts negative by the latency, so processOneSample plays a slot only after the
	// samples for it have passed through processing.
	mSoundCount = - getSoundLatency();
	mLNoiseFloorRatio = 1.;
	mRNoiseFloorRatio = 1.;

// fill the sample buffer with zeros

	for (int n = 0 ; n < mBufferLength ; n++)
        {
	    // Zeroing the rings makes the first mBufferLength output frames, and any early playback,
	    // read silence. The preview buffers are left as they are.
	    mLoriginal[n] = 0;
	    mRoriginal[n] = 0;
	    mLsamples[n] = 0;
	    mRsamples[n] = 0;
        }
    }

//-----------------------------------------------------------------------------------------
//	Frame-by-frame i/o processing.
//-----------------------------------------------------------------------------------------

    public final void processOneSample()
    {
	int oddLeftSample = 0;
	int oddRightSample = 0;

// send data to the sound card

	if (mIsSound)
        {
	    if (mSoundCount >= 0 && mSoundCount < mNumberOfFrames)
		playOneSample(mSoundCount, -1);
        }
	// The slot at nbuff still holds the frame from mBufferLength frames ago. It is written out
	// first and then overwritten by the new input, so output lags input by exactly mBufferLength
	// frames. mLoopTotal adds mBufferLength so that the last frames are flushed.
	int nbuff = mFrameCount & mBufferMask;

// output the processed data

	if (mFrameCount >= mBufferLength)
        {
	    if (!mDecimated)
		mIOStream.writeSamplePair(mLsamples[nbuff], mRsamples[nbuff]);
	    else
            {
		mIOStream.writeSamplePair(mLsamples[nbuff], mRsamples[nbuff]);
		mIOStream.writeSamplePair(mLoddSamples[nbuff], mRoddSamples[nbuff]);
            }
        }

// read the incoming data

	int leftSample;
	int rightSample;
	if (mFrameCount < mNumberOfFrames)
        {
	    if (!mDecimated)
            {
		leftSample = mIOStream.readLeftSample();
		if (mStereoProcess)
		    rightSample = mIOStream.readRightSample();
		else
		    rightSample = 0;
            }
	    else
            {
		leftSample = mIOStream.readLeftSample();
		if (mStereoProcess)
		    rightSample = mIOStream.readRightSample();
		else
		    rightSample = 0;
		oddLeftSample = mIOStream.readLeftSample();
		if (mStereoProcess)
		    oddRightSample = mIOStream.readRightSample();
		else
		    oddRightSample = 0;
            }
        }
	else
	{
	    if (!mDecimated)
            {
		leftSample = 0;
		rightSample = 0;
		oddLeftSample = 0;
		oddRightSample = 0;
            }
	    else
            {
		// When mExtraSamples is non-zero, one more even sample is read on the frame right after
		// the last full pair, and its odd partner stays zero. writeExtraSamples writes that slot
		// out at the end.
		if (mFrameCount == mNumberOfFrames && mExtraSamples > 0)
                {
		    leftSample = mIOStream.readLeftSample();
		    if (mStereoProcess)
			rightSample = mIOStream.readRightSample();
		    else
			rightSample = 0;
                }
		else
                {
		    leftSample = 0;
		    rightSample = 0;
                }
		oddLeftSample = 0;
		oddRightSample = 0;
            }
        }
	mLsamples[nbuff] = leftSample;
	mLoriginal[nbuff] = leftSample;
	mRsamples[nbuff] = rightSample;
	mRoriginal[nbuff] = rightSample;
	if (mDecimated)
        {
	    mLoddSamples[nbuff] = oddLeftSample;
	    mLoddOriginal[nbuff] = oddLeftSample;
	    mRoddSamples[nbuff] = oddRightSample;
	    mRoddOriginal[nbuff] = oddRightSample;
        }

// bump counters

	mFrameCount++;
	mReadCount++;
	mSoundCount++;
    }

//-----------------------------------------------------------------------------------------
//	Send one sample to the sound buffer.
//-----------------------------------------------------------------------------------------

    public final int playOneSample(int nframe, int nsound)
    {
	// Setting 2 plays the input, 3 the processed output, and 1 their difference, the part removed.
	// Any other value sends zeros.
	int outLeftSample = 0;
	int outRightSample = 0;
	int outOddLeftSample = 0;
	int outOddRightSample = 0;

// find the current sample

	int nbuf = nframe & mBufferMask;

// playing the noisy sound

	if (mSoundSetting == 2)
        {
	    if (!mDecimated)
            {
		outLeftSample = mLoriginal[nbuf];
		outRightSample = mRoriginal[nbuf];
            }
	    else
            {
		outLeftSample = mLoriginal[nbuf];
		outRightSample = mRoriginal[nbuf];
		outOddLeftSample = mLoddOriginal[nbuf];
		outOddRightSample = mRoddOriginal[nbuf];
            }
        }

// playing the clean sound

	else if (mSoundSetting == 3)
        {
	    if (!mDecimated)
            {
		outLeftSample = mLsamples[nbuf];
		outRightSample = mRsamples[nbuf];
            }
	    else
            {
		outLeftSample = mLsamples[nbuf];
		outRightSample = mRsamples[nbuf];
		outOddLeftSample = mLoddSamples[nbuf];
		outOddRightSample = mRoddSamples[nbuf];
            }
        }

// playing the noise

	else if (mSoundSetting == 1)
        {
	    if (!mDecimated)
            {
		outLeftSample = mLoriginal[nbuf] - mLsamples[nbuf];
		outRightSample = mRoriginal[nbuf] - mRsamples[nbuf];
            }
	    else
            {
		outLeftSample = mLoriginal[nbuf] - mLsamples[nbuf];
		outRightSample = mRoriginal[nbuf] - mRsamples[nbuf];
		outOddLeftSample = mLoddOriginal[nbuf] - mLoddSamples[nbuf];
		outOddRightSample = mRoddOriginal[nbuf] - mRoddSamples[nbuf];
            }
        }

// send the sound to the output byte stream

	return (loadAudioBuffer(nsound, outLeftSample, outRightSample, outOddLeftSample, outOddRightSample));
    }

//-----------------------------------------------------------------------------------------
//	Stop at the end of the pause indicated by the pause parameter.
//-----------------------------------------------------------------------------------------

    public final void stopAtPause(int pause)
    {
	lock(9, pause);
    }

//-----------------------------------------------------------------------------------------
//	Stop at the marker indicated by the marker parameter.
//-----------------------------------------------------------------------------------------

    public final void stopAtMarker(int marker)
    {
	lock(10, marker);
    }

//-----------------------------------------------------------------------------------------
//	Update the user interface.
//-----------------------------------------------------------------------------------------

    public final void updateUI()
    {
	mDisplayBase.showProgress(mProgressCount, mNumberOfFrames, mLoopTotal, 0, 0);
	mDeNoise.setProcessState(5, mFrameCount - 2 * Channel.getFrameAdvance());

// set the noise profile based on the latest processing run

	if (mDeNoise.getTrackNoise())
        {
	    mLeftChannel.getAutoNoiseLevels(mLeftVars);
	    if (mStereoProcess)
		mRightChannel.getAutoNoiseLevels(mRightVars);
	    setNoiseProfile(false);
        }
    }

//-----------------------------------------------------------------------------------------
//	Lock the process and wait for unlock.
//-----------------------------------------------------------------------------------------

    public final synchronized void lock(int state, int frame)
    {
// copy samples into the preview buffer

	for (int n = 0 ; n < mBufferLength ; n++)
        {
	    // The preview buffers start as a copy of the current output, so any region the preview
	    // does not touch still plays the processed sound.
	    mLpreview[n] = mLsamples[n];
	    mRpreview[n] = mRsamples[n];
        }
	if (mDecimated)
        {
	    for (int n = 0 ; n < mBufferLength ; n++)
            {
		mLoddPreview[n] = mLoddSamples[n];
		mRoddPreview[n] = mRoddSamples[n];
            }
        }

// lock

	mDeNoise.setProcessState(state, frame);
	try
        {
	    mProcessLocked = true;
	    // The loop re-waits after spurious wakeups. An interrupt ends the wait without clearing
	    // mProcessLocked.
	    while (mProcessLocked)
		wait();
        }
	catch (InterruptedException e)
        {
        }
    }

//-----------------------------------------------------------------------------------------
//	Unlock the process and notify that the variables it needed are available.
//-----------------------------------------------------------------------------------------

    public final synchronized void unLock()
    {
	mProcessLocked = false;
	if (mDeNoise.getAbort())
        {
	    // On abort, the counters are pushed to their end values so the processing loops finish.
	    // freeAll releases any thread waiting at a barrier so it cannot block forever. notify()
	    // below then wakes the thread waiting in lock().
	    mProcessing = false;
	    mFrameCount = mLoopTotal;
	    mProcessCountLeft = mNumberOfFrames;
	    mProcessCountRight = mNumberOfFrames;
	    mLeftChannel.terminate();
	    if (mStereoProcess)
		mRightChannel.terminate();
	    mBarrier1.freeAll();
	    mBarrier2.freeAll();
        }
	else
        {
	    setParameters(false, false);
        }
	notify();
    }

//-----------------------------------------------------------------------------------------
//	Write any extra samples at the end of the Process loop.
//-----------------------------------------------------------------------------------------

    public final void writeExtraSamples()
    {
	// Only the even pair of the current slot is written.
	if (mExtraSamples > 0)
        {
	    int nbuff = mFrameCount & mBufferMask;
	    mIOStream.writeSamplePair(mLsamples[nbuff], mRsamples[nbuff]);
        }
    }

//-----------------------------------------------------------------------------------------
//	Finish processing and break the connection to the controller.
//-----------------------------------------------------------------------------------------

    public final void finishProcess()
    {
	// In decimated mode the finished length is reported in full-rate samples, matching the count
	// given to the channels.
	if (mDecimated)
	    mDeNoise.finishProcessing(2 * mNumberOfFrames + mExtraSamples, 0, 0);
	else
	    mDeNoise.finishProcessing(mNumberOfFrames, 0, 0);
	mDeNoise = null;
    }

//-----------------------------------------------------------------------------------------
//	Get the clip frame rate.
//-----------------------------------------------------------------------------------------

    public final int getFrameRate()
    {
	return (mFrameRate);
    }

//-----------------------------------------------------------------------------------------
//	Get the first frame of the noise preview.
//-----------------------------------------------------------------------------------------

    public final int getPreviewStart()
    {
	return (mPreviewStart);
    }

//-----------------------------------------------------------------------------------------
//	Get the last frame of the noise preview.
//-----------------------------------------------------------------------------------------

    public final int getPreviewEnd()
    {
	return (mPreviewEnd);
    }

//-----------------------------------------------------------------------------------------
//	Get the first and last frames of the noise profile setting region.
//-----------------------------------------------------------------------------------------

    public final int getNoiseStart()
    {
	return (mNoiseStart);
    }

    public final int getNoiseEnd()
    {
	return (mNoiseEnd);
    }

//-----------------------------------------------------------------------------------------
//	Get the noise level of a given frequency band; bands from 15 up are extrapolated by a
//	polynomial fit to the lower bands.
//-----------------------------------------------------------------------------------------

    public final int getBandNoise(int nband)
    {
	// Bands 0..14 come straight from the controller. Every higher index returns the same value:
	// the polynomial fit extrapolated to half the sample rate.
	if (nband < 15)
	    return (mDeNoise.getBandNoise(nband));
	double sum;

// perform the polynomial fit

	int idx = 0;
	for (int m = 0 ; m < 5 ; m++)
        {
	    sum = 0.;
	    for (int k = 0 ; k < 15 ; k++)
		sum += mBmat[idx++] * mDeNoise.getBandNoise(k);
	    mBvec[m] = sum;
        }
	solve(mAmat, mBvec, 5);

// evaluate the polynomial at the band position of the upper frequency limit

	double ratio = 15. + Math.log(0.5 * mIOStream.getSampleRate()
					 / mDeNoise.getBandCentre(14)
					 / 1.5) / Math.log(1.5);
	// ratio is the fractional band position of half the sample rate, with band centres a factor
	// 1.5 apart and band 15 at 1.5 times the band 14 centre. For example, at 44100 Hz with a band
	// 14 centre of 9800 Hz, 22050/9800/1.5 = 1.5, so ratio = 16. The sum is then rounded half away
	// from zero.
	sum = 0.;
	double rn = 1.;
	for (int n = 0 ; n < 5 ; n++)
        {
	    sum += rn * mBvec[n];
	    rn *= ratio;
        }

// return the rounded integer value

	if (sum > 0.)
	    return ((int)(sum + 0.5));
	else
	    return ((int)(sum - 0.5));
    }

//-----------------------------------------------------------------------------------------
//	Export a sample value to the i/o buffer.
//-----------------------------------------------------------------------------------------

    public final void exportSample(int channel, int nframe, int data)
    {
	if (!mDecimated)
        {
	    int nbuf = nframe & mBufferMask;
	    if (channel == 0)
		mLsamples[nbuf] = data;
	    else
		mRsamples[nbuf] = data;
        }
	else
        {
	    // In decimated mode nframe counts full-rate samples: the slot is nframe / 2 and the parity
	    // picks the even or odd buffer. For example, nframe 7 goes to slot 3 of the odd buffers.
	    int nbuf = (nframe >> 1) & mBufferMask;
	    if ((nframe & 1) == 0)
            {
		if (channel == 0)
		    mLsamples[nbuf] = data;
		else
		    mRsamples[nbuf] = data;
            }
	    else
            {
		if (channel == 0)
		    mLoddSamples[nbuf] = data;
		else
		    mRoddSamples[nbuf] = data;
            }
        }
    }

//-----------------------------------------------------------------------------------------
//	Export a sample value to the preview buffer.
//-----------------------------------------------------------------------------------------

    public final void exportPreview(int channel, int nframe, int data)
    {
	// Negative frames fall before the start of the sound and are dropped.
	if (nframe < 0)
	    return;
	if (!mDecimated)
        {
	    int nbuf = nframe & mBufferMask;
	    if (channel == 0)
		mLpreview[nbuf] = data;
	    else
		mRpreview[nbuf] = data;
        }
	else
        {
	    int nbuf = (nframe >> 1) & mBufferMask;
	    if ((nframe & 1) == 0)
            {
		if (channel == 0)
		    mLpreview[nbuf] = data;
		else
		    mRpreview[nbuf] = data;
            }
	    else
            {
		if (channel == 0)
		    mLoddPreview[nbuf] = data;
		else
		    mRoddPreview[nbuf] = data;
            }
        }
    }

//-----------------------------------------------------------------------------------------
//	Analyze a frame and display its noise profile.
//-----------------------------------------------------------------------------------------

    public final void analyzeFrame(int nframe)
    {
	setParameters(false, false);

// process the frame

	mLeftChannel.analyzeFrame(nframe, mLpreview, mLoddPreview);
	if (mStereoProcess)
	    mRightChannel.analyzeFrame(nframe, mRpreview, mRoddPreview);
    }

//-----------------------------------------------------------------------------------------
//	Initialize for noise-profile estimation.
//-----------------------------------------------------------------------------------------

    public final void initSampleNoise()
    {
// determine the frame range for the noise profile

	mNoiseStart = mFrameCount + mSoundBarBase.getFirstSample() - mBufferLength;
	// Selection positions are offsets into the ring, whose oldest frame is mFrameCount -
	// mBufferLength.
	mNoiseEnd = mFrameCount + mSoundBarBase.getLastSample() - mBufferLength;

// adjust to block boundaries

	mNoiseStart = mWindowLength * (mNoiseStart / mWindowLength);
	// The start rounds down to a window multiple. The end rounds up to the next multiple even when
	// it is already aligned, then steps back so it never passes mFrameCount. For example, with L =
	// 256, start 1000 becomes 768 and end 1000 becomes 1024.
	mNoiseEnd = mWindowLength * (mNoiseEnd / mWindowLength + 1);
	while (mNoiseEnd > mFrameCount)
        {
	    mNoiseEnd -= mWindowLength;
        }

// make sure the end of the noise profile is not too close to the beginning

	mNoiseStart = Math.min(mNoiseStart, mNoiseEnd - 2 * mWindowLength);

// initialize the channels for sampling the noise profile

	mLeftChannel.initSampleNoise();
	if (mStereoProcess)
	    mRightChannel.initSampleNoise();
    }

//-----------------------------------------------------------------------------------------
//	Sample the noise profile between frames ns and ne.  If ne = mNoiseEnd, finish up and
//	set the noise profile.
//-----------------------------------------------------------------------------------------

    public final void sampleNoiseBlock(int ns, int ne)
    {
	if (!mProcessing)
	    return;

// set up the channels for sampling the noise

	int ndd = 0;
	int nbh;
	int outLeftSample;
	int outRightSample;
	int outOddLeftSample;
	int outOddRightSample;

	mLeftChannel.sampleNoiseBlock(ns);
	if (mStereoProcess)
	    mRightChannel.sampleNoiseBlock(ns);

// play the original samples of the block

	for (int n = ns ; n < ne ; n++)
        {
	    nbh = n & mBufferMask;
	    if (mDecimated)
            {
		outLeftSample = mLoriginal[nbh];
		outRightSample = mRoriginal[nbh];
		outOddLeftSample = mLoddOriginal[nbh];
		outOddRightSample = mRoddOriginal[nbh];
            }
	    else
            {
		outLeftSample = mLoriginal[nbh];
		outRightSample = mRoriginal[nbh];
		outOddLeftSample = 0;
		outOddRightSample = 0;
            }
	    ndd = loadAudioBuffer(ndd, outLeftSample, outRightSample, outOddLeftSample, outOddRightSample);
        }
	sendSoundBytesToLine(ndd);

// finish up if the noise profile estimation is done and Process is supposed to continue

	if (ne == mNoiseEnd && mProcessing)
        {

// get the noise levels from the channels

	    mLeftChannel.finishSampleNoise(mLeftVars);
	    if (mStereoProcess)
		mRightChannel.finishSampleNoise(mRightVars);

// set the noise profile

	    setNoiseProfile(true);
        }
    }

//-----------------------------------------------------------------------------------------
//	Initialize for noise reduction previewing.  The first frame of the selected interval
//	is aligned to a synthesis frame boundary, then the last frame of the interval is
//	found and aligned in the same way.
//-----------------------------------------------------------------------------------------

    public final void initPreview()
    {
// initialize to the pointer to the frame at the beginning of the interval

	int offset;
	int nlast;
	// Selection positions map onto frames the same way as in initSampleNoise.
	mPreviewStart = mFrameCount + mSoundBarBase.getFirstSample() - mBufferLength;

// align the preview start to a synthesis frame boundary

	if (mDecimated)
	    offset = Channel.getFFTLength() / 2 - 3 * mWindowLength;
	else
	    offset = Channel.getFFTLength() - 3 * mWindowLength;
	// The alignment applies to start + offset, so the start ends up congruent to -offset modulo L.
	// For example, with FFT 1024 and L 256 (offset 256), 1000 becomes 1256, then 1024, then 768.
	mPreviewStart += offset;
	mPreviewStart = mWindowLength * (mPreviewStart / mWindowLength);
	mPreviewStart -= offset;
	while (mPreviewStart < 0)
        {
	    mPreviewStart += mWindowLength;
        }
	nlast = mFrameCount + mSoundBarBase.getLastSample() - mBufferLength;
	// A selection ending within the filter length of the current frame is treated as running to
	// the current frame. mCommitToEnd then lets commitPreview hand the channel state over.
	if (nlast > mFrameCount - Channel.getFilterLength())
        {
	    nlast = mFrameCount;
	    mCommitToEnd = true;
        }
	else
        {
	    mCommitToEnd = false;
        }

// find the last frame with an initial synthesis frame less than nlast

	mPreviewEnd = mPreviewStart;
	// mPreviewEnd always stays mPreviewStart plus whole windows, so every later shift keeps both
	// ends aligned. The end is backed off until it is at least three windows before mFrameCount.
	while (mPreviewEnd + mWindowLength < nlast)
        {
	    mPreviewEnd += mWindowLength;
        }
	while (mPreviewEnd > mFrameCount - 3 * mWindowLength)
        {
	    mPreviewEnd -= mWindowLength;
        }

// make sure the end of the preview interval is not too close to its beginning

	mPreviewStart = Math.min(mPreviewStart, mPreviewEnd - 3 * mWindowLength);
	// After the min above the preview spans at least three windows. Shifting both ends keeps that
	// length while moving the start back to a non-negative frame.
	while (mPreviewStart < 0)
        {
	    mPreviewStart += mWindowLength;
	    mPreviewEnd += mWindowLength;
        }

// compute the input power spectrum for the preview frames

	setParameters(false, false);
	mLeftChannel.processPreview(true);
	if (mStereoProcess)
	    mRightChannel.processPreview(true);
    }

//-----------------------------------------------------------------------------------------
//	Run the noise previewing process and play frames nfirst to nlast.
//-----------------------------------------------------------------------------------------

    public final void playPreview(int nfirst, int nlast)
    {
	if (!mProcessing)
	    return;

// set up the channels for previewing

	int outLeftSample = 0;
	int outRightSample = 0;
	int outOddLeftSample = 0;
	int outOddRightSample = 0;
	int ndd = 0;

	setParameters(false, false);
	mLeftChannel.processPreview(false);
	if (mStereoProcess)
	    mRightChannel.processPreview(false);

// set the start of the sound output

	int outframe;
	// A range starting inside the first window is played from frame 0.
	if (nfirst < mWindowLength)
	    outframe = 0;
	else
	    outframe = nfirst;

// run preview

	mSoundSetting = mDeNoise.getSoundSetting();
	for (int n = outframe ; n < nlast ; n++)
        {
	    int nbh = n & mBufferMask;
	    if (mSoundSetting == 2)
            {
		if (!mDecimated)
                {
		    outLeftSample = mLoriginal[nbh];
		    outRightSample = mRoriginal[nbh];
                }
		else
                {
		    outLeftSample = mLoriginal[nbh];
		    outRightSample = mRoriginal[nbh];
		    outOddLeftSample = mLoddOriginal[nbh];
		    outOddRightSample = mRoddOriginal[nbh];
                }
            }
	    else if (mSoundSetting == 3)
            {
		if (!mDecimated)
                {
		    outLeftSample = mLpreview[nbh];
		    outRightSample = mRpreview[nbh];
                }
		else
                {
		    outLeftSample = mLpreview[nbh];
		    outRightSample = mRpreview[nbh];
		    outOddLeftSample = mLoddPreview[nbh];
		    outOddRightSample = mRoddPreview[nbh];
                }
            }
	    else if (mSoundSetting == 1)
            {
		if (!mDecimated)
                {
		    outLeftSample = mLoriginal[nbh] - mLpreview[nbh];
		    outRightSample = mRoriginal[nbh] - mRpreview[nbh];
                }
		else
                {
		    outLeftSample = mLoriginal[nbh] - mLpreview[nbh];
		    outRightSample = mRoriginal[nbh] - mRpreview[nbh];
		    outOddLeftSample = mLoddOriginal[nbh] - mLoddPreview[nbh];
		    outOddRightSample = mRoddOriginal[nbh] - mRoddPreview[nbh];
                }
            }
	    ndd = loadAudioBuffer(ndd, outLeftSample, outRightSample, outOddLeftSample, outOddRightSample);
        }
	sendSoundBytesToLine(ndd);

// set the noise profile when a preview is run with the noise track check box selected

	if (mDeNoise.getTrackNoise())
        {
	    mLeftChannel.getAutoNoiseLevels(mLeftVars);
	    if (mStereoProcess)
		mRightChannel.getAutoNoiseLevels(mRightVars);
	    setNoiseProfile(false);
        }
    }

//-----------------------------------------------------------------------------------------
//	Finish preview, with a smooth blend-in and blend-out.
//-----------------------------------------------------------------------------------------

    public final void finishPreview()
    {
	double oddRest = 0.0;
	double oddFrac =0.0;
	int n;
	double fraction;
	double fracRest;
	int ipw;

// make sure the preview window does not extend before the first sample processed

	int nstart = Math.max(mFrameCount - mBufferLength, 0);

// copy samples from the beginning of the processing interval up to the first preview
// window

	if (mPreviewStart > mWindowLength && mPreviewStart > nstart)
        {
	    // Frames before mFrameCount - mBufferLength are no longer in the ring, so copying starts
	    // no earlier than that.
	    int nwrap = nstart & mBufferMask;
	    for (n = nstart ; n < mPreviewStart ; n++)
	    {
		mLpreview[nwrap] = mLsamples[nwrap];
		if (mStereoProcess)
                {
		    mRpreview[nwrap] = mRsamples[nwrap];
                }
		if (mDecimated)
                {
		    mLoddPreview[nwrap] = mLoddSamples[nwrap];
		    if (mStereoProcess)
			mRoddPreview[nwrap] = mRoddSamples[nwrap];
                }
		nwrap++;
		nwrap &= mBufferMask;
	    }
        }

// blend the preview in from the sample buffer over the first window of the preview
// interval

	if (mPreviewStart > mWindowLength)
        {
	    // This crossfades into the preview over its first window. The preview weight follows the
	    // window from 0 toward 1 and the sample weight is its complement, so the weights always
	    // sum to 1. Results round half away from zero. A preview starting within the first window
	    // is used from its start without a fade.
	    int nwrap = mPreviewStart & mBufferMask;
	    for (int k = 0 ; k < mWindowLength ; k++)
	    {
		fraction = mEvenWindow[k];
		fracRest = 1.0 - fraction;
		if (mDecimated)
                {
		    oddFrac = mOddWindow[k];
		    oddRest = 1.0 - oddFrac;
                }
	        double outValue = 	fraction * mLpreview[nwrap] + fracRest * mLsamples[nwrap];
	        if (outValue > 0.0)
	    	    ipw = (int)(outValue + 0.5);
	        else
	    	    ipw = (int)(outValue - 0.5);
		mLpreview[nwrap] = ipw;
		outValue = fraction * mRpreview[nwrap] + fracRest * mRsamples[nwrap];
                if (outValue > 0.0)
		    ipw = (int)(outValue + 0.5);
                else
		    ipw = (int)(outValue - 0.5);
		mRpreview[nwrap] = ipw;
		if (mDecimated)
                {
	    	    outValue = oddFrac * mLoddPreview[nwrap]
                       + oddRest * mLoddSamples[nwrap];
                    if (outValue > 0.0)
			ipw = (int)(outValue + 0.5);
                    else
			ipw = (int)(outValue - 0.5);
		    mLoddPreview[nwrap] = ipw;
		    outValue = oddFrac * mRoddPreview[nwrap]
                       + oddRest * mRoddSamples[nwrap];
                    if (outValue > 0.0)
			ipw = (int)(outValue + 0.5);
                    else
			ipw = (int)(outValue - 0.5);
		    mRoddPreview[nwrap] = ipw;
                }
		nwrap++;
		nwrap &= mBufferMask;
	    }
        }

// if the preview does not extend to the current processing point, fade towards the
// sample buffer over the last window and copy the samples that follow the preview
// interval

	if (!mCommitToEnd)
        {
	    // This fades back over the window ending at mPreviewEnd, with the weights reversed so the
	    // ordinary output is fully restored by the end.
	    int nwrap = (mPreviewEnd - mWindowLength) & mBufferMask;
	    for (int k = 0 ; k < mWindowLength ; k++)
	    {
		fraction = mEvenWindow[k];
		fracRest = 1.0 - fraction;
		if (mDecimated)
		{
		    oddFrac = mOddWindow[k];
		    oddRest = 1.0 - oddFrac;
		}
		double outValue = fracRest * mLpreview[nwrap] + fraction * mLsamples[nwrap];
		if (outValue > 0.0)
		    ipw = (int)(outValue + 0.5);
		else
		    ipw = (int)(outValue - 0.5);
		mLpreview[nwrap] = ipw;

		outValue = fracRest * mRpreview[nwrap] + fraction * mRsamples[nwrap];
		if (outValue > 0.0)
		    ipw = (int)(outValue + 0.5);
		else
		    ipw = (int)(outValue - 0.5);
		mRpreview[nwrap] = ipw;

		if (mDecimated)
                {
		    outValue = oddRest * mLoddPreview[nwrap] + oddFrac * mLoddSamples[nwrap];
		    if (outValue > 0.0)
			ipw = (int)(outValue + 0.5);
		    else
			ipw = (int)(outValue - 0.5);
		    mLoddPreview[nwrap] = ipw;
		    outValue = oddRest * mRoddPreview[nwrap] + oddFrac * mRoddSamples[nwrap];
		    if (outValue > 0.0)
			ipw = (int)(outValue + 0.5);
		    else
			ipw = (int)(outValue - 0.5);
		    mRoddPreview[nwrap] = ipw;
                }
		nwrap++;
		nwrap &= mBufferMask;
	    }

// copy samples beyond the end of the preview interval

	    nwrap = mPreviewEnd;
	    // Frames after the preview keep the ordinary processed samples. This copy only runs when
	    // the preview does not reach the current frame.
	    for (n = mPreviewEnd ; n < mFrameCount ; n++)
	    {
		int nbuf = nwrap & mBufferMask;
		mLpreview[nbuf] = mLsamples[nbuf];
		if (mStereoProcess)
			mRpreview[nbuf] = mRsamples[nbuf];
		if (mDecimated)
		{
		    mLoddPreview[nbuf] = mLoddSamples[nbuf];
		    if (mStereoProcess)
			mRoddPreview[nbuf] = mRoddSamples[nbuf];
		}
		nwrap++;
            }
        }

// scroll to the start of the preview interval

	((Display) mDisplayBase).processScroll(mPreviewStart);
    }

//-----------------------------------------------------------------------------------------
//	Commit from preview buffer to the sample buffer.
//-----------------------------------------------------------------------------------------

    public final void commitPreview()
    {

// transfer samples from preview to the Process buffer

	for (int n = 0 ; n < mBufferLength ; n++)
        {
	    mLsamples[n] = mLpreview[n];
	    if (mStereoProcess)
		mRsamples[n] = mRpreview[n];
	    if (mDecimated)
            {
		mLoddSamples[n] = mLoddPreview[n];
		if (mStereoProcess)
		    mRoddSamples[n] = mRoddPreview[n];
            }
        }

// transfer channel data to the channels

	if (mCommitToEnd)
        {
	    // Channel state is handed over only when the preview reaches the current processing point.
	    // Otherwise the samples after the preview come from the ordinary run, copied in
	    // finishPreview.
	    mLeftChannel.commitPreview();
	    if (mStereoProcess)
		mRightChannel.commitPreview();
        }
    }

//-----------------------------------------------------------------------------------------
//	Set up the new settings parameters.
//-----------------------------------------------------------------------------------------

    public final void setParameters(boolean setGains, boolean autoTurned)
    {
// set the relative variances by interpolating the band noise levels

	if (setGains)
        {
	    // Band levels are in dB. Between band centres, converted to bins, they are interpolated
	    // linearly in dB and then turned into power by exp(x / 4.343), which equals 10^(x/10); for
	    // example, 10 dB gives 10. From bin 0 up to the band 0 centre both ends use the band 0
	    // level, so that stretch is flat. The last segment runs toward the bin count and ends at
	    // the extrapolated level from getBandNoise(15).
	    int lf = 0;
	    int hf = 0;
	    int interval = 0;
	    double wid = 0.0;
	    double vlow = 0.0;
	    double vhigh = getBandNoise(0);
	    for (int k = hf ; k <= Channel.getFFTLength2() ; k++)
            {
		if (k == hf)
                {
		    vlow = vhigh;

// initialize the next band

		    lf = hf;
		    if (interval == 15)
			hf = Channel.getBinCount();
		    else
			hf = Channel.getFFTLength() * getBandCentre(interval) / mIOStream.getSampleRate();
		    wid = hf - lf;
		    vhigh = getBandNoise(interval);
		    interval++;
                }

// interpolate within the band

		double noisy = (vlow * ((hf - k) / wid) + vhigh * ((k - lf) / wid));
		mRelVar[k] = Math.exp(noisy / 4.343);
            }
	    // The top bin gets the last band level that was fetched, replacing its interpolated value.
	    mRelVar[Channel.getFFTLength2()] = Math.exp(vhigh / 4.343);
        }

// set the new parameters

	if (mStereoProcess)
        {
	    mLeftChannel.setParameters(mDeNoise.getNoiseFloor(),
				       mDeNoise.getNoiseReduction(),
				       mDeNoise.getResidualFloor(),
				       mDeNoise.getBalance(),
				       mDeNoise.getTrackNoise(),
				       mDeNoise.getTrackResidual(),
				       setGains,
				       autoTurned);
	    // The right channel receives the balance negated, so one setting moves the two channels in
	    // opposite directions. Mono passes 0.
	    mRightChannel.setParameters(mDeNoise.getNoiseFloor(),
					mDeNoise.getNoiseReduction(),
					mDeNoise.getResidualFloor(),
					-mDeNoise.getBalance(),
					mDeNoise.getTrackNoise(),
					mDeNoise.getTrackResidual(),
					setGains,
					autoTurned);
        }
	else
        {
	    mLeftChannel.setParameters(mDeNoise.getNoiseFloor(),
				       mDeNoise.getNoiseReduction(),
				       mDeNoise.getResidualFloor(),
				       0,
				       mDeNoise.getTrackNoise(),
				       mDeNoise.getTrackResidual(),
				       setGains,
				       autoTurned);
        }
    }

//-----------------------------------------------------------------------------------------
//	Set the noise profile based on the levels returned by the channels.
//-----------------------------------------------------------------------------------------

    private void setNoiseProfile(boolean finetune)
    {
// average the channel levels and find the left/right balance

	int[] iband = new int[15];
	double[] vars = new double[15];
	double balance = 0.;
	double av = 0.;
	int ibalance;
	// In stereo, the profile is the mean of the two channels. The balance value is the mean
	// left-minus-right band difference, rounded half away from zero. Mono always reports a balance
	// of 0.
	if (mStereoProcess)
        {
	    for (int k = 0 ; k < 15 ; k++)
            {
		vars[k] = 0.5 * (mLeftVars[k] + mRightVars[k]);
		av = av + mLeftVars[k] - mRightVars[k];
            }
	    balance = av / 15.;
        }
	else
        {
	    for (int k = 0 ; k < 15 ; k++)
		vars[k] = mLeftVars[k];
        }
	if (balance > 0.)
	    ibalance = (int)(balance + 0.5);
	else
	    ibalance = (int)(balance - 0.5);

// smooth the profile with a polynomial fit

	if (finetune)
        {
	    int idx = 0;
	    double sum;
	    for (int m = 0 ; m < 5 ; m++)
            {
		sum = 0.;
		for (int k = 0 ; k < 15 ; k++)
		    sum += mBmat[idx++] * vars[k];
		mBvec[m] = sum;
            }
	    solve(mAmat, mBvec, 5);
	    idx = 0;
	    for (int k = 0 ; k < 15 ; k++)
            {
		sum = 0.;
		for (int m = 0 ; m < 5 ; m++)
		    sum += mCmat[idx++] * mBvec[m];
		vars[k] = sum;
            }
        }

// find the average level and offset the profile by it

	av = 0.0;
	for (int n = 0 ; n < 15 ; n++)
        {
	    av += vars[n];
	}
	// The cast truncates toward zero after subtracting 0.5; for example, a mean of 3.2 gives 2 and
	// a mean of -3.2 gives -3.
	double ave = (int)(av / 15. - 0.5);
	if (!finetune)
        {
	    // Outside fine-tuning, the offset is shifted so that band 7 comes out at the controller's
	    // current band 7 level, up to rounding. The clamp below can still change the offset.
	    double deltac = vars[7] - ave;
	    int ndeltac;
	    if (deltac > 0.0)
		ndeltac = (int)(deltac + 0.5);
	    else
		ndeltac = (int)(deltac - 0.5);
	    ave -= mDeNoise.getBandNoise(7) - ndeltac;
        }
	// The offset is forced down to -20 or below in steps of 1. The overall level (int)(ave + 2.5)
	// is therefore at most -17 (ave = -20 gives -17.5, which truncates to -17), and the band
	// levels rise by the same amount before the clamp to ±24.
	while (ave > - 20)
        {
	    ave -= 1.0;
        }
	for (int n = 0 ; n < 15 ; n++)
        {
	    vars[n] -= ave;
        }

// find the overall level and the band levels

	double dmax = ave + 2.5;
	for (int n = 0 ; n < 15 ; n++)
        {
	    if (vars[n] > 0.0)
		iband[n] = (int)(vars[n] + 0.5);
	    else
		iband[n] = (int)(vars[n] - .5);
	    iband[n] = Math.min(Math.max(iband[n], - 24),
				 24);
        }
	mDeNoise.setNewNoiseProfile((int)(dmax), iband, ibalance, finetune);
    }

//-----------------------------------------------------------------------------------------
//	Get the band center frequency for band ib, with ib = -1 being the bottom band.
//-----------------------------------------------------------------------------------------

    private int getBandCentre(int ib)
    {
	// Band -1 is placed one 1.5 step below band 0; for example, a band 0 centre of 150 Hz gives
	// 100 Hz.
	if (ib == -1)
	    return ((int)(mDeNoise.getBandCentre(0) / 1.5));
	else
	    return (mDeNoise.getBandCentre(ib));
    }

    /**
     * n == 15 gives the upper edge of band 14. Every edge is capped at half the sample rate.
     */
    private int getBandEdge(int n)
    {
	int frequency;

// set the edge frequencies ~sqrt(1.5) above and below the center frequencies

	if (n == 15)
	    frequency = (int)(mDeNoise.getBandCentre(14) * 1.224745);
	else
	    frequency = (int)(mDeNoise.getBandCentre(n) / 1.224745);
	return (Math.min(frequency, mIOStream.getSampleRate() / 2));
    }


///////////////////////////////////////////////////////////////////////////////////////////
//
//	Linear equation utilities (in-place LU factorization and solution).
//
///////////////////////////////////////////////////////////////////////////////////////////

    private void factor(double[] a, int n)
    {
	// This is an in-place LU factorization without pivoting of an n-by-n matrix stored as a[row +
	// col*n]. U stays on and above the diagonal, and the multipliers of the unit lower factor
	// replace the entries below it. Every pivot must be non-zero; the power-sum matrix above is
	// positive definite, so this holds in exact arithmetic.
	double div;
	int nrow;
	int ncol;
	int npiv;
	for (npiv = 0 ; npiv < n - 1 ; npiv++)
        {
	    for (nrow = npiv + 1 ; nrow < n ; nrow++)
            {
		div = a[nrow + npiv * n] / a[npiv + npiv * n];
		a[nrow + npiv * n] = div;
		for (ncol = npiv + 1 ; ncol < n ; ncol++)
		{
		    a[nrow + ncol * n] -= div * a[npiv + ncol * n];
		}
            }
        }
    }

    /**
     * Solves A x = b using the factors left by factor(). x holds b on entry and the solution on
     * return. The factors in a are not changed, so one factorization serves any number of solves.
     */
    private void solve(double[] a, double[] x, int n)
    {
// forward operations

	double sum;
	int npiv;
	int nrow;
	for (npiv = 0 ; npiv < n - 1 ; npiv++)
        {
	    for (nrow = npiv + 1 ; nrow < n ; nrow++)
            {
		sum = a[nrow + npiv * n];
		x[nrow] -= sum * x[npiv];
            }
        }

// backward operations

	x[n - 1] /= a[n * n - 1];
	for (nrow = n - 2 ; nrow >= 0 ; nrow--)
        {
	    sum = x[nrow];
	    for (int ncol = nrow + 1 ; ncol < n ; ncol++)
            {
		sum -= a[nrow + ncol * n] * x[ncol];
            }
	    x[nrow] = sum / a[nrow + nrow * n];
        }
    }
}
