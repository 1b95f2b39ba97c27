/*
 * Builds the application's main Swing window. It is a singleton frame whose content is a
 * TabbedPane built from the services passed to the constructor. Closing the window, and on Mac the
 * menu's quit item, are both handed to the caller's quit listener. If the native desktop indicator
 * starts and its icon loads, the frame also gets a tray icon. Iconifying then hides the frame, and
 * clicking the icon (through DIL) shows it again on the event thread and restores its normal
 * state.
 */
package org.lannevel.aa.ui;

import com.eii.tooltray.DesktopIndicator;
import com.eii.tooltray.DesktopIndicatorListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.plaf.ColorUIResource;

import org.apache.log4j.Category;
import org.lannevel.aa.config.Config;
import org.lannevel.aa.daemon.Assistant;
import org.lannevel.aa.error.ErrorMonitor;
import org.lannevel.aa.player.AudioPlayer;
import org.lannevel.aa.proto.HandshakeThread;
import org.lannevel.aa.util.Assertions;

public class AAGUI extends JFrame {

  private static final ResourceBundle res
    = ResourceBundle.getBundle("aa_bundle");
  /**
   * Set by the constructor to the most recently built frame; null until then.
   */
  private static AAGUI instance = null;

  // The LOG object used by non-static methods
  static final Category LOG = Category.getInstance(AAGUI.class.getName());

  /**
   * A single listener object, so hideIndicator removes exactly the one that initDesktopIndicator
   * added.
   */
  private final AAGUI.DIL dil = new AAGUI.DIL();
  /**
   * Stays null when indicator setup fails, and is set back to null by hideIndicator.
   */
  private DesktopIndicator indicator;
  private TabbedPane tabs;
  ActionListener quitAction;

  public void dispose() {
    this.tabs.dispose();
    super.dispose();
  }

  public static synchronized AAGUI instance() {
    return AAGUI.instance;
  }

  /**
   * Returns early if native setup fails or loadImage returns -1. In that case no tray icon exists
   * and no window listener is added here, so iconifying behaves normally.
   */
  private void initDesktopIndicator() {
    if (!DesktopIndicator.initialize()) {
      LOG.debug("DesktopIndicator initialization failed, won't be used");
      return;
    }
    int image =
      DesktopIndicator.loadImage("comic.ico");
    if (image == -1) {
      LOG.debug("Could not load DesktopIndicator image!");
      return;
    }
    indicator = new DesktopIndicator();
    indicator.addDesktopIndicatorListener(dil);
    indicator.update(
      image,
      "LiSA, the Speaking Assistant");
    // Registered in addition to the constructor's close listener, so both run on close. Iconifying
    // hides the frame, leaving the tray click as the way back.
    addWindowListener(
      new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        hideIndicator();
      }
      public void windowIconified(WindowEvent e) {
        // "hide" LiSA.
        setVisible(false);
      }
    });
  }

  /**
   * Requires a live indicator: it dereferences the field and then clears it, so a second call or a
   * failed setup reaches a null field.
   */
  public void hideIndicator() {
    indicator.removeDesktopIndicatorListener(dil);
    indicator.hide();
    indicator = null;
  }

  /**
   * The label is a bundle key. Choosing the item switches to the tab and also shows the singleton
   * frame if it is hidden.
   */
  private MenuItem createTabMenuItem(
    final TabbedPane tabs, String label,
      final String tabID) {
    MenuItem item = new MenuItem(res.getString(label));
    item.addActionListener(
      new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        tabs.showTab(tabID);
        // is this the right place for this?
        if (!AAGUI.instance().isVisible()) {
          AAGUI.instance().setVisible(true);
        }
      }
    });
    return item;
  }
	
  /**
   * The File menu holds four tab items, in this order, followed by quit with the Q shortcut.
   */
  private void installMenuBar(TabbedPane tabs) {
    Menu fileMenu = new Menu(res.getString("AAGUI.menubar.file"));
    MenuItem quitItem =
      new MenuItem(res.getString("AAGUI.menu.file.quit"));
			
    // Connect the quit menu item with an ActionListener
    quitItem.setShortcut(new MenuShortcut(KeyEvent.VK_Q));
    quitItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Sends the command "quit", while the close listener sends "close", so the listener can
        // tell the two apart.
        quitAction.actionPerformed(
          new ActionEvent(this,
            ActionEvent.ACTION_FIRST, "quit"));
      }
    });

    // XXX: write a function which can add a tab and create the corresponding
    // menu item
    fileMenu.add(
      createTabMenuItem(tabs, "AAGUI.menu.file.welcome", TabbedPane.TAB_MAIN));
    fileMenu.add(
      createTabMenuItem(tabs, "AAGUI.menu.file.settings", TabbedPane.TAB_SETTINGS));
    fileMenu.add(
      createTabMenuItem(tabs, "AAGUI.menu.file.address", TabbedPane.TAB_ADDRESS));
    fileMenu.add(
      createTabMenuItem(tabs, "AAGUI.menu.file.prefs", TabbedPane.TAB_PREFS));
    fileMenu.add(quitItem);
    MenuBar menuBar = new MenuBar();
    menuBar.add(fileMenu);
    setMenuBar(menuBar);
  }

  public void showLastMessage(
    String text, String detailedText, int severity) {
    // Passes straight to a static method, so the message does not depend on this frame's own tabs.
    MainPanel.showLastMessage(text, detailedText, severity);
  }

  public ActionListener getQuitAction() {
    return this.quitAction;
  }

  public AAGUI(ActionListener quitAction,
    ErrorMonitor errorMonitor,
    Assistant assistant,
    AudioPlayer player,
    File idDir,
    HandshakeThread ht) {
    super(res.getString("AAGUI.title"));
    // The handshake thread is not checked, so it may be null.
    Assertions.ssert(quitAction);
    Assertions.ssert(errorMonitor);
    Assertions.ssert(assistant);
    Assertions.ssert(player);
    Assertions.ssert(idDir);
    // Assigned before the indicator and tabs are built, so any code they run sees this frame
    // through instance().
    AAGUI.instance = this;
    this.quitAction = quitAction;
    this.initDesktopIndicator();

    // initialize the location of the AAGUI
    setLocation(
        Config.instance().getAAGuiX(),
        Config.instance().getAAGuiY());

    // Closing is handled by the window listener below.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    // Because of DO_NOTHING_ON_CLOSE, the frame stays open until the quit listener acts.
    addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
            AAGUI.this.quitAction.actionPerformed(
                new ActionEvent(this,
                    ActionEvent.ACTION_FIRST, "close"));
        }
    });

    // Sets the scrollbar colors
    UIDefaults defaults = UIManager.getDefaults();
    // These are global UI defaults. They reach scroll bars created afterwards, including those in
    // the TabbedPane below: mid-gray thumb (179), darker shadows (129), lighter highlight (219).
    defaults.put("ScrollBar.thumb",
      new ColorUIResource(new Color(179, 179, 179)));
    defaults.put("ScrollBar.thumbShadow",
      new ColorUIResource(new Color(129, 129, 129)));
    defaults.put("ScrollBar.thumbDarkShadow",
      new ColorUIResource(new Color(129, 129, 129)));
    defaults.put("ScrollBar.thumbHighlight",
      new ColorUIResource(new Color(219, 219, 219)));
    // Any failure while building the tabs is printed and swallowed. The frame then keeps its
    // default content pane and tabs stays null.
    try {

      this.tabs =
        new TabbedPane(
          errorMonitor, assistant, player, idDir, ht);

      // Install menubar if running on a Mac
      String osname = System.getProperty("os.name");
      // Matches only an exact "Mac OS" name.
      if (osname.equals("Mac OS") ) {
	installMenuBar(tabs);
      }
      this.setContentPane(this.tabs);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Tray-icon listener that brings the hidden frame back.
   */
  class DIL implements DesktopIndicatorListener {
    public void onDesktopIndicatorClicked(DesktopIndicator indicator) {
      AAGUI.LOG.debug("desktopIndicatorClicked");
      // The click comes from the native indicator, so Swing work is posted to the event dispatch
      // thread.
      SwingUtilities.invokeLater(
        new Runnable() {
        public void run() {
          Component component = AAGUI.instance();
          // Does nothing if the frame is already visible. Otherwise it hides the LisaMinGUI window
          // first, so only one of the two shows.
          if (!component.isVisible()) {
            LisaMinGUI.instance().setVisible(false);
            component.setVisible(true);
            AAGUI.LOG.debug("De-iconifying frame..");
            try {
              // Reads Frame.NORMAL and calls setState reflectively. Any failure is only logged at
              // debug level, and the frame remains shown, possibly still iconified.
              int frameNormal =
                Frame.class.
                  getField("NORMAL").
                    getInt(null);
              AAGUI.LOG.debug(
                "frameNormal = " + frameNormal);
              Method m =
                component.getClass().getMethod(
                  "setState", new Class[]{Integer.TYPE});
              m.invoke(component, new Object[]{new Integer(frameNormal)});
            } catch (Throwable t) {
              AAGUI.LOG.debug(
                "Could not deiconify frame", t);
            }
            AAGUI.LOG.debug("After de-iconifying frame.");
          }
        }
      });
    }
  }
}
