package selmeria;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

/**
 * Radio button drawn by hand: a circle with a dot, greyed while disabled. It knows no group:
 * callers deselect the other buttons themselves. A click on an enabled, unselected button selects
 * it; a click on a selected one changes nothing and tells nobody.
 */
public class RButton extends Canvas {

	private final RListener mListener;
	private boolean mSelected;

	/** The third argument is true at every call site and has no effect. */
	public RButton(RListener listener,boolean selected,boolean flag){
		mListener=listener;
		mSelected=selected;
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	public boolean isSelected(){
		return mSelected;
	}

	/**
	 * Tells the listener when the state really changes. Callers that reselect a whole group guard
	 * their radioButtonClicked against these calls (mResetButtons).
	 */
	public void setSelected(boolean selected){
		if(selected==mSelected)
			return;
		mSelected=selected;
		repaint();
		mListener.radioButtonClicked(this);
	}

	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		repaint();
	}

	protected void processMouseEvent(MouseEvent e){
		if(e.getID()==MouseEvent.MOUSE_RELEASED&&isEnabled()&&contains(e.getPoint())){
			requestFocus();
			setSelected(true);
		}
		super.processMouseEvent(e);
	}

	public void paint(Graphics g){
		int s=Math.min(13,Math.min(getWidth(),getHeight())-2),x=1,y=(getHeight()-s)/2;
		g.setColor(isEnabled()?Color.white:getBackground());
		g.fillOval(x,y,s,s);
		g.setColor(isEnabled()?Color.black:Color.gray);
		g.drawOval(x,y,s,s);
		if(mSelected)
			g.fillOval(x+s/2-2,y+s/2-2,5,5);
	}
}
