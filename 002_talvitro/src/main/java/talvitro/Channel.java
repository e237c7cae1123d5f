/*
 * Removes low-frequency rumble or hum from one audio channel, either as a thread that steps in
 * lock-step with other channels through two barriers or, for previews, through direct calls. Each
 * call of processSamples walks frames of two samples: it splits them in five two-to-one filter
 * steps down to one value per 16 frames, high-pass filters that stream, and tracks it with one or
 * five Kalman filters whose error variance follows a Burg estimate. It then recombines the
 * low-rate result and rebuilds it to full rate, exporting it to the Process 8192 frames after it
 * was read. setParameters must run before processing, because every filter coefficient stays zero
 * until a first frequency is given. A preview channel is positioned by initPreview, and its filter
 * state can be copied into a full-pass channel by commitPreview.
 */
package talvitro;

import selmeria.Alert;
import selmeria.Barrier;
import selmeria.Controller;
import selmeria.Strings;

/**
 * This class applies the de-rumble filter and manages the individual audio
 * stream in one channel of the wave file.
 * <P>
 * The input is decimated through a cascade of wavelet filters, high-pass
 * filtered, and passed through Kalman filters whose parameters are taken
 * from Burg AR estimates. The result is filtered again and rebuilt to the
 * full sample rate by the matching synthesis filters.
 * <P>
 * There are three channel modes, which determine the operation of the filter:
 * {@link #HUM HUM}, {@link #STEREO STEREO} and {@link #GENERAL GENERAL}.
 * In {@link #HUM HUM} mode the output is built from band-pass filters
 * around the given frequency and, optionally, its first four harmonics.
 * In the other modes the output is the input with the high-pass part
 * replaced by a low-pass filtered Kalman output.
 */

public final class Channel extends Thread{

  /**
   * Channel mode for hum removal.
   */
  public static final int HUM = 0;

  /**
   * Channel mode for stereo processing.
   */
  public static final int STEREO = 1;

  /**
   * Channel mode for general rumble removal.
   */
  public static final int GENERAL = 2;

  /**
   * Frames handled per call of processSamples, and the length of every low-rate ring buffer. Those
   * rings are indexed with PROCESS_LENGTH - 1 as a mask, so the value must stay a power of two;
   * getFrameAdvance reports it as 1024 samples.
   */
  private static final int PROCESS_LENGTH = 512;

  /**
   * Delay in frames between reading a frame and exporting its rebuilt value: mOutputCount starts
   * at -8192 and the export index is 2 * (mFrameCount - 8192), so the first export, at frame 8192,
   * goes to sample 0.
   */
  private static final int BUFFER_LENGTH = 8192;
  private static final int BUFFER_MASK = BUFFER_LENGTH - 1;
  private static final int BUFFER_LENGTH1 = BUFFER_LENGTH / 2;
  private static final int BUFFER_MASK1 = BUFFER_LENGTH1 - 1;
  /**
   * Frames at which each synthesis stage starts: 8190 for stage 1, 8184, 8168 and 8128 for stages
   * 2 to 4. The deeper stages start earlier, so their delay lines are filling before the stage
   * they feed reads them for the first export.
   */
  private static final int FRAME_COUNT1 = BUFFER_LENGTH - 2;

  private static final int BUFFER_LENGTH2 = BUFFER_LENGTH1 / 2;
  private static final int BUFFER_MASK2 = BUFFER_LENGTH2 - 1;
  private static final int FRAME_COUNT2 = FRAME_COUNT1 - 6;

  private static final int BUFFER_LENGTH3 = BUFFER_LENGTH2 / 2;
  private static final int BUFFER_MASK3 = BUFFER_LENGTH3 - 1;
  private static final int FRAME_COUNT3 = FRAME_COUNT2 - 16;

  private static final int BUFFER_LENGTH4 = BUFFER_LENGTH3 / 2;
  private static final int BUFFER_MASK4 = BUFFER_LENGTH4 - 1;
  /**
   * Ring length of the per-level delay lines, masked with SHORT_MASK; the longest step reads 12
   * taps, which fits inside 16.
   */
  private static final int SHORT_LENGTH = 16;
  private static final int SHORT_MASK = SHORT_LENGTH - 1;
  private static final int FRAME_COUNT4 = FRAME_COUNT3 - 40;

  /**
   * LPC_LENGTH is the Burg model order and the first Kalman size argument. BLOCK_LENGTH is the
   * number of low-rate values between Burg updates, and 3 * BLOCK_LENGTH values feed each update.
   * KALMAN_LENGTH is how far behind the input index each Kalman output is written.
   */
  private static final int LPC_LENGTH = 20;
  private static final int BLOCK_LENGTH = 64;
  private static final int KALMAN_LENGTH = BLOCK_LENGTH / 2;

  /**
   * Each group of N taps named hN has a matching fN group with the same values in reverse order,
   * indexed from N+1 down to 2 (f4l5 equals h4l1, f4l2 equals h4l4). The taps of each group sum to
   * about 1.414. Analysis uses the h4 taps for the first step and the f taps of lengths 6 to 12
   * for the later ones; synthesis uses the h taps of lengths 4 to 12.
   */
  private static final double h4l1 =  -0.1294095225512604E0;
  private static final double h4l2 =  0.2241438680420134E0;
  private static final double h4l3 =  0.8365163037378079E0;
  private static final double h4l4 =  0.4829629131445341E0;
  private static final double f4l5 =  -0.1294095225512604E0;
  private static final double f4l4 =  0.2241438680420134E0;
  private static final double f4l3 =  0.8365163037378079E0;
  private static final double f4l2 =  0.4829629131445341E0;
  private static final double h4h1 =  0.4829629131445341E0;
  private static final double h4h2 =  -0.8365163037378079E0;
  private static final double h4h3 =  0.2241438680420134E0;
  private static final double h4h4 =  0.1294095225512604E0;
  private static final double f4h5 =  0.4829629131445341E0;
  private static final double f4h4 =  -0.8365163037378079E0;
  private static final double f4h3 =  0.2241438680420134E0;
  private static final double f4h2 =  0.1294095225512604E0;

  /**
   * Six-tap group, used by the level-2 analysis step (f6l) and by synthesis stage 1 (h6l).
   */
  private static final double h6l1 =  0.0352262918857095E0;
  private static final double h6l2 =  -0.0854412738820267E0;
  private static final double h6l3 =  -0.1350110200102546E0;
  private static final double h6l4 =  0.4598775021184914E0;
  private static final double h6l5 =  0.8068915093110924E0;
  private static final double h6l6 =  0.3326705529500825E0;
  private static final double f6l7 =  0.0352262918857095E0;
  private static final double f6l6 =  -0.0854412738820267E0;
  private static final double f6l5 =  -0.1350110200102546E0;
  private static final double f6l4 =  0.4598775021184914E0;
  private static final double f6l3 =  0.8068915093110924E0;
  private static final double f6l2 =  0.3326705529500825E0;
  private static final double h6h1 =  0.3326705529500825E0;
  private static final double h6h2 =  -0.8068915093110924E0;
  private static final double h6h3 =  0.4598775021184914E0;
  private static final double h6h4 =  0.1350110200102546E0;
  private static final double h6h5 =  -0.0854412738820267E0;
  private static final double h6h6 =  -0.0352262918857095E0;
  private static final double f6h7 =  0.3326705529500825E0;
  private static final double f6h6 =  -0.8068915093110924E0;
  private static final double f6h5 =  0.4598775021184914E0;
  private static final double f6h4 =  0.1350110200102546E0;
  private static final double f6h3 =  -0.0854412738820267E0;
  private static final double f6h2 =  -0.0352262918857095E0;

  /**
   * Eight-tap group, used by the level-3 analysis step and by synthesis stage 2.
   */
  private static final double h8l1 =  -0.0105974017850690E0;
  private static final double h8l2 =  0.0328830116668852E0;
  private static final double h8l3 =  0.0308413818355607E0;
  private static final double h8l4 =  -0.1870348117190931E0;
  private static final double h8l5 =  -0.0279837694168599E0;
  private static final double h8l6 =  0.6308807679398587E0;
  private static final double h8l7 =  0.7148465705529155E0;
  private static final double h8l8 =  0.2303778133088964E0;
  private static final double f8l9 =  -0.0105974017850690E0;
  private static final double f8l8 =  0.0328830116668852E0;
  private static final double f8l7 =  0.0308413818355607E0;
  private static final double f8l6 =  -0.1870348117190931E0;
  private static final double f8l5 =  -0.0279837694168599E0;
  private static final double f8l4 =  0.6308807679398587E0;
  private static final double f8l3 =  0.7148465705529155E0;
  private static final double f8l2 =  0.2303778133088964E0;
  private static final double h8h1 =  0.2303778133088964E0;
  private static final double h8h2 =  -0.7148465705529155E0;
  private static final double h8h3 =  0.6308807679398587E0;
  private static final double h8h4 =  0.0279837694168599E0;
  private static final double h8h5 =  -0.1870348117190931E0;
  private static final double h8h6 =  -0.0308413818355607E0;
  private static final double h8h7 =  0.0328830116668852E0;
  private static final double h8h8 =  0.0105974017850690E0;
  private static final double f8h9 =  0.2303778133088964E0;
  private static final double f8h8 =  -0.7148465705529155E0;
  private static final double f8h7 =  0.6308807679398587E0;
  private static final double f8h6 =  0.0279837694168599E0;
  private static final double f8h5 =  -0.1870348117190931E0;
  private static final double f8h4 =  -0.0308413818355607E0;
  private static final double f8h3 =  0.0328830116668852E0;
  private static final double f8h2 =  0.0105974017850690E0;

  /**
   * Ten-tap group, used by the level-4 analysis step and by synthesis stage 3.
   */
  private static final double h10l1 =  0.0033357252854737617E0;
  private static final double h10l2 =  -0.0125807519990819130E0;
  private static final double h10l3 =  -0.0062414902127982320E0;
  private static final double h10l4 =  0.0775714938400453300E0;
  private static final double h10l5 =  -0.0322448695846379000E0;
  private static final double h10l6 =  -0.2422948870663795600E0;
  private static final double h10l7 =  0.1384281459013223000E0;
  private static final double h10l8 =  0.7243085284377714000E0;
  private static final double h10l9 =  0.6038292697971877000E0;
  private static final double h10l10 =  0.1601023979741923200E0;
  private static final double f10l11 =  0.0033357252854737617E0;
  private static final double f10l10 =  -0.0125807519990819130E0;
  private static final double f10l9 =  -0.0062414902127982320E0;
  private static final double f10l8 =  0.0775714938400453300E0;
  private static final double f10l7 =  -0.0322448695846379000E0;
  private static final double f10l6 =  -0.2422948870663795600E0;
  private static final double f10l5 =  0.1384281459013223000E0;
  private static final double f10l4 =  0.7243085284377714000E0;
  private static final double f10l3 =  0.6038292697971877000E0;
  private static final double f10l2 =  0.1601023979741923200E0;
  private static final double h10h1 =  0.1601023979741923200E0;
  private static final double h10h2 =  -0.6038292697971877000E0;
  private static final double h10h3 =  0.7243085284377714000E0;
  private static final double h10h4 =  -0.1384281459013223000E0;
  private static final double h10h5 =  -0.2422948870663795600E0;
  private static final double h10h6 =  0.0322448695846379000E0;
  private static final double h10h7 =  0.0775714938400453300E0;
  private static final double h10h8 =  0.0062414902127982320E0;
  private static final double h10h9 =  -0.0125807519990819130E0;
  private static final double h10h10 =  -0.0033357252854737617E0;
  private static final double f10h11 =  0.1601023979741923200E0;
  private static final double f10h10 =  -0.6038292697971877000E0;
  private static final double f10h9 =  0.7243085284377714000E0;
  private static final double f10h8 =  -0.1384281459013223000E0;
  private static final double f10h7 =  -0.2422948870663795600E0;
  private static final double f10h6 =  0.0322448695846379000E0;
  private static final double f10h5 =  0.0775714938400453300E0;
  private static final double f10h4 =  0.0062414902127982320E0;
  private static final double f10h3 =  -0.0125807519990819130E0;
  private static final double f10h2 =  -0.0033357252854737617E0;

  /**
   * Twelve-tap group, used by the last analysis step into mLoStreamIn and by synthesis stage 4
   * reading mLoStreamOut.
   */
  private static final double h12l1 =  -0.0010773010853084059E0;
  private static final double h12l2 =  0.0047772575109451980E0;
  private static final double h12l3 =  0.0005538422011614059E0;
  private static final double h12l4 =  -0.0315820393174837750E0;
  private static final double h12l5 =  0.0275228655303049840E0;
  private static final double h12l6 =  0.0975016055873187800E0;
  private static final double h12l7 =  -0.1297668675672471500E0;
  private static final double h12l8 =  -0.2262646939654071300E0;
  private static final double h12l9 =  0.3152503517092053500E0;
  private static final double h12l10 =  0.7511339080210705000E0;
  private static final double h12l11 =  0.4946238903984313500E0;
  private static final double h12l12 =  0.1115407433501040800E0;
  private static final double f12l13 =  -0.0010773010853084059E0;
  private static final double f12l12 =  0.0047772575109451980E0;
  private static final double f12l11 =  0.0005538422011614059E0;
  private static final double f12l10 =  -0.0315820393174837750E0;
  private static final double f12l9 =  0.0275228655303049840E0;
  private static final double f12l8 =  0.0975016055873187800E0;
  private static final double f12l7 =  -0.1297668675672471500E0;
  private static final double f12l6 =  -0.2262646939654071300E0;
  private static final double f12l5 =  0.3152503517092053500E0;
  private static final double f12l4 =  0.7511339080210705000E0;
  private static final double f12l3 =  0.4946238903984313500E0;
  private static final double f12l2 =  0.1115407433501040800E0;
  private static final double h12h1 =  0.1115407433501040800E0;
  private static final double h12h2 =  -0.4946238903984313500E0;
  private static final double h12h3 =  0.7511339080210705000E0;
  private static final double h12h4 =  -0.3152503517092053500E0;
  private static final double h12h5 =  -0.2262646939654071300E0;
  private static final double h12h6 =  0.1297668675672471500E0;
  private static final double h12h7 =  0.0975016055873187800E0;
  private static final double h12h8 =  -0.0275228655303049840E0;
  private static final double h12h9 =  -0.0315820393174837750E0;
  private static final double h12h10 =  -0.0005538422011614059E0;
  private static final double h12h11 =  0.0047772575109451980E0;
  private static final double h12h12 =  0.0010773010853084059E0;
  private static final double f12h13 =  0.1115407433501040800E0;
  private static final double f12h12 =  -0.4946238903984313500E0;
  private static final double f12h11 =  0.7511339080210705000E0;
  private static final double f12h10 =  -0.3152503517092053500E0;
  private static final double f12h9 =  -0.2262646939654071300E0;
  private static final double f12h8 =  0.1297668675672471500E0;
  private static final double f12h7 =  0.0975016055873187800E0;
  private static final double f12h6 =  -0.0275228655303049840E0;
  private static final double f12h5 =  -0.0315820393174837750E0;
  private static final double f12h4 =  -0.0005538422011614059E0;
  private static final double f12h3 =  0.0047772575109451980E0;
  private static final double f12h2 =  0.0010773010853084059E0;

  /**
   * run waits on mBarrier1 before each block and once more with true when it finishes. It waits on
   * mBarrier2 after each block, with a flag that is true when the last frame is done. Both
   * barriers stay null in preview channels.
   */
  private Barrier mBarrier1;
  private Barrier mBarrier2;

  /**
   * Low-rate rings of 512 values, indexed by low-rate position & 511. They hold, in turn, the
   * input after the analysis steps, the high-pass filtered input, the Kalman outputs for the base
   * frequency and up to four harmonics, and the combined output that synthesis stage 4 reads.
   */
  private double[] mLoStreamIn;
  private double[] mLoStreamFiltered;
  private double[] mLoStreamKal;
  private double[] mLoStreamKal2;
  private double[] mLoStreamKal3;
  private double[] mLoStreamKal4;
  private double[] mLoStreamKal5;
  private double[] mLoStreamOut;

  /**
   * Per-level rings of 16 values. Each mLoInN receives one analysis step and feeds the next; each
   * mLoOutN receives one synthesis stage, and mLoOut1 is read by the export.
   */
  private double[] mLoIn1, mLoOut1;
  private double[] mLoIn2, mLoOut2;
  private double[] mLoIn3, mLoOut3;
  private double[] mLoIn4, mLoOut4;

  /**
   * Input high-pass taps and output taps for the base frequency and harmonics 2 to 5.
   * setParameters fills them, and they stay zero until its first call.
   */
  private double[] mInCoeffs;
  private double[] mOutCoeffs;
  private double[] mOutCoeffs2;
  private double[] mOutCoeffs3;
  private double[] mOutCoeffs4;
  private double[] mOutCoeffs5;

  private Process mProcess;

  private Kalman mKalman;
  private Kalman mKalman2;
  private Kalman mKalman3;
  private Kalman mKalman4;
  private Kalman mKalman5;

  private Filter mOutputFilter;
  private Filter mOutputFilter2;
  private Filter mOutputFilter3;
  private Filter mOutputFilter4;
  private Filter mOutputFilter5;

  /**
   * Burg coefficients, recomputed every BLOCK_LENGTH low-rate values.
   */
  private double[] mARCoeffs;

  /**
   * Per-filter 2·cos(angle) term passed to each Kalman step, set by setParameters for the base
   * frequency and each harmonic.
   */
  private double mARKal;
  private double mARKal2;
  private double mARKal3;
  private double mARKal4;
  private double mARKal5;

  /**
   * Channel index passed to every export and progress call; with STEREO mode, channel 0 also gets
   * a different output cutoff.
   */
  private int mChannel;
  /**
   * Ring of input samples, two per frame. mSuperBufferMask is its length minus one, so the wrap in
   * processSamples works only for a power-of-two length.
   */
  private int[] mSamples;
  private int mSuperBufferMask;
  /**
   * Divisor that turns Hz into the normalised frequencies used by the coefficient builders.
   */
  private int mFrameRate;

  /**
   * mFrameCount is the frame being processed. Input is read only below mNumberOfFrames, and zeros
   * are fed after that. The loops end at mLoopTotal. mResetLength and mContinuous drive the
   * counter rotation in run.
   */
  private int mFrameCount;
  private int mNumberOfSamples;
  private int mNumberOfFrames;
  private int mLoopTotal;
  private int mResetLength;
  private boolean mContinuous;

  /**
   * Positions in the low-rate stream for each step: the input filter, Burg updates, Kalman steps
   * and output filter. mOutputCount counts frames and turns non-negative once exporting starts.
   */
  private int mInFilterCount;
  private int mARCount;
  private int mKalmanCount;
  private int mOutFilterCount;
  private int mOutputCount;

  /**
   * Smoothed signal-variance estimates, one per Kalman filter, updated after each Burg call.
   */
  private double mEVar;
  private double mEVar2;
  private double mEVar3;
  private double mEVar4;
  private double mEVar5;

  /**
   * Noise variances, one per Kalman filter. They are set by setParameters, and in HUM mode
   * harmonic n gets mNVar / n².
   */
  private double mNVar;
  private double mNVar2;
  private double mNVar3;
  private double mNVar4;
  private double mNVar5;

  private int mMode;
  private boolean mHarmonics;
  private boolean mPreview;

  /**
   * Holds -1 until the first setParameters call, so the first call always builds the coefficients.
   */
  private int mFrequency;

  /**
   * The two samples of the current frame. They become the previous pair for the four-tap analysis
   * step of the next frame.
   */
  private int mSmpl;
  private int mSmph;

  /**
   * Half-lengths and full lengths (2·half + 1, always odd) of the input and output filters. HUM
   * uses 63/127 for input and 127/255 for output; the other modes swap the two.
   */
  private int mInLength2;
  private int mInLength;
  private int mOutLength2;
  private int mOutLength;

  /**
   * Provide a minimal constructor to allow the preview to be acquired.
   */
  public Channel(Controller controller,
                 Process process,
                 int channel,
                 int[] samples,
                 int frameRate,
                 int mode,
                 boolean harmonics) {
    super();
    // Preview channels send output to exportPreview; the full-pass constructor clears this flag.
    mPreview = true;
    mProcess = process;
    mChannel = channel;
    mSamples = samples;
    mSuperBufferMask = samples.length - 1;
    mFrameRate = frameRate;
    mMode = mode;
    mHarmonics = harmonics;
    // Example: 4 * 63 / 2 + 1 = 127, so in HUM mode the output filter has 255 taps and the input
    // filter 127.
    if (mMode == HUM) {
      mInLength2 = BLOCK_LENGTH - 1;
      mOutLength2 = 4 * (BLOCK_LENGTH - 1) / 2 + 1;
    } else {
      mInLength2 = 4 * (BLOCK_LENGTH - 1) / 2 + 1;
      mOutLength2 = BLOCK_LENGTH - 1;
    }
    mInLength = 2 * mInLength2 + 1;
    mOutLength = 2 * mOutLength2 + 1;
    // An Error raised while allocating, such as running out of memory, shows an alert and ends the
    // constructor normally, leaving the rest of the arrays null.
    try {
      mLoStreamIn = new double[PROCESS_LENGTH];   //input delay line
      mLoStreamFiltered = new double[PROCESS_LENGTH];   //input filtered
      mLoStreamKal = new double[PROCESS_LENGTH];  //Kalman output
      mLoStreamOut = new double[PROCESS_LENGTH];  //output

      mLoIn1 = new double[SHORT_LENGTH];           //input delay line, level 1
      mLoOut1 = new double[SHORT_LENGTH];          //output delay line, level 1
      mLoIn2 = new double[SHORT_LENGTH];  //input delay line, level 2
      mLoOut2 = new double[SHORT_LENGTH]; //output delay line, level 2
      mLoIn3 = new double[SHORT_LENGTH];  //input delay line, level 3
      mLoOut3 = new double[SHORT_LENGTH]; //output delay line, level 3
      mLoIn4 = new double[SHORT_LENGTH];  //input delay line, level 4
      mLoOut4 = new double[SHORT_LENGTH]; //output delay line, level 4

      mARCoeffs = new double[LPC_LENGTH];      //AR coefficients

      mInCoeffs = new double[mInLength];           //Input filter coefficients
      mOutCoeffs = new double[mOutLength];         //Output filter
      mKalman = new Kalman(LPC_LENGTH, KALMAN_LENGTH);    //Kalman filter
      // The base-frequency output filter works on mOutCoeffs over the Kalman stream mLoStreamKal.
      mOutputFilter = new Filter(mOutCoeffs, mLoStreamKal); //Output filter

      // The harmonic streams, Kalman filters and output filters exist only when harmonics are on
      // and stay null otherwise. commitPreview, dispose and init check for this.
      if (mHarmonics) {
        mLoStreamKal2 = new double[PROCESS_LENGTH];   //Kalman output
        mKalman2 = new Kalman(LPC_LENGTH, KALMAN_LENGTH);  //Kalman filter
        mOutCoeffs2 = new double[mOutLength];        //Output filter
        mOutputFilter2 = new Filter(mOutCoeffs2, mLoStreamKal2); //Output filter

        mLoStreamKal3 = new double[PROCESS_LENGTH];   //Kalman output
        mKalman3 = new Kalman(LPC_LENGTH, KALMAN_LENGTH);  //Kalman filter
        mOutCoeffs3 = new double[mOutLength];        //Output filter
        mOutputFilter3 = new Filter(mOutCoeffs3, mLoStreamKal3); //Output filter

        mLoStreamKal4 = new double[PROCESS_LENGTH];   //Kalman output
        mKalman4 = new Kalman(LPC_LENGTH, KALMAN_LENGTH);  //Kalman filter
        mOutCoeffs4 = new double[mOutLength];        //Output filter
        mOutputFilter4 = new Filter(mOutCoeffs4, mLoStreamKal4); //Output filter

        mLoStreamKal5 = new double[PROCESS_LENGTH];   //Kalman output
        mKalman5 = new Kalman(LPC_LENGTH, KALMAN_LENGTH);  //Kalman filter
        mOutCoeffs5 = new double[mOutLength];        //Output filter
        mOutputFilter5 = new Filter(mOutCoeffs5, mLoStreamKal5); //Output filter
      }
    } catch (Error e) {
      // The alert text joins strings 196 and 197 from the shared string table.
      new Alert(controller,
                Strings.getString(196) +
                  Strings.getString(197),
                false);
    }
  }

  /**
   * Constructor to initialise the process for a complete pass.
   */
  public Channel(Controller controller,
                 Process process,
                 int channel,
                 Barrier barrier1,
                 Barrier barrier2,
                 int[] samples,
                 int frameRate,
                 int numberOfSamples,
                 int mode,
                 boolean harmonics) {
    // Sets up everything the preview constructor does, then adds the barriers and counters for a
    // complete pass.
    this(controller, process, channel, samples, frameRate, mode, harmonics);
    mPreview = false;
    mBarrier1 = barrier1;
    mBarrier2 = barrier2;

    mFrameCount = 0;
    // Finite pass: the frame count rounds up, so 1001 samples give 501 frames, and the last frame
    // reads one sample past the data from the ring.
    if (numberOfSamples > 0) {
      mResetLength = 0;
      mNumberOfSamples = numberOfSamples;
      mNumberOfFrames = (numberOfSamples + 1) / 2;
      mContinuous = false;
    } else {
      mResetLength = 4 * samples.length;
      mNumberOfSamples = 4 * mResetLength;
      mContinuous = true;
    }
    // The extra 8192 frames flush the delayed output of the last input frames, while zeros are
    // read as input.
    mLoopTotal = mNumberOfFrames + BUFFER_LENGTH;
    // mInFilterCount reaches 0 once mInLength2 + 1 low-rate values exist. mARCount starts 191
    // lower, and that gap stays fixed because both are incremented together.
    mInFilterCount = -mInLength2 - 1;
    mARCount = -mInLength2 - 3 * BLOCK_LENGTH;
    mKalmanCount = 0;
    mOutFilterCount = 0;
    mOutputCount = -BUFFER_LENGTH;
    // Forces setParameters to build coefficients on its first call, since any frequency of 0 or
    // more differs from -1.
    mFrequency = -1;

    init();
  }

  /**
   * Get filter length.
   */
  public static final int getFilterLength() {
    // Delay of the whole chain in samples: 8192 frames of two samples each, 16384.
    return BUFFER_LENGTH * 2;
  }

  /**
   * Get filter advance.
   */
  public static final int getFrameAdvance() {
    // Samples handled per call of processSamples: 512 frames of two samples, 1024.
    return PROCESS_LENGTH * 2;
  }

  /**
   * Get the current frame count.
   */
  public final int getFrame() {
    return mFrameCount;
  }

  /**
   * Initialise the process for a partial pass. The start frame is rounded
   * down to a multiple of BUFFER_LENGTH and the filters are then run up to
   * the requested position.
   */
  public final void initPreview(int sampleStart, int numberOfSamples) {
    // Example: sampleStart 40000 gives 40000 / 16384 = 2, so processing restarts at frame 16384
    // (sample 32768). That start is a multiple of 8192 frames, so the low-rate rings start again
    // at index 0.
    mFrameCount = BUFFER_LENGTH * (sampleStart / (2 * BUFFER_LENGTH));
    // Unlike a full pass, input is also read during the extra 8192 frames, because mNumberOfFrames
    // already includes them.
    mNumberOfFrames = numberOfSamples / 2 + BUFFER_LENGTH;
    mLoopTotal = mNumberOfFrames;
    mInFilterCount = -mInLength2 - 1;
    mARCount = -mInLength2 - 3 * BLOCK_LENGTH;
    mKalmanCount = 0;
    mOutFilterCount = 0;
    // Export starts 8192 frames after the start frame, at write index 2 * start frame, the rounded
    // sample start.
    mOutputCount = -BUFFER_LENGTH;
    mFrequency = -1;
    init();

    // Then pre-process a few samples to re-initialise filters
    for (int count = (sampleStart / 2 - mFrameCount + BUFFER_LENGTH)
                       / PROCESS_LENGTH;
         count > 0; count--) {
      // Example: with sampleStart 40000, (20000 - 16384 + 8192) / 512 = 23 blocks, or 11776
      // frames, are run before the caller takes over. Exports from these blocks already go to
      // exportPreview.
      processSamples();
    }
  }

  /**
   * Commit preview data.
   */
  public final void commitPreview(Channel source) {
    // Copies all filter state from another channel. source must have the same mode and harmonics
    // setting, because only this object's harmonic arrays are checked for null. Frame counters,
    // the last sample pair, mNVar and the coefficient arrays are not copied.
    for (int index = 0; index < PROCESS_LENGTH; index++) {
      mLoStreamIn[index] = source.mLoStreamIn[index];
      mLoStreamFiltered[index] = source.mLoStreamFiltered[index];
      mLoStreamKal[index] = source.mLoStreamKal[index];
      if (mLoStreamKal2 != null) mLoStreamKal2[index] = source.mLoStreamKal2[index];
      if (mLoStreamKal3 != null) mLoStreamKal3[index] = source.mLoStreamKal3[index];
      if (mLoStreamKal4 != null) mLoStreamKal4[index] = source.mLoStreamKal4[index];
      if (mLoStreamKal5 != null) mLoStreamKal5[index] = source.mLoStreamKal5[index];
      mLoStreamOut[index] = source.mLoStreamOut[index];
    }
    for (int index = 0; index < SHORT_LENGTH; index++) {
      mLoIn1[index] = source.mLoIn1[index];
      mLoOut1[index] = source.mLoOut1[index];
      mLoIn2[index] = source.mLoIn2[index];
      mLoOut2[index] = source.mLoOut2[index];
      mLoIn3[index] = source.mLoIn3[index];
      mLoOut3[index] = source.mLoOut3[index];
      mLoIn4[index] = source.mLoIn4[index];
      mLoOut4[index] = source.mLoOut4[index];
    }
    for (int index = 0; index < LPC_LENGTH; index++) {
      mARCoeffs[index] = source.mARCoeffs[index];
    }
    // The noise variances are not copied; they come from this object's own setParameters calls.
    mEVar = source.mEVar;
    mEVar2 = source.mEVar2;
    mEVar3 = source.mEVar3;
    mEVar4 = source.mEVar4;
    mEVar5 = source.mEVar5;
    // Each Kalman and output Filter takes its state from the matching object of source through
    // reset.
    mKalman.reset(source.mKalman);
    if (mKalman2 != null) mKalman2.reset(source.mKalman2);
    if (mKalman3 != null) mKalman3.reset(source.mKalman3);
    if (mKalman4 != null) mKalman4.reset(source.mKalman4);
    if (mKalman5 != null) mKalman5.reset(source.mKalman5);
    mOutputFilter.reset(source.mOutputFilter);
    if (mOutputFilter2 != null) mOutputFilter2.reset(source.mOutputFilter2);
    if (mOutputFilter3 != null) mOutputFilter3.reset(source.mOutputFilter3);
    if (mOutputFilter4 != null) mOutputFilter4.reset(source.mOutputFilter4);
    if (mOutputFilter5 != null) mOutputFilter5.reset(source.mOutputFilter5);
  }

  /**
   * Dispose of this object to get help with garbage collection.
   */
  public final void dispose() {
    // Must be the last call on this object: every field used by processing becomes null
    // afterwards.
    mBarrier1 = null;
    mBarrier2 = null;
    mLoStreamIn = null;
    mLoStreamFiltered = null;
    mLoStreamKal = null;
    mLoStreamKal2 = null;
    mLoStreamKal3 = null;
    mLoStreamKal4 = null;
    mLoStreamKal5 = null;
    mLoStreamOut = null;
    mInCoeffs = null;
    mOutCoeffs = null;
    mOutCoeffs2 = null;
    mOutCoeffs3 = null;
    mOutCoeffs4 = null;
    mOutCoeffs5 = null;
    mLoIn1 = null;
    mLoOut1 = null;
    mLoIn2 = null;
    mLoOut2 = null;
    mLoIn3 = null;
    mLoOut3 = null;
    mLoIn4 = null;
    mLoOut4 = null;
    mARCoeffs = null;
    mKalman.dispose();
    mKalman = null;
    if (mKalman2 != null) {
      mKalman2.dispose();
      mKalman2 = null;
    }
    if (mKalman3 != null) {
      mKalman3.dispose();
      mKalman3 = null;
    }
    if (mKalman4 != null) {
      mKalman4.dispose();
      mKalman4 = null;
    }
    if (mKalman5 != null) {
      mKalman5.dispose();
      mKalman5 = null;
    }
    mOutputFilter = null;
    mOutputFilter2 = null;
    mOutputFilter3 = null;
    mOutputFilter4 = null;
    mOutputFilter5 = null;
    mSamples = null;
    mProcess = null;
  }

  /**
   * The main run method, which applies the Kalman filter to all the samples.
   */
  public final void run() {
    // Each pass handles one block of up to 512 frames between the two barrier waits.
    while (mFrameCount < mLoopTotal) {
      mBarrier1.threadWaiting(false);
      // Example: with a 65536-sample ring, mResetLength is 262144. Once past it, 65536 frames are
      // subtracted, which moves the read index 2 * frame by 131072, a multiple of the ring length,
      // so it still points at the same samples. The low-rate counters drop by 65536 / 16 = 4096 to
      // match.
      if (mContinuous && mFrameCount > mResetLength) {
        // Rotate the frame counters within the memory buffer
        mFrameCount -= mResetLength / 4;
        mInFilterCount -= mResetLength / 4 / 16;
        mARCount -= mResetLength / 4 / 16;
        mKalmanCount -= mResetLength / 4 / 16;
        mOutFilterCount -= mResetLength / 4 / 16;
        mOutputCount -= mResetLength / 4;
      }
      // Process a block of audio samples
      int progress = 0;
      // Progress is reported in samples after every block; a failed block reports nothing.
      try {
        progress = processSamples();
        mProcess.noteProgress(mChannel, progress);
      } catch (Exception e) {
        // a failing block is skipped
      }
      // The flag tells the barrier that this channel has finished its last frame.
      if (mBarrier2 != null)
         mBarrier2.threadWaiting(mFrameCount == mLoopTotal);
    } // while samples still to do
    if (mBarrier1 != null) mBarrier1.threadWaiting(true);
  }

  /**
   * Method to end the thread.
   */
  public final void terminate() {
    // run and processSamples both test mFrameCount against mLoopTotal, so processing stops once
    // the current frame ends and run leaves its loop after that block.
    mFrameCount = mLoopTotal;
  }

  /**
   * This method sets the parameters for the filters.
   * New filter coefficients are calculated when the frequency changes.
   *
   * @param level the rumble level (dB), used to set the noise variance.
   * @param frequency the rumble frequency (Hz).
   */
  public final void setParameters(int level, int frequency) {
    // exp(x / 4.343) equals 10^(x / 10) to within rounding, since 4.343 is close to 10 / ln 10. A
    // level of 100 dB gives 2.815E14, and 90 dB gives one tenth of that.
    mNVar = 2.815E14 *
            Math.exp((level - 100) / 4.343); // conv from dB to var
    // Coefficients are rebuilt only when the frequency changes, while the noise variance is
    // recomputed on every call.
    if (frequency != mFrequency) {
      mFrequency = frequency;
      if (mMode == HUM) {
        // atan(1) * 256 is 64π, so this is 2cos(2π·32·f / mFrameRate), with the harmonics at 2 to
        // 5 times that angle. Example: f = 50 and mFrameRate = 44100 give an angle of about 0.228
        // rad and mARKal ≈ 1.948.
        mARKal = 2.0 * Math.cos(Math.atan(1.0) * 256.0 * mFrequency / mFrameRate);
        mARKal2 = 2.0 * Math.cos(Math.atan(1.0) * 512.0 * mFrequency / mFrameRate);
        mARKal3 = 2.0 * Math.cos(Math.atan(1.0) * 768.0 * mFrequency / mFrameRate);
        mARKal4 = 2.0 * Math.cos(Math.atan(1.0) * 1024.0 * mFrequency / mFrameRate);
        mARKal5 = 2.0 * Math.cos(Math.atan(1.0) * 1280.0 * mFrequency / mFrameRate);
        // The same 32·f / mFrameRate scale sets the band-pass centre (about 0.0363 for 50 Hz at
        // 44100) and puts the input high-pass cutoff at half of it.
        initHiPassFilter(mInCoeffs, 16.0 * mFrequency / mFrameRate);
        initBandPassFilter(mOutCoeffs, 32.0 * mFrequency / mFrameRate);
        if (mHarmonics) {
          // band-pass filters at the harmonics
          initBandPassFilter(mOutCoeffs2, 64.0 * mFrequency / mFrameRate);
          initBandPassFilter(mOutCoeffs3, 96.0 * mFrequency / mFrameRate);
          initBandPassFilter(mOutCoeffs4, 128.0 * mFrequency / mFrameRate);
          initBandPassFilter(mOutCoeffs5, 160.0 * mFrequency / mFrameRate);
        }
      } else {
        // 5120 * atan(1) is 2π·640, and 640 = 32·20, so both the Kalman term and the input
        // high-pass cutoff are fixed at the scaled value for 20, whatever the frequency.
        mARKal = 2.0 * Math.cos(Math.atan(1.0) * 5120.0 / mFrameRate);
        initHiPassFilter(mInCoeffs, 640.0 / mFrameRate);
        if (mMode == STEREO && mChannel == 0) {
          // Integer division: f = 100 gives 16 + 20 = 36, so the cutoff is 32·36 / mFrameRate.
          initLoPassFilter(mOutCoeffs, 32.0 * (16.0 + mFrequency / 5) / mFrameRate);
        } else {
          initLoPassFilter(mOutCoeffs, 32.0 * mFrequency / mFrameRate);
        }
      }
    }
    if (mMode == HUM) {
      // Scale the noise variance with the frequency, and down by the
      // square of the harmonic number for each harmonic
      final double k = (48.0 + 0.32 * mFrequency) / mFrameRate;
      // Example: f = 50 and mFrameRate = 44100 give k = (48 + 16) / 44100 ≈ 0.00145.
      mNVar = mNVar * k;
      mNVar2 = mNVar / 4.0;
      mNVar3 = mNVar / 9.0;
      mNVar4 = mNVar / 16.0;
      mNVar5 = mNVar / 25.0;
    }
  }

  /**
   * This method processes one block of up to PROCESS_LENGTH frames, reading
   * the samples and exporting the filtered output.
   *
   * @return the progress in samples.
   */
  public final int processSamples() {
    // Frames left in this call. The loop ends after 512 frames or when mLoopTotal is reached.
    int exports = PROCESS_LENGTH;
    while (mFrameCount < mLoopTotal) {
      // Rebuild the output stream to the full rate with the synthesis
      // filters in four stages
      if ((mFrameCount & 0xf) == 0 && mFrameCount >= FRAME_COUNT4) {
        // Stage 4 filtering
        int nextCount = (mFrameCount + 64) >> 3;
        // Runs every 16 frames. tempCount0 comes out as (frame/16 + 4) mod 512, the first of six
        // consecutive output values read. Example: frame 8128 gives (8192 >> 3) & 1023 = 0, so
        // mLoStreamOut[0..5] are read and mLoOut4[0] and [1] are written.
        nextCount &= BUFFER_MASK3;
        int tempCount0 = nextCount >> 1;
        int tempCount1 = 1 + tempCount0;
        tempCount1 &= PROCESS_LENGTH - 1;
        int tempCount2 = 1 + tempCount1;
        tempCount2 &= PROCESS_LENGTH - 1;
        int tempCount3 = 1 + tempCount2;
        tempCount3 &= PROCESS_LENGTH - 1;
        int tempCount4 = 1 + tempCount3;
        tempCount4 &= PROCESS_LENGTH - 1;
        int tempCount5 = 1 + tempCount4;
        tempCount5 &= PROCESS_LENGTH - 1;
        // frame is a multiple of 16, so nextCount is even; outCount is then at most 14, and
        // outCount + 1 stays inside the ring.
        int outCount = nextCount & SHORT_MASK;
        // The odd-numbered taps give the first value and the even-numbered taps the second, so
        // each input value yields two values at twice the rate.
        mLoOut4[outCount++] =
          h12l11 * mLoStreamOut[tempCount0] +
          h12l9 * mLoStreamOut[tempCount1] +
          h12l7 * mLoStreamOut[tempCount2] +
          h12l5 * mLoStreamOut[tempCount3] +
          h12l3 * mLoStreamOut[tempCount4] +
          h12l1 * mLoStreamOut[tempCount5];
        mLoOut4[outCount] =
          h12l12 * mLoStreamOut[tempCount0] +
          h12l10 * mLoStreamOut[tempCount1] +
          h12l8 * mLoStreamOut[tempCount2] +
          h12l6 * mLoStreamOut[tempCount3] +
          h12l4 * mLoStreamOut[tempCount4] +
          h12l2 * mLoStreamOut[tempCount5];
      }
      if ((mFrameCount & 7) == 0 && mFrameCount >= FRAME_COUNT3) {
        // Stage 3 filtering
        int nextCount = (mFrameCount + 24) >> 2;
        // Runs every 8 frames, after stage 4 of the same frame has written. Example: frame 8184
        // gives (8208 >> 2) & 2047 = 4, so mLoOut4[2..6] are read into mLoOut3[4] and [5].
        // nextCount is always even here.
        nextCount &= BUFFER_MASK2;
        int tempCount0 = nextCount >> 1;
        tempCount0 &= SHORT_MASK;
        int tempCount1 = 1 + tempCount0;
        tempCount1 &= SHORT_MASK;
        int tempCount2 = 1 + tempCount1;
        tempCount2 &= SHORT_MASK;
        int tempCount3 = 1 + tempCount2;
        tempCount3 &= SHORT_MASK;
        int tempCount4 = 1 + tempCount3;
        tempCount4 &= SHORT_MASK;
        int outCount = nextCount & SHORT_MASK;
        mLoOut3[outCount++] =
          h10l9 * mLoOut4[tempCount0] +
          h10l7 * mLoOut4[tempCount1] +
          h10l5 * mLoOut4[tempCount2] +
          h10l3 * mLoOut4[tempCount3] +
          h10l1 * mLoOut4[tempCount4];
        mLoOut3[outCount] =
          h10l10 * mLoOut4[tempCount0] +
          h10l8 * mLoOut4[tempCount1] +
          h10l6 * mLoOut4[tempCount2] +
          h10l4 * mLoOut4[tempCount3] +
          h10l2 * mLoOut4[tempCount4];
      }
      if ((mFrameCount & 3) == 0 && mFrameCount >= FRAME_COUNT2) {
        // Stage 2 filtering
        int nextCount = (mFrameCount + 8) >> 1;
        // Runs every 4 frames. Example: frame 8192 gives (8200 >> 1) & 4095 = 4, so mLoOut3[2..5]
        // are read into mLoOut2[4] and [5].
        nextCount &= BUFFER_MASK1;
        int tempCount0 = nextCount >> 1;
        tempCount0 &= SHORT_MASK;
        int tempCount1 = 1 + tempCount0;
        tempCount1 &= SHORT_MASK;
        int tempCount2 = 1 + tempCount1;
        tempCount2 &= SHORT_MASK;
        int tempCount3 = 1 + tempCount2;
        tempCount3 &= SHORT_MASK;
        int outCount = nextCount & SHORT_MASK;
        mLoOut2[outCount++] = h8l7 * mLoOut3[tempCount0] +
          h8l5 * mLoOut3[tempCount1] +
          h8l3 * mLoOut3[tempCount2] +
          h8l1 * mLoOut3[tempCount3];
        mLoOut2[outCount] = h8l8 * mLoOut3[tempCount0] +
          h8l6 * mLoOut3[tempCount1] +
          h8l4 * mLoOut3[tempCount2] +
          h8l2 * mLoOut3[tempCount3];
      }
      if ((mFrameCount & 1) == 0 && mFrameCount >= FRAME_COUNT1) {
        // Stage 1 filtering
        int nextCount = mFrameCount + 2;
        // Runs on even frames and writes two frames ahead of the export. Example: frame 8190
        // writes mLoOut1[0] and [1], which the first export at frame 8192 reads.
        nextCount &= BUFFER_MASK;
        int tempCount0 = nextCount >> 1;
        tempCount0 &= SHORT_MASK;
        int tempCount1 = 1 + tempCount0;
        tempCount1 &= SHORT_MASK;
        int tempCount2 = 1 + tempCount1;
        tempCount2 &= SHORT_MASK;
        int outCount = nextCount & SHORT_MASK;
        mLoOut1[outCount++] = h6l5 * mLoOut2[tempCount0] +
          h6l3 * mLoOut2[tempCount1] +
          h6l1 * mLoOut2[tempCount2];
        mLoOut1[outCount] = h6l6 * mLoOut2[tempCount0] +
          h6l4 * mLoOut2[tempCount1] +
          h6l2 * mLoOut2[tempCount2];
      }
      // mOutputCount reaches 0 exactly 8192 frames after the start, which is when the synthesis
      // chain has been primed.
      if (mOutputCount >= 0) {
        // Export the two output samples for this frame
        int tempCount = mFrameCount & (BUFFER_MASK);
        int nextCount = 1 + tempCount;
        nextCount &= (BUFFER_MASK);
        // Example: frame 8192 writes samples 0 and 1, and frame 9000 writes samples 1616 and 1617.
        int writeCount = 2 * (mFrameCount - BUFFER_LENGTH);
        tempCount &= (SHORT_MASK);
        nextCount &= (SHORT_MASK);
        // The int cast truncates toward zero.
        int tempSample = (int) (h4l3 * mLoOut1[tempCount] +
          h4l1 * mLoOut1[nextCount]);
        if (tempSample > 0) tempSample++;
        if (mPreview) {
          mProcess.exportPreview(mChannel, writeCount++, tempSample);
        } else {
          mProcess.exportSample(mChannel, writeCount++, tempSample);
        }
        tempSample = (int) (h4l4 * mLoOut1[tempCount] +
          h4l2 * mLoOut1[nextCount]);
        if (tempSample > 0) tempSample++;
        if (mPreview) {
          mProcess.exportPreview(mChannel, writeCount, tempSample);
        } else {
          mProcess.exportSample(mChannel, writeCount, tempSample);
        }
      } // sample available for output
      // Read the next pair of samples, keeping the previous pair
      int readCount, lastSmpl, lastSmph;
      // Past the last input frame, zeros are fed so the delayed output of the real samples is
      // flushed.
      if (mFrameCount < mNumberOfFrames) {
        // Multiplication binds tighter than &, so this is (2 * frame) & mask, the first sample of
        // the frame's pair.
        readCount = 2 * mFrameCount & mSuperBufferMask;
        lastSmpl = mSmpl;
        mSmpl = mSamples[readCount++];
        lastSmph = mSmph;
        mSmph = mSamples[readCount];
      } else {
        lastSmpl = mSmpl;
        lastSmph = mSmph;
        mSmpl = 0;
        mSmph = 0;
      }
      int tempCount = mFrameCount & (BUFFER_MASK);
      // First analysis step, run on every frame: four taps over the previous and current sample
      // pairs give one value per frame, stored at frame & 15.
      mLoIn1[tempCount & (SHORT_MASK)] =
        h4l1 * lastSmpl + h4l2 * lastSmph + h4l3 * mSmpl + h4l4 * mSmph;
      // Odd frames: six taps over the newest mLoIn1 values, going backwards. Example: frame 7
      // reads mLoIn1[7] down to [2] and writes mLoIn2[3].
      if ((mFrameCount & 1) == 1) {
        int tempCount0 = tempCount & (SHORT_MASK);
        int tempCount1 = tempCount0 - 1;
        tempCount1 &= SHORT_MASK;
        int tempCount2 = tempCount1 - 1;
        tempCount2 &= SHORT_MASK;
        int tempCount3 = tempCount2 - 1;
        tempCount3 &= SHORT_MASK;
        int tempCount4 = tempCount3 - 1;
        tempCount4 &= SHORT_MASK;
        int tempCount5 = tempCount4 - 1;
        tempCount5 &= SHORT_MASK;
        int outCount = (tempCount >> 1) & (SHORT_MASK);
        mLoIn2[outCount] = f6l2 * mLoIn1[tempCount0] +
          f6l3 * mLoIn1[tempCount1] +
          f6l4 * mLoIn1[tempCount2] +
          f6l5 * mLoIn1[tempCount3] +
          f6l6 * mLoIn1[tempCount4] +
          f6l7 * mLoIn1[tempCount5];
      }
      // Every fourth frame: eight taps over mLoIn2, including the value written just above, so
      // these steps must stay in this order. Example: frame 7 reads mLoIn2[3, 2, 1, 0, 15, 14, 13,
      // 12] and writes mLoIn3[1].
      if ((mFrameCount & 3) == 3) {
        int tempCount0 = (tempCount >> 1) & (SHORT_MASK);
        int tempCount1 = tempCount0 - 1;
        tempCount1 &= SHORT_MASK;
        int tempCount2 = tempCount1 - 1;
        tempCount2 &= SHORT_MASK;
        int tempCount3 = tempCount2 - 1;
        tempCount3 &= SHORT_MASK;
        int tempCount4 = tempCount3 - 1;
        tempCount4 &= SHORT_MASK;
        int tempCount5 = tempCount4 - 1;
        tempCount5 &= SHORT_MASK;
        int tempCount6 = tempCount5 - 1;
        tempCount6 &= SHORT_MASK;
        int tempCount7 = tempCount6 - 1;
        tempCount7 &= SHORT_MASK;
        int outCount = (tempCount >> 2) & (SHORT_MASK);
        mLoIn3[outCount] = f8l2 * mLoIn2[tempCount0] +
          f8l3 * mLoIn2[tempCount1] +
          f8l4 * mLoIn2[tempCount2] +
          f8l5 * mLoIn2[tempCount3] +
          f8l6 * mLoIn2[tempCount4] +
          f8l7 * mLoIn2[tempCount5] +
          f8l8 * mLoIn2[tempCount6] +
          f8l9 * mLoIn2[tempCount7];
      }
      // Every eighth frame: ten taps over mLoIn3 into mLoIn4 at (frame >> 3) & 15.
      if ((mFrameCount & 7) == 7) {
        int tempCount0 = (tempCount >> 2) & (SHORT_MASK);
        int tempCount1 = tempCount0 - 1;
        tempCount1 &= SHORT_MASK;
        int tempCount2 = tempCount1 - 1;
        tempCount2 &= SHORT_MASK;
        int tempCount3 = tempCount2 - 1;
        tempCount3 &= SHORT_MASK;
        int tempCount4 = tempCount3 - 1;
        tempCount4 &= SHORT_MASK;
        int tempCount5 = tempCount4 - 1;
        tempCount5 &= SHORT_MASK;
        int tempCount6 = tempCount5 - 1;
        tempCount6 &= SHORT_MASK;
        int tempCount7 = tempCount6 - 1;
        tempCount7 &= SHORT_MASK;
        int tempCount8 = tempCount7 - 1;
        tempCount8 &= SHORT_MASK;
        int tempCount9 = tempCount8 - 1;
        tempCount9 &= SHORT_MASK;
        int outCount = (tempCount >> 3) & (SHORT_MASK);
        mLoIn4[outCount] = f10l2 * mLoIn3[tempCount0] +
          f10l3 * mLoIn3[tempCount1] +
          f10l4 * mLoIn3[tempCount2] +
          f10l5 * mLoIn3[tempCount3] +
          f10l6 * mLoIn3[tempCount4] +
          f10l7 * mLoIn3[tempCount5] +
          f10l8 * mLoIn3[tempCount6] +
          f10l9 * mLoIn3[tempCount7] +
          f10l10 * mLoIn3[tempCount8] +
          f10l11 * mLoIn3[tempCount9];
      }
      // Every sixteenth frame: twelve taps over mLoIn4 into the low-rate input ring at (frame mod
      // 8192) / 16, which runs from 0 to 511. All later low-rate steps run only on these frames.
      if ((mFrameCount & 0xf) == 0xf) {
        int tempCount0 = (tempCount >> 3) & (SHORT_MASK);
        int tempCount1 = tempCount0 - 1;
        tempCount1 &= SHORT_MASK;
        int tempCount2 = tempCount1 - 1;
        tempCount2 &= SHORT_MASK;
        int tempCount3 = tempCount2 - 1;
        tempCount3 &= SHORT_MASK;
        int tempCount4 = tempCount3 - 1;
        tempCount4 &= SHORT_MASK;
        int tempCount5 = tempCount4 - 1;
        tempCount5 &= SHORT_MASK;
        int tempCount6 = tempCount5 - 1;
        tempCount6 &= SHORT_MASK;
        int tempCount7 = tempCount6 - 1;
        tempCount7 &= SHORT_MASK;
        int tempCount8 = tempCount7 - 1;
        tempCount8 &= SHORT_MASK;
        int tempCount9 = tempCount8 - 1;
        tempCount9 &= SHORT_MASK;
        int tempCount10 = tempCount9 - 1;
        tempCount10 &= SHORT_MASK;
        int tempCount11 = tempCount10 - 1;
        tempCount11 &= SHORT_MASK;
        int outCount = (tempCount >> 4) & (PROCESS_LENGTH - 1);
        mLoStreamIn[outCount] =
          f12l2 * mLoIn4[tempCount0] +
          f12l3 * mLoIn4[tempCount1] +
          f12l4 * mLoIn4[tempCount2] +
          f12l5 * mLoIn4[tempCount3] +
          f12l6 * mLoIn4[tempCount4] +
          f12l7 * mLoIn4[tempCount5] +
          f12l8 * mLoIn4[tempCount6] +
          f12l9 * mLoIn4[tempCount7] +
          f12l10 * mLoIn4[tempCount8] +
          f12l11 * mLoIn4[tempCount9] +
          f12l12 * mLoIn4[tempCount10] +
          f12l13 * mLoIn4[tempCount11];

        // input high-pass filter
        mInFilterCount++;
        // The window runs from mInFilterCount - mInLength2 to mInFilterCount + mInLength2, and its
        // last index is the value just written. Each filtered value is therefore centred on its
        // own input index; with 127 taps, that means 63 on each side.
        if (mInFilterCount >= 0) {
          double output = 0.0;
          tempCount = mInFilterCount - mInLength2;
          tempCount &= (PROCESS_LENGTH - 1);
          for (int i = 0; i < mInLength; i++) {
            output += mInCoeffs[i] * mLoStreamIn[tempCount++ & (PROCESS_LENGTH - 1)];
          }
          mLoStreamFiltered[mInFilterCount & (PROCESS_LENGTH - 1)] = output;
        }

        // re-calc acoefs every 64 samples using the last 192 samples
        mARCount++;
        // mInFilterCount is always mARCount + 191, so the 192 values burg reads from index
        // mARCount onward have already been filtered.
        if (mARCount >= 0) {
          if ((mARCount & (BLOCK_LENGTH - 1)) == 0) {
            double err = burg(mLoStreamFiltered,
                              PROCESS_LENGTH - 1,
                              3 * BLOCK_LENGTH,
                              mARCount,
                              LPC_LENGTH,
                              mARCoeffs);
            // Each estimate is smoothed 60/40 with its previous value and floored at 1% of the
            // noise variance. Example: err 10, noise 4 and a previous value of 0 give 0.4 * 6 =
            // 2.4.
            mEVar = 0.6 * mEVar + 0.4 * Math.max(err - mNVar, 0.01 * mNVar);
            mEVar2 = 0.6 * mEVar2 + 0.4 * Math.max(err - mNVar2, 0.01 * mNVar2);
            mEVar3 = 0.6 * mEVar3 + 0.4 * Math.max(err - mNVar3, 0.01 * mNVar3);
            mEVar4 = 0.6 * mEVar4 + 0.4 * Math.max(err - mNVar4, 0.01 * mNVar4);
            mEVar5 = 0.6 * mEVar5 + 0.4 * Math.max(err - mNVar5, 0.01 * mNVar5);
          }
          // Steps each Kalman filter up to index mARCount + 64, which is 127 behind the newest
          // filtered value; the first time this covers 65 values and then one per low-rate value.
          // Outputs are written 32 places behind the index stepped.
          for (; mKalmanCount <= mARCount + BLOCK_LENGTH; mKalmanCount++) {
            double sample = mLoStreamFiltered[mKalmanCount & (PROCESS_LENGTH - 1)];
            mLoStreamKal[(mKalmanCount - KALMAN_LENGTH) &
                         (PROCESS_LENGTH - 1)] =
              mKalman.kalmanStep(sample, mARKal, mEVar, mNVar);
            if (mHarmonics) {
              mLoStreamKal2[(mKalmanCount - KALMAN_LENGTH) &
                            (PROCESS_LENGTH - 1)] =
                mKalman2.kalmanStep(sample, mARKal2, mEVar2, mNVar2);
              mLoStreamKal3[(mKalmanCount - KALMAN_LENGTH) &
                            (PROCESS_LENGTH - 1)] =
                mKalman3.kalmanStep(sample, mARKal3, mEVar3, mNVar3);
              mLoStreamKal4[(mKalmanCount - KALMAN_LENGTH) &
                            (PROCESS_LENGTH - 1)] =
                mKalman4.kalmanStep(sample, mARKal4, mEVar4, mNVar4);
              mLoStreamKal5[(mKalmanCount - KALMAN_LENGTH) &
                            (PROCESS_LENGTH - 1)] =
                mKalman5.kalmanStep(sample, mARKal5, mEVar5, mNVar5);
            }
          }
          // The largest index filtered here is mOutLength2 behind the newest Kalman output
          // (mKalmanCount - 33), so that many later Kalman values exist around it.
          for (; mOutFilterCount < mKalmanCount - KALMAN_LENGTH -
               mOutLength2;
               mOutFilterCount++) {
            // In HUM mode the output is the sum of the band-pass outputs for the base frequency
            // and, if enabled, harmonics 2 to 5.
            if (mMode == HUM) {
              mLoStreamOut[mOutFilterCount & (PROCESS_LENGTH - 1)] =
                mOutputFilter.applyAt(mOutFilterCount);
              if (mHarmonics) {
                mLoStreamOut[mOutFilterCount & (PROCESS_LENGTH - 1)] +=
                  mOutputFilter2.applyAt(mOutFilterCount);
                mLoStreamOut[mOutFilterCount & (PROCESS_LENGTH - 1)] +=
                  mOutputFilter3.applyAt(mOutFilterCount);
                mLoStreamOut[mOutFilterCount & (PROCESS_LENGTH - 1)] +=
                  mOutputFilter4.applyAt(mOutFilterCount);
                mLoStreamOut[mOutFilterCount & (PROCESS_LENGTH - 1)] +=
                  mOutputFilter5.applyAt(mOutFilterCount);
              }
            } else {
              // Input minus its high-passed part keeps the low band, which is the input minus the
              // high-pass part; the low-passed Kalman estimate is added to that.
              mLoStreamOut[mOutFilterCount & (PROCESS_LENGTH - 1)] =
                mLoStreamIn[mOutFilterCount & (PROCESS_LENGTH - 1)] -
                mLoStreamFiltered[mOutFilterCount & (PROCESS_LENGTH - 1)] +
                mOutputFilter.applyAt(mOutFilterCount);
            }
          }
        } // if AR data ready
      } // last stage of filter is accumulated
      // Both frame counters advance once per frame, whether or not any low-rate step ran.
      mOutputCount++;
      mFrameCount++;

      // stop after one block
      if (--exports <= 0) break;

    } // loop to process one block of samples

    // if all samples are done, report the total
    return mFrameCount == mLoopTotal ? mNumberOfSamples + BUFFER_LENGTH * 2 :
                                       2 * mFrameCount;
  }

  /**
   * Initialise the filter for first-time use .
   */
  private void init() {
    // Clears the variance estimates and every delay ring. Kalman filters, output filters, Burg
    // coefficients and the last sample pair keep their values.
    mEVar = 0.0;
    mEVar2 = 0.0;
    mEVar3 = 0.0;
    mEVar4 = 0.0;
    mEVar5 = 0.0;
    for (int index = 0; index < PROCESS_LENGTH; index++) {
      mLoStreamIn[index] = 0.0D;
      mLoStreamFiltered[index] = 0.0D;
      mLoStreamKal[index] = 0.0D;
      mLoStreamOut[index] = 0.0D;
    }
    if (mHarmonics) {
      for (int index = 0; index < PROCESS_LENGTH; index++) {
        mLoStreamKal2[index] = 0.0D;
        mLoStreamKal3[index] = 0.0D;
        mLoStreamKal4[index] = 0.0D;
        mLoStreamKal5[index] = 0.0D;
      }
    }
    for (int index = 0; index < SHORT_LENGTH; index++) {
      mLoIn1[index] = 0.0D;
      mLoOut1[index] = 0.0D;
      mLoIn2[index] = 0.0D;
      mLoOut2[index] = 0.0D;
      mLoIn3[index] = 0.0D;
      mLoOut3[index] = 0.0D;
      mLoIn4[index] = 0.0D;
      mLoOut4[index] = 0.0D;
    }
  }

  /**
   * Initialise low-pass filter coefficients as a windowed sinc.
   * Use the Blackman window.
   */
  private void initLoPassFilter(double[] coeffs, double cutoff) {
    // coeffs must have odd length so that order is the centre tap; every caller passes 127 or 255.
    // cutoff is a fraction of the low-rate sampling rate.
    int length = coeffs.length;
    int order = length / 2;
    double pi = 4.0 * Math.atan(1.0);
    for (int index = 0; index < length; index++) {
      // Window values follow x = 2π(index + 1) / (length + 1). Example: with length 127, the
      // centre index 63 gives x = π and a window value of 0.42 + 0.5 + 0.08 = 1.0.
      double x = 2.0 * pi * (index + 1) / (length + 1);
      coeffs[index] = 0.42 - 0.5 * Math.cos(x) + 0.08 * Math.cos(2.0 * x); //blackman
    }
    for (int index = 0; index < length; index++) {
      // At the centre, sin(2π·cutoff·x) / x reaches its limit of 2π·cutoff.
      if (index == order) {
        coeffs[index] *= 2.0 * pi * cutoff;
      } else {
        coeffs[index] *= Math.sin(2.0 * pi * cutoff * (index - order)) /
                               (index - order);
      }
    }
    // Dividing by the sum makes the taps sum to 1, which gives unity gain at zero frequency; the
    // high-pass and band-pass builders rely on this.
    double sum = 0.0;
    for (int index = 0; index < length; index++) sum += coeffs[index];
    for (int i = 0; i < length; i++) coeffs[i] /= sum;
  }

  /**
   * Initialise the high-pass filter.
   */
  private void initHiPassFilter(double[] coeffs, double cutoff) {
    int length = coeffs.length;
    int order = length / 2;
    // Negating the unit-sum low-pass and adding 1 at the centre gives taps that sum to 0, with no
    // gain at zero frequency and pass above the cutoff.
    initLoPassFilter(coeffs, cutoff);
    for (int index = 0; index < length; index++) coeffs[index] = -coeffs[index];
    coeffs[order] += 1.0;
  }

  /**
   * Initialise the band-pass filter.
   */
  private void initBandPassFilter(double[] coeffs, double cutoff) {
    int length = coeffs.length;
    int order = length / 2;
    double pi = 4.0 * Math.atan(1.0);
    double[] temp1 = new double[length];
    double[] temp2 = new double[length];

    // Example: a centre of 0.03628 at 44100 gives delta = 0.00018 + 0.00054 ≈ 0.00073, so the pass
    // band runs from about 0.0356 to 0.0370.
    double delta = 0.005 * cutoff + 24.0 / mFrameRate; // half bandwidth

    // A band reaching half the decimated rate is not in the stream (a harmonic of 50 Hz at 8000
    // Hz, for example), and the gain at its centre would be about 0: the filter passes nothing.
    if (cutoff + delta >= 0.5) {
      for (int index = 0; index < length; index++) coeffs[index] = 0.0;
      return;
    }

    // The low-pass below the band plus the high-pass above it rejects only the band; negating that
    // and adding 1 at the centre leaves the band.
    initLoPassFilter(temp1, cutoff - delta);
    initHiPassFilter(temp2, cutoff + delta);

    for (int index = 0; index < length; index++) {
      coeffs[index] = -temp1[index] - temp2[index];
    }
    coeffs[order] += 1.0;

    // The taps are symmetric about order, so this cosine sum is the filter's gain at the centre
    // frequency, and dividing by it makes that gain 1.
    double sum = 0.0; // normalise to unity gain at the centre frequency
    for (int i = 0; i < length; i++) {
      sum += coeffs[i] * Math.cos(cutoff * 2.0 * pi * (i - order));
    }
    for (int i = 0; i < length; i++) coeffs[i] /= sum;
  }

  /**
   * Burg algorithm for determining AR coefficients.
   */
  private double burg(double[] input,
                      int inputMask, int length,
                      int ptr, int order,
                      double[] coeffs) {
    // Copies the window out of the ring: in[k] holds input[ptr + k] for k below length - 1, and
    // out[k] holds input[ptr + k] for k from 1 to length - 1; out[0] stays 0.
    double[] in = new double[length];
    double[] out = new double[length];
    double[] temp = new double[order];
    double ec = 0.0;
    int inptr = ptr & inputMask;
    int outptr0 = 1;
    double invar = input[inptr];
    double outvar;
    for (int k = 0; k < length - 1; k++) {
      inptr++;
      inptr &= inputMask;
      outvar = invar;
      ec += outvar * outvar;
      in[k] = outvar;
      invar = input[inptr];
      out[outptr0++] = invar;
    }
    // Starting error power: the mean square of the first length - 1 values.
    ec = ec / (length - 1);

    // Each stage m pairs in[i] with out[i + m + 1] and sets the reflection coefficient to 2Σab /
    // Σ(a² + b²). Since 2|ab| ≤ a² + b², the coefficient lies in [-1, 1], so the error power below
    // never turns negative.
    for (int m = 0; m < order; m++) {
      double n = 0.0;
      double d = 0.0;
      int inc0 = 0;
      int incf0 = m + 1;
      for (int i = 0; i < length - m - 1; i++) {
        double a = in[inc0];
        double b = out[incf0++];
        n += a * b;
        d += a * a + b * b;
        inc0++;
      }
      // An all-zero window gives d = 0, and the coefficient is set to 0 instead of dividing by
      // zero.
      if (d > 0.0) {
        coeffs[m] = 2.0 * n / d;
      } else {
        coeffs[m] = 0.0;
      }
      ec *= (1.0 - coeffs[m] * coeffs[m]);

      // Updates both error sequences in place with the new coefficient before the next stage.
      inc0 = 0;
      incf0 = m + 1;
      for (int i = 0; i < length - m - 1; i++) {
        double a = in[inc0];
        double b = out[incf0];
        in[inc0++] = a - coeffs[m] * b;
        out[incf0++] = b - coeffs[m] * a;
      }
    }
    // Turns the reflection coefficients into model coefficients in place: for each m, the entries
    // below m become temp[i] - k_m·temp[m - 1 - i], and entry m keeps k_m.
    for (int m = 1; m < order; m++) {
      for (int i = 0; i < m + 1; i++) temp[i] = coeffs[i];
      int i0 = 0;
      int i1 = m - 1;
      for (int i = 0; i < m; i++) coeffs[i] = temp[i0++] - coeffs[m] * temp[i1--];
    }
    // The returned value is the final prediction-error power, which the caller uses to update the
    // variance estimates.
    return ec;
  }

}
