/*
 * Computes one output of a finite impulse response filter over a circular sample buffer, summing
 * coefficient-times-sample over a window centred on a given index.
 */
package talvitro;

/**
 * Filter implements a simple FIR filter.
 */
 
public final class Filter
{
    private double[]   mCoeffs,
                       mData;
	private int        mMask,
	                   mLength,
                       mLength2;

	public Filter(double[] coeffs, double[] data)
	{
		mLength  = coeffs.length;
		mLength2 = mLength/2; // assume reasonable value - no sanity checks here!
		mCoeffs  = coeffs;
		mData    = data;
		mMask    = data.length - 1;
	}

	public final double applyAt(int index)
	{
		double result = 0;
		
		index -= mLength2;
		// The mask wraps only if the data length is a power of two: with 5 coefficients, mask 1023
		// and index 1, reads cover 1023, 0, 1, 2, 3.
		index &= mMask;
		
		for (int i = 0 ; i < mLength ; ++i)
    	{
			result += mCoeffs[i]*mData[index++ & mMask];
		}
		
		return result;
	}
	
	public final void reset(Filter filter)
	{
		for (int i = 0 ; i < mLength ; ++i)
    	{
			mCoeffs[i] = filter.mCoeffs[i];
			mData[i] = filter.mData[i];
		}
	}
}
