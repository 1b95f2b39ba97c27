package org.lannevel.aa.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.lannevel.aa.config.Config;
import org.lannevel.aa.config.ConfigChangeListener;

/**
 * A tab panel that works with a <code>TabbedPane</code> and whose background
 * is an image, and provides the layout and functionality of an AA tab.
 */
public class ImagePanelTab extends ImagePanel implements ConfigChangeListener {
    private static final ResourceBundle res =
	ResourceBundle.getBundle("aa_bundle");

    /**
     * Clicks on the tab areas call showTab on this pane, so it must be set before any area can be
     * clicked.
     */
    protected TabbedPane daddy;
    private JLabel lblUnregistered;
    private ImageButton btnMiniLisa;

    /**
     * Updates the registered/unregistered info.
     */
    public void configChanged(Config oldConfig, Config newConfig) {
	// The listener moves from the old Config to the new one, so it follows whichever Config is
	// current. The label and button are refreshed in between.
	oldConfig.removeChangeListener(this);
	updateLblUnregistered();
        updateBtnMin();
	newConfig.addChangeListener(this);
    }

    /**
     * Adds a component and sets its bounds.
     */
    protected void addAndLayout(Component c, int x, int y, int width,
                                int height) {
	add(c);
	c.setBounds(x, y, width, height);
    }

    /**
     * Adds a tab switching area using given <code>Rectangle</code>
     * dimensions and id.
     */
    private void createTab(final Rectangle r, final String tabId) {
	// check for null rectangle
	if (r == null) {
	    // A null rectangle leaves that tab without a click area.
	    return;
	}

	// create a transparent panel with given dimensions
	Transparent trans = new Transparent();
	trans.setBounds(r.x, r.y, r.width, r.height);

	// add mouse listener to transparent panel to show tab with given id
	// upon click
	trans.addMouseListener(new MouseAdapter() {
	    public void mouseClicked(MouseEvent e) {
		daddy.showTab(tabId);
	    }
	});
	add(trans);
    }

    /**
     * Updates the "unregistered" JLabel to reflect whether the user is
     * registered or not. Runs on the event dispatch thread.
     */
    private void updateLblUnregistered() {
        // This must touch the label only on the event dispatch thread. From elsewhere it re-posts
        // itself, so the text changes later.
        if (SwingUtilities.isEventDispatchThread()) {
            lblUnregistered.setText(res.getString(
	        Config.instance().isRegistered() ? "ImagePanelTab.registered"
				                 : "ImagePanelTab.unregistered"));
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateLblUnregistered();
	        }
            });
        }
    }

    /**
     * Hides the AA GUI and displays instead the LiSA Mini GUI.
     */
    protected void switchToMin() {
	AAGUI.instance().hide();
        LisaMinGUI.instance().show();
    }

    /**
     * Shows the mini button only for registered users.
     */
    private void updateBtnMin() {
	if (SwingUtilities.isEventDispatchThread()) {
            btnMiniLisa.setVisible(Config.instance().isRegistered());
	} else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateBtnMin();
                }
            });
        }
    }

    /**
     * Constructs an ImagePanelTab.
     * @param tabbedPane a <code>TabbedPane</code> in which this tab panel
     *        will reside
     * @param imgID filename of a background image for this tab
     * @param r array of rectangles defining areas to switch to other tabs
     */
    public ImagePanelTab(TabbedPane tabbedPane, String imgID,
                         Rectangle[] r) throws IOException, InterruptedException {
        // ImagePanel's constructor loads the background. Off the event dispatch thread it is
        // applied later.
        super(imgID);

	// Lay out with null so I can use setBounds
	setLayout(null);

	// tabbed pane to which this tab belongs
	daddy = tabbedPane;

	// transparent areas for switching tabs, order is:
	// main, settings, address, prefs
	createTab(r[0], TabbedPane.TAB_MAIN);
	// r needs at least four entries, in the order main, settings, address, prefs. Fewer entries
	// throw ArrayIndexOutOfBoundsException; a null entry just leaves out that area.
	createTab(r[1], TabbedPane.TAB_SETTINGS);
	createTab(r[2], TabbedPane.TAB_ADDRESS);
	createTab(r[3], TabbedPane.TAB_PREFS);

	// create and add label about registered state
	lblUnregistered = new JLabel();
	lblUnregistered.setFont(new Font("Arial", Font.PLAIN, 10));
	lblUnregistered.setForeground(Color.white);
	// Bounds are absolute pixels within the background image, since the layout is null.
	addAndLayout(lblUnregistered, 10, 30, 150, 25);

	// create and add mini button
	btnMiniLisa = new ImageButton("lisa_min_button.gif",
	    "lisa_min_button_clicked.gif", "Mini-LiSA");
	btnMiniLisa.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		switchToMin();
	    }
	});
	// The button is added for everyone, but updateBtnMin shows it only to registered users.
	addAndLayout(btnMiniLisa, 30, 46, 85, 22);

	// This listener is registered only after the label and button exist, because configChanged
	// uses both. Both are then refreshed once for the current state.
	Config.instance().addChangeListener(this);
	updateLblUnregistered();
        updateBtnMin();
    }
}
