package selmeria;

/** A file to process, through its IOStreamBase, and the setting to process it with. */
public class Job {

	private final IOStreamBase mIOStream;
	private IUserSetting mIUserSetting;

	public Job(IOStreamBase ioStream) {
		mIOStream = ioStream;
	}

	public IOStreamBase getIOStream() {
		return mIOStream;
	}

	/** The setting added last is the job's setting. */
	public void addIUserSetting(IUserSetting setting) {
		mIUserSetting = setting;
	}

	public IUserSetting getIUserSetting() {
		return mIUserSetting;
	}
}
