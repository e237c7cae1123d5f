/*
 * Shows a fixed-size window listing keyboard shortcuts as pairs of labels, with shortcut keys in
 * one column and descriptions in a second. The frame is its own LayoutManager and places every
 * label at fixed offsets. The window width comes from the widest description. The constructor
 * opens it centred over the controller or at a stored position, and dispose hands the current
 * position back to the controller first. setLanguage relabels the translatable labels, then
 * resizes and lays out the window again. Keystrokes on the frame and on the OK button go to the
 * controller's key listener.
 */
package talvitro;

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

/**
 * Shortcuts and commands.
 */
public final class Shortcuts extends Frame
                implements IShortcuts, LayoutManager, ActionListener
{
  /**
   * Shared zero size returned by both size queries, since the constructor and setLanguage set the
   * window size directly.
   */
  private static Dimension DIM0 = new Dimension(0, 0);

  private Controller mController;

  private Button mOKButton;

  private Label mShortcut0,
                mDescription0,
                mShortcut1,
                mDescription1,
                mShortcut2,
                mDescription2,
                mShortcut3,
                mDescription3,
                mShortcut4,
                mDescription4,
                mShortcut5,
                mDescription5,
                mShortcut6,
                mDescription6,
                mShortcut8,
                mDescription8,
                mShortcut9,
                mDescription9;

  /**
   * Widest preferred width among descriptions 1 to 9 (there is no 7); it sets the window width.
   */
  private int mMaxWidth;


  ////  PUBLIC  ////////////////////////////////////////////////////////////////


  public Shortcuts(Controller pController, int pPosX, int pPosY)
  {
    super(Strings.getString(32)); // Shortcuts
    setResizable(false);
    // Creates the native peer so getInsets reports the real border sizes used in the size sums
    // below.
    addNotify();

    mController = pController;
    addKeyListener(mController);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent pEvent) {
        dispose();
      }
    } );

    // OK Button.
    mOKButton = new Button(Strings.getString(123)); // OK
    // The button cannot take focus, so keyboard focus stays on the frame and its key listener.
    mOKButton.setFocusable(false);
    mOKButton.addActionListener(this);
    mOKButton.addKeyListener(mController);
    add(mOKButton);

    // Heading row, drawn in blue and indented 20 pixels in both columns by layoutContainer.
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

    // Fixed text that setLanguage never changes; layoutContainer indents it 30 pixels. Rows 4, 5,
    // 6 and 8 are handled the same way.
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
    mDescription5 = new Label(DRStrings.getString(DRStrings.SHORTCUTS9));
    add(mDescription5);

    mShortcut6 = new Label("C");
    add(mShortcut6);
    mDescription6 = new Label(DRStrings.getString(DRStrings.SHORTCUTS10));
    add(mDescription6);

    mShortcut8 = new Label(".");
    add(mShortcut8);
    mDescription8 = new Label(Strings.getString(41));
    add(mDescription8);

    mShortcut9 = new Label(Strings.getString(42));
    add(mShortcut9);
    mDescription9 = new Label(DRStrings.getString(DRStrings.SHORTCUTS14));
    add(mDescription9);

    int controllerWidth = mController.getSize().width;
    int locX,
        locY;
    // Description 0, the heading, is not part of this maximum.
    mMaxWidth = Math.max(mDescription1.getPreferredSize().width,
                                   mDescription2.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth, mDescription3.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth, mDescription4.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth, mDescription5.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth, mDescription6.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth, mDescription8.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth, mDescription9.getPreferredSize().width);
    // 180 pixels cover the margins and the shortcut column. For example, a widest description of
    // 250 with 4-pixel side insets gives 438; the height is always 325 plus the top and bottom
    // insets.
    int width = 180 + mMaxWidth + getInsets().left + getInsets().right;
    int height = 325 + getInsets().top + getInsets().bottom;
    // A position of 0,0 means none was stored. The window is then centred horizontally on the
    // controller and placed two top insets below its top. For example, a controller at x 100 and
    // 800 wide with a 438-wide window gives x 281.
    if (pPosX == 0 && pPosY == 0) {
      locX = mController.getLocation().x + ((controllerWidth - width) / 2);
      locY = mController.getLocation().y + (2 * getInsets().top);
    } else {
      locX = pPosX;
      locY = pPosY;
    }

    // setLayout must come before setSize and setVisible, so layoutContainer places the labels when
    // the frame is first shown.
    setLayout(this);
    setSize(width, height);
    setLocation(locX, locY);
    setVisible(true);
    requestFocus();
  }


  /**
   * The location must be read before mController is cleared. Both the window close handler and the
   * OK button come here.
   */
  public void dispose()
  {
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
    mShortcut8 = null;
    mDescription8 = null;
    mShortcut9 = null;
    mDescription9 = null;

    super.dispose();
  }

  /**
   * Components are never tracked because layoutContainer positions each field by name.
   */
  public void addLayoutComponent(String pWhere, Component pComponent)
  {
    // called by add()
    // not needed
  }

  public void removeLayoutComponent(Component pComponent)
  {
    // called by remove()
    // not needed
  }

  public Dimension preferredLayoutSize(Container pWindow)
  {
    // not needed
    return DIM0;
  }

  public Dimension minimumLayoutSize(Container pWindow)
  {
    // not needed
    return DIM0;
  }

  /**
   * Rows start 30 pixels inside the insets and are 18 pixels high. The second row is 30 below the
   * heading and each later row 25 below the one before. Descriptions start at column2, 120 pixels
   * right of the shortcut column. Each label gets its own preferred width, so the window width
   * decides whether long text fits.
   */
  public void layoutContainer(Container pWindow)
  {
    int locX = 0,
        locY = 0,
        width = 0,
        height = 0;
    int locX0 = 30 + getInsets().left;
    int locY0 = 30 + getInsets().top;
    int column2 = locX0 + 120;
    int spc5 = Controller.getSpc5();

    locY = locY0;
    width = mShortcut0.getPreferredSize().width;
    height = 18;
    locX = locX0 + 20;
    mShortcut0.setBounds(locX, locY, width, height);
    locX = column2 + 20;
    width = mDescription0.getPreferredSize().width;
    mDescription0.setBounds(locX, locY, width, height);

    locY += 30;
    width = mShortcut1.getPreferredSize().width;
    height = 18;
    locX = locX0;
    mShortcut1.setBounds(locX, locY, width, height);
    locX = column2;
    width = mDescription1.getPreferredSize().width;
    mDescription1.setBounds(locX, locY, width, height);

    locY += 25;
    width = mShortcut2.getPreferredSize().width;
    height = 18;
    locX = locX0 + 30;
    mShortcut2.setBounds(locX, locY, width, height);
    locX = column2;
    width = mDescription2.getPreferredSize().width;
    mDescription2.setBounds(locX, locY, width, height);

    locY += 25;
    width = mShortcut3.getPreferredSize().width;
    height = 18;
    locX = locX0;
    mShortcut3.setBounds(locX, locY, width, height);
    locX = column2;
    width = mDescription3.getPreferredSize().width;
    mDescription3.setBounds(locX, locY, width, height);

    locY += 25;
    width = mShortcut4.getPreferredSize().width;
    height = 18;
    locX = locX0 + 30;
    mShortcut4.setBounds(locX, locY, width, height);
    locX = column2;
    width = mDescription4.getPreferredSize().width;
    mDescription4.setBounds(locX, locY, width, height);

    locY += 25;
    width = mShortcut5.getPreferredSize().width;
    height = 18;
    locX = locX0 + 30;
    mShortcut5.setBounds(locX, locY, width, height);
    locX = column2;
    width = mDescription5.getPreferredSize().width;
    mDescription5.setBounds(locX, locY, width, height);

    locY += 25;
    width = mShortcut6.getPreferredSize().width;
    height = 18;
    locX = locX0 + 30;
    mShortcut6.setBounds(locX, locY, width, height);
    locX = column2;
    width = mDescription6.getPreferredSize().width;
    mDescription6.setBounds(locX, locY, width, height);

    locY += 25;
    width = mShortcut8.getPreferredSize().width;
    height = 18;
    locX = locX0 + 30;
    mShortcut8.setBounds(locX, locY, width, height);
    locX = column2;
    width = mDescription8.getPreferredSize().width;
    mDescription8.setBounds(locX, locY, width, height);

    locY += 25;
    width = mShortcut9.getPreferredSize().width;
    height = 18;
    locX = locX0;
    mShortcut9.setBounds(locX, locY, width, height);
    locX = column2;
    width = mDescription9.getPreferredSize().width;
    mDescription9.setBounds(locX, locY, width, height);

    // The OK button is 95 wide and 27 + spc5 high, anchored 30 pixels from the right inset and 57
    // + spc5 above the bottom inset. With spc5 of 0 and no insets it spans y 268 to 295 of the
    // 325-pixel height.
    height = 27 + spc5;
    width = 95;
    locY = getSize().height - getInsets().bottom - 57 - spc5;
    locX = getSize().width - getInsets().right - width - 30;
    mOKButton.setBounds(locX, locY, width, height);
  }

  /**
   * Only labels built from string tables are relabelled; the literal shortcut labels keep their
   * text.
   */
  public void setLanguage()
  {
    setTitle(Strings.getString(32)); // Shortcuts
    mShortcut0.setText(Strings.getString(33));
    mDescription0.setText(Strings.getString(34));
    mShortcut1.setText(Strings.getString(35));
    mDescription1.setText(Strings.getString(36));
    mDescription2.setText(Strings.getString(37));
    mShortcut3.setText(Strings.getString(38));
    mDescription3.setText(Strings.getString(39));
    mDescription4.setText(Strings.getString(40));
    mDescription5.setText(DRStrings.getString(DRStrings.SHORTCUTS9));
    mDescription6.setText(DRStrings.getString(DRStrings.SHORTCUTS10));
    mDescription8.setText(Strings.getString(41));
    mShortcut9.setText(Strings.getString(42));
    mDescription9.setText(DRStrings.getString(DRStrings.SHORTCUTS14));

    mMaxWidth = Math.max(mDescription1.getPreferredSize().width,
                                   mDescription2.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth, mDescription3.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth, mDescription4.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth, mDescription5.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth, mDescription6.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth, mDescription8.getPreferredSize().width);
    mMaxWidth = Math.max(mMaxWidth, mDescription9.getPreferredSize().width);
    int width = 180 + mMaxWidth + getInsets().left + getInsets().right;
    int height = 325 + getInsets().top + getInsets().bottom;
    // New text changes preferred widths, so the size is recomputed and doLayout repositions the
    // labels within it.
    setSize(width, height);

    doLayout();
  }

  public void paint(Graphics pG)
  {
    int left = getInsets().left;
    int top = getInsets().top;
    int width = getSize().width;
    int height = getSize().height;
    int right = getInsets().right;
    int bottom = getInsets().bottom;

    // Draws the controller's box with a 15-pixel margin inside the insets on every side.
    mController.paintBox(pG, 15 + left, 15 + top,
                             width - right - 15, height - bottom - 15, null);
  }

  /**
   * Only the OK button is registered here, and it closes the window like the close box.
   */
  public void actionPerformed(ActionEvent pEvent)
  {
    if (pEvent.getSource() == mOKButton) {
      dispose();
    }
  }
}
