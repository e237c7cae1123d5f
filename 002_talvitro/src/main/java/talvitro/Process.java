package talvitro;

import selmeria.Barrier;
import selmeria.DisplayBase;
import selmeria.IOStreamBase;
import selmeria.ProcessBase;
import selmeria.SoundBarBase;

public final class Process extends ProcessBase
    {
    /**
     * The four lowpass analysis taps; sqrt(32) equals 4·sqrt(2), so their squares sum to (4-2√3 +
     * 12-6√3 + 12+6√3 + 4+2√3)/32 = 1 and their sum is 8/sqrt(32) ≈ 1.414.
     */
    private static double  hl1    = (1.0 - Math.sqrt(3.0)) / Math.sqrt(32.0);
    private static double  hl2    = (3.0 - Math.sqrt(3.0)) / Math.sqrt(32.0);
    private static double  hl3    = (3.0 + Math.sqrt(3.0)) / Math.sqrt(32.0);
    private static double  hl4    = (1.0 + Math.sqrt(3.0)) / Math.sqrt(32.0);

    private static double  fl5    = hl1;     // Daubechies filter coefficients
    private static double  fl4    = hl2;
    private static double  fl3    = hl3;
    private static double  fl2    = hl4;

    /**
     * Highpass taps are the lowpass taps reversed with alternating signs, so they sum to zero and
     * a constant input yields a zero high band.
     */
    private static double  hh1    = hl4;
    private static double  hh2    = -hl3;
    private static double  hh3    = hl2;
    private static double  hh4    = -hl1;

    /**
     * Synthesis taps mirror the analysis taps; the pairs (fl3, fl5) and (fh3, fh5) rebuild the
     * first sample of each output pair, and (fl2, fl4) and (fh2, fh4) rebuild the second.
     */
    private static double  fh5    = hh1;
    private static double  fh4    = hh2;
    private static double  fh3    = hh3;
    private static double  fh2    = hh4;


    /**
     * Source of mode, noise floors, frequency, sound setting and abort flag; nulled in
     * finishProcess, so nothing may use it after that.
     */
    private DRController mTalviTro;

    /**
     * Worker threads for live processing; the right one stays null in mono.
     */
    private Channel mLeftChannel;
    private Channel mRightChannel;
    /**
     * Created on the first initPreview and reused by later previews; they read from the same
     * original buffers as the live channels.
     */
    private Channel mLPreviewChannel = null;
    private Channel mRPreviewChannel = null;

    /**
     * Absolute frame numbers bounding the preview, both multiples of mWindowLength and at least
     * three windows apart after initPreview.
     */
    private int mPreviewStart;
    private int mPreviewEnd;
    /**
     * True when the preview reaches frames the live channels have not finished, so commitPreview
     * must also hand the preview channel state to the live channels.
     */
    private boolean mCommitToEnd;

    /**
     * Every buffer is indexed with "& mBufferMask", which only wraps correctly when the length is
     * a power of two; e.g. length 8 gives mask 7 and frame 10 lands in slot 2.
     */
    private int    mBufferLength;
    private int    mBufferMask;

    /**
     * Working copy that the channels rewrite through exportSample and that processOneSample writes
     * out.
     */
    private int[]  mLsamples;       // processed samples (left)
    private int[]  mRsamples;       // processed samples (right)
                                  
    /**
     * Input as stored, before any channel change; the channels are built on these arrays and
     * playback subtracts the working copy from them.
     */
    private int[]  mLoriginal;      // original samples (left)
    private int[]  mRoriginal;      // original samples (right)
                                  
    /**
     * Filled by lock, by exportPreview and by finishPreview, then copied into the working buffers
     * by commitPreview.
     */
    private int[]  mLpreview;       // preview samples (left)
    private int[]  mRpreview;       // preview samples (right)

    /**
     * Used only when decimating; holds the high band of each input pair, which no channel changes,
     * so output reconstruction takes it unaltered.
     */
    private int[]  mLhiSamples;     // high band samples (left)
    private int[]  mRhiSamples;     // high band samples (right)

    /**
     * Set when the controller mode is DEFAULT_STEREO; samples are then stored as sum and
     * difference and decoded back on every output path.
     */
    private boolean mStereoRumble;

    /**
     * Squared-sine ramp of one frame advance, rising from 0 toward 1, used as the gain for preview
     * crossfades.
     */
    private double[] mWindow; // cross-fading window for previewing
    private int mWindowLength;

    /**
     * The latest input pair per channel (first and second sample), kept so the next frame's
     * four-tap filter spans the previous pair and the new one.
     */
    private int    mSmpl;          // samples used in decimation
    private int    mSmpr;
    private int    mSmpl2;
    private int    mSmpr2;

    private boolean mBeepGiven;

    /**
     * Guard for the wait loop in lock; only unLock clears it.
     */
    private boolean mLock;



    /**
     * Keeps references to the caller's arrays rather than copies, so the controller and this
     * object share the same sample data; the left working array's length sets the ring size for
     * all of them.
     */
    public Process(DRController drController,
                   IOStreamBase ioStream,
                   DisplayBase display,
                   SoundBarBase soundBar,
                   int[] lSamples,
                   int[] rSamples,
                   int[] lOriginal,
                   int[] rOriginal,
                   int[] lPreview,
                   int[] rPreview,
                   int[] lHiSamples,
                   int[] rHiSamples)
        {
    	super(drController, ioStream, display, soundBar);
        mTalviTro = drController;
        
        mBufferLength = lSamples.length;
        mBufferMask = mBufferLength-1;

        mLsamples = lSamples;
        mRsamples = rSamples;
        mLoriginal = lOriginal;
        mRoriginal = rOriginal;
        mLpreview = lPreview;
        mRpreview = rPreview;
        mLhiSamples = lHiSamples;
        mRhiSamples = rHiSamples;

        mStereoRumble = (mTalviTro.getMode() == DRController.DEFAULT_STEREO);
       }

    /**
     * Relies on initProcess having created the left channel; the right and preview channels may be
     * absent and are checked first.
     */
    public final void dispose()
        {
        mLeftChannel.dispose();
        mLeftChannel = null;
        if (mRightChannel != null)
            {
            mRightChannel.dispose();
            }
        mRightChannel = null;
        if (mLPreviewChannel != null)
            {
            mLPreviewChannel.dispose();
            }
        mLPreviewChannel = null;
        if (mRPreviewChannel != null)
            {
            mRPreviewChannel.dispose();
            }
        mRPreviewChannel = null;

        mLhiSamples = null;
        mRhiSamples = null;
        mLpreview = null;
        mRpreview = null;
        mWindow = null;

        super.dispose();
        }



    /**
     * Always reports false.
     */
    public final boolean getPitchOrThump()
        {
        return false;
        }

    /**
     * The marker is offset by the channel filter length.
     */
    public final int getMarkerOffset()
        {
        return (Channel.getFilterLength());
        }

    public final int getSoundLatency()
        {
        // filter length plus one window length

        return (Channel.getFilterLength() + Channel.getFrameAdvance());
        }

    /**
     * Must run before processOneSample, since it creates the channels, barriers, window and
     * counters that the other methods use.
     */
    public final void initProcess()
        {
        mTalviTro.setProcessState(5, 0);

        initSoundOutput();

        // Each barrier is sized one more than the number of channel threads created below: three
        // for two channels in stereo, two for the single left channel in mono.
        if (mStereoProcess)
            {
            mBarrier1 = new Barrier(3);
            mBarrier2 = new Barrier(3);
            }
        else
            {
            mBarrier1 = new Barrier(2);
            mBarrier2 = new Barrier(2);
            }

        mLeftChannel = new Channel(mTalviTro, this, 0, mBarrier1, mBarrier2, 
                                   mLoriginal, mFrameRate, mNumberOfFrames, 
                                   mTalviTro.getMode(), mTalviTro.getHarmonics());
        mLeftChannel.setParameters(mTalviTro.getLNoiseFloor(),
                                   mTalviTro.getFrequency());
        // Counts include the filter length, so a channel has frames of filter delay to work
        // through after the last input frame.
        mProcessCountTotal = mNumberOfFrames + Channel.getFilterLength();
        mProcessCountLeft = 0;

        if (mStereoProcess)
            {
            mRightChannel = new Channel(mTalviTro, this, 1,
                    mBarrier1, mBarrier2, 
                    mRoriginal, mFrameRate, mNumberOfFrames,
                    mTalviTro.getMode(), mTalviTro.getHarmonics());

            mRightChannel.setParameters(mTalviTro.getRNoiseFloor(),
                                        mTalviTro.getFrequency());
            mProcessCountRight = 0;
            }
        else
            {
            mRightChannel = null;
            // In mono the right count starts at the total, so it already reads as complete.
            mProcessCountRight = mProcessCountTotal;
            }

        // init window
        mWindowLength = Channel.getFrameAdvance();
        mWindow = new double[mWindowLength];
        double width = 0.5 * 4.0 * Math.atan(1.0);
        for (int i = 0; i < mWindowLength; i++)
            {
            mWindow[i] = Math.sin((width * i) / mWindowLength);
            mWindow[i] *= mWindow[i];
            }

        mDisplayBase.setProcessData(this, mFrameRate);
        mSoundBarBase.setProcessData(this, mDisplayBase,
                mLsamples, mRsamples, null);
        if (mStereoProcess)
            {
            // The channel objects themselves serve as the processing threads.
            mProcessingThreads = new Thread[2];
            mProcessingThreads[0] = mLeftChannel;
            mProcessingThreads[1] = mRightChannel;
            }
        else
            {
            mProcessingThreads = new Thread[1];
            mProcessingThreads[0] = mLeftChannel;
            }

        mFrameCount = 0;
        // The loop runs a full buffer length past the input so every stored frame can still be
        // written out; reading and sound counters start negative to trail the frame count by one
        // frame advance and by the sound latency.
        mLoopTotal = mNumberOfFrames + mBufferLength;
        mReadCount = -Channel.getFrameAdvance();
        mSoundCount = -getSoundLatency();

        // initalise buffers
        for (int i = 0; i < mBufferLength; i++)
            {
            mLoriginal[i] = 0;
            mRoriginal[i] = 0;
            mLsamples[i] = 0;
            mRsamples[i] = 0;
            }

        // initialise decimation values
        mSmpl = 0;
        mSmpr = 0;
        mSmpl2 = 0;
        mSmpr2 = 0;
        }

    public final void processOneSample()
        {
        int sl = 0;
        int sr = 0;
        int sl1 = 0;
        int sr1 = 0;
        int sl2 = 0;
        int sr2 = 0;
        int sl3 = 0;
        int sr3 = 0;
        // This slot still holds the frame from mBufferLength frames ago, which is emitted below
        // before the new frame overwrites it.
        int bufpos = (mFrameCount & mBufferMask);

        // Sound starts only once mSoundCount has climbed from its negative start, so audible
        // playback lags the current frame by the sound latency.
        if (mIsSound && mSoundCount >= 0
                && mSoundCount < mNumberOfFrames)
            {
            playOneSample(mSoundCount, -1);
            }

        // Nothing is written until the ring has filled; with length 8, frame 8 writes out what
        // frame 0 stored.
        if (mFrameCount >= mBufferLength)
            {
            if (!mDecimated)
                {
                sl = mLsamples[bufpos];
                if (mStereoProcess)
                    {
                    sr = mRsamples[bufpos];
                    if (mStereoRumble)
                        {
                        // Decodes sum/difference storage; L=5, R=3 was stored as 8 and 2 and comes
                        // back as (10>>1)=5 and (6>>1)=3, exact because sum plus difference is
                        // always even.
                        sl1 = (sl + sr) >> 1;
                        sr1 = (sl - sr) >> 1;
                        sl = sl1;
                        sr = sr1;
                        }
                    }
                mIOStream.writeSamplePair(sl, sr);
                }
            else
                {
                // Each decimated slot holds one low and one high value; the current and next slot
                // together rebuild two consecutive output samples.
                int rd = ((bufpos + 1) & mBufferMask);
                sl = (int) ((fl3 * mLsamples[bufpos])
                            + (fh3 * mLhiSamples[bufpos]) + (fl5 * mLsamples[rd])
                            + (fh5 * mLhiSamples[rd]));
                // The cast truncates toward zero and positive results are then raised by one, so
                // 2.4 becomes 3 while -2.4 stays -2.
                if (sl > 0) sl++;
                sl1 = (int) ((fl2 * mLsamples[bufpos])
                             + (fh2 * mLhiSamples[bufpos]) + (fl4 * mLsamples[rd])
                             + (fh4 * mLhiSamples[rd]));
                if (sl1 > 0) sl1++;
                if (mStereoProcess)
                    {
                    sr = (int) ((fl3 * mRsamples[bufpos])
                                + (fh3 * mRhiSamples[bufpos]) + (fl5 * mRsamples[rd])
                                + (fh5 * mRhiSamples[rd]));
                    if (sr > 0) sr++;
                    sr1 = (int) ((fl2 * mRsamples[bufpos])
                                 + (fh2 * mRhiSamples[bufpos]) + (fl4 * mRsamples[rd])
                                 + (fh4 * mRhiSamples[rd]));
                    if (sr1 > 0) sr1++;
                    if (mStereoRumble)
                        {
                        sl2 = (sl + sr) >> 1;
                        sr2 = (sl - sr) >> 1;
                        sl = sl2;
                        sr = sr2;
                        sl2 = (sl1 + sr1) >> 1;
                        sr2 = (sl1 - sr1) >> 1;
                        sl1 = sl2;
                        sr1 = sr2;
                        }
                    }
                // Two pairs per frame, which is why finishProcess reports twice the frame count
                // when decimating.
                mIOStream.writeSamplePair(sl, sr);
                mIOStream.writeSamplePair(sl1, sr1);
                }
            }

        // Past the end of the input, zeros are fed in so the buffered frames can drain during the
        // last mBufferLength steps.
        if (mFrameCount < mNumberOfFrames)
            {
            if (!mDecimated)
                {
                sl = mIOStream.readLeftSample();
                if (mStereoProcess)
                    {
                    sr = mIOStream.readRightSample();
                    }
                }
            else
                {
                // The previous pair shifts into sl1/sl2 and a new pair is read, so each decimated
                // frame consumes two input samples per channel, left and right read alternately.
                sl1 = mSmpl;
                mSmpl = mIOStream.readLeftSample();
                if (mStereoProcess)
                    {
                    sr1 = mSmpr;
                    mSmpr = mIOStream.readRightSample();
                    }
                sl2 = mSmpl2;
                mSmpl2 = mIOStream.readLeftSample();
                if (mStereoProcess)
                    {
                    sr2 = mSmpr2;
                    mSmpr2 = mIOStream.readRightSample();
                    }
                }
            }
        else
            {
            if (!mDecimated)
                {
                sl = 0;
                sr = 0;
                }
            else
                {
                // The draining tail still shifts history, so the final real pair is filtered
                // against zeros rather than dropped.
                sl1 = mSmpl;
                mSmpl = 0;
                sr1 = mSmpr;
                mSmpr = 0;
                sl2 = mSmpl2;
                mSmpl2 = 0;
                sr2 = mSmpr2;
                mSmpr2 = 0;
                }
            }

        // Analysis over x0..x3 = previous pair and new pair; a constant input of 100 gives a low
        // sample of 100·1.414 ≈ 141 and a high sample of 0.
        if (mDecimated)
            {
            // decimation
            double tmp = ((hl1 * sl1) + (hl2 * sl2) + (hl3 * mSmpl) + (hl4 * mSmpl2));
            // Rounds half away from zero, so 2.5 becomes 3 and -2.5 becomes -3.
            if (tmp >= 0) sl = (int) (tmp + 0.5);
            else sl = (int) (tmp - 0.5);
            tmp =  ((hh1 * sl1) + (hh2 * sl2) + (hh3 * mSmpl) + (hh4 * mSmpl2));
            if (tmp >= 0) sl3 = (int) (tmp + 0.5);
            else sl3 = (int) (tmp - 0.5);

            if (mStereoProcess)
                {
                tmp = ((hl1 * sr1) + (hl2 * sr2) + (hl3 * mSmpr) + (hl4 * mSmpr2));
                if (tmp >= 0) sr = (int) (tmp + 0.5);
                else sr = (int) (tmp - 0.5);
                tmp = ((hh1 * sr1) + (hh2 * sr2) + (hh3 * mSmpr) + (hh4 * mSmpr2));
                if (tmp >= 0) sr3 = (int) (tmp + 0.5);
                else sr3 = (int) (tmp - 0.5);
                }
            }

        // Sum and difference are stored without halving to keep them exact integers; the halving
        // happens on every output path.
        if (mStereoRumble)
            {
            sl1 = sl + sr;
            sr1 = sl - sr;
            sl = sl1;
            sr = sr1;
            }

        // Working and original copies start identical; a channel's later exportSample makes them
        // differ by the removed amount.
        mLsamples[bufpos] = sl;
        mLoriginal[bufpos] = sl;
        mRsamples[bufpos] = sr;
        mRoriginal[bufpos] = sr;

        if (mDecimated)
            {
            if (mStereoRumble)
                {
                sl2 = sl3 + sr3;
                sr2 = sl3 - sr3;
                sl3 = sl2;
                sr3 = sr2;
                }
            mLhiSamples[bufpos] = sl3;
            mRhiSamples[bufpos] = sr3;
            }

        // All three counters advance together, keeping the fixed offsets set in initProcess.
        mFrameCount++;
        mReadCount++;
        mSoundCount++;
        }



    /**
     * Blocks the calling thread until unLock, with the state code 9 sent to the controller.
     */
    public final void stopAtPause(int frame)
        {
        lock(9, frame);
        }

    /**
     * Same as stopAtPause but reports the state code 10.
     */
    public final void stopAtMarker(int frame)
        {
        lock(10, frame);
        }

    /**
     * Also re-reads noise floor and frequency so controller changes reach the live channels while
     * processing runs; the reported position trails the frame count by one frame advance.
     */
    public final void updateUI()
        {
        mDisplayBase.showProgress(mProgressCount, mNumberOfFrames, mLoopTotal,
                0, 0);
        mTalviTro.setProcessState(5, 
                                 mFrameCount - Channel.getFrameAdvance());
        mLeftChannel.setParameters(mTalviTro.getLNoiseFloor(),
                                   mTalviTro.getFrequency());
        if (mStereoProcess)
            {
            mRightChannel.setParameters(mTalviTro.getRNoiseFloor(),
                                        mTalviTro.getFrequency());
            }
        }

    /**
     * Snapshots the working buffers into the preview buffers so a preview starts from the current
     * result, reports the state, then waits on this object's monitor until unLock clears mLock.
     */
    public final synchronized void lock(int state, int frame)
        {
        for (int i = 0; i < mBufferLength; i++)
            {
            mLpreview[i] = mLsamples[i];
            mRpreview[i] = mRsamples[i];
            }

        mTalviTro.setProcessState(state, frame);

        try
            {
            mLock = true;
            // Looping on mLock ignores wakeups that did not come from unLock.
            while (mLock)
                {
                wait();
                }
            }
        catch (InterruptedException e)
            {
            }
        }

    /**
     * Runs on another thread; being synchronized, it can only enter while lock is inside wait,
     * which releases the monitor.
     */
    public final synchronized void unLock()
        {
        mLock = false;

        // On abort, the counters are pushed to their end values and the channel threads are
        // terminated so that processing ends instead of resuming.
        if (mTalviTro.getAbort())
            {
            // abort processing
            mProcessing = false;
            mFrameCount = mLoopTotal;
            mProcessCountLeft = mNumberOfFrames;
            mProcessCountRight = mNumberOfFrames;
            mLeftChannel.terminate();
            if (mStereoProcess)
                {
                mRightChannel.terminate();
                }
            mBarrier1.freeAll();
            mBarrier2.freeAll();
            }
        else
            {
            // get noisefloor and frequency values
            mLeftChannel.setParameters(mTalviTro.getLNoiseFloor(),
                                       mTalviTro.getFrequency());
            if (mStereoProcess)
                {
                mRightChannel.setParameters(mTalviTro.getRNoiseFloor(),
                                            mTalviTro.getFrequency());
                }
            }
        notify(); // wake the thread waiting in lock()
        }

    /**
     * Writes a single zero pair whenever the count is positive, regardless of its size.
     */
    public final void writeExtraSamples()
        {
        if (mExtraSamples > 0)
            {
            mIOStream.writeSamplePair(0, 0);
            }
        }

    /**
     * Reports the number of output samples: two per frame plus the extra samples when decimating,
     * otherwise one per frame.
     */
    public final void finishProcess()
        {
        if (mDecimated)
            {
            mTalviTro.finishProcessing(2*mNumberOfFrames+mExtraSamples, 0, 0);
            }
        else
            {
            mTalviTro.finishProcessing(mNumberOfFrames, 0, 0);
            }
        mTalviTro = null;
        }



    /* methods for previewscrolling and processing */

    public final void initPreview()
        {
        int firstSample;
        int lastSample;
        int firstValidSample;

        // reset preview
        for (int i = 0; i < mBufferLength; i++)
            {
            mLpreview[i] = 0;
            mRpreview[i] = 0;
            }

        // Sound bar positions count from the oldest frame still in the ring, which is mFrameCount
        // - mBufferLength.
        firstSample = mFrameCount + mSoundBarBase.getFirstSample()
                - mBufferLength;

        // Rounds down to a whole window; e.g. with window 256, frame 1908 becomes 1792.
        firstSample = mWindowLength
                * ((firstSample) / mWindowLength);

        lastSample = mFrameCount + mSoundBarBase.getLastSample()
                - mBufferLength;

        // Frames from here on are still within filter reach of the live channels.
        firstValidSample = mFrameCount - Channel.getFilterLength();

        if (lastSample > firstValidSample)
            {
            // pause occurs in processing zone.
            lastSample = firstValidSample;
            mCommitToEnd = true;
            }
        else
            {
            mCommitToEnd = false;
            }

        // The end steps forward in whole windows until it covers lastSample; with start 1792, last
        // 2708 and window 256 it stops at 2816, and start stays 1792 because 2816 - 768 = 2048 is
        // larger.
        mPreviewStart = firstSample;
        mPreviewEnd = mPreviewStart;
        while (mPreviewEnd < lastSample)
            {
            mPreviewEnd += mWindowLength;
            }
        // Guarantees a span of at least three windows by moving the start back if needed.
        mPreviewStart = Math.min(mPreviewStart, mPreviewEnd
                - 3 * mWindowLength);

        // Moves both bounds forward together, keeping the span and alignment, so no negative frame
        // is used.
        while (mPreviewStart < 0)
            {
            mPreviewStart += mWindowLength;
            mPreviewEnd += mWindowLength;
            }

        // Built with the constructor that takes no barriers or frame count.
        if (mLPreviewChannel == null)
            {
            mLPreviewChannel = new Channel(mTalviTro, this, 0,
                mLoriginal, mFrameRate, 
                mTalviTro.getMode(), mTalviTro.getHarmonics());
            }

        mLPreviewChannel.setParameters(mTalviTro.getLNoiseFloor(),
                                       mTalviTro.getFrequency());

        mLPreviewChannel.initPreview(mPreviewStart, mPreviewEnd);

        if (mStereoProcess)
            {
            if (mRPreviewChannel == null)
                {
                mRPreviewChannel = new Channel(mTalviTro, this, 1,
                    mRoriginal, mFrameRate,
                    mTalviTro.getMode(), mTalviTro.getHarmonics());
                }

            mRPreviewChannel.setParameters(mTalviTro.getRNoiseFloor(),
                                           mTalviTro.getFrequency());

            mRPreviewChannel.initPreview(mPreviewStart, mPreviewEnd);
            }
        }

    /**
     * Processes the planned span synchronously on the calling thread, then plays frames fromSample
     * to toSample from the preview buffers; it does nothing once processing has stopped.
     */
    public final void playPreview(int fromSample, int toSample)
        {
        if (!mProcessing)
            {
            return;
            }

        int byteCount; // index into audio buffer
        int sl = 0;
        int sr = 0;
        int sl2 = 0;
        int sr2 = 0;
        int rd;

        byteCount = 0;

        mLPreviewChannel.setParameters(mTalviTro.getLNoiseFloor(),
                                       mTalviTro.getFrequency());
        mLPreviewChannel.processSamples();
        if (mStereoProcess)
            {
            mRPreviewChannel.setParameters(mTalviTro.getRNoiseFloor(),
                                           mTalviTro.getFrequency());
            mRPreviewChannel.processSamples();
            }
        // Read once per call, so the whole span plays with one setting; any value other than 1 to
        // 3 leaves every output at zero.
        mSoundSetting = mTalviTro.getSoundSetting();

        for (int pos = fromSample; pos < toSample; pos++)
            {
            int bufpos = (pos & mBufferMask);
            switch (mSoundSetting)
                {
                // Plays original minus preview, the part the preview removes; when decimating only
                // the low band taps are used, since original and preview share the same high band
                // and its difference is zero.
                case 1:
                    if (mDecimated)
                        {
                        rd = ((bufpos + 1) & mBufferMask);
                        sl = (int) ((fl3 * (mLoriginal[bufpos] - mLpreview[bufpos])) 
                                     + (fl5 * (mLoriginal[rd] - mLpreview[rd])));
                        if (sl > 0)
                            sl++;
                        sl2 = (int) ((fl2 * (mLoriginal[bufpos] - mLpreview[bufpos])) 
                                     + (fl4 * (mLoriginal[rd] - mLpreview[rd])));
                        if (sl2 > 0)
                            sl2++;
                        sr = (int) ((fl3 * (mRoriginal[bufpos] - mRpreview[bufpos])) 
                                     + (fl5 * (mRoriginal[rd] - mRpreview[rd])));
                        if (sr > 0)
                            sr++;
                        sr2 = (int) ((fl2 * (mRoriginal[bufpos] - mRpreview[bufpos])) 
                                     + (fl4 * (mRoriginal[rd] - mRpreview[rd])));
                        if (sr2 > 0)
                            sr2++;
                        }
                    else
                        {
                        sl = mLoriginal[bufpos] - mLpreview[bufpos];
                        sr = mRoriginal[bufpos] - mRpreview[bufpos];
                        }
                    break;
                // Plays the unprocessed input, rebuilt from the original low band and stored high
                // band when decimating.
                case 2:
                    if (mDecimated)
                        {
                        rd = ((bufpos + 1) & mBufferMask);
                        sl = (int) ((fl3 * mLoriginal[bufpos])
                                     + (fh3 * mLhiSamples[bufpos]) 
                                     + (fl5 * mLoriginal[rd])
                                     + (fh5 * mLhiSamples[rd]));
                        if (sl > 0) sl++;
                        sl2 = (int) ((fl2 * mLoriginal[bufpos]) 
                                      + (fh2 * mLhiSamples[bufpos])
                                      + (fl4 * mLoriginal[rd]) 
                                      + (fh4 * mLhiSamples[rd]));
                        if (sl2 > 0) sl2++;

                        sr = (int) ((fl3 * mRoriginal[bufpos])
                                     + (fh3 * mRhiSamples[bufpos]) 
                                     + (fl5 * mRoriginal[rd])
                                     + (fh5 * mRhiSamples[rd]));
                        if (sr > 0) sr++;
                        sr2 = (int) ((fl2 * mRoriginal[bufpos]) 
                                      + (fh2 * mRhiSamples[bufpos])
                                      + (fl4 * mRoriginal[rd]) 
                                      + (fh4 * mRhiSamples[rd]));
                        if (sr2 > 0) sr2++;
                        }
                    else
                        {
                        sl = mLoriginal[bufpos];
                        sr = mRoriginal[bufpos];
                        }
                    break;
                // Plays the preview result, rebuilt with the stored high band when decimating.
                case 3:
                    if (mDecimated)
                        {
                        rd = ((bufpos + 1) & mBufferMask);
                        sl = (int) ((fl3 * mLpreview[bufpos])
                                + (fh3 * mLhiSamples[bufpos]) 
                                + (fl5 * mLpreview[rd])
                                + (fh5 * mLhiSamples[rd]));
                        if (sl > 0) sl++;
                        sl2 = (int) ((fl2 * mLpreview[bufpos])
                                + (fh2 * mLhiSamples[bufpos]) 
                                + (fl4 * mLpreview[rd])
                                + (fh4 * mLhiSamples[rd]));
                        if (sl2 > 0) sl2++;
                        sr = (int) ((fl3 * mRpreview[bufpos]) 
                                + (fh3 * mRhiSamples[bufpos])
                                + (fl5 * mRpreview[rd])
                                + (fh5 * mRhiSamples[rd]));
                        if (sr > 0) sr++;
                        sr2 = (int) ((fl2 * mRpreview[bufpos]) 
                                + (fh2 * mRhiSamples[bufpos])
                                + (fl4 * mRpreview[rd])
                                + (fh4 * mRhiSamples[rd]));
                        if (sr2 > 0) sr2++;
                        }
                    else
                        {
                        sl = mLpreview[bufpos];
                        sr = mRpreview[bufpos];
                        }
                    break;
                }

            // Halves the sum/difference values back to left/right for every setting.
            if (mStereoRumble)
                {
                int sl1 = (sl + sr) >> 1;
                int sr1 = (sl - sr) >> 1;
                sl = sl1;
                sr = sr1;
                sl1 = (sl2 + sr2) >> 1;
                sr1 = (sl2 - sr2) >> 1;
                sl2 = sl1;
                sr2 = sr1;
                }

            // loadAudioBuffer returns the next fill position, so the byte count accumulates across
            // the loop and is flushed once at the end.
            byteCount = loadAudioBuffer(byteCount, sl, sr, sl2, sr2);
            }

        sendSoundBytesToLine(byteCount);
        }

    /**
     * Builds the finished preview buffer: processed samples up to the preview, a fade from
     * processed into preview over the first window, and, unless the preview runs into the
     * processing zone, a fade back out and processed samples after it.
     */
    public final void finishPreview()
        {
        int pos;
        double fwdgain;
        double backgain;

        // clear sample backlog
        int rd = Math.max(mFrameCount - mBufferLength, 0);

        if (mPreviewStart > rd)
            {
            int wr = rd & mBufferMask;

            // Frames before the preview keep their processed values so commitPreview leaves them
            // unchanged.
            for (pos = rd; pos < mPreviewStart; pos++)
                {
                mLpreview[wr] = mLsamples[wr];
                if (mStereoProcess)
                    mRpreview[wr] = mRsamples[wr];
                wr++;
                wr &= mBufferMask;
                }
            }

        // forward window crossfade
        pos = mPreviewStart;
        // Skipped when the preview starts inside the first window, where no earlier window
        // precedes it; halfway through the ramp, at gain 0.5, the output is an even mix of
        // processed and preview samples.
        if (mPreviewStart >= mWindowLength)
            {
            for (int i = 0; i < mWindowLength; i++)
                {
                fwdgain = mWindow[i];
                backgain = 1.0 - fwdgain;
                rd = pos & mBufferMask;
                double tmp = backgain * mLsamples[rd] + fwdgain *
                		mLpreview[rd];
                int out;
                if (tmp > 0) out = (int) (tmp + 0.5);
                else out = (int) (tmp - 0.5);
                mLpreview[rd] = out;
                
                if (mStereoProcess)
                    {
                    tmp = backgain * mRsamples[rd] + fwdgain * mRpreview[rd];
                    if (tmp > 0) out = (int) (tmp + 0.5);
                    else out = (int) (tmp - 0.5);
                    mRpreview[rd] = out;
                    }
                pos++;
                }
            }

        // reverse window crossfade
        if (!mCommitToEnd)
            {
            pos = mPreviewEnd - mWindowLength;
            for (int i = 0; i < mWindowLength; i++)
                {
                fwdgain = mWindow[i];
                backgain = 1.0 - fwdgain;
                rd = pos & mBufferMask;
                double tmp = backgain * mLpreview[rd] + fwdgain * mLsamples[rd];
                int out;
                if (tmp > 0) out = (int) (tmp + 0.5);
                else out = (int) (tmp - 0.5);
                mLpreview[rd] = out;
                if (mStereoProcess)
                    {
                    tmp = backgain * mRpreview[rd] + fwdgain * mRsamples[rd];
                    if (tmp > 0) out = (int) (tmp +.5);
                    else out = (int) (tmp - 0.5);
                    mRpreview[rd] = out;
                    }
                pos++;
                }
            // Frames after the preview up to the newest one are taken from the processed result.
            pos = mPreviewEnd;
            for (int i = mPreviewEnd; i < mFrameCount; i++)
                {
                rd = pos & mBufferMask;
                mLpreview[rd] = mLsamples[rd];
                if (mStereoProcess)
                    mRpreview[rd] = mRsamples[rd];
                pos++;
                }
            }

        ((Display) mDisplayBase).processScroll(mPreviewStart);
        }

    /**
     * Copies the whole ring, so finishPreview must have filled every slot first; the right buffer
     * is copied only in stereo.
     */
    public final void commitPreview()
        {
        for (int i = 0; i < mBufferLength; i++)
            {
            mLsamples[i] = mLpreview[i];
            if (mStereoProcess)
                mRsamples[i] = mRpreview[i];
            }

        // Parameters are refreshed before the live channels take over the preview channel state,
        // so both work with the same settings.
        if (mCommitToEnd)
            {
            mLeftChannel.setParameters(mTalviTro.getLNoiseFloor(),
                                       mTalviTro.getFrequency());
            mLeftChannel.commitPreview(mLPreviewChannel);
            if (mStereoProcess)
                {
                mRightChannel.setParameters(mTalviTro.getRNoiseFloor(),
                                            mTalviTro.getFrequency());
                mRightChannel.commitPreview(mRPreviewChannel);
                }
            }
        }

    public final int getFrameRate()
        {
        return mFrameRate;
        }

    public final int getPreviewStart()
        {
        return mPreviewStart;
        }

    public final int getPreviewEnd()
        {
        return mPreviewEnd;
        }

    /**
     * Stores original minus value, so setting 1 in playOneSample, which plays original minus
     * working sample, replays exactly value.
     */
    public final void exportSample(int chnl, 
                                      int position,
                                      int value)        
        {
        int bufpos = position & mBufferMask;
        if (chnl == 0)
            {
            mLsamples[bufpos] = mLoriginal[bufpos] - value;
            }
        else
            {
            mRsamples[bufpos] = mRoriginal[bufpos] - value;
            }
        }

    /**
     * Same rule as exportSample but into the preview buffers, so a preview never disturbs the live
     * result.
     */
    public final void exportPreview(int chnl, 
                                       int position,
                                       int value)
        {
        int bufpos = position & mBufferMask;
        if (chnl == 0)
            {
            mLpreview[bufpos] = mLoriginal[bufpos] - value;
            }
        else
            {
            mRpreview[bufpos] = mRoriginal[bufpos] - value;
            }
        }

    /**
     * Plays one frame from the live working buffers with the same three settings as playPreview,
     * returning the new fill position from loadAudioBuffer; processOneSample passes -1 as the
     * starting count.
     */
    public final int playOneSample(int position, int byteCount)
        {
        int sl, sr, sl2, sr2;
        sl = sr = sl2 = sr2 = 0;

        int bufpos = (position & mBufferMask);
        int rd = ((bufpos + 1) & mBufferMask);

        switch (mSoundSetting)
            {
            case 1:
                if (mDecimated)
                    {
                    rd = ((bufpos + 1) & mBufferMask);
                    sl = (int) ((fl3 * (mLoriginal[bufpos] - mLsamples[bufpos])) 
                                 + (fl5 * (mLoriginal[rd] - mLsamples[rd])));
                    if (sl > 0)
                        sl++;
                    sl2 = (int) ((fl2 * (mLoriginal[bufpos] - mLsamples[bufpos])) 
                                 + (fl4 * (mLoriginal[rd] - mLsamples[rd])));
                    if (sl2 > 0)
                        sl2++;
                    sr = (int) ((fl3 * (mRoriginal[bufpos] - mRsamples[bufpos])) 
                                 + (fl5 * (mRoriginal[rd] - mRsamples[rd])));
                    if (sr > 0)
                        sr++;
                    sr2 = (int) ((fl2 * (mRoriginal[bufpos] - mRsamples[bufpos])) 
                                 + (fl4 * (mRoriginal[rd] - mRsamples[rd])));
                    if (sr2 > 0)
                        sr2++;
                    }
                else
                    {
                    sl = mLoriginal[bufpos] - mLsamples[bufpos];
                    sr = mRoriginal[bufpos] - mRsamples[bufpos];
                    }
                break;
            case 2:
                if (mDecimated)
                    {
                    rd = ((bufpos + 1) & mBufferMask);
                    sl = (int) ((fl3 * mLoriginal[bufpos])
                                 + (fh3 * mLhiSamples[bufpos]) 
                                 + (fl5 * mLoriginal[rd])
                                 + (fh5 * mLhiSamples[rd]));
                    if (sl > 0) sl++;
                    sl2 = (int) ((fl2 * mLoriginal[bufpos]) 
                                  + (fh2 * mLhiSamples[bufpos])
                                  + (fl4 * mLoriginal[rd]) 
                                  + (fh4 * mLhiSamples[rd]));
                    if (sl2 > 0) sl2++;

                    sr = (int) ((fl3 * mRoriginal[bufpos])
                                 + (fh3 * mRhiSamples[bufpos]) 
                                 + (fl5 * mRoriginal[rd])
                                 + (fh5 * mRhiSamples[rd]));
                    if (sr > 0) sr++;
                    sr2 = (int) ((fl2 * mRoriginal[bufpos]) 
                                  + (fh2 * mRhiSamples[bufpos])
                                  + (fl4 * mRoriginal[rd]) 
                                  + (fh4 * mRhiSamples[rd]));
                    if (sr2 > 0) sr2++;
                    }
                else
                    {
                    sl = mLoriginal[bufpos];
                    sr = mRoriginal[bufpos];
                    }
                break;
            case 3:
                if (mDecimated)
                    {
                    rd = ((bufpos + 1) & mBufferMask);
                    sl = (int) ((fl3 * mLsamples[bufpos])
                                 + (fh3 * mLhiSamples[bufpos]) 
                                 + (fl5 * mLsamples[rd])
                                 + (fh5 * mLhiSamples[rd]));
                    if (sl > 0) sl++;
                    sl2 = (int) ((fl2 * mLsamples[bufpos]) 
                                  + (fh2 * mLhiSamples[bufpos])
                                  + (fl4 * mLsamples[rd])
                                  + (fh4 * mLhiSamples[rd]));
                    if (sl2 > 0) sl2++;
                    sr = (int) ((fl3 * mRsamples[bufpos])
                                 + (fh3 * mRhiSamples[bufpos]) 
                                 + (fl5 * mRsamples[rd])
                                 + (fh5 * mRhiSamples[rd]));
                    if (sr > 0) sr++;
                    sr2 = (int) ((fl2 * mRsamples[bufpos])
                                  + (fh2 * mRhiSamples[bufpos]) 
                                  + (fl4 * mRsamples[rd])
                                  + (fh4 * mRhiSamples[rd]));
                    if (sr2 > 0) sr2++;
                    }
                else
                    {
                    sl = mLsamples[bufpos];
                    sr = mRsamples[bufpos];
                    }
                break;
            }

        if (mStereoRumble)
            {
            int sl1 = ((sl + sr) >> 1);
            int sr1 = (sl - sr) >> 1;
            sl = sl1;
            sr = sr1;
            sl1 = ((sl2 + sr2) >> 1);
            sr1 = (sl2 - sr2) >> 1;
            sl2 = sl1;
            sr2 = sr1;
            }

        return (loadAudioBuffer(byteCount, sl, sr, sl2, sr2));
        }
    }
