package org.lannevel.aa.ui;

import javax.swing.JComponent;

/**
 * Component which does not paint over background, for the usual case
 * of background being an ImagePanel.
 */
public class Transparent extends JComponent
{
  /**
   * Not opaque, so Swing paints the parent first and the background shows through.
   */
  public boolean isOpaque()
  {
    return false;
  }

}
