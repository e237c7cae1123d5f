/*
 * Removes noise from one audio channel on its own thread. Each frame of input is windowed and sent
 * through a real FFT. processFrame derives a gain for each bin from a smoothed prior
 * signal-to-noise estimate, then clamps it against a masking threshold spread across Bark-like
 * bands. An inverse FFT and overlap-add rebuild the signal, and Process receives the result as
 * rounded samples. The same frame path also serves noise sampling, preview rendering and analysis
 * of edited samples. Frame geometry is held in statics that every constructor overwrites. The
 * expected call order is constructor, init, setParameters, then start, with the two Barriers
 * pacing each block.
 */
package denoise;

import selmeria.Alert;
import selmeria.Barrier;
import selmeria.Controller;
import selmeria.Strings;

public final class Channel extends Thread
{
    /**
     * Each getter returns a static that the most recent constructor set, so all channels see the
     * geometry of the last rate given. Before any Channel exists they return zero. getFloor stays
     * zero until init runs.
     */
    public static final int getFilterLength()
    {
        return sFilterLength;
    }

    public static final int getFrameAdvance()
    {
        return sFrameAdvance;
    }

    public static final int getProcessLength()
    {
        return sProcessLength;
    }

    public static final int getFFTLength()
    {
        return sFFTLength;
    }

    public static final int getFFTLength2()
    {
        return sFFTLength2;
    }

    public static final int getBinCount()
    {
        return sBinCount;
    }

    public static final double getFloor()
    {
        return sFloor;
    }

    /**
     * Derives frame geometry from the sample rate. At 44100 Hz the advance is 2*(44100/160) = 550,
     * the buffer is 4096 long, the FFT length is 2048 with 1025 bins, and the window is 1650 long.
     * At 96000 Hz the advance is 1200, the buffer is 8192, the FFT length is 4096 and the window
     * is 3600.
     */
    public Channel(DNController pParent, Process pProcess, int pChannel,
                   Barrier pBarrier1, Barrier pBarrier2,
                   int pSampleRate)
    {
        mProcess = pProcess;
        mChannel = pChannel;
        mBarrier1 = pBarrier1;
        mBarrier2 = pBarrier2;
        mSampleRate = pSampleRate;
        
        sSampleAdvance = 2 * (mSampleRate / 160);
        // At rates above 48000 the channel runs in dual-stream mode. Frames interleave one value
        // from mEvenOriginal with one from mOddOriginal, so the frame advance measured in source
        // positions is half the sample advance.
        if (mSampleRate <= 48000)
        {
            sBufferLength = 4096;
            sFilterLength = sBufferLength;
            sFrameAdvance = sSampleAdvance;
            mSingleStream = true;
        }
        else
        {
            sBufferLength = 8192;
            sFilterLength = sBufferLength / 2;
            sFrameAdvance = sSampleAdvance / 2;
            mSingleStream = false;
        }
        sBufferMask = sBufferLength - 1;
        sProcessLength = sBufferLength / 4;
        sFFTLength = sBufferLength / 2;
        sFFTLength2 = sFFTLength / 2;
        sBinCount = sFFTLength2 + 1;
        // A window three advances long lets every output sample collect exactly three overlapping
        // frames.
        mWindowLength = 3 * sSampleAdvance;
        
        // Any Error during allocation, such as running out of memory, shows an Alert and leaves
        // the arrays after the failing one null.
        try
        {
            mOutSamples = new double[sBufferLength];
            mPreviewSamples = new double[sBufferLength];
            mFFTData = new double[sFFTLength];
            mFFTTemp1 = new double[2 * sBinCount];
            mFFTTemp2 = new double[2 * sBinCount];
            mWindow = new double[mWindowLength];
            mPrior = new double[sBinCount];
            mMinAbsVar = new double[sBinCount];
            mBin2Band = new int[sBinCount];
            mPrior1 = new double[sBinCount];
            mPrior2 = new double[sBinCount];
            
            mNoiseBandNorm = new double[15];
            mNoiseBandAvr = new double[15];
            mNoiseBandAvi = new double[15];
            mNoiseBandVar = new double[15];
            
            mSFMresults = new double[3];
            // SFM_BLOCK_SIZE flags: the block ring indexed with mBlockCount & SFM_BLOCK_MASK.
            mSFMFailFlags = new boolean[SFM_BLOCK_SIZE];
            mNoiseBandAutoVar = new double[15];
            mNoiseBandSample = new double[15];
        }
        catch (Error err)
        {
            new Alert(pParent, Strings.getString(196) +
                               Strings.getString(197), false);
        }
    }

    /**
     * Drops every array and collaborator reference. It should run only after the thread has
     * finished, because every processing method dereferences these fields.
     */
    public final void dispose()
    {
        mBarrier1 = null;
        mBarrier2 = null;
        mEvenOriginal = null;
        mOddOriginal = null;

        mOutSamples = null;
        mPreviewSamples = null;
        mNoisyData = null;
        mCleanData = null;
        mGain = null;
        mAMT = null;
        mAbsVar = null;
        mFFTData = null;
        mFFTTemp1 = null;
        mFFTTemp2 = null;
        mWindow = null;
        mPrior = null;
        mRelVar = null;
        mMinAbsVar = null;
        mBin2Band = null;
        mBandExcit = null;
        mPriorBandExcit = null;
        mBandAlpha = null;
        mBandBeta = null;
        mBandAMT = null;
        mSpreadFunction = null;
        mPrior1 = null;
        mPriorBandExcit1 = null;
        mPrior2 = null;
        mPriorBandExcit2 = null;

        mNoiseBandNorm = null;
        mNoiseBandAvr = null;
        mNoiseBandAvi = null;
        mNoiseBandVar = null;

        mSFMresults = null;
        mSFMFailFlags = null;
        mNoiseBandAutoVar = null;
        mNoiseBandSample = null;
        mProcess = null;
    }

    /**
     * Binds the caller's shared arrays and builds the per-rate tables: bin-to-band map, spreading
     * matrix, band smoothing constants, window and level floors. mEvenOriginal's length must be a
     * power of two, because positions wrap with the mask length - 1. pNoiseBandEdge needs at least
     * 17 entries, with the band count at index 16.
     */
    public final void init(DNController pParent, int pFinalSample, double[] pRelVar, int[] pNoiseBandEdge,
                           int[] pEvenOriginal, int[] pOddOriginal,
                           double[] pNoisyData, double[] pCleanData, double[] pGain, double[] pAMT, double[] pAbsVar)
    {
        // Running sBufferLength past the final sample drains the output delay, so the last real
        // sample is still exported.
        mLoopTotal = pFinalSample + sBufferLength;
        mRelVar = pRelVar;
        mNoiseBandEdge = pNoiseBandEdge;
        mEvenOriginal = pEvenOriginal;
        mOddOriginal = pOddOriginal;
        mSuperBufferMask = mEvenOriginal.length - 1;
        mNoisyData = pNoisyData;
        mCleanData = pCleanData;
        mGain = pGain;
        mAMT = pAMT;
        mAbsVar = pAbsVar;
        mSampleCount = sSampleAdvance;
        mBlockCount = 0;
        // Starts two frame advances before zero, so the first analyzeFrame call at position 0
        // replays two frames.
        mLastAnalysisPosition = -2 * sFrameAdvance;
        mNoiseBandCount = mNoiseBandEdge[16];

// convert FFT bin to Bark band
        double xScale = mSampleRate / 17640.0;
        {
            double Bark;
            for (int i = 0; i <= sFFTLength2; i++)
            {
                // The bin frequency is scaled by xScale = rate/17640 and truncated to a band. At
                // 44100 Hz the scale is 2.5, and bin 1024 at 22050 Hz lies at about 24.7 Bark,
                // which gives band 61.
                Bark = xScale * freq2Bark(0.5 * i * mSampleRate / sFFTLength2);
                mBin2Band[i] = (int)Bark;
            }
        }
        int xCounter;
        try
        {
            // The top bin has the largest band index, so at 44100 Hz there are 62 bands.
            xCounter = mBin2Band[sFFTLength2];
            mNumberOfBands = xCounter + 1;
            mBandExcit = new double[mNumberOfBands];
            mPriorBandExcit = new double[mNumberOfBands];
            mBandAlpha = new double[mNumberOfBands];
            mBandBeta = new double[mNumberOfBands];
            mBandAMT = new double[mNumberOfBands];
            mPriorBandExcit1 = new double[mNumberOfBands];
            mPriorBandExcit2 = new double[mNumberOfBands];

            mSpreadFunction = new double[mNumberOfBands * mNumberOfBands];
        }
        catch (Error err)
        {
            new Alert(pParent, Strings.getString(196) +
                               Strings.getString(197), false);
        }
        double xBaseLow, xBaseHigh;
        {
            int xPosition = 0;
            // Row i of the matrix weights band j by xBaseHigh^(i-j) below i and by xBaseLow^(j-i)
            // above i. At 44100 Hz that is 0.398 per band downward and 0.1 per band upward.
            xBaseLow = Math.pow(0.1, 2.5 / xScale);
            xBaseHigh = Math.pow(0.1, 1.0 / xScale);
            for (xCounter = 0; xCounter < mNumberOfBands; xCounter++)
            {
                for (int xCounter2 = 0; xCounter2 < mNumberOfBands; xCounter2++)
                {
                    if (xCounter2 < xCounter)
                    {
                        mSpreadFunction[xPosition++] = Math.pow(xBaseHigh, xCounter - xCounter2);
                    }
                    else if (xCounter2 > xCounter)
                    {
                        mSpreadFunction[xPosition++] = Math.pow(xBaseLow, xCounter2 - xCounter);
                    }
                    else
                    {
                        mSpreadFunction[xPosition++] = 1.0;
                    }
                }
            }
        }
        int xCounter2;
        {
            for (xCounter = 0; xCounter < mNumberOfBands; xCounter++)
            {
                mBandExcit[xCounter] = 0.0;
                mPriorBandExcit[xCounter] = 0.0;
            }
            // These steps count bins per band and spread the counts, which gives each row's
            // response to unit power in every bin. That response is later divided out.
            for (xCounter = 0; xCounter <= sFFTLength2; xCounter++)
            {
                mBandExcit[mBin2Band[xCounter]]++;
            }
            int xPosition = 0;
            for (xCounter = 0; xCounter < mNumberOfBands; xCounter++)
            {
                for (xCounter2 = 0; xCounter2 < mNumberOfBands; xCounter2++)
                {
                    mPriorBandExcit[xCounter] += mSpreadFunction[xPosition++] * mBandExcit[xCounter2];
                }
                if (mChannel == 0)
                {
                    System.out.println(xCounter + " " + mBandExcit[xCounter] + " " +
                                       mPriorBandExcit[xCounter]);
                }
            }
            double xTemp1 = Math.pow(0.1, 2.5);
            double xTemp2 = Math.pow(0.1, 1.0);
            // Target offset for each band, clamped to between 0.1^2.5 and 0.1. At a scale of 2.5,
            // band 0 gets 0.1^1.45 ≈ 0.035 and band 40 gets 0.1^2.1.
            for (xCounter = 0; xCounter < mNumberOfBands; xCounter++)
            {
                if (xCounter < (int)(12.0 * xScale))
                {
                    mBandExcit[xCounter] = Math.pow(0.1, 1.45 + 0.1 * xCounter / xScale);
                }
                else
                {
                    mBandExcit[xCounter] = Math.pow(0.1, 2.5 - 0.2 * (xCounter / xScale - 14.0));
                }
                mBandExcit[xCounter] =
                    Math.min(Math.max(mBandExcit[xCounter], xTemp1), xTemp2);
            }
            xPosition = 0;
            for (xCounter = 0; xCounter < mNumberOfBands; xCounter++)
            {
                for (xCounter2 = 0; xCounter2 < mNumberOfBands; xCounter2++)
                {
                    // After this scaling, if every bin held clean power 1, band i's spread
                    // excitation would equal its target offset exactly.
                    mSpreadFunction[xPosition++] *= mBandExcit[xCounter] / mPriorBandExcit[xCounter];
                }
            }
        }
        {
            xCounter = 0;
            double xTimeScale = (double)sSampleAdvance / mSampleRate;
            for (int i = 0; i <= sFFTLength2; i++)
            {
                if (i == sFFTLength2 || mBin2Band[i] > xCounter)
                {
                    // When a bin opens a new band, this sets the release constant of the band just
                    // closed. (i-1)*rate/sFFTLength is integer arithmetic, and for i = 1 it is
                    // zero, so the quotient is infinite and the min picks 0.03. At 44100 Hz the
                    // low bands get alpha = exp(-0.01247/0.03) ≈ 0.66, and bin 1000 gets about
                    // exp(-0.01247/0.0081) ≈ 0.21.
                    double xTimeBase = Math.min(0.008 + 2.2 / ((i - 1) * mSampleRate / sFFTLength), 0.03);
                    mBandAlpha[xCounter] = Math.exp(-xTimeScale / xTimeBase);
                    mBandBeta[xCounter] = 1.0 - mBandAlpha[xCounter];
                    xCounter = mBin2Band[i];
                }
            }
        }
        {
            mFFTCount = 0;
            for (int i = 0; i <= sFFTLength2; i++)
            {
                // A prior of 0.02 is the starting a-priori ratio. analyzeFrame resets to the same
                // value when it jumps.
                mPrior[i] = 0.02;
            }
            for (int i = 0; i < sBufferLength; i++)
            {
                mOutSamples[i] = 0.0;
            }
            // The window is sin² scaled by sqrt(16/(9N)) and is applied both before the FFT and
            // after the inverse. With a hop of W/3, three sin⁴ products sum to 9/8. Combined with
            // the N/2 gain of the forward and inverse pair, 16/(9N)·N/2·9/8 gives unit gain.
            xBaseLow = Math.sqrt(16.0 / (9.0 * sFFTLength));
            xBaseHigh = 0.0;
            for (int i = 0; i < mWindowLength; i++)
            {
                double xValue = Math.sin(i * pi / mWindowLength);
                mWindow[i] = xValue * (xBaseLow * xValue);
                xBaseHigh += mWindow[i] * mWindow[i];
            }
            sWindowWeight = 0.5 * xBaseHigh;
        }
        {
            // Levels are reported as 4.343·ln(power/sFloor) − 100, so sFloor reads as −100,
            // sSampleFloor as −82 and sAutoFloor as −70.
            sFloor = 2.815E14 * Math.exp(-100.0 / 4.343) * sWindowWeight;
            sSampleFloor = sFloor * Math.exp(18.0 / 4.343);
            sAutoFloor = sFloor * Math.exp(30.0 / 4.343);
            sLogAutoFloor = Math.log(sAutoFloor);
            sSFMalpha = 0.05;
            for (int i = 0; i < SFM_BLOCK_SIZE; i++)
            {
                mSFMFailFlags[i] = false;
            }
            mSFMFailTotal = 0;
            // Seeds the failure ring from the shared threshold. At 0.8 the spacing is 5, so flags
            // 0, 5, …, 510 are set, which is 103 failures.
            int xSpacing = Math.max((int)(10.0 * (1.3 - sSFMthreshold)), 1);
            for (int i = 0; i < SFM_BLOCK_SIZE; i += xSpacing)
            {
                mSFMFailFlags[i] = true;
                mSFMFailTotal++;
            }
        }
    }

    public final void run()
    {
        synchronized (Channel.class)
        {
            // Each started channel halves the shared rate once. Two channels started after init
            // take it from 0.05 to 0.0125.
            sSFMalpha *= 0.5;
        }
        while (mSampleCount < mLoopTotal)
        {
            // Every block waits at the first barrier before processing and at the second after.
            // The second call passes true once the loop end is reached. Exceptions from a block
            // are discarded, and the loop goes on.
            mBarrier1.threadWaiting(false);
            int xTotal;
            try
            {
                xTotal = processSamples();
                if (mSingleStream)
                {
                    mProcess.noteProgress(mChannel, xTotal);
                }
                else
                {
                    // In dual-stream mode mSampleCount moves two per source position, so progress
                    // is halved.
                    mProcess.noteProgress(mChannel, xTotal / 2);
                }
            }
            catch (Exception err)
            {
            }
            if (mBarrier2 != null)
            {
                mBarrier2.threadWaiting(mSampleCount == mLoopTotal);
            }
        }
        if (mBarrier1 != null)
        {
            mBarrier1.threadWaiting(true);
        }
    }

    public final void terminate()
    {
        // Pushes the counter to the loop end, so run stops after the current block and signals
        // completion at both barriers.
        mSampleCount = mLoopTotal;
    }

    public final void setParameters(int pNF, int pNR, int pRF, int pBAL,
                                    boolean pTrackNoise, boolean pTrackResidual,
                                    boolean pTrackTurned, boolean pAutoTurned)
    {
        // The noise model is rebuilt only when a setting that feeds it changes. In residual mode
        // mLastNF is raised to at least pRF, so a later call with the same pNF still counts as a
        // change when pRF was larger.
        double xTemp = 0.0;
        boolean xTrackTurned = pTrackTurned;
        boolean xAutoTurned = pAutoTurned;
        if (pTrackNoise != mTrackNoise)
        {
            xTrackTurned = true;
            mTrackNoise = pTrackNoise;
            xAutoTurned |= mTrackNoise;
        }
        if (pNF != mLastNF || pBAL != mLastBAL || mTrackResidual != pTrackResidual)
        {
            xTrackTurned = true;
            mLastNF = pNF;
            mLastBAL = pBAL;
            mTrackResidual = pTrackResidual;
        }
        if (mTrackResidual)
        {
            mLastNF = Math.max(mLastNF, pRF);
        }
        // xTemp is pNF + pBAL/2, a level on the same scale as sFloor. With pNF 30 and pBAL 10 it
        // is 35, and xAbsFloor is sFloor·exp(135/4.343).
        xTemp = 0.5 * (2 * mLastNF + mLastBAL);
        double xAbsFloor = sFloor * Math.exp((100.0 + xTemp) / 4.343);
        if (xAutoTurned)
        {
            for (int i = 0; i < 15; i++)
            {
                // Seeds each of the 15 tracked band variances from Process's band level, 2 below
                // the absolute floor level.
                mNoiseBandAutoVar[i] = xAbsFloor * Math.exp((mProcess.getBandNoise(i) - 2.0) / 4.343);
            }
        }
        if (mTrackResidual)
        {
            if (xTrackTurned || pRF != mLastRF)
            {
                xTrackTurned = true;
                mLastRF = pRF;
                // In residual mode the reduction is whatever lies above pRF. With xTemp 35 and pRF
                // 20 that is 15, so mMaxGain = exp(15/8.686) ≈ 5.62.
                mLastNR = Math.max((int)xTemp - mLastRF, 0);
                mMaxGain = Math.exp(mLastNR / 8.686);
            }
        }
        else
        {
            if (xTrackTurned || pNR != mLastNR)
            {
                xTrackTurned = true;
                mLastNR = pNR;
                mLastRF = (int)xTemp - mLastNR;
                // Otherwise pNR is taken as given, and the derived residual is clamped to 20–80.
                mLastRF = Controller.limitValue(mLastRF, 20, 80);
                if (mLastNR == 26)
                {
                    mMaxGain = Math.exp(100.0 / 8.686);  // allow 100dB gain
                }
                else
                {
                    mMaxGain = Math.exp(mLastNR / 8.686);
                }
            }
        }
        if (xTrackTurned)
        {
            // Bins whose masking threshold falls below mMinAbsVar may be cut by up to mMaxGain.
            // With mMaxGain 5.62, that is one thirty-second of mAbsVar. mAbsVar never drops below
            // 1, which keeps the later ratios finite.
            double xRecip = 1.0 / (mMaxGain * mMaxGain);
            for (int i = 0; i <= sFFTLength2; i++)
            {
                mAbsVar[i] = Math.max(xAbsFloor * mRelVar[i], 1.0);
                mMinAbsVar[i] = xRecip * mAbsVar[i];
            }
        }
    }

    public final void initSampleNoise()
    {
        for (int i = 0; i < 15; i++)
        {
            mNoiseBandNorm[i] = 0.0;
            mNoiseBandAvr[i] = 0.0;
            mNoiseBandAvi[i] = 0.0;
            mNoiseBandVar[i] = 0.0;
        }
    }

    /**
     * Adds one windowed frame at pStart to running per-band sums for noise sampling. Call
     * initSampleNoise first and finishSampleNoise after the last block.
     */
    public final void sampleNoiseBlock(int pStart)
    {
        int xPosition;
        if (mSingleStream)
        {
            xPosition = pStart;
            for (int i = 0; i < mWindowLength; i++)
            {
                mFFTTemp1[i] = mWindow[i] * mEvenOriginal[xPosition++ & mSuperBufferMask];
            }
        }
        else
        {
            xPosition = 0;
            int xSource = pStart;
            for (int i = 0; i < mWindowLength / 2; i++)
            {
                mFFTTemp1[xPosition] = mWindow[xPosition++] * mEvenOriginal[xSource & mSuperBufferMask];
                mFFTTemp1[xPosition] = mWindow[xPosition++] * mOddOriginal[xSource++ & mSuperBufferMask];
            }
        }
        for (int i = mWindowLength; i < sFFTLength; i++)
        {
            mFFTTemp1[i] = 0.0;
        }
        RealFFT(mFFTTemp1, mFFTTemp2, sFFTLength);
        int xStart = mNoiseBandEdge[0];
        int xEnd = xStart;
        int xCounter = 0;
        int xPosition1 = 2 * xEnd;
        int xPosition2 = xPosition1 + 1;
        int xLimit = Math.min(sFFTLength2, mNoiseBandEdge[15]);
        int xCounter2 = 0;
        double xSumr = 0.0;
        double xSumi = 0.0;
        double xSum = 0.0;
        double xPower;
        // RealFFT packs the Nyquist real in slot 1. Moving it to slot sFFTLength and zeroing both
        // imaginary parts makes every bin from 0 to sFFTLength2 a plain (re, im) pair.
        mFFTTemp1[sFFTLength] = mFFTTemp1[1];
        mFFTTemp1[1] = 0.0;
        mFFTTemp1[sFFTLength + 1] = 0.0;
        for (int i = xEnd; i <= xLimit; i++)
        {
            // Band k covers bins from edge[k] up to edge[k+1]. Reaching an edge closes the
            // previous band, except on the first pass where xEnd equals xStart. The last band is
            // widened by one to include edge[15].
            if (i == xEnd && i < xLimit)
            {
                if (xEnd > xStart)
                {
                    mNoiseBandNorm[xCounter - 1] += xEnd - xStart;
                    mNoiseBandAvr[xCounter - 1] += xSumr;
                    mNoiseBandAvi[xCounter - 1] += xSumi;
                    mNoiseBandVar[xCounter - 1] += xSum;
                }
                xCounter++;
                xStart = xEnd;
                xEnd = mNoiseBandEdge[xCounter];
                if (xCounter == 15)
                {
                    xEnd++;
                }
                xSumr = 0.0;
                xSumi = 0.0;
                xSum = 0.0;
            }
            xSumr += mFFTTemp1[xPosition1];
            xSumi += mFFTTemp1[xPosition2];
            xPower = mFFTTemp1[xPosition1] * mFFTTemp1[xPosition1] +
                        mFFTTemp1[xPosition2] * mFFTTemp1[xPosition2];
            if (xPower > sSampleFloor)
            {
                xCounter2 = xCounter;
            }
            else
            {
                // Raises quiet bins to sSampleFloor, so near-silent bins cannot pull the band sums
                // toward zero.
                xPower = sSampleFloor;
            }
            mNoisyData[i] = xPower;
            xSum += xPower;
            xPosition1 += 2;
            xPosition2 += 2;
        }
        {
            // Closes the band still open. This requires edge[0] below the limit, otherwise no band
            // was opened and the index would be −1.
            mNoiseBandNorm[xCounter - 1] += xEnd - xStart;
            mNoiseBandAvr[xCounter - 1] += xSumr;
            mNoiseBandAvi[xCounter - 1] += xSumi;
            mNoiseBandVar[xCounter - 1] += xSum;
        }
    }

    public final void finishSampleNoise(double[] pNoiseLevels)
    {
        for (int i = 0; i < mNoiseBandCount; i++)
        {
            // Turns the sums into per-bin means, then into the variance E|X|² − |E X|², which is
            // stored both as the tracked variance and as a level. Bands with a zero bin count give
            // NaN.
            mNoiseBandAvr[i] /= mNoiseBandNorm[i];
            mNoiseBandAvi[i] /= mNoiseBandNorm[i];
            mNoiseBandVar[i] /= mNoiseBandNorm[i];
            mNoiseBandVar[i] -= mNoiseBandAvr[i] * mNoiseBandAvr[i] +
                                mNoiseBandAvi[i] * mNoiseBandAvi[i];
            mNoiseBandAutoVar[i] = mNoiseBandVar[i];
            pNoiseLevels[i] = 4.343 * Math.log(mNoiseBandVar[i] / sFloor) - 100.0;
        }
        if (mNoiseBandCount < 15)
        {
            // Bands past mNoiseBandCount repeat the last real band's level, so mNoiseBandCount
            // must be at least 1 here.
            for (int i = mNoiseBandCount; i < 15; i++)
            {
                pNoiseLevels[i] = pNoiseLevels[i - 1];
            }
        }
    }

    public final void getAutoNoiseLevels(double[] pNoiseLevels)
    {
        // Reports the tracked band variances on the same level scale. With no bands configured,
        // all 15 levels report −100.
        if (mNoiseBandCount > 0)
        {
            for (int i = 0; i < mNoiseBandCount; i++)
            {
                pNoiseLevels[i] = 4.343 * Math.log(mNoiseBandAutoVar[i] / sFloor) - 100.0;
            }
            if (mNoiseBandCount < 15)
            {
                for (int i = mNoiseBandCount; i < 15; i++)
                {
                    pNoiseLevels[i] = pNoiseLevels[i - 1];
                }
            }
        }
        else
        {
            for (int i = 0; i < 15; i++)
            {
                pNoiseLevels[i] = -100.0;
            }
        }
    }

    public final void analyzeFrame(int pPosition, int[] pEvenSamples, int[] pOddSamples)
    {
        // Snaps to a frame boundary and replays the original input up to it. At 44100 Hz, right
        // after init, position 2000 snaps to 1650, giving (1650+1100)/550 = 5 frames at −1100,
        // −550, 0, 550 and 1100.
        pPosition = sFrameAdvance * (pPosition / sFrameAdvance);
        pPosition = Math.max(pPosition, 0);
        int xFrames = (pPosition - mLastAnalysisPosition) / sFrameAdvance;
        if (xFrames == 0)
        {
            return;
        }
        // A backward jump, or a gap over 40 frames, makes the stored priors stale, so they restart
        // from silence.
        if (xFrames < 0 || xFrames > 40)
        {
            for (int i = 0; i < sBinCount; i++)
            {
                mPrior1[i] = 0.02;
            }
            for (int i = 0; i < mNumberOfBands; i++)
            {
                mPriorBandExcit1[i] = 0.0;
            }
        }
        if (xFrames < 0)
        {
            // Going backward replays from the start or over the last 40 frames, whichever is
            // fewer.
            xFrames = Math.min(pPosition / sFrameAdvance + 2, 40);
        }
        else
        {
            xFrames = Math.min(xFrames, 40);
        }
        mLastAnalysisPosition = pPosition;
        int xPosition;
        while (xFrames > 0)
        {
            if (mSingleStream)
            {
                xPosition = mLastAnalysisPosition - xFrames * sFrameAdvance;
                for (int i = 0; i < mWindowLength; i++)
                {
                    mFFTTemp1[i] = mWindow[i] * mEvenOriginal[xPosition++ & mSuperBufferMask];
                }
            }
            else
            {
                xPosition = 0;
                int xSource = mLastAnalysisPosition - xFrames * sFrameAdvance;
                for (int i = 0; i < mWindowLength / 2; i++)
                {
                    mFFTTemp1[xPosition] = mWindow[xPosition++] * mEvenOriginal[xSource & mSuperBufferMask];
                    mFFTTemp1[xPosition] = mWindow[xPosition++] * mOddOriginal[xSource++ & mSuperBufferMask];
                }
            }
            for (int i = mWindowLength; i < sFFTLength; i++)
            {
                mFFTTemp1[i] = 0.0;
            }
            xFrames--;
            RealFFT(mFFTTemp1, mFFTTemp2, sFFTLength);
            // Runs without noise tracking, so replay only advances mPrior1 and mPriorBandExcit1
            // and leaves the tracked variances alone.
            processFrame(mFFTTemp1, mPrior1, mPriorBandExcit1, false);
        }
        if (mSingleStream)
        {
            // The supplied samples are windowed at the same position as the last replayed frame.
            // mNoisyData still holds that frame's original power, so each gain is the
            // supplied-to-original amplitude ratio per bin.
            xPosition = mLastAnalysisPosition - sFrameAdvance;
            for (int i = 0; i < mWindowLength; i++)
            {
                mFFTTemp1[i] = mWindow[i] * pEvenSamples[xPosition++ & mSuperBufferMask];
            }
        }
        else
        {
            xPosition = 0;
            int xSource = mLastAnalysisPosition - sFrameAdvance;
            for (int i = 0; i < mWindowLength / 2; i++)
            {
                mFFTTemp1[xPosition] = mWindow[xPosition++] * pEvenSamples[xSource & mSuperBufferMask];
                mFFTTemp1[xPosition] = mWindow[xPosition++] * pOddSamples[xSource++ & mSuperBufferMask];
            }
        }
        for (int i = mWindowLength; i < sFFTLength; i++)
        {
            mFFTTemp1[i] = 0.0;
        }
        RealFFT(mFFTTemp1, mFFTTemp2, sFFTLength);
        mCleanData[0] = mFFTTemp1[0] * mFFTTemp1[0];
        mGain[0] = Math.sqrt(mCleanData[0] / mNoisyData[0]);
        xPosition = 2;
        int xCounter2 = 3;
        for (int i = 1; i < sFFTLength2; i++)
        {
            mCleanData[i] = mFFTTemp1[xPosition] * mFFTTemp1[xPosition] +
                            mFFTTemp1[xCounter2] * mFFTTemp1[xCounter2];
            mGain[i] = Math.sqrt(mCleanData[i] / mNoisyData[i]);
            xPosition += 2;
            xCounter2 += 2;
        }
        mCleanData[sFFTLength2] = mFFTTemp1[1] * mFFTTemp1[1];
        mGain[sFFTLength2] = Math.sqrt(mCleanData[sFFTLength2] / mNoisyData[sFFTLength2]);
    }

    public final void processPreview(boolean pRestart)
    {
        // A restart backs up three advances and runs three frames, so the first exported preview
        // sample has all three overlaps. It also starts from the analysis priors.
        int xFrames = 1;
        if (pRestart)
        {
            xFrames = 3;
            if (mSingleStream)
            {
                mPreviewPosition = mProcess.getPreviewStart() - 3 * sSampleAdvance;
            }
            else
            {
                mPreviewPosition = 2 * mProcess.getPreviewStart() - 3 * sSampleAdvance;
            }
            for (int i = 0; i < sBufferLength; i++)
            {
                mPreviewSamples[i] = 0.0;
            }
            for (int i = 0; i < sBinCount; i++)
            {
                mPrior2[i] = mPrior1[i];
            }
            for (int i = 0; i < mNumberOfBands; i++)
            {
                mPriorBandExcit2[i] = mPriorBandExcit1[i];
            }
        }
        while (xFrames-- > 0)
        {
            int xPosition;
            if (mSingleStream)
            {
                xPosition = mPreviewPosition;
                for (int i = 0; i < mWindowLength; i++)
                {
                    // Positions before the start of the source are treated as silence rather than
                    // wrapped.
                    if (xPosition < 0)
                    {
                        mFFTTemp1[i] = 0.0;
                    }
                    else
                    {
                        mFFTTemp1[i] = mWindow[i] * mEvenOriginal[xPosition & mSuperBufferMask];
                    }
                    xPosition++;
                }
            }
            else
            {
                xPosition = 0;
                int xSource = mPreviewPosition / 2;
                for (int i = 0; i < mWindowLength / 2; i++)
                {
                    mFFTTemp1[xPosition] = mWindow[xPosition++] * mEvenOriginal[xSource & mSuperBufferMask];
                    mFFTTemp1[xPosition] = mWindow[xPosition++] * mOddOriginal[xSource++ & mSuperBufferMask];
                }
            }
            for (int i = mWindowLength; i < sFFTLength; i++)
            {
                mFFTTemp1[i] = 0.0;
            }
            RealFFT(mFFTTemp1, mFFTTemp2, sFFTLength);
            processFrame(mFFTTemp1, mPrior2, mPriorBandExcit2, mTrackNoise);
            InvRealFFT(mFFTTemp1, mFFTTemp2, sFFTLength);
            xPosition = mPreviewPosition;
            for (int i = 0; i < mWindowLength; i++)
            {
                // Overlap-adds the filtered frame into the preview ring, then exports one advance
                // of samples.
                mPreviewSamples[xPosition++ & sBufferMask] += mWindow[i] *
                        mFFTTemp1[i];
            }
            for (int i = 0; i < sSampleAdvance; i++)
            {
                xPosition = mPreviewPosition & sBufferMask;
                // The slot a window length ahead is written by no live frame, since the ring is
                // longer than a window plus an advance. It may still hold a value from a previous
                // wrap, so it is zeroed before the next frame adds to it.
                int xClear = (mPreviewPosition + mWindowLength) & sBufferMask;
                int xOut;
                if (mPreviewSamples[xPosition] > 0.0)
                {
                    // Rounds half away from zero: 2.5 gives 3, −2.5 gives −3, and 0.0 gives 0.
                    xOut = (int)(mPreviewSamples[xPosition] + 0.5);
                }
                else
                {
                    xOut = (int)(mPreviewSamples[xPosition] - 0.5);
                }
                mProcess.exportPreview(mChannel, mPreviewPosition++, xOut);
                mPreviewSamples[xClear] = 0.0;
            }
        }
    }

    public final void commitPreview()
    {
        // Copies rendered preview output into the main output ring and makes the preview priors
        // the analysis priors. The next analysis or preview then carries on from the previewed
        // state.
        for (int i = mSampleCount - sBufferLength; i < mPreviewPosition +
                2 * sSampleAdvance; i++)
        {
            mOutSamples[i & sBufferMask] = mPreviewSamples[i & sBufferMask];
        }
        for (int i = 0; i < sBinCount; i++)
        {
            mPrior1[i] = mPrior2[i];
        }
        for (int i = 0; i < mNumberOfBands; i++)
        {
            mPriorBandExcit1[i] = mPriorBandExcit2[i];
        }
    }

    private int processSamples()
    {
        int xPosition;
        // mFFTCount climbs from −sSampleAdvance to zero. Each zero starts a new block: one frame
        // is filtered, then one advance of samples is exported.
        if (mFFTCount == 0)
        {
            mFFTCount = -sSampleAdvance;
            mBlockCount++;
            if (mTrackNoise)
            {
                // Clears this block's ring slot before processFrame, so the block can register at
                // most one fresh failure.
                xPosition = mBlockCount & SFM_BLOCK_MASK;
                if (mSFMFailFlags[xPosition])
                {
                    mSFMFailTotal--;
                }
                mSFMFailFlags[xPosition] = false;
                // Exponential move of the shared threshold toward 0.5 + total / 640. Zero failures
                // give 0.5, 128 give 0.7, and all 512 give 1.3. Both channels update it at once.
                synchronized (Channel.class)
                {
                    sSFMthreshold *= 1.0 - sSFMalpha;
                    sSFMthreshold += sSFMalpha * (0.5 + SFM_RECIP * mSFMFailTotal);
                }
            }
            if (mSingleStream)
            {
                // The frame read for this block lies sFFTLength behind the sample counter. The
                // first block, at count 550, reads from −1498, which wraps into the end of the
                // source ring.
                xPosition = mSampleCount - sFFTLength;
                for (int i = 0; i < mWindowLength; i++)
                {
                    mFFTData[i] = mWindow[i] * mEvenOriginal[xPosition++ & mSuperBufferMask];
                }
            }
            else
            {
                xPosition = 0;
                int xSource = (mSampleCount - sFFTLength) / 2;
                for (int i = 0; i < mWindowLength / 2; i++)
                {
                    mFFTData[xPosition] = mWindow[xPosition++] * mEvenOriginal[xSource & mSuperBufferMask];
                    mFFTData[xPosition] = mWindow[xPosition++] * mOddOriginal[xSource++ & mSuperBufferMask];
                }
            }
            for (int i = mWindowLength; i < sFFTLength; i++)
            {
                mFFTData[i] = 0.0;
            }
            RealFFT(mFFTData, mFFTTemp1, sFFTLength);
            processFrame(mFFTData, mPrior, mPriorBandExcit, mTrackNoise);
            InvRealFFT(mFFTData, mFFTTemp1, sFFTLength);
            xPosition = mSampleCount - sFFTLength;
            for (int i = 0; i < mWindowLength; i++)
            {
                // Overlap-adds into the output ring. Each slot is zeroed right after it is
                // exported, so the ring can be reused.
                mOutSamples[xPosition++ & sBufferMask] += mWindow[i] *
                        mFFTData[i];
            }
        }
        while (mSampleCount < mLoopTotal)
        {
            if (mSampleCount >= sBufferLength)
            {
                // Output is delayed by sBufferLength. Every frame that overlaps a sample is added
                // at a count no later than that sample's position plus sFFTLength, which is before
                // it is exported.
                xPosition = mSampleCount & sBufferMask;
                int xOut;
                if (mOutSamples[xPosition] > 0.0)
                {
                    xOut = (int)(mOutSamples[xPosition] + 0.5);
                }
                else
                {
                    xOut = (int)(mOutSamples[xPosition] - 0.5);
                }
                mProcess.exportSample(mChannel, mSampleCount - sBufferLength, xOut);
                mOutSamples[xPosition] = 0.0;
            }
            mSampleCount++;
            if (++mFFTCount == 0)
            {
                // Returns after one advance, so the barriers pace blocks one frame at a time.
                break;
            }
        }
        return mSampleCount;
    }

    private void processFrame(double[] pFFTData, double[] pPrior,
                              double[] pPriorBandExcit, boolean pTrackNoise)
    {
        double xTemp, xPower, xPrevious, xTemp2, xTemp3, xGain2;
        // Decision-directed estimate per bin, with γ = power/mAbsVar. ξ = 0.98·prior +
        // 0.02·max(γ−1, 0), w = ξ/(1+ξ), and the squared gain is w(w + (π/4)/γ). For prior 0.02
        // and γ 10: ξ ≈ 0.1996, w ≈ 0.166, the squared gain ≈ 0.0408, the gain ≈ 0.20 and the new
        // prior ≈ 0.41.
        xTemp = pFFTData[0] * pFFTData[0];
        xPower = mNoisyData[0] = xTemp;
        xPrevious = 0.98 * pPrior[0] + 0.02 * Math.max(xPower / mAbsVar[0] -
                                                       1.000, 0.0);
        xTemp2 = xPrevious / (1.0 + xPrevious);
        xTemp3 = xTemp2 * (xTemp2 + pi4 / Math.max(xPower / mAbsVar[0], 1e-06));
        pPrior[0] = xPower / mAbsVar[0] * xTemp3;
        mCleanData[0] = xTemp * xTemp3;
        mGain[0] = Math.sqrt(xTemp3);
        int xPosition = 2;
        int xCounter2 = 3;
        int xBin = 0;
        for (int i = 1; i < sFFTLength2; i++)
        {
            xTemp = pFFTData[xPosition] * pFFTData[xPosition] + pFFTData[xCounter2] *
                    pFFTData[xCounter2];
            // xBin ends as the highest bin whose power exceeds sSampleFloor. It decides how
            // many noise bands carry enough signal to sample.
            if (xTemp > sSampleFloor)
            {
                xBin = i;
            }
            xPower = mNoisyData[i] = xTemp;
            xPrevious = 0.98 * pPrior[i] + 0.02 * Math.max(xPower / mAbsVar[i] -
                                                           1.000, 0.0);
            xTemp2 = xPrevious / (1.0 + xPrevious);
            xTemp3 = xTemp2 * (xTemp2 + pi4 / Math.max(xPower / mAbsVar[i], 1e-06));
            pPrior[i] = xPower / mAbsVar[i] * xTemp3;
            mCleanData[i] = xTemp * xTemp3;
            mGain[i] = Math.sqrt(xTemp3);
            xPosition += 2;
            xCounter2 += 2;
        }
        xTemp = pFFTData[1] * pFFTData[1];
        if (xTemp > sSampleFloor)
        {
            xBin = sFFTLength2;
        }
        xPower = mNoisyData[sFFTLength2] = xTemp;
        xPrevious = 0.98 * pPrior[sFFTLength2] + 0.02 * Math.max(xPower / mAbsVar[sFFTLength2] -
                                                                 1.000, 0.0);
        xTemp2 = xPrevious / (1.0 + xPrevious);
        xTemp3 = xTemp2 * (xTemp2 + pi4 / Math.max(xPower / mAbsVar[sFFTLength2], 1e-06));
        pPrior[sFFTLength2] = xPower / mAbsVar[sFFTLength2] * xTemp3;
        mCleanData[sFFTLength2] = xTemp * xTemp3;
        mGain[sFFTLength2] = Math.sqrt(xTemp3);
        int xHighestBand;
        // When live power reaches the last two bins, all noise bands are in range. Otherwise the
        // highest band is the last edge that xBin passes by 10 percent; with edge 100, xBin must
        // exceed 110.
        if (xBin > sFFTLength2 - 2)
        {
            xBin = sBinCount;
            xHighestBand = mNoiseBandCount;
        }
        else
        {
            xHighestBand = 0;
            for (int i = 0; i <= mNoiseBandCount; i++)
            {
                if (xBin > 1.1 * mNoiseBandEdge[i])
                {
                    xHighestBand = i;
                }
            }
        }
        // Walks down from just below the highest live band, measuring flatness per band, and stops
        // at the first band that looks tonal. The walk factor grows by one per band, so loud bands
        // deeper in the walk stop it more easily.
        if (pTrackNoise && xHighestBand > mNoiseBandCount / 2)
        {
            xPosition = xCounter2 = Math.min(xBin, mNoiseBandEdge[xHighestBand]);
            int xLowestBand;
            int xWalkFactor = 3;
            for (xLowestBand = xHighestBand - 1; xLowestBand >= 0; xLowestBand--)
            {
                xBin = mNoiseBandEdge[xLowestBand];
                calculateSFM(xBin, xPosition);
                mNoiseBandSample[xLowestBand] = mSFMresults[0];
                if (mSFMresults[2] + 0.013 * xWalkFactor *
                    Math.max(0.0, mSFMresults[1] - 20.53) >= sSFMthreshold)
                {
                    break;
                }
                xPosition = xCounter2 = xBin;
                xWalkFactor++;
            }
            // If any bands passed as noise, the summed log ratio of sampled to tracked variance
            // nudges all 15 tracked variances by one common factor.
            if (xLowestBand < xHighestBand - 1)
            {
                xTemp = 0.0;
                for (int i = xHighestBand - 1; i > xLowestBand; i--)
                {
                    xTemp += Math.log(mNoiseBandSample[i] / mNoiseBandAutoVar[i]);
                }
                int xBandsBetween = xHighestBand - xLowestBand - 1;
                double xLimitUp, xLimitDown;
                // The allowed step grows with the number of bands that passed. With 4 bands the
                // factor stays within exp(−0.0048) to exp(0.0024).
                if (xBandsBetween < 5)
                {
                    xLimitDown = 0.0003 * xBandsBetween * xBandsBetween;
                }
                else
                {
                    xLimitDown = 0.0003 * (8 * xBandsBetween - 16);
                }
                if (xBandsBetween < 3)
                {
                    xLimitUp = 0.0002 * xBandsBetween * xBandsBetween;
                }
                else
                {
                    xLimitUp = 0.0002 * (4 * xBandsBetween - 4);
                }
                if (mTrackResidual)
                {
                    // In residual mode, a smaller gap between mLastNF and mLastRF allows less
                    // downward and more upward movement. At no gap, no downward movement is
                    // allowed.
                    if (mLastNF > mLastRF + 9)
                    {
                        xLimitDown *= 0.5;
                        xLimitUp *= 0.75;
                    }
                    else if (mLastNF > mLastRF + 6)
                    {
                        xLimitDown *= 0.4;
                        xLimitUp *= 1.0;
                    }
                    else if (mLastNF > mLastRF + 4)
                    {
                        xLimitDown *= 0.3;
                        xLimitUp *= 1.3;
                    }
                    else if (mLastNF > mLastRF + 2)
                    {
                        xLimitDown *= 0.2;
                        xLimitUp *= 1.6;
                    }
                    else if (mLastNF > mLastRF)
                    {
                        xLimitDown *= 0.1;
                        xLimitUp *= 2.0;
                    }
                    else
                    {
                        xLimitDown = 0.0;
                        xLimitUp *= 2.5;
                    }
                }
                xGain2 = Math.exp(Math.min(Math.max(xTemp, -xLimitDown), xLimitUp));
                for (int i = 0; i < 15; i++)
                {
                    mNoiseBandAutoVar[i] *= xGain2;
                }
            }
            else if (mSFMresults[2] >= sSFMthreshold && !mSFMFailFlags[mBlockCount & SFM_BLOCK_MASK])
            {
                // A preview renders frames again without a new block: each block counts once.
                mSFMFailFlags[mBlockCount & SFM_BLOCK_MASK] = true;
                mSFMFailTotal++;
            }
        }
        for (int i = 0; i < mNumberOfBands; i++)
        {
            mBandExcit[i] = 0.0;
            mBandAMT[i] = 0.0;
        }
        // Sums the clean power per band.
        for (int i = 0; i < sBinCount; i++)
        {
            mBandExcit[mBin2Band[i]] += mCleanData[i];
        }
        for (int i = 0; i < mNumberOfBands; i++)
        {
            // Max(E, αE + βP) equals E + β·max(P−E, 0). Rises pass at once, while falls release
            // toward the prior: with β 0.34, E 1 and P 10 the result is 4.06.
            mBandExcit[i] = Math.max(mBandExcit[i], mBandAlpha[i] * mBandExcit[i] +
                                     mBandBeta[i] * pPriorBandExcit[i]);
            pPriorBandExcit[i] = mBandExcit[i];
        }
        {
            int xPosition1 = 0;
            for (int i = 0; i < mNumberOfBands; i++)
            {
                for (int j = 0; j < mNumberOfBands; j++)
                {
                    mBandAMT[i] += mSpreadFunction[xPosition1++] * mBandExcit[j];
                }
            }
        }
        for (int i = 0; i < sBinCount; i++)
        {
            mAMT[i] = mBandAMT[mBin2Band[i]];
        }
        double xGainLimit;
        // Bins whose spread masking threshold exceeds the noise estimate keep a gain of 1. Between
        // the two levels the limit is sqrt(mAbsVar/mAMT), which is at least 1. Below the lower
        // level the limit is mMaxGain.
        if (mAMT[0] > mAbsVar[0])
        {
            mGain[0] = 1.0;
        }
        else if (mAMT[0] > mMinAbsVar[0])
        {
            xGainLimit = Math.sqrt(mAbsVar[0] / mAMT[0]);
            mGain[0] = limitGain(mGain[0], xGainLimit);
        }
        else
        {
            mGain[0] = limitGain(mGain[0], mMaxGain);
        }
        if (mAMT[sFFTLength2] > mAbsVar[sFFTLength2])
        {
            mGain[sFFTLength2] = 1.0;
        }
        else if (mAMT[sFFTLength2] > mMinAbsVar[sFFTLength2])
        {
            xGainLimit = Math.sqrt(mAbsVar[sFFTLength2] / mAMT[sFFTLength2]);
            mGain[sFFTLength2] = limitGain(mGain[sFFTLength2], xGainLimit);
        }
        else
        {
            mGain[sFFTLength2] = limitGain(mGain[sFFTLength2], mMaxGain);
        }
        for (int i = 1; i < sFFTLength2; i++)
        {
            if (mAMT[i] > mAbsVar[i])
            {
                mGain[i] = 1.0;
            }
            else if (mAMT[i] > mMinAbsVar[i])
            {
                xGainLimit = Math.sqrt(mAbsVar[i] / mAMT[i]);
                mGain[i] = limitGain(mGain[i], xGainLimit);
            }
            else
            {
                mGain[i] = limitGain(mGain[i], mMaxGain);
            }
        }
        // Applies the final gains to the spectrum in place, with slots 0 and 1 holding the real DC
        // and Nyquist values. mCleanData is recomputed for the next frame's band excitation.
        xPrevious = mGain[0];
        mCleanData[0] = xPrevious * xPrevious * mNoisyData[0];
        pFFTData[0] *= xPrevious;
        xPrevious = mGain[sFFTLength2];
        mCleanData[sFFTLength2] = xPrevious * xPrevious * mNoisyData[sFFTLength2];
        pFFTData[1] *= xPrevious;
        xPosition = 2;
        for (int i = 1; i < sFFTLength2; i++)
        {
            xPrevious = mGain[i];
            mCleanData[i] = xPrevious * xPrevious * mNoisyData[i];
            pFFTData[xPosition++] *= xPrevious;
            pFFTData[xPosition++] *= xPrevious;
        }
    }

    /**
     * For pLimit above 1 the result rises with pGain: from 1/pLimit at 0, through 1 at 1, toward
     * pLimit for large pGain. With pLimit 5.62, pGain 0.2 maps to 1.724/5.42 ≈ 0.318. With pLimit
     * 1 every input maps to 1.
     */
    private double limitGain(double pGain, double pLimit)
    {

        if (pGain > 1.0)
        {
            return (pLimit * pGain - 1.0) / (pLimit + pGain - 2.0);
        }
        else if (pGain < 1.0)
        {
            return (pLimit * pGain - 2.0 * pGain + 1.0) / (pLimit - pGain);
        }
        else
        {
            return 1.0;
        }
    }

    /**
     * 1000 Hz gives 13·atan(0.76) + 3.5·atan(0.0178) ≈ 8.45 + 0.06 = 8.51.
     */
    private double freq2Bark(double pFrequency)
    {
        double xValue = pFrequency / 7500.0;
        return 13.0 * Math.atan(0.00076 * pFrequency) + 3.5 * Math.atan(xValue * xValue);
    }

    /**
     * Fills mSFMresults for bins pStartBin up to pEndBin, counting only bins above sSampleFloor.
     * Slot 0 is the mean power, slot 1 its log, and slot 2 the log of the arithmetic mean minus
     * the mean log, which is 0 for a flat band and larger as the band gets peakier.
     */
    private void calculateSFM(int pStartBin, int pEndBin)
    {
        int xOffset = 0;
        int xCount = 0;
        double xMean = 0.0;
        double xGeoMean = 1.0;

        for (int i = pStartBin; i < pEndBin; i++)
        {
            if (mNoisyData[i] > sSampleFloor)
            {
                xCount++;
                xMean += mNoisyData[i];
                xGeoMean *= mNoisyData[i];
                // Keeps the running product in range. Each 1.0e+100 rescale is put back through
                // the offset as 230.2585, the natural log of 1.0e+100.
                if (xGeoMean > 1.0e+100)
                {
                    xGeoMean *= 1.0e-100;
                    xOffset++;
                }
                else if (xGeoMean < 1.0e-100)
                {
                    xGeoMean *= 1.0e+100;
                    xOffset--;
                }
            }
        }

        if (xCount > 1)
        {
            xMean /= xCount;
            mSFMresults[0] = xMean;
            xGeoMean = (Math.log(xGeoMean) + 230.2585 * xOffset) / xCount;
            xMean = Math.log(xMean);
            mSFMresults[1] = xMean;
            mSFMresults[2] = xMean - xGeoMean;
        }
        else
        {
            // With fewer than two live bins, slot 2 equals the threshold. The walk's stop test
            // then passes, so such a band ends the walk.
            mSFMresults[0] = sAutoFloor;
            mSFMresults[1] = mSFMresults[2] = sSFMthreshold;
        }
    }

    /**
     * Real FFT of pN samples through a complex FFT of pN/2 interleaved pairs, using pIm as
     * scratch. On return, pRe holds the DC value in slot 0, the Nyquist value in slot 1, and (re,
     * im) pairs for bins 1 to pN/2−1.
     */
    private void RealFFT(double[] pRe, double[] pIm, int pN)
    {
        double xTheta, xSinTheta, xSinTheta2, xCosTheta;
        double xTemp1, xTemp2, xPrevious, xTemp3, xTemp4;
        int xMirror, xCounter, xCounter2;

        ComplexFFT(pRe, pIm, pN / 2, FORWARD);

        // xCosTheta is cosθ − 1, written as −2sin²(θ/2). The twiddle then advances by rotation
        // each step without losing precision near 1.
        xTheta = 2.0 * pi / pN;
        xSinTheta2 = Math.sin(0.5 * xTheta);
        xCosTheta = -2.0 * xSinTheta2 * xSinTheta2;
        xSinTheta = Math.sin(xTheta);
        xTemp1 = 1.0 + xCosTheta;
        xTemp2 = xSinTheta;
        xMirror = pN + 1;
        xCounter2 = 0;
        // Pairs bin k with its mirror pN/2−k. The last pass, at xCounter2 = pN/2, meets itself in
        // the middle.
        while (xCounter2 < pN / 2)
        {
            xCounter2 += 2;
            xCounter = xCounter2 + 1;
            xCounter = xMirror - xCounter;
            xPrevious = 0.5 * (pRe[xCounter2] + pRe[xCounter]);
            xTemp3 = 0.5 * (pRe[xCounter2 + 1] - pRe[xCounter + 1]);
            xTemp4 = 0.5 * (pRe[xCounter2 + 1] + pRe[xCounter + 1]);
            xSinTheta2 = 0.5 * (pRe[xCounter] - pRe[xCounter2]);
            pRe[xCounter2] = xPrevious + xTemp1 * xTemp4 + xTemp2 * xSinTheta2;
            pRe[xCounter2 + 1] = xTemp3 + xTemp1 * xSinTheta2 - xTemp2 * xTemp4;
            pRe[xCounter] = xPrevious - xTemp1 * xTemp4 - xTemp2 * xSinTheta2;
            pRe[xCounter + 1] = -xTemp3 + xTemp1 * xSinTheta2 - xTemp2 * xTemp4;
            xPrevious = xTemp1;
            xTemp1 += xTemp1 * xCosTheta - xTemp2 * xSinTheta;
            xTemp2 += xTemp2 * xCosTheta + xPrevious * xSinTheta;
        }
        xPrevious = pRe[0];
        pRe[0] = xPrevious + pRe[1];
        pRe[1] = xPrevious - pRe[1];
    }

    /**
     * Reverses RealFFT. The result is the original samples times pN/2, and the window scale in
     * init cancels that factor.
     */
    private void InvRealFFT(double[] pRe, double[] pIm, int pN)
    {
        double xTheta, xSinTheta, xSinTheta2, xCosTheta;
        double xTemp1, xTemp2, xPrevious, xTemp3, xTemp4;

        xTheta = 2.0 * pi / pN;
        xSinTheta2 = Math.sin(0.5 * xTheta);
        xCosTheta = -2.0 * xSinTheta2 * xSinTheta2;
        xSinTheta = Math.sin(xTheta);
        xTemp1 = 1.0 + xCosTheta;
        xTemp2 = xSinTheta;
        int xMirror = pN + 1;
        int xCounter2 = 0;
        while (xCounter2 < pN / 2)
        {
            xCounter2 += 2;
            int xCounter = xCounter2 + 1;
            xCounter = xMirror - xCounter;
            xPrevious = 0.5 * (pRe[xCounter2] + pRe[xCounter]);
            xTemp3 = 0.5 * (pRe[xCounter2 + 1] - pRe[xCounter + 1]);
            xSinTheta2 = 0.5 * (pRe[xCounter2] - pRe[xCounter]);
            xTemp4 = 0.5 * (pRe[xCounter2 + 1] + pRe[xCounter + 1]);
            pRe[xCounter2] = xPrevious - xTemp1 * xTemp4 - xTemp2 * xSinTheta2;
            pRe[xCounter2 + 1] = xTemp3 + xTemp1 * xSinTheta2 - xTemp2 * xTemp4;
            pRe[xCounter] = xPrevious + xTemp1 * xTemp4 + xTemp2 * xSinTheta2;
            pRe[xCounter + 1] = -xTemp3 + xTemp1 * xSinTheta2 - xTemp2 * xTemp4;
            xPrevious = xTemp1;
            xTemp1 += xTemp1 * xCosTheta - xTemp2 * xSinTheta;
            xTemp2 += xTemp2 * xCosTheta + xPrevious * xSinTheta;
        }
        xPrevious = pRe[0];
        pRe[0] = 0.5 * (xPrevious + pRe[1]);
        pRe[1] = 0.5 * (xPrevious - pRe[1]);

        ComplexFFT(pRe, pIm, pN / 2, INVERSE);
    }

    /**
     * In-place complex FFT of pN interleaved values, where pN must be a power of two. pSign gives
     * the twiddle direction.
     */
    private void ComplexFFT(double[] pReIm, double[] pReIm2, int pN, int pSign)
    {

        for (int i = pN, j = 0; i > 2; i /= 4)
        {
            j++;
        }

        // Each span from pN down, divided by 4, is a pass, and spans above 4 are reordered by
        // ping-ponging between the two arrays. For pN 1024 that is 5 passes and 4 sorts, ending in
        // pReIm. For pN 2048 it is 6 passes and 5 sorts, which end in pReIm2.
        int xPasses = 0;
        int xSpan = pN;
        for (; xSpan > 1; xSpan /= 4)
        {
            if (xSpan > 4)
            {
                if ((xPasses & 1) == 0)
                {
                    FFTSort(pReIm, pReIm2, pN, xSpan);
                }
                else
                {
                    FFTSort(pReIm2, pReIm, pN, xSpan);
                }
            }
            xPasses++;
        }

        // An even pass count means an odd number of sorts, so the data are copied back into pReIm.
        if ((xPasses & 1) == 0)
        {
            for (int i = 0; i < 2 * pN; i++)
            {
                pReIm[i] = pReIm2[i];
            }
        }

        for (int i = 0; i < xPasses; i++)
        {
            // xSpan ends at 0 when pN is twice a power of four, and that case starts with one
            // radix-2 stage. Radix-4 stages then grow the span by 4: for pN 2048 the spans are 2,
            // 8, 32, 128, 512 and 2048.
            if (xSpan == 0)
            {
                xSpan = 2;
                ComplexDLA(pReIm, pN, xSpan, 2, pSign);
            }
            else
            {
                xSpan *= 4;
                ComplexDLA(pReIm, pN, xSpan, 4, pSign);
            }
        }
    }

    /**
     * Within each span of pA complex values, gathers every fourth value into four consecutive
     * quarter-spans. The input index steps 8 doubles per copy, then rewinds to the next phase.
     */
    private void FFTSort(double[] pIn, double[] pOut, int pN, int pA)
    {
        int xVertical = pN / pA;
        int xHorizontal = pA / 4;
        int xOutTop = 0;
        int xInTop = 0;
        int i, j, k;
        for (i = 0; i < xVertical; i++)
        {
            for (j = 0; j < 4; j++)
            {
                for (k = 0; k < xHorizontal; k++)
                {
                    pOut[xOutTop++] = pIn[xInTop++];
                    pOut[xOutTop++] = pIn[xInTop];
                    xInTop += 7;
                }
                xInTop -= 2 * pA - 2;
            }
            xInTop += 2 * pA - 8;
        }
    }

    /**
     * One butterfly stage: groups of pA complex values, each split into pL legs xFrame apart.
     * Twiddles step through the legs by rotation.
     */
    private void ComplexDLA(double[] pArray, int pN, int pA, int pL, int pSign)
    {
        int xFrame = pA / pL;
        int xIDist = 2 * pA;
        int xJDist = 2 * xFrame;
        int xIDist2 = 2 * pN;
        double xPrevious;
        double xSinTheta2, xCosTheta, xSinTheta;
        double xAlphaC, xAlphaS;

        if (pL == 2)
        {
            xSinTheta2 = Math.sin(pSign * pi / pA);
            xCosTheta = -2.0 * xSinTheta2 * xSinTheta2;
            xSinTheta = Math.sin(2.0 * pSign * pi / pA);
            xAlphaC = 1.0;
            xAlphaS = 0.0;
            for (int xI = 0; xI < xJDist; xI += 2)
            {
                for (int xK = 0; xK < xIDist2; xK += xIDist)
                {
                    int xRe0 = xI + xK;
                    int xIm0 = xRe0 + 1;
                    int xRe1 = xRe0 + xJDist;
                    int xIm1 = xRe1 + 1;
                    double x1 = pArray[xRe0];
                    double x2 = pArray[xIm0];
                    double xtemp2 = xAlphaC * pArray[xRe1] - xAlphaS * pArray[xIm1];
                    double xtemp3 = xAlphaS * pArray[xRe1] + xAlphaC * pArray[xIm1];
                    pArray[xRe0] = x1 + xtemp2;
                    pArray[xIm0] = x2 + xtemp3;
                    pArray[xRe1] = x1 - xtemp2;
                    pArray[xIm1] = x2 - xtemp3;
                }
                xPrevious = xAlphaC;
                xAlphaC += xAlphaC * xCosTheta - xAlphaS * xSinTheta;
                xAlphaS += xAlphaS * xCosTheta + xPrevious * xSinTheta;
            }
        }
        else if (pL == 4)
        {
            // first, second and third power twiddle factors, advanced by recurrence
            xSinTheta2 = Math.sin(pSign * pi / pA);
            xCosTheta = -2.0 * xSinTheta2 * xSinTheta2;
            xSinTheta = Math.sin(2.0 * pSign * pi / pA);
            xAlphaC = 1.0;
            xAlphaS = 0.0;
            xSinTheta2 = Math.sin(2.0 * pSign * pi / pA);
            double xBetaC = -2.0 * xSinTheta2 * xSinTheta2;
            double xBetaS = Math.sin(4.0 * pSign * pi / pA);
            double xGammaC = 1.0;
            double xGammaS = 0.0;
            xSinTheta2 = Math.sin(3.0 * pSign * pi / pA);
            double xDeltaC = -2.0 * xSinTheta2 * xSinTheta2;
            double xDeltaS = Math.sin(6.0 * pSign * pi / pA);
            double xCurCos = 1.0;
            double xCurSin = 0.0;
            for (int xI = 0; xI < xJDist; xI += 2)
            {
                for (int xK = 0; xK < xIDist2; xK += xIDist)
                {
                    int xRe0 = xI + xK;
                    int xIm0 = xRe0 + 1;
                    int xRe1 = xRe0 + xJDist;
                    int xRe2 = xRe1 + xJDist;
                    int xRe3 = xRe2 + xJDist;
                    int xIm1 = xRe1 + 1;
                    int xIm2 = xRe2 + 1;
                    int xIm3 = xRe3 + 1;
                    double x1 = pArray[xRe0];
                    double x2 = pArray[xIm0];
                    double xtemp2 = xAlphaC * pArray[xRe1] - xAlphaS * pArray[xIm1];
                    double xtemp3 = xAlphaS * pArray[xRe1] + xAlphaC * pArray[xIm1];
                    double xtemp4 = xGammaC * pArray[xRe2] - xGammaS * pArray[xIm2];
                    double xtemp5 = xGammaS * pArray[xRe2] + xGammaC * pArray[xIm2];
                    double x3 = xCurCos * pArray[xRe3] - xCurSin * pArray[xIm3];
                    double x4 = xCurSin * pArray[xRe3] + xCurCos * pArray[xIm3];
                    pArray[xRe0] = x1 + xtemp2 + xtemp4 + x3;
                    pArray[xIm0] = x2 + xtemp3 + xtemp5 + x4;
                    pArray[xRe2] = x1 - xtemp2 + xtemp4 - x3;
                    pArray[xIm2] = x2 - xtemp3 + xtemp5 - x4;
                    // The ±i rotation of the radix-4 butterfly follows the transform direction.
                    if (pSign > 0)
                    {
                        pArray[xRe1] = x1 - xtemp3 - xtemp4 + x4;
                        pArray[xIm1] = x2 + xtemp2 - xtemp5 - x3;
                        pArray[xRe3] = x1 + xtemp3 - xtemp4 - x4;
                        pArray[xIm3] = x2 - xtemp2 - xtemp5 + x3;
                    }
                    else
                    {
                        pArray[xRe1] = x1 + xtemp3 - xtemp4 - x4;
                        pArray[xIm1] = x2 - xtemp2 - xtemp5 + x3;
                        pArray[xRe3] = x1 - xtemp3 - xtemp4 + x4;
                        pArray[xIm3] = x2 + xtemp2 - xtemp5 - x3;
                    }
                }
                xPrevious = xAlphaC;
                xAlphaC += xAlphaC * xCosTheta - xAlphaS * xSinTheta;
                xAlphaS += xAlphaS * xCosTheta + xPrevious * xSinTheta;
                xPrevious = xGammaC;
                xGammaC += xGammaC * xBetaC - xGammaS * xBetaS;
                xGammaS += xGammaS * xBetaC + xPrevious * xBetaS;
                xPrevious = xCurCos;
                xCurCos += xCurCos * xDeltaC - xCurSin * xDeltaS;
                xCurSin += xCurSin * xDeltaC + xPrevious * xDeltaS;
            }
        }
    }

    /**
     * Passed as pSign to the complex FFT.
     */
    private static final int FORWARD = -1;
    private static final int INVERSE = 1;
    /**
     * Must stay a power of two, because the ring is indexed by masking the block count.
     */
    private static final int SFM_BLOCK_SIZE = 512;
    private static final int SFM_BLOCK_MASK = SFM_BLOCK_SIZE - 1;
    /**
     * Equals 1/640.
     */
    private static final double SFM_RECIP = 0.0015625;
    /**
     * π/4, from which π/2 and π follow.
     */
    private final static double pi4 = Math.atan(1.0);
    private final static double pi2 = 2.0 * pi4;
    private final static double pi = 2.0 * pi2;
    /**
     * Frame geometry and level floors are static, so every Channel shares the values set by the
     * last constructor and init.
     */
    private static int sBufferLength;
    private static int sBufferMask;
    private static int sProcessLength;
    private static int sFFTLength;
    private static int sFFTLength2;
    private static int sBinCount;
    private static int sSampleAdvance;
    private static int sFrameAdvance;
    private static double sFloor;
    private static double sSampleFloor;
    private static double sAutoFloor;
    private static double sLogAutoFloor;
    private static int sFilterLength;
    private static double sWindowWeight;
    /**
     * Shared by all channels and moved every block under the class lock. init uses its current
     * value to seed the failure ring.
     */
    private static double sSFMthreshold = 0.8;
    private static double sSFMalpha;
    private Barrier mBarrier1, mBarrier2;
    /**
     * True at rates up to 48000, when frames come from mEvenOriginal alone.
     */
    private boolean mSingleStream;
    private int mEvenOriginal[], mOddOriginal[];  // input samples
    private double mOutSamples[], mPreviewSamples[], mNoisyData[], mCleanData[], mGain[];  //output stages
    private double mAMT[], mAbsVar[];
    /**
     * mPrior and mPriorBandExcit carry the main output path's state from one frame to the next.
     */
    private double mFFTData[], mFFTTemp1[], mFFTTemp2[], mWindow[], mPrior[];
    private double mRelVar[], mMinAbsVar[];
    private int mBin2Band[];
    private double mBandExcit[], mPriorBandExcit[], mBandAlpha[], mBandBeta[], mBandAMT[];
    private double mSpreadFunction[];
    /**
     * Analysis state, advanced by analyzeFrame and taken over from preview by commitPreview.
     */
    private double mPrior1[], mPriorBandExcit1[];
    /**
     * Preview state, copied from the analysis set on each preview restart.
     */
    private double mPrior2[], mPriorBandExcit2[];
    private Process mProcess;
    private int mChannel;
    private int mSuperBufferMask;
    private int mSampleRate;
    private int mSampleCount;
    private int mLoopTotal;
    private int mBlockCount;
    private int mWindowLength;
    private int mNumberOfBands;
    private double mMaxGain;
    /**
     * Counts from −sSampleAdvance up to zero between frames. At zero, processSamples runs a new
     * frame.
     */
    private int mFFTCount;
    /**
     * The last settings applied, used to detect changes in setParameters.
     */
    private int mLastNF = 0, mLastNR = 0, mLastRF = 0, mLastBAL = 0;
    private int mLastAnalysisPosition;
    private int mPreviewPosition;
    private int mNoiseSamplePosition;
    private boolean mTrackNoise, mTrackResidual;
    private double mNoiseBandNorm[], mNoiseBandAvr[], mNoiseBandAvi[], mNoiseBandVar[];
    private int mNoiseBandCount, mNoiseBandEdge[];
    private double mSFMresults[];
    private int mSFMFailTotal;
    private boolean mSFMFailFlags[];
    /**
     * mNoiseBandAutoVar holds the tracked noise variance per band; mNoiseBandSample holds the mean
     * power measured in the current frame's walk.
     */
    private double mNoiseBandAutoVar[], mNoiseBandSample[];
}
