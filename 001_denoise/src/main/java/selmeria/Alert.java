package selmeria;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

/**
 * Modal message box. The constructor builds, shows and blocks until the user answers, so callers
 * read getDialogResponse right after new; it may be built on any thread. Response bits: 1 the
 * first (OK) button, 4 the second button, 8 the "don't show this message again" box was ticked.
 * Escape and the window's close box answer like the last button; Enter presses the focused button,
 * otherwise the first.
 */
public class Alert extends Dialog implements ActionListener {

	private static final int MARGIN=20,TEXT_WIDTH=400,BUTTON_W=90;
	private final ArrayList<String> mLines=new ArrayList<String>();
	private Button mButton1;
	private Button mButton2;
	private Checkbox mDontShowBox;
	private volatile int mResponse;
	private boolean mAnswered;

	/** An OK button, and the "don't show again" box if dontShowAgainBox. */
	public Alert(Controller controller,String message,boolean dontShowAgainBox){
		this(controller,message,Strings.getString(123),null,dontShowAgainBox);
	}

	/**
	 * Two buttons (button2 may be null for one); the last argument adds the "don't show again" box.
	 * A null controller gives an ownerless, untitled alert centred on the screen.
	 */
	public Alert(Controller controller,String message,String button1,String button2,boolean dontShowAgainBox){
		super(controller,controller==null?"":controller.getApplicationName(),true);
		setBackground(Controller.fillColor);
		setResizable(false);
		setLayout(null);
		// Creates the peer so that the insets and font metrics below are real.
		addNotify();
		if(getFont()==null)
			setFont(new Font("Dialog",Font.PLAIN,12));

		KeyAdapter keys=new KeyAdapter(){
			public void keyPressed(KeyEvent k){
				if(k.getKeyCode()==KeyEvent.VK_ESCAPE)
					answer(mButton2!=null?4:1);
				else if(k.getKeyCode()==KeyEvent.VK_ENTER)
					answer(k.getSource()==mButton2?4:1);
			}};
		addKeyListener(keys);
		addWindowListener(new WindowAdapter(){
			public void windowOpened(WindowEvent w){mButton1.requestFocus();}
			public void windowClosing(WindowEvent w){answer(mButton2!=null?4:1);}});

		FontMetrics fm=getFontMetrics(getFont());
		wrap(message==null?"":message,fm);
		int textW=0;
		for(String line:mLines)
			textW=Math.max(textW,fm.stringWidth(line));

		int buttonH=27+Controller.getSpc5();
		mButton1=addButton(button1,keys);
		int buttonsW=BUTTON_W;
		if(button2!=null){
			mButton2=addButton(button2,keys);
			buttonsW+=BUTTON_W+10;}
		int rowsH=0;
		if(dontShowAgainBox){
			mDontShowBox=new Checkbox(Strings.getString(98));
			mDontShowBox.addKeyListener(keys);
			add(mDontShowBox);
			textW=Math.max(textW,fm.stringWidth(Strings.getString(98))+30);
			rowsH=24+10;}

		int left=getInsets().left,top=getInsets().top;
		int w=Math.max(Math.max(textW,buttonsW),260)+2*MARGIN;
		int y=top+MARGIN+mLines.size()*fm.getHeight()+15;
		if(mDontShowBox!=null)
			mDontShowBox.setBounds(left+MARGIN-4,y,Math.min(mDontShowBox.getPreferredSize().width,w-2*MARGIN),24);
		y+=rowsH;
		int x=left+w-MARGIN-BUTTON_W;
		if(mButton2!=null){
			mButton2.setBounds(x,y,BUTTON_W,buttonH);
			x-=BUTTON_W+10;}
		mButton1.setBounds(x,y,BUTTON_W,buttonH);

		setSize(left+w+getInsets().right,y+buttonH+MARGIN+getInsets().bottom);
		setLocationRelativeTo(controller);
		setVisible(true);
	}

	public int getDialogResponse(){
		return mResponse;
	}

	private Button addButton(String label,KeyAdapter keys){
		Button b=new Button(label);
		b.addActionListener(this);
		b.addKeyListener(keys);
		add(b);
		return b;
	}

	/** Breaks the message at newlines and between words, and inside words longer than a line. */
	private void wrap(String message,FontMetrics fm){
		for(String paragraph:message.split("\n")){
			String line="";
			for(String word:paragraph.split(" ")){
				String joined=line.isEmpty()?word:line+" "+word;
				if(fm.stringWidth(joined)<=TEXT_WIDTH){
					line=joined;
					continue;}
				if(!line.isEmpty())
					mLines.add(line);
				while(fm.stringWidth(word)>TEXT_WIDTH){
					int n=word.length()-1;
					while(n>1&&fm.stringWidth(word.substring(0,n))>TEXT_WIDTH)
						n--;
					mLines.add(word.substring(0,n));
					word=word.substring(n);}
				line=word;
			}
			mLines.add(line);
		}
	}

	private void answer(int response){
		if(mAnswered)
			return;
		mAnswered=true;
		mResponse=response|((mDontShowBox!=null&&mDontShowBox.getState())?8:0);
		dispose();
	}

	public void actionPerformed(ActionEvent e){
		answer(e.getSource()==mButton2?4:1);
	}

	public void paint(Graphics g){
		FontMetrics fm=g.getFontMetrics();
		int x=getInsets().left+MARGIN,y=getInsets().top+MARGIN+fm.getAscent();
		g.setColor(Color.black);
		for(String line:mLines){
			g.drawString(line,x,y);
			y+=fm.getHeight();}
		super.paint(g);
	}
}
