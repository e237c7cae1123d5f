package selmeria;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import denoise.DNController;

/** Each test starts DeNoise afresh, with no stored preferences, and closes it at the end. */
public abstract class DeNoiseTestBase {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	protected DNController mController;

	@Before
	public void start() throws Exception {
		TestRobot.clearPreferences();
		mController = TestRobot.start(DNController::new);
	}

	@After
	public void close() {
		mController.dispose();
	}
}
