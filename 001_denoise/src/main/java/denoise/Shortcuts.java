/*
 * Shows a fixed, non-resizable window listing keyboard shortcuts as pairs of labels, a key on the
 * left and its description on the right, plus an OK button that closes it. The frame acts as its
 * own layout manager and places every label at hard-coded pixel offsets, so its size comes only
 * from the setSize calls in the constructor and setLanguage. Key presses on the frame and the
 * button are forwarded to the controller. Closing through the window, the OK button or dispose
 * saves the window position back to the controller first. setLanguage reloads the translated texts
 * and resizes to the new widest description.
 */
package denoise;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import selmeria.Controller;
import selmeria.IShortcuts;
import selmeria.Strings;

public final class Shortcuts extends Frame
                    implements IShortcuts,
                               LayoutManager,
                               ActionListener {

  private Controller mController;
  private Button mOKButton;
  private Label mShortcut0;
  private Label mDescription0;
  private Label mShortcut1;
  private Label mDescription1;
  private Label mShortcut2;
  private Label mDescription2;
  private Label mShortcut3;
  private Label mDescription3;
  private Label mShortcut4;
  private Label mDescription4;
  private Label mShortcut5;
  private Label mDescription5;
  private Label mShortcut6;
  private Label mDescription6;
  private Label mShortcut7;
  private Label mDescription7;
  private Label mShortcut8;
  private Label mDescription8;
  private Label mShortcut9;
  private Label mDescription9;
  /**
   * Widest preferred width among descriptions 1 to 9; description 0 is not counted. Both the
   * constructor and setLanguage set the frame width to this plus 180 plus the side insets.
   */
  private int mMaxWidth;

  public
  Shortcuts(Controller aController, int left, int top) {
// Set title
    super(Strings.getString(32));
// Don't allow resizing:
    setResizable(false);
// So we can use insets, must add, then set insets and size again!
    addNotify();  // Could be done automatically at first setVisible.
// Chain controller:
    mController = aController;
// Pass keys to controller
    addKeyListener(aController);
// So the window can be closed:
    addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          // Goes through the overridden dispose, so closing the window also stores its position.
          dispose();
        }
      }
    );
// Construct OK button:
    mOKButton = new Button(Strings.getString(123));
    // With the button unable to take focus, key presses reach the frame, whose key listener passes
    // them to the controller.
    mOKButton.setFocusable(false);
    mOKButton.addActionListener(this);
// Pass keys to controller:
    mOKButton.addKeyListener(aController);
    add(mOKButton);

    // Row 0 is drawn in blue as a header and sits 20 pixels to the right of the other rows in both
    // columns.
    mShortcut0 = new Label(Strings.getString(33)); 
    mShortcut0.setForeground(Color.blue);
    add(mShortcut0);
    mDescription0 = new Label(Strings.getString(34));
    mDescription0.setForeground(Color.blue);
    add(mDescription0);

    mShortcut1 = new Label(Strings.getString(35));
    add(mShortcut1);
    mDescription1 = new Label(Strings.getString(36));
    add(mDescription1);

    // This literal key text, and those of rows 4 to 8, is not translated, so setLanguage leaves it
    // unchanged.
    mShortcut2 = new Label("''");
    add(mShortcut2);
    mDescription2 = new Label(Strings.getString(37));
    add(mDescription2);

    mShortcut3 = new Label(Strings.getString(38)); 
    add(mShortcut3);
    mDescription3 = new Label(Strings.getString(39));
    add(mDescription3);

    mShortcut4 = new Label("''");
    add(mShortcut4);
    mDescription4 = new Label(Strings.getString(40));
    add(mDescription4);

    mShortcut5 = new Label("P");
    add(mShortcut5);
    mDescription5 = new Label(DNStrings.getString(DNStrings.SHORTCUTS9));
    add(mDescription5);

    mShortcut6 = new Label("C");
    add(mShortcut6);
    mDescription6 = new Label(DNStrings.getString(DNStrings.SHORTCUTS10));
    add(mDescription6);

    mShortcut7 = new Label("S");
    add(mShortcut7);
    mDescription7 = new Label(DNStrings.getString(DNStrings.SHORTCUTS11));
    add(mDescription7);

    mShortcut8 = new Label(".");
    add(mShortcut8);
    mDescription8 = new Label(Strings.getString(41));
    add(mDescription8);

    mShortcut9 = new Label(Strings.getString(42)); 
    add(mShortcut9);
    mDescription9 = new Label(DNStrings.getString(DNStrings.SHORTCUTS14));
    add(mDescription9);

// Set size:
    int sw = aController.getSize().width;

    // The same sequence of max steps is repeated in setLanguage; a row added here must be added
    // there as well.
    mMaxWidth = Math.max(mDescription1.getPreferredSize().width,
                  mDescription2.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth,
                  mDescription3.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth,
                  mDescription4.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth,
                  mDescription5.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth,
                  mDescription6.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth,
                  mDescription7.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth,
                  mDescription8.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth,
                  mDescription9.getPreferredSize().width);

    // E.g. a widest description of 300 gives an inner width of 480 and a fixed inner height of
    // 350, with the insets added on top.
    int w = mMaxWidth + 180 +
             getInsets().left + getInsets().right;
    int h = 350 +
             getInsets().top + getInsets().bottom;

// Position:
    int l, t;
    // Both zero means no saved position: the window is centred horizontally over the controller,
    // e.g. sw = 800 and w = 480 gives x + 160, and placed two title-bar heights below its top.
    if (left == 0 && top == 0) {
      l = aController.getLocation().x + ((sw - w)/2);
      t = aController.getLocation().y + 2*getInsets().top;
    }
    else {
      l = left;
      t = top;
    }
// Layout manager for close button:
    setLayout(this);
// Position components etc.
    setSize(w,h);
    setLocation(l,t);
    setVisible(true);
// Optional:
    requestFocus();
  }

  public final void dispose() {
    // The position must be saved before mController is cleared below, since the call needs the
    // controller.
    mController.setShortcutsPos(getLocation().x, getLocation().y);

    mController = null;
    mOKButton = null;
    mShortcut0 = null;
    mDescription0 = null;
    mShortcut1 = null;
    mDescription1 = null;
    mShortcut2 = null;
    mDescription2 = null;
    mShortcut3 = null;
    mDescription3 = null;
    mShortcut4 = null;
    mDescription4 = null;
    mShortcut5 = null;
    mDescription5 = null;
    mShortcut6 = null;
    mDescription6 = null;
    mShortcut7 = null;
    mDescription7 = null;
    mShortcut8 = null;
    mDescription8 = null;
    mShortcut9 = null;
    mDescription9 = null;
    super.dispose();
   }

// Implements layout manager:
  public final void addLayoutComponent(String name, Component component) {}
  public final void removeLayoutComponent(Component component) {}
  /**
   * Both sizes return the controller's DIM0 constant; the real size is set directly with setSize.
   */
  public final Dimension preferredLayoutSize(Container target) {
    return Controller.DIM0;
  }
  public final Dimension minimumLayoutSize(Container target) {
    return Controller.DIM0;
  }
  /**
   * Rows start 30 pixels below the top inset with 18-pixel-high labels. The first gap is 30 and
   * the rest are 25, so the tenth row sits at top + 260. Keys start at left + 30 and descriptions
   * at left + 150.
   */
  public final void layoutContainer(Container target) {
    int yPos = 30 +
             getInsets().top;
    int xPos = 30 +
             getInsets().left;
    int xDPos = 150 +
             getInsets().left;
    int spc5 = Controller.getSpc5();
    int sw1;

    sw1 = mShortcut0.getPreferredSize().width;
    mShortcut0.setBounds(xPos + 20, yPos,
                         sw1, 18);
    sw1 = mDescription0.getPreferredSize().width;
    mDescription0.setBounds(xDPos + 20, yPos,
                    sw1, 18);

    yPos += 30;
    sw1 = mShortcut1.getPreferredSize().width;
    mShortcut1.setBounds(xPos, yPos,
                     sw1, 18);
    sw1 = mDescription1.getPreferredSize().width;
    mDescription1.setBounds(xDPos, yPos,
                      sw1, 18);

    yPos += 25;
    sw1 = mShortcut2.getPreferredSize().width;
    // Keys in rows 2 and 4 to 8 are indented a further 30 pixels; rows 1, 3 and 9 start at the
    // column edge.
    mShortcut2.setBounds(xPos + 30, yPos,
                     sw1, 18);
    sw1 = mDescription2.getPreferredSize().width;
    mDescription2.setBounds(xDPos, yPos,
                            sw1, 18);

    yPos += 25;
    sw1 = mShortcut3.getPreferredSize().width;
    mShortcut3.setBounds(xPos, yPos,
                     sw1, 18);
    sw1 = mDescription3.getPreferredSize().width;
    mDescription3.setBounds(xDPos, yPos,
                      sw1, 18);

    yPos += 25;
    sw1 = mShortcut4.getPreferredSize().width;
    mShortcut4.setBounds(xPos + 30, yPos,
                     sw1, 18);
    sw1 = mDescription4.getPreferredSize().width;
    mDescription4.setBounds(xDPos, yPos,
                            sw1, 18);

    yPos += 25;
    sw1 = mShortcut5.getPreferredSize().width;
    mShortcut5.setBounds(xPos + 30, yPos,
                     sw1, 18);
    sw1 = mDescription5.getPreferredSize().width;
    mDescription5.setBounds(xDPos, yPos,
                            sw1, 18);

    yPos += 25;
    sw1 = mShortcut6.getPreferredSize().width;
    mShortcut6.setBounds(xPos + 30, yPos,
                     sw1, 18);
    sw1 = mDescription6.getPreferredSize().width;
    mDescription6.setBounds(xDPos, yPos,
                            sw1, 18);

    yPos += 25;
    sw1 = mShortcut7.getPreferredSize().width;
    mShortcut7.setBounds(xPos + 30, yPos,
                     sw1, 18);
    sw1 = mDescription7.getPreferredSize().width;
    mDescription7.setBounds(xDPos, yPos,
                            sw1, 18);

    yPos += 25;
    sw1 = mShortcut8.getPreferredSize().width;
    mShortcut8.setBounds(xPos + 30, yPos,
                    sw1, 18);
    sw1 = mDescription8.getPreferredSize().width;
    mDescription8.setBounds(xDPos, yPos,
                      sw1, 18);

    yPos += 25;
    sw1 = mShortcut9.getPreferredSize().width;
    mShortcut9.setBounds(xPos, yPos,
                    sw1, 18);
    sw1 = mDescription9.getPreferredSize().width;
    mDescription9.setBounds(xDPos, yPos,
                      sw1, 18);

    // The button is 95 wide and 27 + spc5 high, with its right edge 30 pixels inside the right
    // inset and its bottom edge 30 pixels above the bottom inset.
    mOKButton.setBounds(getSize().width
             - getInsets().right - 125, getSize().height
                      - getInsets().bottom - 57 - spc5,
                      95, 27 + spc5);
  }

  /**
   * Reloads only the labels taken from the string tables, then repeats the constructor's width
   * calculation so a longer translation widens the window.
   */
  public final void setLanguage() {
    setTitle(Strings.getString(32));
    mShortcut0.setText(Strings.getString(33)); 
    mDescription0.setText(Strings.getString(34));
    mShortcut1.setText(Strings.getString(35));
    mDescription1.setText(Strings.getString(36));
    mDescription2.setText(Strings.getString(37));
    mShortcut3.setText(Strings.getString(38)); 
    mDescription3.setText(Strings.getString(39));
    mDescription4.setText(Strings.getString(40));
    mDescription5.setText(DNStrings.getString(DNStrings.SHORTCUTS9));
    mDescription6.setText(DNStrings.getString(DNStrings.SHORTCUTS10));
    mDescription7.setText(DNStrings.getString(DNStrings.SHORTCUTS11));
    mDescription8.setText(Strings.getString(41));
    mShortcut9.setText(Strings.getString(42)); 
    mDescription9.setText(DNStrings.getString(DNStrings.SHORTCUTS14));

    mMaxWidth = Math.max(mDescription1.getPreferredSize().width,
                  mDescription2.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth,
                  mDescription3.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth,
                  mDescription4.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth,
                  mDescription5.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth,
                  mDescription6.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth,
                  mDescription7.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth,
                  mDescription8.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth,
                  mDescription9.getPreferredSize().width);

    setSize(
      mMaxWidth +
      180 +
      getInsets().left + getInsets().right,
      350 +
      getInsets().top + getInsets().bottom);
    // Re-places the labels at once after the resize, using the new preferred widths.
    doLayout();
  }

  public final void paint(Graphics aGraphic) {
    int w = getSize().width;
    int h = getSize().height;
    int t = getInsets().top;
    int b = getInsets().bottom;
    int l = getInsets().left;
    int r = getInsets().right;
    // Draws the surrounding box through the controller. The first two values are 15 pixels inside
    // the left and top insets, and the last two are 15 pixels inside the right and bottom insets.
    mController.paintBox(aGraphic,
                   15 +
                   l,
                   15 +
                   t,
                   w - r - 15,
                   h - b - 15,
                   null);
  }

  public final void actionPerformed(ActionEvent e) {
    // Only the OK button is registered with this listener; the source check skips any other event.
    if (e.getSource() == mOKButton) dispose();
  }
}
