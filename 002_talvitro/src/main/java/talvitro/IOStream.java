package talvitro;

import selmeria.Controller;
import selmeria.IOStreamBase;

/**
 * IOStream handles audio sample fetching and storage.
 */
 
public final class IOStream extends IOStreamBase
{
    private static final int MAX_RATE = 192000; // maximum supported sample rate
    
	/**
	 * Resampling applies only above 96000 Hz, so 192000 is processed at 96000.
	 */
	private boolean  mResample; // flag true if file is downsampled by a factor of two
	private int      mBufferLength,
	                 mBufferMask, // mask for wrapping circular buffer indices
	                 mInBufferPos,
	                 mOutBufferPos,
	                 mOutSamplePos,
	                 mRightSample;
	private int[]    mLHiSamples, // data for high frequency portion of audio file
	                 mRHiSamples;

	public IOStream(Controller controller)
	{
		super(controller);
	}

	public final int getMaxRate() { return MAX_RATE; }
	
	public final boolean getResample() { return mResample; }
	
	public final int getNumberOfFrames()
	{
		// Two source frames become one, rounding up: 5 frames give 3.
		if (mResample)
			return (mNumberOfFrames + 1)/2; // always round up length
		else
			return mNumberOfFrames;
	}
	
	public final int getSampleRate()
	{
		if (mResample)
			return mSampleRate/2;
		else
			return mSampleRate;
	}
	
	// special methods for resampling
	public final boolean initResampling()
	{
		// Must run after the sample rate is known, and before any read or write.
		mResample = (mSampleRate > 96000);
		
		if (!mResample)
			return true;
		
		// Positions are wrapped with mBufferMask, so the buffer length must be a power of two.
		mBufferLength = 2*mController.getBufferLength();
		mBufferMask = mBufferLength-1;
		
		mLHiSamples = ((DRController)mController).getLIOArray();
    	mRHiSamples = ((DRController)mController).getRIOArray();

    	// Only the left array is checked; a failure here leaves mResample true.
    	if (mLHiSamples == null)
    		return false;
    	
    	mInBufferPos  = 0;
		mOutBufferPos = 0;
    	mOutSamplePos = 0; // how many samples written so far to buffer/file
    	
    	// initialise arrays
    	for (int i = 0 ; i < mBufferLength ; ++i)
		{
			mLHiSamples[i] = 0;
			mRHiSamples[i] = 0;
		}
    	
    	return true;
	}
	public final void disposeResampling()
	{
		mLHiSamples = null;
		mRHiSamples = null;
	}
	/**
	 * Reads two frames and returns their average. Half their difference goes to the circular
	 * buffer. Example: 100 and 60 return 80 and store 20.
	 */
	public final int readLeftSample()
	{
		if (!mResample)
			return readSample();
		else
		{
			// return downsampled left channel after calculating high frequency side band
    		int lSample   =    readSample(),
    		 	lSample2,
    		 	rSample   =  0,
    		 	rSample2  =  0;
    		
    		if (mStereoFile)
    			rSample = readSample();
    		lSample2 = readSample();
    		if (mStereoFile)
    			rSample2 = readSample();
    		
    		int index = mInBufferPos++ & mBufferMask;
    		mLHiSamples[index] = (lSample - lSample2) >> 1;
    		if (mStereoFile)
    		{
        		mRHiSamples[index] = (rSample - rSample2) >> 1;
        		// readRightSample returns this cached value, so it must be called after
        		// readLeftSample for the same frame.
        		mRightSample = (rSample + rSample2) >> 1;
    		}
    		
    		// The shift floors negative values, so -3 becomes -2.
    		return (lSample + lSample2) >> 1;
		}
	}
	public final int readRightSample() { return !mResample ? readSample() : mRightSample; }
	
	/**
	 * This reverses readLeftSample: 80 + 20 gives 100 and 80 - 20 gives 60, restoring both frames.
	 */
	public final void writeSamplePair(int lSample, int rSample)
	{
		if (!mResample)
		{
			writeSample(lSample);
    		if (mStereoFile)
    			writeSample(rSample);
		}
		else
		{
			// upsample channels using high frequency data from circular buffer
			int index = mOutBufferPos++ & mBufferMask,
	            lHiFreq,
	            rHiFreq = 0;
			
			lHiFreq = mLHiSamples[index];
    		writeSample(lSample + lHiFreq); // add in high frequency signal
    		if (mStereoFile)
    		{
         		rHiFreq = mRHiSamples[index];
        		writeSample(rSample + rHiFreq);
    		}
    		// With an odd frame count, the second frame of the last pair is not written, so the
    		// output keeps the source length.
    		if (++mOutSamplePos < mNumberOfFrames)
    		{
    			writeSample(lSample - lHiFreq); // subtract out mirrored high frequency signal
    			if (mStereoFile)
    				writeSample(rSample - rHiFreq);
    			++mOutSamplePos;
    		}
		}
	}
}
