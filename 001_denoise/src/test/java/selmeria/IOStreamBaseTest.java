/*
 * Tests WAV parsing and writing in IOStreamBase by building RIFF files byte by byte and feeding
 * them to PassThrough, a minimal subclass that reads and writes one sample at a time. The tests
 * follow one order: readHeader, which returns null on success and non-null on refusal, then
 * mOutputFile, openStreams, sample reads and writes, and closeFiles(false). The written file is
 * then compared byte for byte with a file built from the same data.
 */
package selmeria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** WAV reading and writing of IOStreamBase through a pass-through subclass. */
public class IOStreamBaseTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/** Reads and writes frame by frame, as Process does through IOStream without resampling. */
	static class PassThrough extends IOStreamBase {
		PassThrough() {
			super(null);
		}

		/**
		 * The refusal test uses 384000, above this value.
		 */
		public int getMaxRate() {
			return 192000;
		}

		public boolean getResample() {
			return false;
		}

		public boolean initResampling() {
			return true;
		}

		public void disposeResampling() {
		}

		/**
		 * Left and right each take the next interleaved sample, so calling left then right follows
		 * the file's order; mono files only call left.
		 */
		public int readLeftSample() {
			return readSample();
		}

		public int readRightSample() {
			return readSample();
		}

		/**
		 * For a mono file the right value is dropped.
		 */
		public void writeSamplePair(int left, int right) {
			writeSample(left);
			if (mStereoFile) {
				writeSample(right);
			}
		}
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] chunk(String id, byte[] body) {
		// The body is padded to an even length as RIFF requires: the pad byte is zero from
		// allocate, while the size field keeps the unpadded length.
		ByteBuffer b = le(8 + body.length + (body.length & 1));
		b.put(id.getBytes()).putInt(body.length).put(body);
		return b.array();
	}

	private static byte[] fmt(int format, int channels, int rate, int bits) {
		// Block align is bytes per frame: 2 channels at 24 bits give 6; the byte rate is rate
		// times that.
		int align = channels * bits / 8;
		return chunk("fmt ", le(16).putShort((short) format).putShort((short) channels).putInt(rate)
				.putInt(rate * align).putShort((short) align).putShort((short) bits).array());
	}

	private File wav(String name, byte[]... chunks) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write("WAVE".getBytes());
		for (byte[] c : chunks) {
			body.write(c);
		}
		File file = new File(mFolder.getRoot(), name);
		Files.write(file.toPath(), chunk("RIFF", body.toByteArray()));
		return file;
	}

	private void roundTrip(int channels, int bits, int frames) throws Exception {
		byte[] data = new byte[frames * channels * bits / 8];
		new Random(bits + channels).nextBytes(data);
		// the first sample is the most negative one
		Arrays.fill(data, 0, bits / 8 - 1, (byte) 0);
		// Zero low bytes under a top byte of 0x80 give 0x8000 at 16 bits and 0x800000 at 24 bits,
		// in little-endian order.
		data[bits / 8 - 1] = (byte) 0x80;
		// A cue chunk with zero points after the data checks that trailing chunks are skipped; the
		// expected file leaves it out.
		byte[] cue = chunk("cue ", le(4).putInt(0).array());
		File in = wav("in.wav", fmt(1, channels, 44100, bits), chunk("data", data), cue);
		PassThrough io = new PassThrough();
		assertNull(io.readHeader(in));
		assertEquals(frames, io.getNumberOfFrames());
		io.mOutputFile = new File(mFolder.getRoot(), "out.wav");
		assertEquals(true, io.openStreams());
		for (int n = 0; n < frames; n++) {
			int left = io.readLeftSample();
			// For mono files the right sample is 0, and writeSamplePair ignores it.
			int right = channels == 2 ? io.readRightSample() : 0;
			if (n == 0) {
				// the most negative sample of either depth is -2^23 in the 24-bit domain
				assertEquals(-8388608, left);
			}
			io.writeSamplePair(left, right);
		}
		// Past the last frame, readSample yields 0.
		assertEquals(0, io.readSample());
		io.closeFiles(false);
		// The expected file holds only fmt and data, so the whole output, RIFF size included, must
		// match it.
		byte[] expected = Files.readAllBytes(wav("expected.wav", fmt(1, channels, 44100, bits), chunk("data", data)).toPath());
		assertArrayEquals(expected, Files.readAllBytes(io.mOutputFile.toPath()));
	}

	@Test
	public void roundTripsEveryAcceptedFormat() throws Exception {
		// Mono 24-bit with 70001 frames gives 210003 data bytes, an odd size that needs the pad
		// byte; 3 stereo 24-bit frames make an 18-byte data chunk.
		roundTrip(1, 16, 70001);
		roundTrip(2, 16, 4099);
		roundTrip(1, 24, 70001);
		roundTrip(2, 24, 3);
	}

	@Test
	public void writeSampleRoundsAndClips() throws Exception {
		PassThrough io = new PassThrough();
		io.readHeader(wav("in.wav", fmt(1, 1, 8000, 16), chunk("data", new byte[2])));
		io.mOutputFile = new File(mFolder.getRoot(), "out.wav");
		io.openStreams();
		// 24-bit-domain values are divided by 256 and rounded to 16 bits: 383 gives 1.496 and so
		// 1, 384 gives 1.5 and so 2, and -129 gives -0.504 and so -1; ±2^30 clip to 32767 and
		// -32768.
		for (int sample : new int[] { 383, 384, -129, 1 << 30, -(1 << 30) }) {
			io.writeSample(sample);
		}
		io.closeFiles(false);
		ByteBuffer out = ByteBuffer.wrap(Files.readAllBytes(io.mOutputFile.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// In the 44-byte canonical header, the data size sits at offset 40 and the samples start
		// at 44; five 16-bit writes give 10 bytes.
		assertEquals(10, out.getInt(40));
		short[] samples = new short[5];
		for (int i = 0; i < 5; i++) {
			samples[i] = out.getShort(44 + 2 * i);
		}
		assertArrayEquals(new short[] { 1, 2, -1, 32767, -32768 }, samples);
	}

	@Test
	public void markersAreSortedAndNamedByTheirLabels() throws Exception {
		// Two cue points of 24 bytes each (id, position, chunk id, chunk start, block start,
		// sample offset) are listed out of order: id 7 at 3000, then id 5 at 1000.
		byte[] cue = chunk("cue ", le(4 + 48).putInt(2)
				.putInt(7).putInt(0).put("data".getBytes()).putInt(0).putInt(0).putInt(3000)
				.putInt(5).putInt(0).put("data".getBytes()).putInt(0).putInt(0).putInt(1000).array());
		// Only id 5 gets a label; "Intro\0" is 6 bytes, so no pad is needed.
		byte[] label = chunk("labl", le(4 + 6).putInt(5).put("Intro\0".getBytes()).array());
		byte[] list = chunk("LIST", ByteBuffer.allocate(4 + label.length).put("adtl".getBytes()).put(label).array());
		PassThrough io = new PassThrough();
		// LIST comes before data and cue after it, so the parser must accept any chunk order; 6 *
		// 4000 is 4000 frames of 2 channels by 3 bytes.
		assertNull(io.readHeader(wav("in.wav", fmt(1, 2, 48000, 24), list, chunk("data", new byte[6 * 4000]), cue)));
		assertEquals(2, io.getMarkerCount());
		// Markers come back sorted by frame, and the unlabelled id 7 is named by its number.
		assertEquals(1000, io.getMarkerFrame(0));
		assertEquals("Intro", io.getMarkerName(0));
		assertEquals(3000, io.getMarkerFrame(1));
		assertEquals("7", io.getMarkerName(1));
	}

	@Test
	public void refusesWhatIsNotIntegerPcmWav() throws Exception {
		byte[] data = chunk("data", new byte[64]);
		PassThrough io = new PassThrough();
		// A float format (3), 8-bit samples, a rate above getMaxRate, a missing data chunk and an
		// AIFF file must each be refused.
		assertNotNull(io.readHeader(wav("float.wav", fmt(3, 2, 44100, 32), data)));
		assertNotNull(io.readHeader(wav("8bit.wav", fmt(1, 1, 44100, 8), data)));
		assertNotNull(io.readHeader(wav("fast.wav", fmt(1, 2, 384000, 16), data)));
		assertNotNull(io.readHeader(wav("nodata.wav", fmt(1, 2, 44100, 16))));
		File aiff = new File(mFolder.getRoot(), "x.aif");
		Files.write(aiff.toPath(), Arrays.copyOf("FORM\0\0\0\4AIFF".getBytes(), 64));
		assertNotNull(io.readHeader(aiff));
	}
}
