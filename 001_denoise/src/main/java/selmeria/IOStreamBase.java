package selmeria;

import java.awt.FileDialog;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The sound file of a job and its output file. Only WAV is read: RIFF/WAVE with integer PCM
 * samples of 16 or 24 bits, mono or stereo, at up to getMaxRate(). Samples are handed out in a
 * 24-bit domain (16-bit values shifted up by 8) and written back in the file's own format, so
 * the output has the input's format, rate, channels and length. Cue points named by the labl
 * chunks of a LIST/adtl chunk are the file's markers.
 */
public abstract class IOStreamBase {

	private static final int BUFFER_BYTES = 1 << 16;
	private static String sLastFolder;

	protected Controller mController;
	/** Frames, rate and channels of the input file. */
	protected int mNumberOfFrames;
	protected int mSampleRate;
	protected boolean mStereoFile;

	File mInputFile;
	File mOutputFile;
	private int mBytesPerSample;
	private long mDataStart;
	private long mDataBytes;
	/** Markers in file frames, in ascending order, and their names. */
	private int[] mMarkerFrames = new int[0];
	private String[] mMarkerNames = new String[0];

	private InputStream mIn;
	private long mInLeft;
	private final byte[] mInBuffer = new byte[BUFFER_BYTES];
	private int mInPos, mInEnd;
	private RandomAccessFile mOut;
	private final byte[] mOutBuffer = new byte[BUFFER_BYTES];
	private int mOutPos;
	private long mOutBytes;
	private boolean mWriteFailed;

	public IOStreamBase(Controller controller) {
		mController = controller;
	}

	// ############################################################### hooks

	/** The highest sample rate accepted. */
	public abstract int getMaxRate();

	/** True while the subclass halves the rate. */
	public abstract boolean getResample();

	/** Called before the first read of a job; false when it failed (the subclass tells the user). */
	public abstract boolean initResampling();

	public abstract void disposeResampling();

	public abstract int readLeftSample();

	/** Called after readLeftSample for the same frame, in stereo only. */
	public abstract int readRightSample();

	/** Writes one frame; the right sample is dropped for a mono file. */
	public abstract void writeSamplePair(int left, int right);

	/** Frames of the input; subclasses report them at the rate they process. */
	public int getNumberOfFrames() {
		return mNumberOfFrames;
	}

	public int getSampleRate() {
		return mSampleRate;
	}

	// ############################################################### opening

	/** Asks for the input file, then for the output file unless it goes to the same folder. */
	public boolean openSoundFiles(boolean sameFolder) {
		FileDialog dialog = new FileDialog(mController, Strings.getString(170), FileDialog.LOAD);
		dialog.setDirectory(sLastFolder);
		dialog.setFilenameFilter((folder, name) -> name.toLowerCase().endsWith(".wav"));
		dialog.setVisible(true);
		if (dialog.getFile() == null) {
			return false;
		}
		return openSoundFiles(new File(dialog.getDirectory(), dialog.getFile()), sameFolder, false);
	}

	/**
	 * Opens the given input (a dropped file) and sets the output, named
	 * input_append.wav: in the input's folder with sameFolder, else where the user saves it. The
	 * last argument is always false in both programs.
	 */
	public boolean openSoundFiles(File input, boolean sameFolder, boolean unused) {
		input = input.getAbsoluteFile();
		String error = readHeader(input);
		if (error != null) {
			new Alert(mController, error, false);
			return false;
		}
		sLastFolder = input.getParent();
		String name = input.getName();
		int dot = name.lastIndexOf('.');
		name = (dot > 0 ? name.substring(0, dot) : name) + "_" + mController.getDefaultAppendString()
				+ ".wav";
		File output = new File(input.getParentFile(), name);
		if (!sameFolder) {
			FileDialog dialog = new FileDialog(mController, Strings.getString(171), FileDialog.SAVE);
			dialog.setDirectory(input.getParent());
			dialog.setFile(name);
			dialog.setVisible(true);
			if (dialog.getFile() == null) {
				return false;
			}
			name = dialog.getFile();
			output = new File(dialog.getDirectory(), name.toLowerCase().endsWith(".wav") ? name : name + ".wav");
		}
		try {
			if (output.getCanonicalFile().equals(input.getCanonicalFile())) {
				new Alert(mController, Strings.getString(176), false);
				return false;
			}
		} catch (IOException e) {
			// the paths are compared as given
		}
		mOutputFile = output.getAbsoluteFile();
		return true;
	}

	/** Reads and checks the header of a WAV file; returns the text of the refusal, or null. */
	String readHeader(File input) {
		mInputFile = input;
		try (RandomAccessFile file = new RandomAccessFile(input, "r")) {
			long length = file.length();
			int format = 0;
			int bits = 0;
			int channels = 0;
			int blockAlign = 0;
			mDataStart = -1;
			ArrayList<int[]> cues = new ArrayList<int[]>();
			HashMap<Integer, String> labels = new HashMap<Integer, String>();
			String riff = length < 12 ? "" : readId(file);
			file.seek(8);
			if (!riff.equals("RIFF") || !readId(file).equals("WAVE")) {
				return refusal();
			}
			long pos = 12;
			while (pos + 8 <= length) {
				file.seek(pos);
				String id = readId(file);
				long size = readInt(file) & 0xffffffffL;
				long body = pos + 8;
				if (id.equals("fmt ") && size >= 16) {
					format = readShort(file);
					channels = readShort(file);
					mSampleRate = readInt(file);
					readInt(file);
					blockAlign = readShort(file);
					bits = readShort(file);
					if (format == 0xfffe && size >= 40) {
						// WAVE_FORMAT_EXTENSIBLE: the sub-format GUID starts with the format tag.
						file.seek(body + 24);
						format = readShort(file);
					}
				} else if (id.equals("data")) {
					mDataStart = body;
					mDataBytes = Math.min(size, length - body);
				} else if (id.equals("cue ")) {
					for (int n = readInt(file); n > 0 && file.getFilePointer() + 24 <= body + size; n--) {
						int cue = readInt(file);
						file.skipBytes(16);
						cues.add(new int[] { cue, readInt(file) });
					}
				} else if (id.equals("LIST") && size >= 4 && readId(file).equals("adtl")) {
					long sub = body + 4;
					while (sub + 12 <= body + size) {
						file.seek(sub);
						String subId = readId(file);
						long subSize = readInt(file) & 0xffffffffL;
						if (subId.equals("labl") && subSize >= 4) {
							int cue = readInt(file);
							byte[] text = new byte[(int) Math.min(subSize - 4, 4096)];
							file.readFully(text);
							int end = 0;
							while (end < text.length && text[end] != 0) {
								end++;
							}
							labels.put(cue, new String(text, 0, end, "ISO-8859-1"));
						}
						sub += 8 + subSize + (subSize & 1);
					}
				}
				pos = body + size + (size & 1);
			}
			mBytesPerSample = bits / 8;
			if (format != 1 || (bits != 16 && bits != 24) || (channels != 1 && channels != 2)
					|| blockAlign != channels * mBytesPerSample || mSampleRate <= 0
					|| mSampleRate > getMaxRate() || mDataStart < 0) {
				return refusal();
			}
			mStereoFile = channels == 2;
			mNumberOfFrames = (int) Math.min(mDataBytes / blockAlign, Integer.MAX_VALUE);
			mDataBytes = (long) mNumberOfFrames * blockAlign;
			cues.sort((a, b) -> Integer.compare(a[1], b[1]));
			mMarkerFrames = new int[cues.size()];
			mMarkerNames = new String[cues.size()];
			for (int i = 0; i < cues.size(); i++) {
				mMarkerFrames[i] = cues.get(i)[1];
				String label = labels.get(cues.get(i)[0]);
				mMarkerNames[i] = label != null ? label : String.valueOf(cues.get(i)[0]);
			}
			return null;
		} catch (IOException e) {
			return Strings.getString(174) + input.getName();
		}
	}

	private String refusal() {
		return Strings.getString(172) + getMaxRate() + Strings.getString(173) + mInputFile.getName();
	}

	private static String readId(RandomAccessFile file) throws IOException {
		byte[] id = new byte[4];
		file.readFully(id);
		return new String(id, "ISO-8859-1");
	}

	private static int readInt(RandomAccessFile file) throws IOException {
		return Integer.reverseBytes(file.readInt());
	}

	private static int readShort(RandomAccessFile file) throws IOException {
		return Short.reverseBytes(file.readShort()) & 0xffff;
	}

	// ############################################################### file facts

	/** The output file's path. */
	public String getOutputPath() {
		return mOutputFile.getPath();
	}

	/** The input file's name. */
	public String getFileName() {
		return mInputFile.getName();
	}

	public boolean getStereoFile() {
		return mStereoFile;
	}

	int getMarkerCount() {
		return mMarkerFrames.length;
	}

	/** Position of a marker in input frames. */
	int getMarkerFrame(int index) {
		return mMarkerFrames[index];
	}

	String getMarkerName(int index) {
		return mMarkerNames[index];
	}

	boolean getWriteFailed() {
		return mWriteFailed;
	}

	// ############################################################### streaming

	/** Opens the input at its first sample and creates the output; false after an Alert. */
	boolean openStreams() {
		File failed = mInputFile;
		try {
			mIn = new FileInputStream(mInputFile);
			for (long skip = mDataStart; skip > 0;) {
				long skipped = mIn.skip(skip);
				if (skipped <= 0) {
					throw new IOException();
				}
				skip -= skipped;
			}
			mInLeft = mDataBytes;
			mInPos = mInEnd = 0;
			failed = mOutputFile;
			mOut = new RandomAccessFile(mOutputFile, "rw");
			mOut.setLength(0);
			mOutPos = 0;
			mOutBytes = 0;
			mWriteFailed = false;
			writeHeader();
			return true;
		} catch (IOException e) {
			closeFiles(failed == mOutputFile);
			new Alert(mController, Strings.getString(failed == mOutputFile ? 175 : 174) + failed.getName(), false);
			return false;
		}
	}

	/** A 44-byte PCM header; the sizes are filled in by closeFiles. */
	private void writeHeader() throws IOException {
		int channels = mStereoFile ? 2 : 1;
		byte[] header = "RIFF----WAVEfmt ".getBytes("ISO-8859-1");
		mOut.write(header);
		mOut.writeInt(Integer.reverseBytes(16));
		mOut.writeShort(Short.reverseBytes((short) 1));
		mOut.writeShort(Short.reverseBytes((short) channels));
		mOut.writeInt(Integer.reverseBytes(mSampleRate));
		mOut.writeInt(Integer.reverseBytes(mSampleRate * channels * mBytesPerSample));
		mOut.writeShort(Short.reverseBytes((short) (channels * mBytesPerSample)));
		mOut.writeShort(Short.reverseBytes((short) (8 * mBytesPerSample)));
		mOut.write("data----".getBytes("ISO-8859-1"));
	}

	/**
	 * Flushes the output and puts the sizes in its header, then closes both files. The output is
	 * deleted instead when delete is true (an abort). Safe to call more than once.
	 */
	void closeFiles(boolean delete) {
		try {
			if (mIn != null) {
				mIn.close();
			}
		} catch (IOException e) {
			// nothing more is read
		}
		mIn = null;
		if (mOut != null) {
			try {
				if (!delete) {
					flushOutput();
					if ((mOutBytes & 1) != 0) {
						mOut.write(0);
					}
					mOut.seek(4);
					mOut.writeInt(Integer.reverseBytes((int) (36 + mOutBytes + (mOutBytes & 1))));
					mOut.seek(40);
					mOut.writeInt(Integer.reverseBytes((int) mOutBytes));
				}
				mOut.close();
			} catch (IOException e) {
				mWriteFailed = true;
			}
			mOut = null;
			if (delete) {
				mOutputFile.delete();
			}
		}
	}

	/** The next sample of the input, interleaved L, R, ..., in the 24-bit domain; 0 past its end. */
	protected int readSample() {
		if (mInPos + mBytesPerSample > mInEnd && !fillInput()) {
			return 0;
		}
		byte[] b = mInBuffer;
		int p = mInPos;
		mInPos += mBytesPerSample;
		if (mBytesPerSample == 2) {
			return (b[p] & 0xff | b[p + 1] << 8) << 8;
		}
		return b[p] & 0xff | (b[p + 1] & 0xff) << 8 | b[p + 2] << 16;
	}

	private boolean fillInput() {
		int rest = mInEnd - mInPos;
		System.arraycopy(mInBuffer, mInPos, mInBuffer, 0, rest);
		mInPos = 0;
		mInEnd = rest;
		try {
			while (mIn != null && mInEnd < mBytesPerSample && mInLeft > 0) {
				int n = mIn.read(mInBuffer, mInEnd, (int) Math.min(mInBuffer.length - mInEnd, mInLeft));
				if (n < 0) {
					break;
				}
				mInEnd += n;
				mInLeft -= n;
			}
		} catch (IOException e) {
			mInLeft = 0;
		}
		return mInEnd >= mBytesPerSample;
	}

	/** Writes the next interleaved output sample, given in the 24-bit domain: rounded and clipped. */
	protected void writeSample(int sample) {
		if (mOutPos + 3 > mOutBuffer.length) {
			flushOutput();
		}
		byte[] b = mOutBuffer;
		if (mBytesPerSample == 2) {
			sample = to16Bits(sample);
		} else {
			sample = Math.max(-8388608, Math.min(8388607, sample));
			b[mOutPos + 2] = (byte) (sample >> 16);
		}
		b[mOutPos] = (byte) sample;
		b[mOutPos + 1] = (byte) (sample >> 8);
		mOutPos += mBytesPerSample;
	}

	/** A sample of the 24-bit domain in 16 bits, rounded and clipped: as written and as played. */
	static int to16Bits(int sample) {
		return Math.max(-32768, Math.min(32767, (sample + 128) >> 8));
	}

	private void flushOutput() {
		try {
			if (mOut != null && !mWriteFailed) {
				mOut.write(mOutBuffer, 0, mOutPos);
				mOutBytes += mOutPos;
			}
		} catch (IOException e) {
			mWriteFailed = true;
		}
		mOutPos = 0;
	}
}
