/*
 * Lays out and paints a DRController's main window controls. Setup code hands each button, label,
 * slider, check box and radio button to an add method, which puts it in the panel and keeps a
 * reference. calculateMetrics turns the current panel size into the sizes and vertical positions
 * of the display area and the main, sound and settings groups, clamped to fixed pixel ranges.
 * layoutContainer reads those metrics to place every stored control, then asks the controller to
 * realign the slider labels. paint draws the three group boxes from the same metrics, so
 * calculateMetrics must run first for either to use current values.
 */
package talvitro;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Label;

import javax.swing.JSlider;

import selmeria.ContentPanelBase;
import selmeria.Controller;
import selmeria.RButton;
import selmeria.SoundBarBase;
import selmeria.UCheckBox;

public final class ContentPanel extends ContentPanelBase
{
	/**
	 * Pixel limits: calculateMetrics clamps each proportional size into its MIN..MAX pair, and
	 * MIN_MENU is the smallest settings menu width.
	 */
	private static final int MIN_MAIN     =  58,
							 MAX_MAIN     =  90,
							 MIN_MENU     = 100,
							 MIN_SETTINGS =  79,
							 MAX_SETTINGS = 120,
							 MIN_SOUND    = 225,
							 MAX_SOUND    = 330;
	/**
	 * The same object passed to the base class, kept with its DRController type so layoutContainer
	 * can call setNoiseFloorLabels and setFrequencyLabel.
	 */
	private DRController mTalviTro;
	
	/**
	 * Filled by the add methods below; layoutContainer calls setBounds or getPreferredSize on each
	 * without a null check, so all must be added before the first layout at a non-zero size.
	 */
	private Button  mPreviewButton,
					mApplyButton;
	private Label   mSettingsGroupLabel,
			        mLNoiseFloorLabel,
			        mRNoiseFloorLabel,
			        mFrequencyLabel,
			        mHarmonicsLabel,
			        mHumLabel,
			        mRumbleLabel,
			        mGeneralLabel;
	private RButton mHumRdbtn,
	  			    mRumbleRdbtn,
	  			    mGeneralRdbtn;
	private JSlider mLNoiseFloorControl,
			        mRNoiseFloorControl,
			        mFrequencyControl;
	private UCheckBox mLinkCkbx,
					    mHarmonicsCkbx;
	
	public ContentPanel(DRController talviTro)
	{
		super(talviTro);
		mTalviTro = talviTro;
	}
	
	/**
	 * Unlike the other add methods, this one stores its component in the inherited mSoundBar
	 * field, not in a field declared here.
	 */
	public final void addSoundBar(SoundBarBase soundBar)
	{
		add(soundBar);
		mSoundBar = soundBar;
	}
	
	public final void addPreviewButton(Button previewButton)
	{
		add(previewButton);
		mPreviewButton = previewButton;
	}
	public final void addApplyButton(Button applyButton)
	{
		add(applyButton);
		mApplyButton = applyButton;
	}
	
	public final void addSettingsGroupLabel(Label groupLabel)
	{
		add(groupLabel);
		mSettingsGroupLabel = groupLabel;
	}
	
	// settings group components
    public final void addLNoiseFloorControl(JSlider control)
    {
    	add(control);
    	mLNoiseFloorControl = control;
    }
    public final void addLNoiseFloorLabel(Label label)
    {
		add(label);
		mLNoiseFloorLabel = label;
    }
    public final void addRNoiseFloorControl(JSlider control)
    {
    	add(control);
    	mRNoiseFloorControl = control;
    }
    public final void addRNoiseFloorLabel(Label label)
    {
		add(label);
		mRNoiseFloorLabel = label;
    }
    public final void addLinkCkbx(UCheckBox checkbox)
    {
    	add(checkbox);
    	mLinkCkbx = checkbox;
    }
    public final void addFrequencyControl(JSlider control)
    {
    	add(control);
    	mFrequencyControl = control;
    }
    public final void addFrequencyLabel(Label label)
    {
		add(label);
		mFrequencyLabel = label;
    }
    public final void addHarmonicsCkbx(UCheckBox checkbox)
    {
    	add(checkbox);
    	mHarmonicsCkbx = checkbox;
    }
    public final void addHarmonicsLabel(Label label)
    {
		add(label);
		mHarmonicsLabel = label;
    }
    public final void addHumRdbtn(RButton radioButton)
    {
    	add(radioButton);
    	mHumRdbtn = radioButton;
    }
    public final void addHumLabel(Label label)
    {
		add(label);
		mHumLabel = label;
    }
    public final void addRumbleRdbtn(RButton radioButton)
    {
    	add(radioButton);
    	mRumbleRdbtn = radioButton;
    }
    public final void addRumbleLabel(Label label)
    {
		add(label);
		mRumbleLabel = label;
    }
    public final void addGeneralRdbtn(RButton radioButton)
    {
    	add(radioButton);
    	mGeneralRdbtn = radioButton;
    }
    public final void addGeneralLabel(Label label)
    {
		add(label);
		mGeneralLabel = label;
    }

    /**
     * Example for a 1000 x 600 panel: height = 482, main = 79, settings = 108 (both within
     * limits), display = 295, main group at 383, settings group at 477; sound width 270, main
     * width 685.
     */
    public void calculateMetrics()
    {
        int height = mHeight - 70 - 48;

        mMainHeight = (int)(0.165*height);
        mMainHeight = Math.min(Math.max(mMainHeight, MIN_MAIN), MAX_MAIN);
        mSettingsHeight = (int)(0.225*height);
        mSettingsHeight = Math.min(Math.max(mSettingsHeight, MIN_SETTINGS), MAX_SETTINGS);
        mSoundWidth = (int)(0.27*mWidth);
        mSoundWidth = Math.min(Math.max(mSoundWidth, MIN_SOUND), MAX_SOUND);
        // Leaves 45 pixels: a 15-pixel margin on each side plus a 15-pixel gap between the main
        // and sound boxes drawn in paint.
        mMainWidth = mWidth - mSoundWidth - 45;

        // The display absorbs whatever the clamped groups leave, so 70 + display + 18 + main + 15
        // + settings always equals mHeight - 15, and the settings box ends 15 pixels above the
        // bottom.
        mDisplayHeight = height - mMainHeight - mSettingsHeight;
        mDisplayVpos = 70;
        mMainVpos = mDisplayVpos + 18 + mDisplayHeight;
        mSettingsVpos = mMainVpos + 15 + mMainHeight;
    }
    
	public final void addLayoutComponent(String name, Component component) { /* do nothing */ }
	public final void removeLayoutComponent(Component component) { /* do nothing */ }

	/**
	 * Always reports the fixed Controller.DIM0 size whatever the children are; all placement is
	 * computed in layoutContainer.
	 */
	public final Dimension preferredLayoutSize(Container target)
	{
		return Controller.DIM0;
	}
	public final Dimension minimumLayoutSize(Container target)
	{
		return Controller.DIM0;
	}
	
	public final void layoutContainer(Container target)
	{
		// check if any layout has been done
		if ((mWidth == 0) && (mHeight == 0))
			return;
				
		// get spcn
		int spc1 = Controller.getSpc1(),
			spc2 = Controller.getSpc2(),
			spc4 = Controller.getSpc4();
		
		// calculate button and menu sizes
		int xpos = layoutMainButtons(mPreviewButton, mApplyButton),
			menuWidth,
			width,
			height,
			labelPos;
		
        // A sixth of the width but at least 100 pixels, at most 24 tall, placed 16 pixels right of
        // the value layoutMainButtons returned, its bottom spc4 above the settings group's middle.
        menuWidth = Math.max(mWidth/6, MIN_MENU);
        height    = Math.min(mSettingsMenu.getPreferredSize().height, 24);
        mSettingsMenu.setBounds(16 + xpos, mSettingsVpos + mSettingsHeight/2 - height - spc4, menuWidth, height);

		// calculate radio buttons, harmonics checkbox and their labels
		int vpos,
			vpos2,
			vpos3,
			hpos,
			hpos2,
			hpos3;
		
		// One right-hand column of radio buttons: the top row is a third of the way down the
		// settings group less 19, the bottom row 32 plus a ninth of the settings height above the
		// panel bottom, and the middle row halfway between.
		hpos   = mWidth - 32 - mSettingsHeight/9 - spc1;
		vpos   = mSettingsVpos + mSettingsHeight/3 - 19;
		vpos3  = mHeight - 32 - mSettingsHeight/9;
        hpos2  = hpos;
        hpos3  = hpos;
        vpos2  = (vpos + vpos3)/2;
		mHumRdbtn.setBounds(hpos, vpos, 24, 20);
        // Each label is its preferred width less spc2 and ends spc1 pixels past its button's left
        // edge, so it sits just left of the button; the harmonics check box goes 35 pixels further
        // left.
        width = mHumLabel.getPreferredSize().width - spc2;
        labelPos = hpos - (width - spc1);
        mHumLabel.setBounds(labelPos, vpos, width, 20);
        labelPos -= 35;
        mHarmonicsCkbx.setBounds(labelPos, vpos, 24, 20);
        width = mHarmonicsLabel.getPreferredSize().width - spc2;
        mHarmonicsLabel.setBounds(labelPos - (width - spc1), vpos, width, 20);
        mRumbleRdbtn.setBounds(hpos2, vpos2, 24, 20);
        width = mRumbleLabel.getPreferredSize().width - spc2;
        int rumbleLabelPos = hpos2 - (width - spc1);
        mRumbleLabel.setBounds(rumbleLabelPos, vpos2, width, 20);
        mGeneralRdbtn.setBounds(hpos3, vpos3, 24, 20);
        width = mGeneralLabel.getPreferredSize().width - spc2;
        int generalLabelPos = hpos3 - (width - spc1);
        mGeneralLabel.setBounds(generalLabelPos, vpos3, width, 20);
        
        // calculate noise floor and frequency sliders
        int gap = 30 + Math.max(mWidth - 820, 0)/12;
    	hpos = 16 + xpos;
		// Three equal sliders fit between the settings menu and the leftmost of the rumble and
		// general labels, with four gaps: before, between and after them.
		width = (Math.min(rumbleLabelPos, generalLabelPos) - hpos - menuWidth - 4*gap)/3;
    	vpos = mHeight - 43 - mSettingsHeight/4;
    	hpos += menuWidth + gap;
    	mLNoiseFloorControl.setBounds(hpos, vpos, width, 22);
    	hpos += width + gap;
    	mRNoiseFloorControl.setBounds(hpos, vpos, width, 22);
    	
    	mTalviTro.setNoiseFloorLabels(); // need to reposition labels to align with sliders
    	
    	// left/right link checkbox
        mLinkCkbx.setBounds(hpos - spc1,
        					vpos + 15 + mSettingsHeight/9, 24, 20);

    	// hpos still holds the right noise floor slider's x, which the link check box above also
    	// used; the frequency slider follows one gap after it.
    	hpos += width + gap;
    	mFrequencyControl.setBounds(hpos, vpos, width, 22);

    	mTalviTro.setFrequencyLabel(); // need to reposition label to align with slider
    	
    	layoutSoundGroup();
    	finalizeLayout();
	}

	public final void paint(Graphics g)
	{
		super.paint(g);
		
		// Boxes are drawn after super.paint using calculateMetrics' positions; the settings box
		// spans the full width less 15-pixel margins.
		mController.paintBox(g, 15, mMainVpos, 15 + mMainWidth, mMainVpos + mMainHeight, mMainGroupLabel);
        mController.paintBox(g, mWidth - mSoundWidth - 15, mMainVpos, mWidth - 15, mMainVpos + mMainHeight, mSoundGroupLabel);
        mController.paintBox(g, 15, mSettingsVpos, mWidth - 15, mSettingsVpos + mSettingsHeight, mSettingsGroupLabel);
	}
}
