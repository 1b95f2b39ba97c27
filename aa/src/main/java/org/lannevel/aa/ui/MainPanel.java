/*
 * Welcome tab that swaps its background image by registration state and shows the last received
 * message in a set of labels. The labels and the message counter are static, so a MainPanel must
 * be constructed before showLastMessage is called, and each new panel replaces the labels that the
 * static method writes to. showLastMessage adds to the running total and fills in sender and
 * subject in red. It then starts two threads: one turns the red text white after ten seconds, and
 * the other replaces the relative time text with a clock time after five minutes. configChanged
 * and the constructor both call updateBackground, which reloads the image only when registration
 * has changed.
 */
package org.lannevel.aa.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;

import org.apache.log4j.Category;
import org.lannevel.aa.config.Config;
import org.lannevel.aa.config.ConfigChangeListener;
import org.lannevel.aa.util.BrowserControl;

public class MainPanel extends ImagePanelTab implements ConfigChangeListener {
	
	private static final Category LOG = Category.getInstance(MainPanel.class.getName());

	/**
	 * Registration state that the current background reflects; it starts false to match the
	 * unregistered image the constructor passes to the superclass.
	 */
	private boolean bkgRegistered;
	
	private ImageButton btnRegister;
     
    /* Panel to show last message recieved info
     */
    private static JLabel lastMessage1, lastMessage2, lastMessage3, lastMessage4;

    /**
     * Formats the received time as hour, minutes and AM/PM marker, for example 3:07 PM.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat ("h:mm a");
    
    /**
     * Time of the latest showLastMessage call; the five-minute updater reads it when it wakes, so
     * it shows the newest message's time.
     */
    private static Date received;

    /**
     * Most recent five-minute updater, kept so the next call can interrupt it before starting its
     * own.
     */
    private static Thread labelUpdater = null;
    
    /**
     * Running total shown in totalMessages1; it is only ever added to and is shared by all panel
     * instances.
     */
    private static int msgNum=0;
    
    /* Panel to show total message count
     */
    private static JLabel totalMessages1, totalMessages2;

	public void configChanged(Config oldConfig, Config newConfig) {
		super.configChanged(oldConfig, newConfig);
		updateBackground();
	}

	private void updateBackground() {
		try {
			boolean reg = Config.instance().getAddressBook().isRegistered();

			// Skipping an unchanged state avoids reloading the same image on every config change.
			if (reg != bkgRegistered) {
				setBackground(reg ? "scr_welcome_reg.gif" : "scr_welcome.gif");
				bkgRegistered = reg;
			}
		} catch (Exception e) {
			// Any failure reading the address book leaves both the old background and the flag in
			// place.
			LOG.error("Could not change main panel bg", e);
		}
	}
	
	private void openBrowser() {
	    try {
	        BrowserControl.displayURL("http://www.product-site.example/");
	    } catch (Exception e) {
	        LOG.error("Could not run the default browser", e);
	    }
	}
	
	/**
	 * Precondition: a MainPanel must already exist, because the labels are created only in its
	 * constructor. removedNum is added as given, so with msgNum 3 and removedNum 2 the label reads
	 * TOTAL MESSAGES:   5.
	 */
	public static void showLastMessage (String sender, String subject, int removedNum) {

	    
	    // Update message counter
	    msgNum += removedNum;
	    totalMessages1.setText("TOTAL MESSAGES:   " + String.valueOf(msgNum));
	    totalMessages1.setVisible(true);
	    
	    // Replace the <> signs with spaces
	    lastMessage2.setText(sender.replace('<', ' ').replace('>', ' '));
	    lastMessage2.setForeground(Color.red);

	    // This relative text stays until the five-minute updater replaces it with the clock time.
	    lastMessage3.setText("(less than five minutes ago)");

	    lastMessage4.setForeground(Color.red);
	    lastMessage4.setText("Subject: " + subject);
	    lastMessage1.setVisible(true);
	    lastMessage2.setVisible(true);
	    lastMessage3.setVisible(true);
	    lastMessage4.setVisible(true);
	    	    
	    // Set before the updater starts, so the time it later shows belongs to this call.
	    received = new Date();
	    new Thread () {
	        public void run() {
	            try {
	                Thread.sleep (10000);
	                lastMessage2.setForeground(Color.white);
	                lastMessage4.setForeground(Color.white);
	                                    
	            }
	            catch (Exception e) {
	                LOG.error("Unexpected thread interruption:", e);
	            }
	        }
	    }.start();

	    // Started just in case the labelUpdater is in the process of waiting for 5 minutes
	    if (labelUpdater != null && !Thread.interrupted())
	        labelUpdater.interrupt();
	    
	    // Start the thread to update the time label after 5 mins
	    labelUpdater = new Thread () {
	        public void run() {
	            // An interrupt during this sleep jumps to the catch, so a replaced updater logs
	            // and exits without touching the label.
	            try {
	                Thread.sleep (5 * 60 * 1000);
	                lastMessage3.setText(sdf.format(received));
	            }
	            catch (Exception e) {
	                LOG.error("Unexpected thread interruption:", e);
	            }
	        }
	    };
	    labelUpdater.start();
	}
	
	/**
	 * Builds the label set at fixed positions, all hidden until the first showLastMessage call,
	 * then applies the background matching registration. The bold white style set here is the
	 * resting look that showLastMessage's ten-second timer returns to.
	 */
	public MainPanel(TabbedPane daddy)
			throws IOException, InterruptedException {
		super(
				daddy,
				"scr_welcome.gif",
				new Rectangle[] { 
					null, // for the logo
					new Rectangle(175, 12, 100, 24), 
					new Rectangle(276, 12, 101, 24),
					new Rectangle(378, 12, 102, 24) 
				});

		// Last message panel initialization  (set up in the middle)
	    lastMessage1=new JLabel();
	    lastMessage1.setFont(new Font("Dialog", Font.BOLD, 12));
	    lastMessage1.setForeground (Color.white);
	    lastMessage1.setVisible(false);
	    lastMessage1.setText ("LAST MESSAGE:");
	    addAndLayout (lastMessage1, 30, 90, 130, 18);

	    lastMessage2=new JLabel();
	    lastMessage2.setFont(new Font("Dialog", Font.BOLD, 12));
	    lastMessage2.setForeground (Color.white);
	    lastMessage2.setVisible(false);
	    addAndLayout (lastMessage2, 150, 90, 360, 18);

	    lastMessage3=new JLabel();
	    lastMessage3.setFont(new Font("Dialog", Font.BOLD, 12));
	    lastMessage3.setForeground (Color.white);
	    lastMessage3.setVisible(false);
	    addAndLayout (lastMessage3, 150, 140, 300, 18);	    

	    lastMessage4=new JLabel();
	    lastMessage4.setFont(new Font("Dialog", Font.BOLD, 12));
	    lastMessage4.setForeground (Color.white);
	    lastMessage4.setVisible(false);
	    // The subject row sits at y 115, above the time row at y 140, so the display reads heading
	    // and sender, then subject, then time.
	    addAndLayout (lastMessage4, 150, 115, 300, 18);
	    
	    totalMessages1 = new JLabel();
	    totalMessages1.setFont(new Font("Dialog", Font.BOLD, 12));
	    totalMessages1.setForeground (Color.white);
	    totalMessages1.setVisible(false);
	    totalMessages1.setText ("");
	    // The total row is at y 165; its text stays empty until the first message sets it.
	    addAndLayout (totalMessages1, 30, 165, 300, 18);

	    // register
		new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				MainPanel.this.daddy.updateConfig();
			}
		};

		// Runs after the labels are added; while unregistered, the flag stays false and the
		// superclass's image is kept.
		updateBackground();
		
		setAntialiasOn();
	}
}
