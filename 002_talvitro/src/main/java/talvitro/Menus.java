package talvitro;

import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import selmeria.Controller;
import selmeria.MenuBase;
import selmeria.Strings;

/**
 * Menu bars for de-rumble.
 */
public final class Menus extends MenuBase
{
  private DRController mTalviTro;

  private MenuItem mPreviewItem,
                   mCommitItem;

  public Menus(Controller pController, int pSoundSetting, boolean pLoop)
  {
    super(pController, pSoundSetting, pLoop, true, true);
    // The controller passed in must be a DRController, or this cast throws ClassCastException.
    mTalviTro = (DRController)pController;

    /* EditMenu */
    mPreviewItem = new MenuItem(DRStrings.getString(DRStrings.PREVIEW), // Preview
                                new MenuShortcut(KeyEvent.VK_P, false));
    // Both items start disabled and stay so until enableEditMenu is called.
    mPreviewItem.setEnabled(false);
    mPreviewItem.addActionListener(this);
    mEditMenu.add(mPreviewItem);

    mCommitItem = new MenuItem(DRStrings.getString(DRStrings.APPLY), // Apply
                               new MenuShortcut(KeyEvent.VK_A, false));
    mCommitItem.setEnabled(false);
    mCommitItem.addActionListener(this);
    mEditMenu.add(mCommitItem);
  }

  /**
   * Update for new language.
   */
  public final void setLanguage(int pSoundSetting, boolean pStartLabel,
                                boolean pLoop)
  {
    // The base class relabels its own menus first. The two items below are always relabelled.
    super.setLanguage(pSoundSetting, pStartLabel, pLoop);

    // EditMenu
    mPreviewItem.setLabel(DRStrings.getString(DRStrings.PREVIEW)); // Preview
    mCommitItem.setLabel(DRStrings.getString(DRStrings.APPLY)); // Apply
  }

  /**
   * Handle events.
   */
  public final void actionPerformed(ActionEvent pEvent)
  {
    if (pEvent.getSource() == mPreviewItem) { // Preview
      mTalviTro.processPreviewButton();
    } else if (pEvent.getSource() == mCommitItem) { // Apply
      mTalviTro.processApplyButton();
    } else {
      // Every source other than Preview or Apply falls through to the base class handler.
      super.actionPerformed(pEvent);
    }
  }

  /**
   * Disable Menu items.
   */
  public final void disableEditMenu()
  {
    mPreviewItem.setEnabled(false); // Preview
    mCommitItem.setEnabled(false); // Apply
  }

  /**
   * Enable Menu items.
   */
  public final void enableEditMenu(boolean pState)
  {
    mPreviewItem.setEnabled(true); // Preview
    // Preview is always enabled here, while Apply follows pState.
    mCommitItem.setEnabled(pState); // Apply
  }

  /**
   * Set the Preview Menu item.
   */
  public final void setPreviewItem(boolean pStopPlay)
  {
    // Passing true restores the plain Preview label. Otherwise the label depends on loopEnabled().
    if (pStopPlay) {
      mPreviewItem.setLabel(DRStrings.getString(DRStrings.PREVIEW)); // Preview
    } else if (loopEnabled()) {
      mPreviewItem.setLabel("... "+Strings.getString(45));
    } else {
      mPreviewItem.setLabel(Strings.getString(124));
    }
  }
}
