/*
 * A fixed 630-by-18 heading strip for the batch jobs list. Three headings from DRStrings and one
 * from the shared Strings table are labels centred at fixed x positions, and paint draws a
 * horizontal rule at y 10 around each position. The panel acts as its own layout manager.
 * setLanguage reloads the texts and lays out again, and addListener routes mouse events from every
 * label and the panel to one BatchDialog. dispose nulls the label fields, so layout, setLanguage
 * and addListener must not be called after it.
 */
package talvitro;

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

/**
 * JobHeader displays batch settings headings in the Jobs window
 */

public final class JobHeader extends Panel implements IJobHeader, LayoutManager
{
    private static Dimension DIM0;

    private Label mNoiseLeftLabel,
    			  mNoiseRightLabel,
    			  mFrequencyLabel,
    			  mSettingsLabel;

    static
    {
    	// Serves as both preferred and minimum size, so the header never asks for more than 630 by
    	// 18 pixels.
    	DIM0 = new Dimension(630, 18);
    }

    public JobHeader()
    {
    	setBackground(Controller.fillColor);
    	
    	mNoiseLeftLabel = new Label(DRStrings.getString(DRStrings.BATCH_LEFT));
    	add(mNoiseLeftLabel);
    	
    	mNoiseRightLabel = new Label(DRStrings.getString(DRStrings.BATCH_RIGHT));
    	add(mNoiseRightLabel);

    	mFrequencyLabel = new Label(DRStrings.getString(DRStrings.BATCH_FREQUENCY));
    	add(mFrequencyLabel);
    	
    	mSettingsLabel = new Label(Strings.getString(97));
    	add(mSettingsLabel);
        
        setLayout(this);
    }

    public final void dispose()
    {
       	// release labels
    	mNoiseLeftLabel = null;
    	mNoiseRightLabel = null;
    	mFrequencyLabel  = null;
    	mSettingsLabel   = null;
    }

    public final void addLayoutComponent(String name, Component component) { /* do nothing */ }
    public final void removeLayoutComponent(Component component) { /* do nothing */ }

    public final Dimension preferredLayoutSize(Container target) { return DIM0; }
    public final Dimension minimumLayoutSize(Container target) { return DIM0; }

    /**
     * Centres the labels on x = 100, 235, 370 and 535; a 60-pixel label on the first position
     * spans 70 to 130.
     */
    public final void layoutContainer(Container target)
    {
    	int width = mNoiseLeftLabel.getPreferredSize().width;
    	mNoiseLeftLabel.setBounds(100 - width/2, 0, width, 18);
    	width = mNoiseRightLabel.getPreferredSize().width;
    	mNoiseRightLabel.setBounds(235 - width/2, 0, width, 18);
    	width = mFrequencyLabel.getPreferredSize().width;
    	mFrequencyLabel.setBounds(370 - width/2, 0, width, 18);
    	width = mSettingsLabel.getPreferredSize().width;
    	mSettingsLabel.setBounds(535 - width/2, 0, width, 18);
    }
    
    public final void paint(Graphics g)
    {
    	g.setColor(getForeground());
    	// Each rule is centred on its label's x: 45 to 155 around 100, 175 to 295 around 235, 315
    	// to 425 around 370, and 445 to 625 around 535.
    	g.drawLine(45, 10, 155, 10);
    	g.drawLine(175, 10, 295, 10);
    	g.drawLine(315, 10, 425, 10);
    	g.drawLine(445, 10, 625, 10);
    
    	super.paint(g);
    }

    public final void addListener(BatchDialog listener)
    {
    	// connect listeners
    	mNoiseLeftLabel.addMouseListener(listener);
    	mNoiseRightLabel.addMouseListener(listener);
    	mFrequencyLabel.addMouseListener(listener);
    	mSettingsLabel.addMouseListener(listener);
    	addMouseListener(listener);
    }
    
    public final void setLanguage()
    {
        mNoiseLeftLabel.setText(DRStrings.getString(DRStrings.BATCH_LEFT));
        mNoiseRightLabel.setText(DRStrings.getString(DRStrings.BATCH_RIGHT));
        mFrequencyLabel.setText(DRStrings.getString(DRStrings.BATCH_FREQUENCY));
        mSettingsLabel.setText(Strings.getString(97));
    
        // Label widths change with the language, so doLayout recentres them before the repaint.
        doLayout();
        repaint();
    }
}
