package org.lannevel.aa.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;

import org.apache.log4j.Category;

/**
 * Where the image background gets set and mouseClicked Listeners are.
 * If a user clicks on the background image then the LisaMinGUI reverts
 * back to the AAGUI.
 * User can also drag LisaMinGUI around.
 *
 */
public class LisaMinPanel extends ImagePanel {
  private static final Category LOG =
      Category.getInstance(LisaMinPanel.class.getName());

  // offset subtracted from the mouse position when dragging
  int x=0, y=0;

  final void lisaRestore() {
    LisaMinGUI.instance().hide();
    AAGUI.instance().show();
  }

  final void moveWindow(MouseEvent e) {
    // The panel's screen position plus the pointer's position in the panel is the pointer's screen
    // position. Less the point pressed, the window follows the pointer from where it was grabbed.
    LisaMinGUI.instance().setLocation(this.getLocationOnScreen().x +
                                      e.getX()-x,
                                      this.getLocationOnScreen().y +
                                      e.getY()-y);
  }

  public LisaMinPanel() throws IOException, InterruptedException {
    // This initial background is replaced later by LisaMinGUI through setBgImage.
    super("scr_lisa_min_on_init.gif");

    // A click on the background, outside child components, switches back to the main GUI.
    this.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
              lisaRestore();
            }
            public void mousePressed(MouseEvent e) {
              x = e.getX();
              y = e.getY();
            }
          });

    this.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
              moveWindow(e);
            }
          });

    // turn on antialiasing (if Java 1.2)
    setAntialiasOn();
  }
}
