/*
 * Writes a UserSetting to a byte stream and reads it back the way the settings file does: the name
 * first through readUTF, then the rest through readSetting with 19. The trailing 0 compared is
 * in.available(), so the read must consume every written byte.
 */
package talvitro;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Export then import of a setting, as the settings file does it, gives back the same values. */
public class UserSettingStreamTest {

	@Test
	public void roundTrip() throws Exception {
		UserSetting written = new UserSetting("mine", 35, 62, 180, 0, false, true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		written.writeSetting(new DataOutputStream(bytes));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		UserSetting read = new UserSetting(in.readUTF());
		read.readSetting(in, 19);
		assertArrayEquals(new Object[] { "mine", 35, 62, 180, 0, false, true, 0 },
			new Object[] { read.getName(), read.getLNoiseFloor(), read.getRNoiseFloor(),
				read.getFrequency(), read.getMode(), read.getLink(), read.getHarmonics(), in.available() });
	}
}
