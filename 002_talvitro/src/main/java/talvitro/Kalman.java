package talvitro;

/**
 * A per-sample filter whose array sizes are fixed at construction. The state is carried from one
 * kalmanStep call to the next.
 */
public final class Kalman extends Thread
{
	private int mLPCLength;
	private int mKalmanLength;
	private int mKalmanLength2;
	// AR model.
	private double[] mARCoeffs;
	// Kalman equations.
	private double[] mKalY;
	private double[] mKalX1;
	private double[] mKalX2;
	private double[] mKalP11;
	private double[] mKalP12;
	private double mKalP22_00;
	private double mKalP22_01;
	private double mKalP22_11;
	// Kalman arrays.
	private double[] mRCofs;
	private double[] mNCofs;

	/**
	 * kalmanLength must be at least 1 and no smaller than lPCLength, because the AR loops index
	 * kalmanLength-sized arrays up to lPCLength.
	 */
	public Kalman(int lPCLength, int kalmanLength) {
		mLPCLength = lPCLength;
		mKalmanLength = kalmanLength;
		// Initialize the arrays.
		mKalmanLength2 = mKalmanLength * mKalmanLength;
		mARCoeffs = new double[mLPCLength];
		mKalY = new double[mKalmanLength];
		mKalX1 = new double[mKalmanLength];
		mKalX2 = new double[2];
		// P11 is a kalmanLength-square matrix in row-major order. P12 holds two rows, the second
		// starting at index kalmanLength.
		mKalP11 = new double[mKalmanLength * mKalmanLength];
		mKalP12 = new double[2 * mKalmanLength];
		mRCofs = new double[mKalmanLength];
		mNCofs = new double[mKalmanLength];
		for (int i = 0; i < mKalmanLength; i++) {
			mKalY[i] = 0;
			mKalX1[i] = 0;
		}
		for (int i = 0; i < 2; i++)
			mKalX2[i] = 0;
		for (int i = 0; i < mKalmanLength * mKalmanLength; i++)
			mKalP11[i] = 0;
		for (int i = 0; i < 2 * mKalmanLength; i++)
			mKalP12[i] = 0;
		mKalP22_00 = 0;
		mKalP22_01 = 0;
		mKalP22_11 = 0;
	}

	public final void dispose() {
		// AR model.
		mARCoeffs = null;
		// Kalman equations.
		mKalY = null;
		mKalX1 = null;
		mKalX2 = null;
		mKalP11 = null;
		mKalP12 = null;
		// Kalman arrays.
		mRCofs = null;
		mNCofs = null;
	}

	public final double kalmanStep(double sampleIn, double freq,
			double precision, double accuracy) {
		int i, j, k, n;
		double scalar, dot11, dot12, predicted, residual, sine,
			innovation, gain, correction, cross0, cross1, stepOut;
		// Output is the oldest input minus its oldest estimate.
		stepOut = mKalY[mKalmanLength - 1] - mKalX1[mKalmanLength - 1];
		// AR prediction of the next sample.
		predicted = 0;
		for (i = 0; i < mLPCLength; i++)
			predicted += mARCoeffs[i] * mKalX1[i];
		// The input arrives here as mKalY[0] and leaves as stepOut kalmanLength calls later. With
		// a length of 4, a sample fed at step t is output at step t+4.
		residual = sampleIn - predicted;
		// Shift state and input buffers.
		for (i = mKalmanLength - 1; i > 0; i--) {
			mKalX1[i] = mKalX1[i - 1];
			mKalY[i] = mKalY[i - 1];
		}
		mKalX1[0] = predicted;
		mKalY[0] = sampleIn;
		// Predict the sine oscillator state.
		sine = freq * mKalX2[0] - mKalX2[1];
		mKalX2[1] = mKalX2[0];
		mKalX2[0] = sine;
		innovation = residual - sine;

		// Calculate time-update for P11.
		n = 0;
		// mRCofs[i] is row i of P11 times the AR coefficients, using the first mLPCLength columns.
		for (i = 0; i < mKalmanLength; i++) {
			scalar = 0;
			j = n;
			for (k = 0; k < mLPCLength; k++)
				scalar += mARCoeffs[k] * mKalP11[j++];
			mRCofs[i] = scalar;
			n += mKalmanLength;
		}
		// Calculate premeasurement P11 for sample_in.
		dot11 = precision;
		for (i = 0; i < mLPCLength; i++)
			dot11 += mARCoeffs[i] * mRCofs[i];
		// Shift R buffer.
		for (i = mKalmanLength - 1; i > 0; i--)
			mRCofs[i] = mRCofs[i - 1];
		mRCofs[0] = dot11;
		// Time update for P11 shifting P11 value < t - 2 > to that
		// of < t - 1 > except for first row and column.
		n = mKalmanLength2 - mKalmanLength - 2;
		// Each element moves one step down the diagonal. With a length of 3, P[8]<-P[4] through
		// P[4]<-P[0]. The first-column entries written here are overwritten just below.
		for (i = mKalmanLength2 - 1; i > mKalmanLength; i--)
			mKalP11[i] = mKalP11[n--];
		// Set first row and column with R buffer.
		n = mKalmanLength;
		for (i = 1; i < mKalmanLength; i++) {
			mKalP11[i] = mRCofs[i];
			mKalP11[n] = mRCofs[i];
			n += mKalmanLength;
		}
		// Set first element of P11 with dot11.
		mKalP11[0] = dot11;
		// Time update for P12.
		dot11 = 0;
		dot12 = 0;
		n = mKalmanLength;
		for (i = 0; i < mLPCLength; i++) {
			dot11 += mARCoeffs[i] * mKalP12[i];
			dot12 += mARCoeffs[i] * mKalP12[n++];
		}
		// Shift the P12 array.
		for (i = 2 * mKalmanLength - 1; i > 0; i--)
			mKalP12[i] = mKalP12[i - 1];
		mKalP12[0] = dot11;
		mKalP12[mKalmanLength] = dot12;
		n = mKalmanLength;
		// Both P12 rows advance through the same two-term oscillator recurrence as mKalX2.
		for (i = 0; i < mKalmanLength; i++) {
			scalar = freq * mKalP12[i] - mKalP12[n];
			mKalP12[n++] = mKalP12[i];
			mKalP12[i] = scalar;
		}
		// Time update for P22.
		scalar = freq * (freq * mKalP22_00 - 2.0 * mKalP22_01) +
			mKalP22_11;
		mKalP22_11 = mKalP22_00;
		mKalP22_01 = freq * mKalP22_00 - mKalP22_01;
		mKalP22_00 = scalar + accuracy;
		// Calculate buffer scalars.
		gain = 1.0 / (mKalP11[0] + 2.0 * mKalP12[0] + mKalP22_00);
		correction = innovation * gain;
		for (i = 0; i < mKalmanLength; i++) {
			mRCofs[i] += mKalP12[i];
			mNCofs[i] = gain * mRCofs[i];
		}
		// Calculate covariance matrix.
		cross0 = mKalP12[0] + mKalP22_00;
		cross1 = mKalP12[mKalmanLength] + mKalP22_01;
		n = mKalmanLength;
		for (i = 0; i < mKalmanLength; i++) {
			k = i * (mKalmanLength + 1);
			j = k + mKalmanLength;
			// k walks row i right of the diagonal and j walks column i below it, which keeps P11
			// symmetric.
			mKalP11[k++] -= mRCofs[i] * mNCofs[i];
			for (int m = i + 1; m < mKalmanLength; m++) {
				scalar = mRCofs[i] * mNCofs[m];
				mKalP11[k++] -= scalar;
				mKalP11[j] -= scalar;
				j += mKalmanLength;
			}
			mKalP12[i] -= mNCofs[i] * cross0;
			mKalP12[n++] -= mNCofs[i] * cross1;
		}
		mKalP22_00 -= gain * cross0 * cross0;
		mKalP22_01 -= gain * cross0 * cross1;
		mKalP22_11 -= gain * cross1 * cross1;
		// Calculate state varibles x1 and x2.
		for (i = 0; i < mKalmanLength; i++)
			mKalX1[i] += correction * mRCofs[i];
		mKalX2[0] += correction * cross0;
		mKalX2[1] += correction * cross1;
		// Done!
		return(stepOut);
	}

	// This method is not synchronised.
	public final void reset(Kalman arSource) {
		// arSource must have lengths at least as large as this instance, or the copy goes out of
		// bounds.
		for (int i = 0; i < mLPCLength; i++)
			mARCoeffs[i] = arSource.mARCoeffs[i];
		for (int i = 0; i < mKalmanLength; i++) {
			mKalY[i] = arSource.mKalY[i];
			mKalX1[i] = arSource.mKalX1[i];
			mRCofs[i] = arSource.mRCofs[i];
			mNCofs[i] = arSource.mNCofs[i];
		}
		for (int i = 0; i < 2; i++)
			mKalX2[i] = arSource.mKalX2[i];
		for (int i = 0; i < mKalmanLength * mKalmanLength; i++)
			mKalP11[i] = arSource.mKalP11[i];
		for (int i = 0; i < 2 * mKalmanLength; i++)
			mKalP12[i] = arSource.mKalP12[i];
		mKalP22_00 = arSource.mKalP22_00;
		mKalP22_01 = arSource.mKalP22_01;
		mKalP22_11 = arSource.mKalP22_11;
	}
}
