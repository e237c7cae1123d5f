package selmeria;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

/**
 * Check box drawn by hand: a box with a tick, greyed while disabled. A click toggles it when
 * enabled. The listener hears every real change of state, by click or by setSelected.
 */
public class UCheckBox extends Canvas {

	private final UListener mListener;
	private boolean mSelected;

	/** The third argument is true at every call site and has no effect. */
	public UCheckBox(UListener listener,boolean selected,boolean flag){
		mListener=listener;
		mSelected=selected;
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	public boolean isSelected(){
		return mSelected;
	}

	/**
	 * Tells the listener only when the state really changes: listeners set other boxes from
	 * checkBoxChanged, and an unchanged set that fired would recurse forever.
	 */
	public void setSelected(boolean selected){
		if(selected==mSelected)
			return;
		mSelected=selected;
		repaint();
		mListener.checkBoxChanged(this);
	}

	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		repaint();
	}

	protected void processMouseEvent(MouseEvent e){
		// Toggles when the button is released over the box, as a native check box does.
		if(e.getID()==MouseEvent.MOUSE_RELEASED&&isEnabled()&&contains(e.getPoint())){
			requestFocus();
			setSelected(!mSelected);
		}
		super.processMouseEvent(e);
	}

	public void paint(Graphics g){
		int s=Math.min(13,Math.min(getWidth(),getHeight())-2),x=1,y=(getHeight()-s)/2;
		g.setColor(isEnabled()?Color.white:getBackground());
		g.fillRect(x,y,s,s);
		g.setColor(isEnabled()?Color.black:Color.gray);
		g.drawRect(x,y,s,s);
		if(mSelected){
			// A two pixel wide tick.
			for(int i=0;i<2;i++){
				g.drawLine(x+3,y+s/2+i-1,x+s/2-1,y+s-4+i);
				g.drawLine(x+s/2-1,y+s-4+i,x+s-3,y+3+i);}
		}
	}
}
