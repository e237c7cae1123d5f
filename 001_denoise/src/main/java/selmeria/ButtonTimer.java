package selmeria;

import java.awt.Button;
import java.awt.EventQueue;

/** Enables a button after a few seconds. About holds its OK button with it while unregistered. */
final class ButtonTimer extends Thread {

	private static final int DELAY=5000;
	private final Button mButton;

	ButtonTimer(Button button){
		super("ButtonTimer");
		mButton=button;
		setDaemon(true);
	}

	public void run(){
		try{
			sleep(DELAY);}
		catch(InterruptedException e){}
		EventQueue.invokeLater(()->{
			mButton.setEnabled(true);
			if(mButton.isShowing())
				mButton.requestFocus();
		});
	}
}
