package denoise;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.Panel;

import selmeria.BatchDialog;
import selmeria.Controller;
import selmeria.IJobHeader;
import selmeria.Strings;

/** Job header for denoise operations.
 @see BatchDialog
 */
public final class JobHeader extends Panel implements IJobHeader, LayoutManager
{
//**************************************************************************************************
//	private variables
//**************************************************************************************************

//	layout parameters

	private static Dimension DIM0 = new Dimension(585, 18);

//	GUI components

	private Label mNoiseFloorLabel;
	private Label mReductionLabel;
	private Label mSettingsLabel;

//**************************************************************************************************
//	constructor
//**************************************************************************************************
/** Create an instance of a job header.
 */
	public JobHeader()
		{
		super();
		setBackground(Controller.fillColor);

	//	create the header labels

		mNoiseFloorLabel = new Label(DNStrings.getString(DNStrings.BATCH_NOISE_FLOOR));
		add(mNoiseFloorLabel);
		mReductionLabel = new Label(DNStrings.getString(DNStrings.BATCH_REDUCTION));
		add(mReductionLabel);
		mSettingsLabel = new Label(Strings.getString(97));
		add(mSettingsLabel);

	//	set the layout manager

		setLayout(this);
		return;
		}

//**************************************************************************************************
//	public interface - disposal
//**************************************************************************************************

//	dispose gracefully

	public final void dispose()
		{
		mNoiseFloorLabel = null;
		mReductionLabel = null;
		mSettingsLabel = null;
		return;
		}

//**************************************************************************************************
//	public interface - implementation of java.awt.LayoutManager
//**************************************************************************************************

//	add layout component

	public final void addLayoutComponent(String inName, Component inComponent)
		{
		// Nothing to track, since layoutContainer places the three labels directly.
		return;
		}

//	dispose layout component

	public final void removeLayoutComponent(Component inComponent)
		{
		return;
		}

//	get preferred size

	public final Dimension preferredLayoutSize(Container inContainer)
		{
		// Fixed size regardless of label text. The line and label positions below assume it.
		return DIM0;
		}

//	get minimum size

	public final Dimension minimumLayoutSize(Container inContainer)
		{
		return DIM0;
		}

//	layout the container - add the component horizontal centers of the lines that
//	separate the labels - all of this must be changed if the header size changes

	public final void layoutContainer(Container inContainer)
		{
		int spc2 = Controller.getSpc2();

		int width = mNoiseFloorLabel.getPreferredSize().width - spc2;
		// The centers 109, 274 and 479 match the midpoints of the three lines drawn in paint, so
		// each label sits over the middle of its line. Change both together. Subtracting spc2
		// trims the label's padding.
		mNoiseFloorLabel.setBounds(109 - width / 2, 0, width, 18);
		width = mReductionLabel.getPreferredSize().width - spc2;
		mReductionLabel.setBounds(274 - width / 2, 0, width, 18);
		width = mSettingsLabel.getPreferredSize().width - spc2;
		mSettingsLabel.setBounds(479 - width / 2, 0, width, 18);
		return;
		}

//**************************************************************************************************
//	public method - paint
//**************************************************************************************************

//	paint the lines between the labels

	public final void paint(Graphics inG)
		{
		inG.setColor(getForeground());
		inG.drawLine(38, 10, 178, 10);
		inG.drawLine(203, 10, 343, 10);
		inG.drawLine(368, 10, 590, 10);
		// Drawn after the lines so the labels paint over them.
		super.paint(inG);
		return;
		}

//**************************************************************************************************
//	public methods - implementation of IJobHeader
//**************************************************************************************************

//	add a mouse listener all of the panel elements

	public final void addListener(BatchDialog inDialog)
		{
		mNoiseFloorLabel.addMouseListener(inDialog);
		mReductionLabel.addMouseListener(inDialog);
		mSettingsLabel.addMouseListener(inDialog);
		// Registered on the panel as well, so clicks between labels also reach the dialog.
		addMouseListener(inDialog);
		return;
		}

//	change the language of the header

	public final void setLanguage()
		{
		mNoiseFloorLabel.setText(DNStrings.getString(DNStrings.BATCH_NOISE_FLOOR));
		mReductionLabel.setText(DNStrings.getString(DNStrings.BATCH_REDUCTION));
		mSettingsLabel.setText(Strings.getString(97));
		// New text changes preferred widths, so the labels must be recentered.
		doLayout();
		repaint();
		return;
		}
	}
