/*
 * Lays out and paints the DeNoise window's controls. The controller builds each widget and passes
 * it in through an add method, which adds it to the panel and keeps a reference for positioning.
 * calculateMetrics turns the panel's width and height into clamped sizes and vertical positions
 * for the display, main, settings and sound areas. layoutContainer then places every registered
 * control, including all 15 equalizer bands, from those values, so each must have been added
 * first. paint draws the group boxes from the same metrics.
 */
package denoise;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.TextField;

import javax.swing.JSlider;

import selmeria.ContentPanelBase;
import selmeria.Controller;
import selmeria.SoundBarBase;
import selmeria.UCheckBox;

/** DeNoise Content Panel
*/
public final class ContentPanel extends ContentPanelBase {

   /**
    * Pixel bounds for the main, settings and sound areas; calculateMetrics clamps each
    * proportional size into its pair.
    */
   private final static int MIN_MAIN=58, MAX_MAIN=90;
   private final static int MIN_SETTINGS=109, MAX_SETTINGS=150;
   private final static int MIN_SOUND=225, MAX_SOUND=330;

   private DNController mDeNoise;

   private Button mPreviewButton;
   private Button mApplyButton;

   private Label mSettingsGroupLabel;
   private Button mSampleButton;
   private UCheckBox mTrackNoiseCkbx;
   private UCheckBox mTrackResidualCkbx;
   private Label mTrackNoiseLabel;
   private UCheckBox mWhiteNoiseCkbx;
   private Label mWhiteNoiseLabel;
   private UCheckBox mVinylNoiseCkbx;
   private Label mVinylNoiseLabel;
   private UCheckBox mShellacNoiseCkbx;
   private Label mShellacNoiseLabel;
   private JSlider mNoiseFloorControl;
   private Label mNoiseFloorLabel;
   private JSlider mNoiseReductionControl;
   private Label mNoiseReductionLabel;
   private JSlider mResidualFloorControl;
   private Label mResidualFloorLabel;

   /**
    * One slider and one value field per equalizer band, indexed 0 to 14; layoutContainer walks
    * them from 14 down to 0.
    */
   private JSlider[] mBandNoiseControl=new JSlider[15];
   private TextField[] mBandNoiseField=new TextField[15];

   private JSlider mBalanceControl;
   private TextField mBalanceField;
   private Label mBalanceLabel;

   public ContentPanel (DNController controller) {
      super(controller);
      mDeNoise=controller;
   }

   public final void addSoundBar (SoundBarBase sndbar) {
      add(sndbar);
      mSoundBar=sndbar;
   }
   public final void addPreviewButton (Button button) {
      add(button);
      mPreviewButton=button;
   }
   public final void addApplyButton (Button button) {
      add(button);
      mApplyButton=button;
   }
   public final void addSettingsGroupLabel (Label label) {
      add(label);
      mSettingsGroupLabel=label;
   }

   public final void addSampleButton (Button button) {
      add(button);
      mSampleButton=button;
   }
   public final void addNoiseFloorControl (JSlider slider) {
      add(slider);
      mNoiseFloorControl=slider;
   }
   public final void addNoiseFloorLabel (Label label) {
      add(label);
      mNoiseFloorLabel=label;
   }
   public final void addNoiseReductionControl (JSlider slider) {
      add(slider);
      mNoiseReductionControl=slider;
   }
   public final void addNoiseReductionLabel (Label label) {
      add(label);
      mNoiseReductionLabel=label;
   }
   public final void addResidualFloorControl (JSlider slider) {
      add(slider);
      mResidualFloorControl=slider;
   }
   public final void addResidualFloorLabel (Label label) {
      add(label);
      mResidualFloorLabel=label;
   }
   public final void addTrackNoiseCkbx (UCheckBox ckbx) {
      add(ckbx);
      mTrackNoiseCkbx=ckbx;
   }
   public final void addTrackNoiseLabel (Label label) {
      add(label);
      mTrackNoiseLabel=label;
   }
   public final void addTrackResidualCkbx (UCheckBox ckbx) {
      add(ckbx);
      mTrackResidualCkbx=ckbx;
   }
   public final void addWhiteNoiseCkbx (UCheckBox ckbx) {
      add(ckbx);
      mWhiteNoiseCkbx=ckbx;
   }
   public final void addWhiteNoiseLabel (Label label) {
      add(label);
      mWhiteNoiseLabel=label;
   }
   public final void addVinylNoiseCkbx (UCheckBox ckbx) {
      add(ckbx);
      mVinylNoiseCkbx=ckbx;
   }
   public final void addVinylNoiseLabel (Label label) {
      add(label);
      mVinylNoiseLabel=label;
   }
   public final void addShellacNoiseCkbx (UCheckBox ckbx) {
      add(ckbx);
      mShellacNoiseCkbx=ckbx;
   }
   public final void addShellacNoiseLabel (Label label) {
      add(label);
      mShellacNoiseLabel=label;
   }
   /**
    * band must lie in 0..14, or the store throws ArrayIndexOutOfBoundsException after the slider
    * has already been added to the panel.
    */
   public final void addBandNoiseControl (JSlider slider, int band) {
      add(slider);
      mBandNoiseControl[band]=slider;
   }
   public final void addBandNoiseField (TextField field, int band) {
      add(field);
      mBandNoiseField[band]=field;
   }
   public final void addBalanceControl (JSlider slider) {
      add(slider);
      mBalanceControl=slider;
   }
   public final void addBalanceField (TextField field) {
      add(field);
      mBalanceField=field;
   }
   public final void addBalanceLabel (Label label) {
      add(label);
      mBalanceLabel=label;
   }

   /** Calculate preferred display sizes based on available height.
   */
   public void calculateMetrics () {
      // The height left after removing 70 and 48 pixels is split among display, main and settings.
      // Example: height 700 gives 582, main int(582*0.152)=88 (inside 58..90), settings
      // int(582*0.285)=165 clamped to 150; width 1000 gives sound width 270 and main width
      // 1000-270-45=685.
      int dispHeightTot=mHeight-70-48;
      mMainHeight=(int)(dispHeightTot*0.152);
      mMainHeight=Math.min(Math.max(mMainHeight,MIN_MAIN),MAX_MAIN);
      mSettingsHeight=(int)(dispHeightTot*0.285);
      mSettingsHeight=
       Math.min(Math.max(mSettingsHeight,MIN_SETTINGS),MAX_SETTINGS);
      mSoundWidth=(int)(mWidth*0.27);
      mSoundWidth=Math.min(Math.max(mSoundWidth,MIN_SOUND),MAX_SOUND);
      mMainWidth=mWidth-mSoundWidth-45;
      // The display area takes whatever height main and settings leave. Continuing the example,
      // 582-88-150=344, so the main row starts at 70+18+344=432 and settings at 432+15+88=535.
      mDisplayHeight=dispHeightTot-mMainHeight-mSettingsHeight;
      mDisplayVpos=70;
      mMainVpos=mDisplayVpos+18+mDisplayHeight;
      mSettingsVpos=mMainVpos+15+mMainHeight;
   }
   /**
    * Registration and size queries are ignored; layoutContainer places everything from mWidth and
    * mHeight and does not use its target.
    */
   public final void addLayoutComponent (String name, Component c) {
   }
   public final void removeLayoutComponent (Component c) {
   }
   public final Dimension preferredLayoutSize (Container target) {
      return new Dimension(1,1);
   }
   public final Dimension minimumLayoutSize (Container target) {
      return new Dimension(1,1);
   }
   public final void layoutContainer (Container target) {
      // A zero width and height leaves every control where it is.
      if(mWidth==0 && mHeight==0) return;
         // Get spacing constants.
      int spc1=Controller.getSpc1(),spc2=Controller.getSpc2(),spc4=Controller.getSpc4(),spc6=Controller.getSpc6();

      // The settings column starts 16 plus spc6 pixels right of the width returned for the main
      // buttons.
      int mainbtnwd=layoutMainButtons(mPreviewButton,mApplyButton);
 
      // Width above 820 pixels widens the sliders and the column gaps. Example: width 1040 gives
      // ovrwd 220, sldwd 20 and slider width 120+60=180.
      int ovrwd=Math.max(mWidth-820,0);
      int sldwd=ovrwd/11;
      int sldw=120+3*sldwd;
         // Layout settings display.
      int dispHeight=Math.min(mSettingsMenu.getPreferredSize().height,24);
      // The settings menu, at most 24 pixels tall, ends spc4 above the point two fifths of the way
      // down the settings area. The sample button sits settingsHeight/6 below the menu.
      int setcx=mainbtnwd+16+spc6;int setcy=mSettingsVpos+2*mSettingsHeight/5-
       dispHeight-spc4;
      int dispcol1Hpos=setcx+sldw+35+sldwd;
      mSettingsMenu.setBounds(setcx,setcy,sldw,dispHeight);
      setcy+=dispHeight+mSettingsHeight/6;
      mSampleButton.setBounds(setcx,setcy,sldw,mMainHeight/2+2*spc6);
      int dispcol2Hpos=dispcol1Hpos+sldw+15+sldwd;
      int sldcy=mSettingsVpos+mSettingsHeight/3-25;
      int sldvpos=sldcy;
      mNoiseFloorControl.setBounds(dispcol1Hpos,sldcy,sldw,22);
      mDeNoise.setNoiseFloorLabel();
      // The reduction and residual sliders share this lower row; rdline keeps it for the
      // track-residual checkbox, as sldvpos keeps the upper row for the track-noise checkbox.
      sldcy=mSettingsVpos+3*mSettingsHeight/4-20;
      int rdline=sldcy;
      // Only one of the two sliders occupies the lower row. The other is moved to y=-100, above
      // the panel's top edge, so it stays in the panel but out of view, and both labels are still
      // refreshed.
      if(mDeNoise.getTrackResidual()) {
         mNoiseReductionControl.setBounds(dispcol1Hpos,-100,sldw,22);
         mDeNoise.setNoiseReductionLabel();
         mResidualFloorControl.setBounds(dispcol1Hpos,sldcy,sldw,22);
         mDeNoise.setResidualFloorLabel();
       } else {
         mNoiseReductionControl.setBounds(dispcol1Hpos,sldcy,sldw,22);
         mDeNoise.setNoiseReductionLabel();
         mResidualFloorControl.setBounds(dispcol1Hpos,-100,sldw,22);
         mDeNoise.setResidualFloorLabel();
       }
      mTrackNoiseCkbx.setBounds(dispcol2Hpos,sldvpos,24,20);
      mTrackResidualCkbx.setBounds(dispcol2Hpos,rdline,24,20);
      int labwd=mTrackNoiseLabel.getPreferredSize().width-spc2;
      mTrackNoiseLabel.setBounds(dispcol2Hpos+25,sldvpos,labwd,20);
         // Equalizer.
      int eqHeight=mSettingsHeight-mSettingsHeight/11-20;int eqVpos=mSettingsVpos+
       mSettingsHeight/22;
      // The equalizer is laid out right to left. Example: width 1200 gives eqDx 26 and band 14 at
      // x=1200-48=1152, down to band 0 at 1152-14*26=788; value fields sit one pixel below their
      // sliders.
      int eqHpos=mWidth;int eqDx=16+mWidth/120;
      eqHpos-=eqDx+22;
      int valHpos=eqHpos;int valVpos=eqVpos+eqHeight+1;
      for(int ii=14;ii>=0;ii--) {
         mBandNoiseControl[ii].setBounds(eqHpos,eqVpos,22,eqHeight);
         mBandNoiseField[ii].setBounds(valHpos,valVpos,22,18);
         eqHpos-=eqDx;valHpos-=eqDx;
       }
      // After the loop eqHpos is one step left of band 0. The balance slider goes 5 pixels further
      // left, and its label 13 pixels left of that.
      eqHpos-=5;
      mBalanceControl.setBounds(eqHpos,eqVpos,22,eqHeight);
      mBalanceField.setBounds(eqHpos,valVpos,22,18);
      eqHpos-=13;
      mBalanceLabel.setBounds(eqHpos,eqVpos+eqHeight/2-11,12,20);
      // The noise-type checkboxes form a column 26 pixels left of the balance label. It is filled
      // bottom up, starting settingsHeight/10 above mHeight-28, with each row 10 plus
      // settingsHeight/10 higher.
      eqHpos-=26;
      valVpos=mHeight-28-mSettingsHeight/10;
      mShellacNoiseCkbx.setBounds(eqHpos,valVpos,24,20);
      labwd=mShellacNoiseLabel.getPreferredSize().width-spc2;
      // The label is right-aligned against the checkbox: its right edge lands at eqHpos+spc1,
      // overlapping the box by spc1.
      mShellacNoiseLabel.setBounds(eqHpos-(labwd-spc1),valVpos,labwd,20);
      valVpos-=10+mSettingsHeight/10;
      mVinylNoiseCkbx.setBounds(eqHpos,valVpos,24,20);
      labwd=mVinylNoiseLabel.getPreferredSize().width-spc2;
      mVinylNoiseLabel.setBounds(eqHpos-(labwd-spc1),valVpos,labwd,20);
      valVpos-=10+mSettingsHeight/10;
      mWhiteNoiseCkbx.setBounds(eqHpos,valVpos,24,20);
      labwd=mWhiteNoiseLabel.getPreferredSize().width-spc2;
      mWhiteNoiseLabel.setBounds(eqHpos-(labwd-spc1),valVpos,labwd,20);
         // Layout sound display
      layoutSoundGroup();
         // Base class final setup.
      finalizeLayout();
   }
   /**
    * The boxes reuse the calculated metrics: main and sound share one row, and settings spans the
    * full width less 15-pixel margins.
    */
   public final void paint (Graphics g) {
      super.paint(g);
      mController.paintBox(g,15,mMainVpos,15+mMainWidth,mMainVpos+mMainHeight,mMainGroupLabel);
      mController.paintBox(g,mWidth-mSoundWidth-15,mMainVpos,mWidth-15,mMainVpos+mMainHeight,
       mSoundGroupLabel);
      mController.paintBox(g,15,mSettingsVpos,mWidth-15,mSettingsVpos+mSettingsHeight,
       mSettingsGroupLabel);
   }
}
