/*
 * Checks that a UserSetting written with writeSetting and read back with readUTF and readSetting
 * keeps its name, noise type, both tracking flags, the three floors, the balance and all fifteen
 * band values. roundTrip lays out the expected values in one int array, with booleans as 0 and 1,
 * and fills a second array of the same layout from the getters so that a single assertArrayEquals
 * compares them.
 */
package denoise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Export then import of a setting, as the settings file does it, gives back the same values. */
public class UserSettingStreamTest {

	/** Values linked as the controls keep them: reduction = floor - residual. */
	private static void roundTrip(boolean trackNoise, boolean trackResidual, int floor,
			int reduction, int residual) throws Exception {
		// Slot 0 holds the bytes left unread after readSetting, which must be 0, so the reader
		// takes exactly what writeSetting wrote; slots 8 to 22 are the fifteen bands.
		int[] expected = { 0, 3, trackNoise ? 1 : 0, trackResidual ? 1 : 0, floor, reduction, residual, -5,
			-7, -6, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5, 6, 7 };
		int[] bands = new int[15];
		System.arraycopy(expected, 8, bands, 0, 15);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new UserSetting("mine", 3, trackNoise, trackResidual, floor, reduction, residual, -5, bands)
			.writeSetting(new DataOutputStream(bytes));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		UserSetting read = new UserSetting(in.readUTF());
		read.readSetting(in, 31);
		int[] actual = { in.available(), read.getNoiseType(), read.getTrackNoise() ? 1 : 0,
			read.getTrackResidual() ? 1 : 0, read.getNoiseFloor(), read.getNoiseReduction(),
			read.getResidualFloor(), read.getBalance(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		for (int i = 0; i < 15; i++) actual[8 + i] = read.getBandNoise(i);
		assertEquals("mine", read.getName());
		assertArrayEquals(expected, actual);
	}

	@Test
	public void automaticOff() throws Exception {
		// 60 - 46 = 14, as the reduction rule requires.
		roundTrip(false, false, 60, 14, 46);
	}

	@Test
	public void automaticOn() throws Exception {
		roundTrip(true, false, 50, 12, 38);
		roundTrip(true, true, 65, 20, 45);
	}
}
