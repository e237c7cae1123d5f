package selmeria;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

/**
 * Modal dialog that sets up a batch: one row (JobPanelBase) per sound file, each with its own
 * settings, under the application's IJobHeader. OK replaces the controller's job list with the rows'
 * jobs and sets batch and start mode; Cancel leaves the queued jobs as they were. The jobs already
 * queued appear as rows; each row gets a new Job on the same IOStream, so Cancel changes nothing.
 */
public final class BatchDialog extends Dialog implements ActionListener, MouseListener {

	/** Row height, row width and the x of the header over the rows. */
	private static final int ROW_H = 26, ROW_W = 820, HEADER_X = 175;
	private static final Color SELECTED = new Color(0xC8D7F0);

	private Controller mController;
	private IJobHeader mHeader;
	/** The batch default setting from prepareBatchSetup. */
	private IUserSetting mDefault;
	/** The setting a queued job's row starts from, while that row is made. */
	private IUserSetting mRowSetting;
	/** The controller's mSettings, which the rows' settingsNamed calls overwrite. */
	private String mSettingsSaved;
	private Vector<JobPanelBase> mPanels = new Vector<JobPanelBase>();
	private JobPanelBase mSelected;
	private Panel mColumn;
	private Button mAddButton, mRemoveButton, mOKButton, mCancelButton;

	/** Builds the dialog and shows it; returns when it is closed. */
	public BatchDialog(Controller controller) {
		super(controller, Strings.getString(71), true);
		mController = controller;
		mSettingsSaved = controller.mSettings;
		mDefault = controller.prepareBatchSetup();
		mHeader = controller.mIJobHeader;
		mHeader.addListener(this);
		setBackground(Controller.fillColor);

		Panel top = new Panel(new FlowLayout(FlowLayout.LEFT, HEADER_X, 4));
		top.add((Component) mHeader);
		add(top, BorderLayout.NORTH);
		// The rows are stacked by hand: their own layouts report no size.
		mColumn = new Panel(null) {
			public Dimension getPreferredSize() {
				return new Dimension(ROW_W, getComponentCount() * ROW_H);
			}
			public void doLayout() {
				for (int i = 0; i < getComponentCount(); i++) {
					getComponent(i).setBounds(0, i * ROW_H, ROW_W, ROW_H);
				}
			}
		};
		ScrollPane scrollPane = new ScrollPane();
		scrollPane.add(mColumn);
		add(scrollPane, BorderLayout.CENTER);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
		mAddButton = addButton(buttons, 72);
		mRemoveButton = addButton(buttons, 73);
		mOKButton = addButton(buttons, 123);
		mCancelButton = addButton(buttons, 74);
		add(buttons, BorderLayout.SOUTH);

		if (controller.getStatus() == 3) {
			for (int i = 0; i < controller.getJobCount(); i++) {
				Job queued = controller.getJobAt(i);
				mRowSetting = queued.getIUserSetting();
				addJob(new Job(queued.getIOStream()));
			}
			mRowSetting = null;
		}
		select(null);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		setSize(ROW_W + 50, 420);
		setLocationRelativeTo(controller);
		setVisible(true);
	}

	private Button addButton(Panel panel, int string) {
		Button button = new Button(Strings.getString(string));
		button.addActionListener(this);
		panel.add(button);
		return button;
	}

	/** The setting a new row starts from: the batch default, or a queued job's own. */
	public IUserSetting getIUserSetting() {
		return mRowSetting != null ? mRowSetting : mDefault;
	}

	/** Called after every edit in a row: an edited row is no longer selected for removal. */
	public void disableRemoveJobPanel() {
		select(null);
	}

	/** Also lays the rows out again, since a row's controls may have changed places. */
	public void doLayout() {
		super.doLayout();
		for (JobPanelBase panel : mPanels) {
			panel.doLayout();
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == mAddButton) {
			FileDialog fileDialog = new FileDialog(this, Strings.getString(75), FileDialog.LOAD);
			fileDialog.setMultipleMode(true);
			fileDialog.setVisible(true);
			for (File file : fileDialog.getFiles()) {
				IOStreamBase ioStream = mController.getNewIOStream();
				if (ioStream.openSoundFiles(file, mController.mSameFolder, false)) {
					addJob(new Job(ioStream));
				}
			}
			fileDialog.dispose();
		}
		else if (e.getSource() == mRemoveButton && mSelected != null) {
			JobPanelBase panel = mSelected;
			select(null);
			mPanels.remove(panel);
			mColumn.remove(panel);
			panel.dispose();
			mOKButton.setEnabled(mPanels.size() > 0);
			validate();
		}
		else if (e.getSource() == mOKButton) {
			for (JobPanelBase panel : mPanels) {
				panel.finalizeJob();
			}
			while (mController.getJobCount() > 0) {
				mController.removeJobAt(mController.getJobCount() - 1);
			}
			for (JobPanelBase panel : mPanels) {
				mController.addToJobList(panel.mJob);
			}
			mController.mBatchMode = true;
			close();
			mController.setStartMode();
		}
		else if (e.getSource() == mCancelButton) {
			close();
		}
	}

	private void addJob(Job job) {
		JobPanelBase panel = mController.getNewJobPanel(this, job);
		mPanels.add(panel);
		mColumn.add(panel);
		mOKButton.setEnabled(true);
		validate();
	}

	/** Marks a row as the one Remove acts on (null: none). */
	private void select(JobPanelBase panel) {
		if (mSelected != null) {
			mSelected.setBackground(Controller.fillColor);
			mSelected.repaint();
		}
		mSelected = panel;
		if (panel != null) {
			panel.setBackground(SELECTED);
			panel.repaint();
		}
		mRemoveButton.setEnabled(panel != null);
		mOKButton.setEnabled(mPanels.size() > 0);
	}

	/** Closes the dialog. The rows only changed the controller's mSettings (settingsNamed), so that is put back. */
	private void close() {
		mController.mSettings = mSettingsSaved;
		setVisible(false);
		dispose();
		for (JobPanelBase panel : mPanels) {
			panel.dispose();
		}
		mHeader.dispose();
		mController.mIJobHeader = null;
	}

	/** A click on a row or its file name selects the row; a click on the header clears the selection. */
	public void mousePressed(MouseEvent e) {
		Component source = e.getComponent();
		if (!(source instanceof JobPanelBase)) {
			source = source.getParent();
		}
		select(source instanceof JobPanelBase ? (JobPanelBase) source : null);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}
}
