package talvitro;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.prefs.Preferences;

import selmeria.Controller;
import selmeria.IUserSetting;

/**
 * De-rumble user settings.
 */
public final class UserSetting implements IUserSetting
{
  private String mName;
  private int mLNoiseFloor,
              mRNoiseFloor,
              mFrequency,
              mMode;
  private boolean mLink,
                  mHarmonics;


  public UserSetting(String pName)
  {
    mName = pName;
  }

  public UserSetting(String pName,
                     int pLNoiseFloor, int pRNoiseFloor, int pFrequency,
                     int pMode, boolean pLink, boolean pHarmonics)
  {
    mName = pName;
    updateSetting(pLNoiseFloor, pRNoiseFloor, pFrequency, pMode, pLink, pHarmonics);
  }

  /**
   * Dispose of the setting object.
   */
  public final void dispose()
  {
    mName = null;
  }

  /**
   * Set all variables in one call.
   */
  public final void updateSetting(int pLNoiseFloor, int pRNoiseFloor, int pFrequency,
                                  int pMode, boolean pLink, boolean pHarmonics)
  {
    mLNoiseFloor = pLNoiseFloor;
    mRNoiseFloor = pRNoiseFloor;
    mFrequency = pFrequency;
    mMode = pMode;
    // Enforce the mode rule here so callers may pass any flags.
    if (mMode == DRController.DEFAULT_HUM) {
      mHarmonics = pHarmonics;
    } else {
      mHarmonics = false;
    }
    if (mMode == DRController.DEFAULT_STEREO) {
      mLink = false;
    } else {
      mLink = pLink;
    }
  }

  /**
   * Copy a setting from another setting object.
   */
  public final void updateSetting(IUserSetting pUserSetting)
  {
    // The argument must be a UserSetting. Values are copied as stored without rechecking the mode
    // rule. The name is not copied.
    UserSetting setting = (UserSetting)pUserSetting;
    mLNoiseFloor = setting.getLNoiseFloor();
    mRNoiseFloor = setting.getRNoiseFloor();
    mFrequency = setting.getFrequency();
    mMode = setting.getMode();
    mLink = setting.getLink();
    mHarmonics = setting.getHarmonics();
  }

  /**
   * Check for one or more differences.
   */
  public final boolean sameAs(int pLNoiseFloor, int pRNoiseFloor, int pFrequency,
                              int pMode, boolean pLink, boolean pHarmonics)
  {
    // The flags compared below depend on the stored mode, so a difference in a flag that the mode
    // forces is not counted.
    boolean same = (mLNoiseFloor == pLNoiseFloor &&
                    mRNoiseFloor == pRNoiseFloor &&
                    mFrequency == pFrequency &&
                    mMode == pMode);
    if (mMode == DRController.DEFAULT_HUM) same = (same && (mHarmonics == pHarmonics));
    if (mMode != DRController.DEFAULT_STEREO) same = (same && (mLink == pLink));
    return same;
  }

  /**
   * Read the setting from a preferences file.
   */
  public final void readSetting(Preferences pPrefs, int pVersion)
                                                    throws Exception
  {
    // Ranges: noise floors 20 to 80 (default 50), frequency 20 to 220 (default 40), mode 0 to 2
    // (default 2). Out-of-range stored values are limited rather than rejected.
    mLNoiseFloor = Controller.limitValue(pPrefs.getInt("lnoisefloor", 50), 20, 80);
    mRNoiseFloor = Controller.limitValue(pPrefs.getInt("rnoisefloor", 50), 20, 80);
    mFrequency = Controller.limitValue(pPrefs.getInt("frequency", 40), 20, 220);
    mMode = Controller.limitValue(pPrefs.getInt("mode", 2), 0, 2);
    mLink = pPrefs.getBoolean("link", true);
    if (mMode == DRController.DEFAULT_STEREO) mLink = false;
    // Before version 19 there were four harmonic keys. They are merged into one flag (true if any
    // is set) and removed, so later writes leave only "harmonics".
    if (pVersion < 19) {
      mHarmonics = pPrefs.getBoolean("secondharmonic", false);
      pPrefs.remove("secondharmonic");
      mHarmonics |= pPrefs.getBoolean("thirdharmonic", false);
      pPrefs.remove("thirdharmonic");
      mHarmonics |= pPrefs.getBoolean("fourthharmonic", false);
      pPrefs.remove("fourthharmonic");
      mHarmonics |= pPrefs.getBoolean("fifthharmonic", false);
      pPrefs.remove("fifthharmonic");
    } else {
      mHarmonics = pPrefs.getBoolean("harmonics", false);
    }
    // The mode rule, as in the data file reader: harmonics belong to hum mode alone.
    if (mMode != DRController.DEFAULT_HUM) mHarmonics = false;
  }

  /**
   * Read the setting from a data file.
   */
  public final void readSetting(DataInputStream pDataInput, int pVersion)
                                                            throws IOException
  {
    // writeSetting puts the name first with writeUTF, but this reader starts at the noise floors,
    // so the name must already have been read from the stream.
    mLNoiseFloor = Controller.limitValue(pDataInput.readInt(), 20, 80);
    mRNoiseFloor = Controller.limitValue(pDataInput.readInt(), 20, 80);
    // Old layout: link, frequency, a boolean (true gives mode 0, false gives mode 2), then four
    // harmonic flags. The new layout must stay in the same order as writeSetting.
    if (pVersion < 19) {
      mLink = pDataInput.readBoolean();
      mFrequency = Controller.limitValue(pDataInput.readInt(), 20, 220);
      if (pDataInput.readBoolean()) {
        mMode = DRController.DEFAULT_HUM;
      } else {
        mMode = DRController.DEFAULT_RUMBLE;
      }
      mHarmonics = pDataInput.readBoolean(); // Second harmonic
      mHarmonics |= pDataInput.readBoolean(); // Third harmonic
      mHarmonics |= pDataInput.readBoolean(); // Fourth harmonic
      mHarmonics |= pDataInput.readBoolean(); // Fifth harmonic
    } else {
      mFrequency = Controller.limitValue(pDataInput.readInt(), 20, 220);
      mMode = Controller.limitValue(pDataInput.readInt(), 0, 2);
      mLink = pDataInput.readBoolean(); // Link
      mHarmonics = pDataInput.readBoolean(); // Harmonics
    }
    // Apply the mode rule after either layout.
    if (mMode == DRController.DEFAULT_STEREO) mLink = false;
    if (mMode != DRController.DEFAULT_HUM) mHarmonics = false;
  }

  /**
   * Write variables to a preferences file.
   */
  public final void writeSetting(Preferences pPrefs) throws Exception
  {
    // Always writes the current keys, which the reader expects from version 19 on.
    pPrefs.putInt("lnoisefloor", mLNoiseFloor);
    pPrefs.putInt("rnoisefloor", mRNoiseFloor);
    pPrefs.putInt("frequency", mFrequency);
    pPrefs.putInt("mode", mMode);
    pPrefs.putBoolean("link", mLink);
    pPrefs.putBoolean("harmonics", mHarmonics);
  }

  /**
   * Write the setting to a data file.
   */
  public final void writeSetting(DataOutputStream pDataOutput) throws IOException
  {
    pDataOutput.writeUTF(mName);
    pDataOutput.writeInt(mLNoiseFloor);
    pDataOutput.writeInt(mRNoiseFloor);
    pDataOutput.writeInt(mFrequency);
    pDataOutput.writeInt(mMode);
    pDataOutput.writeBoolean(mLink);
    pDataOutput.writeBoolean(mHarmonics);
  }

  /**
   * Return the name.
   */
  public final String getName()
  {
    return mName;
  }

  /**
   * Return the left noise floor.
   */
  public final int getLNoiseFloor()
  {
    return mLNoiseFloor;
  }

  /**
   * Set the left noise floor.
   */
  public final void setLNoiseFloor(int pNoiseFloor)
  {
    mLNoiseFloor = pNoiseFloor;
  }

  /**
   * Return the right noise floor.
   */
  public final int getRNoiseFloor()
  {
    return mRNoiseFloor;
  }

  /**
   * Set the right noise floor.
   */
  public final void setRNoiseFloor(int pNoiseFloor)
  {
    mRNoiseFloor = pNoiseFloor;
  }

  /**
   * Return the frequency.
   */
  public final int getFrequency()
  {
    return mFrequency;
  }

  /**
   * Set the frequency.
   */
  public final void setFrequency(int pFrequency)
  {
    mFrequency = pFrequency;
  }

  /**
   * Return the mode.
   */
  public final int getMode()
  {
    return mMode;
  }

  /**
   * Set the mode.
   */
  public final void setMode(int pMode)
  {
    mMode = pMode;
  }

  /**
   * Return the setting of the link checkbox.
   */
  public final boolean getLink()
  {
    return mLink;
  }

  /**
   * Set the setting of the link checkbox.
   */
  public final void setLink(boolean pLink)
  {
    mLink = pLink;
  }

  /**
   * Return the setting of the harmonics checkbox.
   */
  public final boolean getHarmonics()
  {
    return mHarmonics;
  }

  /**
   * Set the setting of the harmonics checkbox.
   */
  public final void setHarmonics(boolean pHarmonics)
  {
    mHarmonics = pHarmonics;
  }
}
