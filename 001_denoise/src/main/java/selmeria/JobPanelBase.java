package selmeria;

import java.awt.Choice;
import java.awt.Label;
import java.awt.Panel;

/**
 * One row of the batch dialog: the job's file name and a settings Choice, to which the subclass adds
 * its own controls and layout. Clicks on the row and on the file name select it in the dialog.
 */
public abstract class JobPanelBase extends Panel {

	protected Controller mController;
	protected BatchDialog mBatchDialog;
	protected Job mJob;
	/** The job's file name. */
	protected Label mFileNameLabel;
	/** The named settings, without the editing items; choosing one calls processSettingsMenu. */
	protected Choice mSettingsMenu;
	/** Whether the row's values are those of a named setting (kept by the subclass). */
	protected boolean mSettingsNamed;
	/** The name of the setting last chosen (kept by the subclass). */
	protected String mSettings;

	protected JobPanelBase(Controller controller, BatchDialog batchDialog, Job job) {
		mController = controller;
		mBatchDialog = batchDialog;
		mJob = job;
		setBackground(Controller.fillColor);
		mFileNameLabel = new Label(job.getIOStream().getFileName());
		add(mFileNameLabel);
		mSettingsMenu = new Choice();
		controller.populateSettingsMenu(mSettingsMenu, false);
		mSettingsMenu.addItemListener(e -> processSettingsMenu());
		add(mSettingsMenu);
		addMouseListener(batchDialog);
		mFileNameLabel.addMouseListener(batchDialog);
	}

	/** Releases the references; the panel must no longer be shown. */
	public void dispose() {
		mController = null;
		mBatchDialog = null;
		mJob = null;
		mFileNameLabel = null;
		mSettingsMenu = null;
	}

	/** Applies the setting chosen in mSettingsMenu to the row's controls. */
	public abstract void processSettingsMenu();

	/** Stores the row's values in the job's setting; the batch dialog calls it before the jobs are queued. */
	protected abstract void finalizeJob();
}
