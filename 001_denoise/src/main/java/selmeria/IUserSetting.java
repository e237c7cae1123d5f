package selmeria;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.prefs.Preferences;

/** A named set of processing values, kept in the preferences and in settings files. */
public interface IUserSetting {
	public void dispose();
	public String getName();
	/** Copies the values of another setting of the same application. */
	public void updateSetting(IUserSetting setting);
	public void readSetting(Preferences node, int version) throws Exception;
	/** Reads the values; the name has already been read by the caller. */
	public void readSetting(DataInputStream in, int version) throws IOException;
	public void writeSetting(Preferences node) throws Exception;
	/** Writes the name first, then the values. */
	public void writeSetting(DataOutputStream out) throws IOException;
}
