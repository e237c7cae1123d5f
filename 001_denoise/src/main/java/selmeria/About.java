package selmeria;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.ImageIcon;

/**
 * Modal About dialog showing the application image, version, copyright and registration details.
 * Registered users also get a Print button that prints the dialog contents.
 */
public final class About extends Dialog implements LayoutManager,ActionListener,KeyListener,Printable{

	private Controller mController;
	private Button mPrintButton=null;
	private Button mOKButton;
	private Image mImage;
	/**
	 * Ensures that focus is handed out only on the first paint.
	 */
	private boolean mFocusSet;
	/**
	 * Set once the user accepts the print dialog, before the print job runs.
	 */
	private boolean mPrinted;

	public About(Controller controller,boolean okEnabled){
		super(controller,Strings.getString(20)+controller.getApplicationName());
		mController=controller;

		setBackground(Controller.fillColor);
		setResizable(false);
		setLayout(null);
		setModal(true);

		addKeyListener(this);

		// Creates the native peer so that getInsets returns real border sizes for the size and
		// position computed below.
		addNotify();
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent w){dispose();}});

		ClassLoader classloader=getClass().getClassLoader();
		mImage=new ImageIcon(classloader.getResource("resources/about.gif")).getImage();

		System.gc();

		mOKButton=new Button(Strings.getString(123));
		if(okEnabled){
			mOKButton.setEnabled(true);}
		else{     //OK stays disabled until the timer enables it
			mOKButton.setEnabled(false);
			new ButtonTimer(mOKButton).start();
		}
		mOKButton.addActionListener(this);
		mOKButton.addKeyListener(this);
		add(mOKButton);

		// Uses the same condition under which paint shows the user name and registration string.
		if((controller.getDaysToGo()<0)&&(mController.getUser()!=null)){
			mPrintButton=new Button(Strings.getString(86));
			mPrintButton.addActionListener(this);
			mPrintButton.addKeyListener(this);
			add(mPrintButton);
		}

		int x,y,w,full_w,full_h,frame_x;
		x=controller.getLocation().x;
		y=controller.getLocation().y;
		w=controller.getSize().width;
		full_w=480+getInsets().left+getInsets().right;
		full_h=260+getInsets().top+getInsets().bottom;

		// Centres horizontally: a window 800 wide with a dialog of 488 (480 plus 8 of insets)
		// gives an offset of 156.
		frame_x=x+((w-full_w)/2);

		mFocusSet=false;

		setSize(full_w,full_h);
		setLocation(frame_x,y+(2*getInsets().top));
		// Installed only after sizing; layoutContainer then places the buttons by absolute
		// coordinates.
		setLayout(this);
		setVisible(true);

	}

	public boolean getPrinted(){
		return mPrinted;
	}

	public void dispose(){
		mController=null;
		mPrintButton=null;
		mOKButton=null;
		mImage=null;
		super.dispose();
	}

	public void addLayoutComponent(String name,Component comp){}
	public void removeLayoutComponent(Component comp){}
	/**
	 * The dialog has a fixed size, so the size hints are not used for layout.
	 */
	public Dimension preferredLayoutSize(Container parent){return Controller.DIM0;}
	public Dimension minimumLayoutSize(Container parent){return Controller.DIM0;}

	public void layoutContainer(Container cont){
		int spc5=Controller.getSpc5();

		if(mPrintButton!=null){
			// Both buttons are 110 wide and start 145 in from the right inner edge; the Print
			// button sits 32 pixels above OK.
			mPrintButton.setBounds(getSize().width-getInsets().right-145,getSize().height-getInsets().bottom-60-32-spc5,110,27+spc5);}
		mOKButton.setBounds(getSize().width-getInsets().right-145,getSize().height-getInsets().bottom-60+3-spc5,110,27+spc5);
	}

	public void paint(Graphics g){
		String string;
		int x,y=0,w=getSize().width,h=getSize().height;
		int top=getInsets().top,bottom=getInsets().bottom,left=getInsets().left,right=getInsets().right;

		y=top+45;
		x=left+30;
		mController.paintBox(g,15+left,15+top,w-right-15,h-bottom-15,null);
		g.drawImage(mImage,left+35,top+35,this);

		FontMetrics fm;
		fm=g.getFontMetrics();

		g.setColor(Color.black);
		string=mController.getApplicationName()+" "+mController.getApplicationVersion()+" (Build"+mController.getApplicationBuild()+")";
		// Right-aligns each line so it ends 35 pixels left of w+left; lines below it step down by
		// 25 pixels.
		g.drawString(string,(w+left)-fm.stringWidth(string)-35,y);
		y+=25;
		string="© Sample Maker 2005-2017";
		g.drawString(string,(w+left)-fm.stringWidth(string)-35,y);

		// String 83 gets its own line only when it is non-empty, so the following lines move down
		// by 25 when it is shown.
		if(!Strings.getString(83).equals("")){y+=25;
		string=Strings.getString(83);
		g.drawString(string,(w+left)-fm.stringWidth(string)-35,y);
		}

		if(mController.getDaysToGo()<0){
			if(mController.getUser()!=null){
				y+=25;
				string=Strings.getString(80)+mController.getUser();
				g.drawString(string,(w+left)-fm.stringWidth(string)-35,y);
				y+=25;
				string=mController.getRegString();
				g.drawString(string,(w+left)-fm.stringWidth(string)-35,y);}}
		else{
			y+=25;
			string=Strings.getString(81)+mController.getDaysToGo()+Strings.getString(82);
			g.drawString(string,(w+left)-fm.stringWidth(string)-35,y);
		}

		// Starts 60 above the bottom inset, the same baseline from which layoutContainer places
		// the OK button.
		y=getSize().height-getInsets().bottom-60;
		string=Strings.getString(84)+System.getProperty("java.version");
		g.drawString(string,x,y);
		y+=25;
		string=Strings.getString(85)+System.getProperty("java.vendor");
		g.drawString(string,x,y);

		// Draws the child buttons on top of the custom painting.
		super.paint(g);
		// Focus is set only once, so later repaints do not move it; OK gets it when enabled,
		// otherwise the Print button if there is one.
		if(!mFocusSet){
			mFocusSet=true;
			if(mOKButton.isEnabled()){
				mOKButton.requestFocus();}
			else if(mPrintButton!=null){
				mPrintButton.requestFocus();
			}
		}
	}

	public void keyReleased(KeyEvent k){}
	public void keyTyped(KeyEvent k){}

	/**
	 * Escape closes the dialog even while OK is still disabled; Enter closes only from OK and
	 * prints only from Print.
	 */
	public void keyPressed(KeyEvent k){
		if((k.getKeyCode()==KeyEvent.VK_ESCAPE)||
				((k.getSource()==mOKButton)&&
						(k.getKeyCode()==KeyEvent.VK_ENTER))){
			dispose();
		}
		else{
			if((k.getSource()==mPrintButton)&&
					(k.getKeyCode()==KeyEvent.VK_ENTER)){
				processPrintButton();
			}
		}
	}

	public void actionPerformed(ActionEvent e){
		if(e.getSource()==mPrintButton)
			processPrintButton();

		if(e.getSource()==mOKButton)
			dispose();
	}

	public int print(Graphics g,PageFormat pageFormat,int pageIndex){
		// Only page 0 exists; the dialog is centred in the imageable area, so an area 468 wide and
		// a dialog 488 wide give a shift of -10.
		if(pageIndex==0){
			Graphics2D g2d=(Graphics2D)g;
			g2d.translate(pageFormat.getImageableX()+(pageFormat.getImageableWidth()-getSize().width)/2,
					pageFormat.getImageableY()+(pageFormat.getImageableHeight()-getSize().height)/2);
			paint(g2d);
			return Printable.PAGE_EXISTS;}
		else{
			return Printable.NO_SUCH_PAGE;
		}
	}

	private void processPrintButton(){
		PrinterJob printJob=PrinterJob.getPrinterJob();
		PageFormat pageFormat=printJob.defaultPage();

		if(printJob.printDialog()){
			mPrinted=true;
			printJob.setPrintable(this,pageFormat);
			try{
				printJob.print();}
			catch(PrinterException e){}
		}
		// OK is enabled here whether the print dialog was accepted or cancelled, so using Print
		// also ends the wait for the timer.
		mOKButton.setEnabled(true);
		mOKButton.requestFocus();
		repaint();
	}
}
