/*
 * Preferences tab that mirrors Config settings in radio buttons and check boxes and pushes each
 * user change back through the parent tab pane. The constructor loads each widget from Config and
 * lays it out. Only then does it attach one shared listener that runs daddy.updateConfig on a new
 * thread per event; the public getters expose the widget states. A speaker-test button plays a
 * sound from AudioDB on a background thread, one at a time, and a mouse press held over three
 * seconds on the panel opens a debug window for the given file. configChanged refreshes the
 * background image and the clock buttons' visibility.
 */
package org.lannevel.aa.ui;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.SwingUtilities;

import org.apache.log4j.Category;
import org.lannevel.aa.audb.AudioDB;
import org.lannevel.aa.config.Config;
import org.lannevel.aa.config.ConfigChangeListener;
import org.lannevel.aa.player.AudioPlayer;

public class PreferencesPanel extends ImagePanelTab implements ConfigChangeListener {
    
    static final Category LOG = Category.getInstance(PreferencesPanel.class.getName());

	/**
	 * Registration state that the current background shows; it starts false, matching
	 * scr_prefs.gif given to the superclass.
	 */
	private boolean bkgRegistered;
	
	// test speakers
    private ImageButton btnSpeakers;
    
    // operation mode
    private ImageRadioButton radioAlways, radioABook;
    
    // filtering options
    private ImageCheckBox boxReply, boxUrgent, boxImportant, boxNotCC;
    
    // clock
    private ImageRadioButton radioClockOn, radioClockOff;
	
    /**
     * Player handed in by the constructor and used only by the test-sound thread.
     */
    private AudioPlayer player;
        
	public void configChanged(Config oldConfig, Config newConfig) {
		super.configChanged(oldConfig, newConfig);
		updateBackground();
		updateBtnClock();
	}

    /**
     * Returns the same mode codes the constructor reads from config: MODE_SPEAK_ALWAYS or
     * MODE_SPEAK_RULE (address book). Returns -1 when neither radio is selected. That happens when
     * config held any other value, because the group starts with nothing selected.
     */
    public int getSelectedMode() {
        if (radioAlways.isSelected())
            return Config.MODE_SPEAK_ALWAYS;
        else if (radioABook.isSelected())
            return Config.MODE_SPEAK_RULE;
        
        return -1;
    }
    
    public boolean getUnlessImportant() {
        return boxImportant.isSelected();
    }
    
    public boolean getUnlessReply() {
        return boxReply.isSelected();
    }
    
    public boolean getUnlessUrgent() {
        return boxUrgent.isSelected();
    }
        
    public boolean isClockEnabled() {
        return radioClockOn.isSelected();
    }
    
    public boolean isNotCCEnabled() {
        return boxNotCC.isSelected();
    }
    
    /**
     * Time of the last press on the panel, compared on release to detect a long press.
     */
    long mousePressTime;
    
    /**
     * Running test-sound thread, or null when none. It is read and written only while holding this
     * panel's lock, which makes it the one-at-a-time guard.
     */
    private Thread testSoundThread;

    /**
     * If a previous test thread has not yet cleared the field, the click is only logged and
     * dropped. Playback runs on its own thread, so the button's event handler returns without
     * waiting on the player.
     */
    private void playTestSound() {
        synchronized (this) {
            if (testSoundThread == null) {
                Runnable r = new Runnable() {
                	public void run() {
                		String fileName = AudioDB.instance().getTestSpeakersSound();
                		if (fileName != null) {
	                        LOG.debug("Playing test sound: " + fileName);
	                        try {
	                            player.play(fileName);
	                        } catch (Exception e) {
	                            LOG.error("Error playing test sound", e);
	                        }
                		} else {
                		    LOG.warn("No test sound defined");
                		}
                        // Clearing under the same lock as the check lets the next click start a
                        // new thread. This step runs after the played branch, the missing-sound
                        // branch and a logged play error alike.
                        synchronized(PreferencesPanel.this) {
                        	testSoundThread = null;
                        }
                	}
                };
                testSoundThread = new Thread(r, "TestSoundThread");
                testSoundThread.start();
            } else {
                LOG.debug("Previous TestSoundThread not finished yet!");
            }
        }
    }
    
	/**
	 * Reads registration from the address book and reloads the image only when it differs from the
	 * shown state; failures are logged and leave both the image and the flag unchanged.
	 */
	private void updateBackground() {
		try {
			boolean reg = Config.instance().getAddressBook().isRegistered();

			if (reg != bkgRegistered) {
				setBackground(reg ? "scr_prefs_reg.gif" : "scr_prefs.gif");
				bkgRegistered = reg;
			}
		} catch (Exception e) {
			LOG.error("Could not change panel bg", e);
		}
	}
	
	/**
	 * Both clock radios are visible only when Config itself reports registration, not the address
	 * book flag used for the background. When called off the event thread, the method re-posts
	 * itself with invokeLater, so visibility is always changed on the event thread.
	 */
	private void updateBtnClock() {
		if (SwingUtilities.isEventDispatchThread()) {
			radioClockOn.setVisible(Config.instance().isRegistered());
			radioClockOff.setVisible(Config.instance().isRegistered());
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateBtnClock();
				}
			});
		}
	}
	
	/**
	 * file is kept only for the debug window opened by a long press; player feeds the speaker
	 * test.
	 */
	public PreferencesPanel(final TabbedPane daddy, AudioPlayer player, final File file) throws IOException, InterruptedException {
		super(
				daddy,
				"scr_prefs.gif",
				new Rectangle[] { 
				        new Rectangle(71, 12, 103, 24),
						new Rectangle(175, 12, 100, 24), 
						new Rectangle(276, 12, 101, 24),
						null });
		
		this.player = player;

        // Test speakers button
        btnSpeakers = new ImageButton("prefs_check_sp.gif", "prefs_check_sp_clicked.gif",
                "Check Speakers");
        btnSpeakers.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
                playTestSound();
            }
        });

		Config config = Config.instance();
		
		// operation mode
		radioAlways = new ImageRadioButton("radio_unchecked.gif", "radio_checked.gif");
		radioABook = new ImageRadioButton("radio_unchecked.gif", "radio_checked.gif");
		
		ButtonGroup group=new ButtonGroup();   
		group.add(radioAlways);
		group.add(radioABook);
		switch (config.getOperatingMode()) {
		    case Config.MODE_SPEAK_ALWAYS:
			    radioAlways.setSelected(true);
			    break;
		    case Config.MODE_SPEAK_RULE:
			    radioABook.setSelected(true);
			    break;
		}

		// filtering options
		
		boxReply = new ImageCheckBox("checkbox_unchecked.gif", "checkbox_checked.gif");
		boxUrgent = new ImageCheckBox("checkbox_unchecked.gif", "checkbox_checked.gif");
		boxImportant = new ImageCheckBox("checkbox_unchecked.gif", "checkbox_checked.gif");
		boxNotCC = new ImageCheckBox("checkbox_unchecked.gif", "checkbox_checked.gif");

		// clock 
		radioClockOn = new ImageRadioButton("radio_unchecked.gif", "radio_checked.gif");
		radioClockOff = new ImageRadioButton("radio_unchecked.gif", "radio_checked.gif");
		// Unlike the mode group, exactly one clock radio starts selected here, because the if has
		// an else.
		ButtonGroup group1=new ButtonGroup();   
		group1.add(radioClockOff);
		group1.add(radioClockOn);
		if (config.isClockEnabled()) {
		    radioClockOn.setSelected(true);
		} else {
		    radioClockOff.setSelected(true);
		}
		
		// Same effect as setSelected(config.isNotCCEnabled()).
		if (config.isNotCCEnabled())
		    boxNotCC.setSelected(true);
		else
		    boxNotCC.setSelected(false);
		
		boxReply.setSelected(config.getUnlessReply());
		boxUrgent.setSelected(config.getUnlessUrgent());
		boxImportant.setSelected(config.getUnlessImportant());

		addAndLayout(radioAlways, 134, 99, 184, 17);
		addAndLayout(radioABook, 134, 127, 346, 17);
		addAndLayout(boxReply, 276, 144, 56, 19);
		addAndLayout(boxUrgent, 350, 144, 51, 19);
		addAndLayout(boxImportant, 419, 144, 65, 19);
		addAndLayout(boxNotCC, 128, 283, 65, 19);
		addAndLayout(radioClockOff, 134, 215, 84, 17);
		addAndLayout(radioClockOn, 218, 215, 84, 17);
		addAndLayout(btnSpeakers, 370, 213, 115, 22);
				
		// One listener is shared by all eight toggles; each event starts a fresh thread, so
		// updateConfig runs off the event thread.
		ActionListener configUpdater = new ActionListener() {
			public void actionPerformed (ActionEvent e) {
		        new Thread() {
		            public void run() {
		                try {
		                    PreferencesPanel.this.daddy.updateConfig();
		                } catch (Exception ie) {
		                    LOG.error("configUpdater was interrupted", ie);
		                }
		            }
		        }.start();					
			}
		};
		// Registered after the widgets are loaded from config; keep that order so the loading
		// above cannot reach updateConfig.
		radioAlways.addActionListener(configUpdater);
		radioABook.addActionListener(configUpdater);
		boxReply.addActionListener(configUpdater);
		boxUrgent.addActionListener(configUpdater);
		boxImportant.addActionListener(configUpdater);
		boxNotCC.addActionListener(configUpdater);
		radioClockOff.addActionListener(configUpdater);
		radioClockOn.addActionListener(configUpdater);	
		
		/*
		 * Attaching debug panel: opens after a mouse press longer than 3 seconds
		 */
        addMouseListener(new MouseAdapter() {
        	public void mousePressed(MouseEvent e) {
        		mousePressTime = System.currentTimeMillis();
            }
        	public void mouseReleased(MouseEvent e) {
        		// The press must last strictly more than 3000 ms. A press at 1000 released at 4500
        		// gives 3500 and opens a new DebugWindow each time; exactly 3000 does not.
        		if (System.currentTimeMillis() - mousePressTime > 3000L) {
        			new DebugWindow(file).setVisible(true);
        		}
        	}
        });
        
		// Run last, so both calls see the widgets created above; the clock call is deferred with
		// invokeLater when the panel is built off the event thread.
		updateBackground();
		updateBtnClock();
	}
}
