/*
 * Holds the application tabs as cards in one CardLayout, keyed by the TAB_ constants, and switches
 * between them by name. It keeps the settings and preferences panels so that dispose can
 * unregister the settings tab and updateConfig can turn the chosen preferences into a new Config.
 * Each child panel is given this pane when it is built.
 */
package org.lannevel.aa.ui;

import java.awt.CardLayout;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JPanel;

import org.apache.log4j.Category;
import org.lannevel.aa.config.Config;
import org.lannevel.aa.config.RulesCreator;
import org.lannevel.aa.daemon.Assistant;
import org.lannevel.aa.error.ErrorMonitor;
import org.lannevel.aa.player.AudioPlayer;
import org.lannevel.aa.proto.HandshakeThread;

public class TabbedPane extends JPanel
{
	private static final Category LOG = Category.getInstance(TabbedPane.class.getName());
	
	public static final String TAB_MAIN      = "main";
	public static final String TAB_SETTINGS  = "settings";
	public static final String TAB_ADDRESS   = "address";
	public static final String TAB_PREFS     = "prefs";
	
	/**
	 * The same layout is used by setLayout and showTab. show finds the card by the name it was
	 * added under, and an unknown name changes nothing.
	 */
	private CardLayout layout = new CardLayout();
	
	private SettingsPanel settingsPanel;
	private AddressBookModel addrBook;
	private AddressBookPanel addrBookPanel;
	private PreferencesPanel prefsPanel;
	

	public void dispose()
	{
		settingsPanel.dispose();
	}

	public AddressBookModel getAddressBookModel()
	{
		return addrBook;
	}
	

	public void showTab(String name)
	{
		layout.show(this, name);
	}


	public void updateConfig()
	{
		// Remove all rules from old config, and create new ones according to selected properties.
		Hashtable oldConfig = Config.instance().getPropsClone();
		// Built from scratch and installed with Config.init at the end, replacing the whole
		// configuration.
		Properties newConfig = new Properties();
        String key;
        // Old "rule." and "ruleDescr." entries are dropped so only the rules RulesCreator builds
        // below survive.
        for (Enumeration en = oldConfig.keys(); en.hasMoreElements(); ) {
            key = (String)en.nextElement();
            if (key.startsWith("rule.") || key.startsWith("ruleDescr."))
                continue;
            newConfig.put(key, oldConfig.get(key));
		}
		
		// These stay false unless the rule mode is chosen, so every other mode passes false for
		// all three.
		boolean showIfReply = false;
		boolean showIfUrgent = false;
		boolean showIfImportant = false;
		
        // Only MODE_SPEAK_RULE sets the three exception flags. Any other mode keeps the old
        // operating.mode.
        switch (prefsPanel.getSelectedMode()) {
		case Config.MODE_SPEAK_ALWAYS:
			newConfig.put("operating.mode", "MODE_SPEAK_ALWAYS");
			break;
		case Config.MODE_SPEAK_RULE:
			newConfig.put("operating.mode", "MODE_SPEAK_RULE");
			showIfReply = prefsPanel.getUnlessReply();
			showIfImportant = prefsPanel.getUnlessImportant();
			showIfUrgent = prefsPanel.getUnlessUrgent();
			break;
		case Config.MODE_SPEAK_NEVER:
			newConfig.put("operating.mode", "MODE_SPEAK_NEVER");
			break;
		}
		
		// Stored as the strings "true" or "false".
		newConfig.put("clockEnabled", String.valueOf(prefsPanel.isClockEnabled()));
		newConfig.put("notCCEnabled", String.valueOf(prefsPanel.isNotCCEnabled()));
		
		RulesCreator rc = new RulesCreator();
		// Gets the filtered properties and the three flags before the result is installed.
		rc.createRules(newConfig, showIfReply, showIfUrgent, showIfImportant);

		Config.init(newConfig);
	}


	public TabbedPane(ErrorMonitor errMon, Assistant assistant, AudioPlayer player, File configBase, HandshakeThread ht)
	{
		setLayout(layout);
		addrBook = new AddressBookModel();
		// Any exception while building the panels is logged, and the pane keeps only the cards
		// added before it. MAIN is added first, so it is the card shown at start.
		try
		{
			settingsPanel = new SettingsPanel(this, errMon, assistant, ht);
			prefsPanel = new PreferencesPanel(this, player, configBase);
			add(new MainPanel(this), TAB_MAIN);
			add(settingsPanel, TAB_SETTINGS);
			add(addrBookPanel = new AddressBookPanel(this, configBase), TAB_ADDRESS);
			add(prefsPanel, TAB_PREFS);
		} catch (Exception e)
		{
			LOG.error("Failed to create GUI", e);
		}
	}
}
