package org.lannevel.aa.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Category;
import org.lannevel.aa.config.Config;
import org.lannevel.aa.error.ErrorEvent;
import org.lannevel.aa.error.ErrorListener;
import org.lannevel.aa.error.ErrorMonitor;

/**
 * The LiSA Mini GUI.
 *
 */
public class LisaMinGUI extends JWindow implements ErrorListener {
  // Singleton pattern.
  private static LisaMinGUI instance;
  /**
   * This returns null, after logging an error, until a constructor has finished its setup without
   * an exception.
   */
  public static synchronized LisaMinGUI instance() {
    if (instance == null) {
      LOG.error("LisaMinGUI.instance() invoked without prior " +
                "initialization");
    }
    return instance;
  }

  static final Category LOG = Category.getInstance(LisaMinGUI.class.getName());

  /* fading code */
  static int image1[], image2[], result[], width, height;

  private ErrorMonitor errMon;

  /** Image panel to hold background image of LiSA Mini GUI. */
  LisaMinPanel lmp;

  private int currentErrorID;
  private JLabel msgLbl;
  private JLabel msgNum;
  private JLabel msgTime;

  private int totalMsgs = 0;

  private SimpleDateFormat sdf = new SimpleDateFormat("h:mm");

  Image img, newmsg, online;
  private Image onlineInit, offline, offlineInit, error;
  private Thread fader;

  private ImageButton quitButton;

  public void dispose() {
    // Detaches from the error monitor, so no more error events reach this window.
    this.errMon.removeErrorListener(this);
    super.dispose();
  }

  // --- ErrorListener methods ---
  public void errorCleared(ErrorEvent e) {
    // An event with the current error's ID, or with ALL, restores the normal background.
    if (e.getErrorID() == currentErrorID || e.getErrorID() == ErrorEvent.ALL) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          hideErrorMessage();
        }
      });
    }
  }

  /**
   * Events may arrive on any thread, so handling is posted to the event dispatch thread.
   */
  public void errorOccured(final ErrorEvent e) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        showErrorMessage(e);
      }
    });
  }

  // switch back to background image rather than error image
  private void hideErrorMessage() {
    // A non-empty name label means a message was already shown, which selects the "with message"
    // variant of the background.
    if (msgLbl.getText().length() > 0) {
      lmp.setBgImage(this.online);
    } else {
      lmp.setBgImage(this.onlineInit);
    }
  }

  // switch to error image
  private void showErrorMessage(ErrorEvent e) {
    currentErrorID = e.getErrorID();
    // Only OFFLINE switches to the offline background. Other IDs are stored in currentErrorID
    // but change nothing on screen.
    if (currentErrorID == ErrorEvent.OFFLINE) {
      if (msgLbl.getText().length() > 0) {
        lmp.setBgImage(this.offline);
      } else {
        lmp.setBgImage(this.offlineInit);
      }
    }
  }
  // --- End of ErrorListener methods ---

  public void showLastMessage(final String sender, final int announced) {
    try {
      final String name;
      if (SwingUtilities.isEventDispatchThread()) {
        // drop 2nd,3rd, etc names, just use first char initial
        if (sender.length() > 12 && sender.indexOf(' ') != -1
            && sender.indexOf(' ') < 10) {
          String tempName = sender.substring(0, sender.indexOf(' '));
          // append the initial of the next name if it starts with a letter
          if (Character.isLetter(sender.charAt(sender.indexOf(' ') + 1))) {
            tempName += sender.substring(sender.indexOf(' '),
                                         sender.indexOf(' ') + 2) + ".";
          }

          name = tempName;
        } else {
          name = sender;
        }

        // display name
        msgLbl.setText(name);

        // display time
        msgTime.setText(sdf.format(new Date()));

        // display number of newly received messages
        totalMsgs += announced;
        // This is a running total across calls; it is never reset here.
        msgNum.setText(String.valueOf(totalMsgs));

        // make labels visible
        msgLbl.setVisible(true);
        msgTime.setVisible(true);
        msgNum.setVisible(true);

        // fade from new-message image to background

        this.fader = new Thread() {
          public void run() {
            try {
              // setBgImage from this thread re-posts to the event dispatch thread. The sequence
              // blinks new, online, new, then fades.
              LisaMinGUI.this.lmp.setBgImage(LisaMinGUI.this.newmsg);
              sleep(500);
              LisaMinGUI.this.lmp.setBgImage(LisaMinGUI.this.online);
              sleep(500);
              LisaMinGUI.this.lmp.setBgImage(LisaMinGUI.this.newmsg);
              initFade(LisaMinGUI.this.newmsg, LisaMinGUI.this.online);
              // 64 frames, 30 ms apart (about 2 s), stop at weight 126/256 of the online image.
              // After a 30 s hold, the next 64 frames end at 254/256.
              for (int z = 0; z < 128; z += 2) {
                LisaMinGUI.this.img = getFadeImage(z);
                LisaMinGUI.this.lmp.setBgImage(LisaMinGUI.this.img);
                sleep(30);
              }

              sleep(30000);
              for (int z = 128; z < 256; z += 2) {
                LisaMinGUI.this.img = getFadeImage(z);
                LisaMinGUI.this.lmp.setBgImage(LisaMinGUI.this.img);
                sleep(30);
              }
            } catch (Exception e) {
              // An interrupt or any failure ends the animation on whatever frame was last set.
              LisaMinGUI.LOG.error("Fader was interrupted prematurely", e);
            }
          }
        };
        // Every call starts a new fader thread; earlier ones keep running.
        this.fader.start();
      } else {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            try {
              showLastMessage(sender, announced);
            } catch (Exception e) {
              LisaMinGUI.LOG.error("Can't invokeLater in showLastMessage");
            }
          }
        });
      }
    } catch (Exception e) {
      LOG.error("showLastMessage exception", e);
    }
  }

  /**
   * calculate fade
   */
  final void initFade(Image img1, Image img2) {
    // The size comes from img1. img2 is drawn into a canvas of the same size, so it is cropped or
    // padded with black. The buffers are static and shared.
    width = img1.getWidth(null);
    height = img1.getHeight(null);

    // get BufferedImages of initial and result images
    BufferedImage actual = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    // This local shadows the static pixel array; this.result below refers to the array.
    BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

    // draw images on the BufferedImages
    actual.getGraphics().drawImage(img1, 0, 0, null);
    result.getGraphics().drawImage(img2, 0, 0, null);

    // get the image as an array of RGB
    image1 = actual.getRGB(0, 0, width, height, null, 0, width);
    image2 = result.getRGB(0, 0, width, height, null, 0, width);
    this.result = new int[width * height];
  }

  /**
   * Gets a blend of the two fade images.
   * @param factor weight of the second image, between 0 and 256
   * @return image containing the blended image
   */
  final Image getFadeImage(int factor) {
    // Factor 0 gives image1 and 256 gives image2. Example: with red 200 and 100 and factor 64,
    // (200*192+100*64)>>8 = 175.
    int f2 = 256 - factor;
    int f1 = factor;
    for (int i = 0; i < width * height; i++) {
      // get r,g,b values in the 0 - 255 range
      int a = (image1[i] & 0xff0000) >> 16;
      int b = (image1[i] & 0x00ff00) >> 8;
      int c = image1[i] & 0x0000ff;

      // get r,g,b values in the 0 - 255 range
      int d = (image2[i] & 0xff0000) >> 16;
      int e = (image2[i] & 0x00ff00) >> 8;
      int g = image2[i] & 0x0000ff;

      a = (a * f2 + d * f1) >> 8; // mix red
      b = (b * f2 + e * f1) >> 8; // mix green
      c = (c * f2 + g * f1) >> 8; // mix blue
      // Alpha is forced to 0xff, so every frame is opaque.
      result[i] = 0xff000000 | (a << 16) | (b << 8) | c;
    }
    return this.createImage(new MemoryImageSource(width, height, result, 0, width));
  }

  /** Creates a new LisaMinGUI from the given ErrorMonitor. */
  public LisaMinGUI(ErrorMonitor errMon) {
    super();

    try {
      // Get background images.
      this.newmsg = ImageLoader.load("scr_lisa_min_new.gif");
      this.online = ImageLoader.load("scr_lisa_min_on.gif");
      this.onlineInit = ImageLoader.load("scr_lisa_min_on_init.gif");
      this.offline = ImageLoader.load("scr_lisa_min_off.gif");
      this.offlineInit = ImageLoader.load("scr_lisa_min_off_init.gif");
      this.error = ImageLoader.load("scr_lisa_min_err.gif");

      Container cp = getContentPane();
      cp.setLayout(new GridLayout());
      cp.add(lmp = new LisaMinPanel());

      setLocation(Config.instance().getMinGuiX(),
                  Config.instance().getMinGuiY());
      // The window size equals the initial background plus the panel's border insets.
      setSize(lmp.getPreferredSize());

      lmp.setLayout(null);

      // create and setup ImageButton that triggers the quit action
      this.quitButton = new ImageButton("quit_mini_button.gif",
          "quit_mini_button_clicked.gif", null);
      lmp.add(this.quitButton);
      this.quitButton.setBounds(0, 0, 16, 16);
      this.quitButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          AAGUI.instance().getQuitAction().actionPerformed(new ActionEvent(this,
              ActionEvent.ACTION_PERFORMED, "close"));
        }
      });

      // setup panel with labels
      JPanel pnlLabels = new JPanel();
      lmp.add(pnlLabels);
      pnlLabels.setBounds(7, 12, 62, 52);
      pnlLabels.setOpaque(false);
      // Three rows, filled in the order the labels are added: count, name, time.
      pnlLabels.setLayout(new GridLayout(3, 1));

      // setup message number
      this.msgNum = new JLabel();
      pnlLabels.add(this.msgNum);
      this.msgNum.setFont(new Font("Dialog", Font.BOLD, 9));
      this.msgNum.setForeground(Color.white);
      this.msgNum.setHorizontalAlignment(SwingConstants.CENTER);
      this.msgNum.setVerticalAlignment(SwingConstants.CENTER);
      this.msgNum.setVisible(false);

      // setup last message name
      this.msgLbl = new JLabel();
      pnlLabels.add(this.msgLbl);
      this.msgLbl.setFont(new Font("Dialog", Font.BOLD, 11));
      this.msgLbl.setForeground(Color.white);
      this.msgLbl.setHorizontalAlignment(SwingConstants.CENTER);
      this.msgLbl.setVerticalAlignment(SwingConstants.CENTER);
      this.msgLbl.setVisible(false);

      // setup time of last message
      this.msgTime = new JLabel();
      pnlLabels.add(this.msgTime);
      this.msgTime.setFont(new Font("Dialog", Font.BOLD, 8));
      this.msgTime.setForeground(Color.white);
      this.msgTime.setHorizontalAlignment(SwingConstants.CENTER);
      this.msgTime.setVerticalAlignment(SwingConstants.CENTER);
      this.msgTime.setVisible(false);

      // The singleton and the error listener are set only after all setup succeeds. An earlier
      // exception leaves instance null.
      instance = this;
      this.errMon = errMon;
      this.errMon.addErrorListener(this);
    } catch (Exception e) {
      LOG.error("LisaMinFrame initialization failed", e);
    }
  }
}
