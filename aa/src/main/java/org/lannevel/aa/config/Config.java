package org.lannevel.aa.config;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.log4j.Category;
import org.lannevel.aa.ui.AAGUI;
import org.lannevel.aa.ui.LisaMinGUI;
import org.lannevel.aa.util.EventHandler;
import org.lannevel.aa.util.XORInputStream;
import org.lannevel.aa.util.XOROutputStream;
import org.lannevel.aa.util.XORProperties;
import org.lannevel.aa.util.Assertions;

/**
 * All static application configuration.
 */
public class Config  {

    private static final String VERSION = "3.0.2";
    private static final Category LOG = Category.getInstance(Config.class);
    public static final int MODE_SPEAK_ALWAYS = 1;
    public static final int MODE_SPEAK_NEVER = 2;
    public static final int MODE_SPEAK_RULE = 4;
    private static Config instance;
    private static File configFile;
    private static File abookFile;
    private static File abookSav;
    private static File configSav;
    private Properties props;
    private POP3AccountInfo pop3Account;
    private Rules rules;
    private int operatingMode;
    private boolean unlessReply;
    private boolean unlessUrgent;
    private boolean unlessImportant;
    private AddressBook abook;

    private Vector configListeners = new Vector();

    public void addChangeListener(ConfigChangeListener listener) {
        configListeners.addElement(listener);
        Assertions.ssert(configListeners.size() < 10);
    }

    public AddressBook getAddressBook() {
        return abook;
    }

    public long getLastContact() {
        return new Long(getProp("li.lastContact")).longValue();
    }

    public long getLastPOP3Change() {
        String s = props.getProperty("li.lastPOP3Change");
        return s == null ? -1 : new Long(s).longValue();
    }

    public boolean getUnlessImportant() {
        return unlessImportant;
    }

    public boolean getUnlessReply() {
        return unlessReply;
    }

    public boolean getUnlessUrgent() {
        return unlessUrgent;
    }

    public String getVersion() {
        return VERSION;
    }

    public int getAAGuiX() {
    	return getIntProp("aa.guix");
    }
    
    public int getAAGuiY() {
    	return getIntProp("aa.guiy");
    }
    
    public int getMinGuiX() {
    	return getIntProp("aa.minguix");
    }
    
    public int getMinGuiY() {
    	return getIntProp("aa.minguiy");
    }
    
    public boolean isMinimized() {
    	return getBoolProp("aa.minimized");
    }
    
    /**
     * Load config from file if possible, otherwise create default config.
     */
    public static synchronized Config init(File config, File abook) throws IOException {
        Config oldConfig = instance;
        instance = new Config();
        Properties propsFromFile;
        configFile = config;
        configSav = new File(config.getParent(), "user.sav");
        abookFile = abook;
        abookSav = new File(abook.getParent(), "abook.sav");
        File fileToUse = null;
        if (configFile.exists() && configFile.length() != 0) {
            fileToUse = configFile;
        } else if (configSav.exists() && configSav.length() != 0) {
            fileToUse = configSav;
        } else {
            instance.load(createEmptyProps());
            LOG.debug("User config file " + config.getAbsolutePath()
                + " does not exist");
            if (oldConfig != null) {
                oldConfig.fireConfigChanged(instance);
            }
            return instance;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(fileToUse);
            propsFromFile = new XORProperties();
            propsFromFile.load(in);
            propsFromFile.put("POP3.password",
                EventHandler.mouseReleased((String)propsFromFile.get("POP3.password"), 0));
            propsFromFile.put("li.password",
                EventHandler.mouseReleased((String)propsFromFile.get("li.password"), 0));
            instance.load(propsFromFile);
            if (oldConfig != null) {
                oldConfig.fireConfigChanged(instance);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
        }
        return instance;
    }

    /**
     * Load config from properties provided and save it.
     */
    public static synchronized Config init(Properties p) {
        Config oldConfig = instance;
        instance = new Config();
        instance.load(p);
        if (oldConfig != null) {
            oldConfig.fireConfigChanged(instance);
        }
        instance.save();
        return instance;
    }

    public static synchronized Config instance() {
        return instance;
    }

    public String getHttpProxy() {
        String httpProxy = props.getProperty("li.httpProxy");
        if (httpProxy == null) {
            httpProxy = "";
        }
        return httpProxy;
    }

    public String getLiPass() {
        return getProp("li.password");
    }

    public String getLiUser() {
        return getProp("li.user");
    }

    public boolean getNoErrorSpeak() {
        return "true".equals(props.getProperty("noErrorSpeak"));
    }

    public int getOperatingMode() {
        return operatingMode;
    }

    public POP3AccountInfo getPOP3Account() {
        return pop3Account;
    }

    public Properties getPropsClone() {
        return (Properties)props.clone();
    }

    public Rules getRules() {
        return abook.getRules().plus(rules);
    }

    public String getUserEmail() {
        return getProp("user.email");
    }

    public String getUserName() {
        return getProp("user.name");
    }

    public boolean isClockEnabled() {
        return "true".equals(props.getProperty("clockEnabled"));
    }

    public boolean isNotCCEnabled() {
        return "true".equals(props.getProperty("notCCEnabled"));
    }

    public boolean isRegistered() {
        return getAddressBook().isRegistered();
    }

    public void removeChangeListener(ConfigChangeListener listener) {
        configListeners.removeElement(listener);
    }

    public void saveAddressBook() {
        saveAddressBook(abookFile);
    }

    /**
     * Save address book to given file.
     */
    public synchronized void saveAddressBook(File file) {
        LOG.debug("saveAddressBook");
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new BufferedWriter(
                new OutputStreamWriter(new XOROutputStream(
                new FileOutputStream(file)), "UTF-8")));
            abook.writeTo(pw);
            pw.flush();
        } catch (Exception e) {
            LOG.error("Error saving address book", e);
        } finally {
            if (pw != null) {
                try {
                    pw.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    private static Properties createEmptyProps() {
        Properties p = new XORProperties();
        p.put("li.user", "");
        p.put("li.password", "");
        p.put("user.name", "");
        p.put("user.email", "");
        p.put("POP3.host", "");
        p.put("POP3.port", "110");
        p.put("POP3.user", "");
        p.put("POP3.password", "");
        p.put("POP3.timeout", "60");
        p.put("POP3.protocol", "none");
        p.put("check.interval", "8");
        p.put("operating.mode", "MODE_SPEAK_RULE");
        p.put("li.lastContact", "0");
        p.put("aa.guix", "1");
        p.put("aa.guiy", "1");
        p.put("aa.minguix", "1");
        p.put("aa.minguiy", "1");
        p.put("aa.minimized", "false");
        new RulesCreator().createRules(p, true, true, true);
        return p;
    }

    private void fireConfigChanged(Config newConfig) {
        Enumeration e = ((Vector)configListeners.clone()).elements();
        while (e.hasMoreElements()) {
            ((ConfigChangeListener)e.nextElement()).configChanged(this,
                newConfig);
        }
    }

    private String getProp(String id) {
        String s = props.getProperty(id);
        Assertions.ssert(s, "property not defined: " + id);
        return s;
    }
    
    private boolean getBoolProp(String id) {
        String s = props.getProperty(id);
        Assertions.ssert(s, "property not defined: " + id);
        return "true".equalsIgnoreCase(s);
    }
    
    private int getIntProp(String id) {
    	String s = getProp(id);
    	try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			Assertions.ssert(false, "integer property invalid: " + e);
			return 0;
		}
    }

    private void load(Properties p) {
        props = new XORProperties();
        for (Enumeration e = p.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            props.put(key, p.get(key));
        }
        if (LOG.isDebugEnabled()) {
            final StringBuffer buf = new StringBuffer();
            for (Enumeration e = props.keys(); e.hasMoreElements(); ) {
                Object key = e.nextElement();
                buf.append(key);
                buf.append(" = ");
                buf.append(props.get(key));
                buf.append('\n');
            }
        }
        pop3Account = new POP3AccountInfo(
            getProp("POP3.host"),
            getIntProp("POP3.port"),
            getProp("POP3.user"),
            getProp("POP3.password"),
            getIntProp("POP3.timeout") * 1000,
            getIntProp("check.interval") * 1000,
            getProp("POP3.protocol"));
        String mode = getProp("operating.mode");
        if (mode.equals("MODE_SPEAK_ALWAYS")) {
            operatingMode = MODE_SPEAK_ALWAYS;
        } else if (mode.equals("MODE_SPEAK_NEVER")) {
            operatingMode = MODE_SPEAK_NEVER;
        } else if (mode.equals("MODE_SPEAK_RULE")) {
            operatingMode = MODE_SPEAK_RULE;
        } else {
            Assertions.ssert(false, "unknown operating mode: " + mode);
        }
        try {
            String httpProxy = props.getProperty("li.httpProxy");
            // Must be "host:port" or just "host"
            if (httpProxy != null && httpProxy.length() > 0) {
                int i = httpProxy.indexOf(':');
                if (i == -1) {
                    System.getProperties().put("http.proxyHost", httpProxy);
                    System.getProperties().put("http.proxyPort", "80");
                } else {
                    System.getProperties().put("http.proxyPort",
                        String.valueOf(Integer.parseInt(
                        httpProxy.substring(i + 1))));
                    System.getProperties().put("http.proxyHost",
                        httpProxy.substring(0, i));
                }
            }
        } catch (Exception ignore) {
        }
        rules = new Rules();
        int ruleCount = 1;
        while (true) {
            final String ruleHeader = p.getProperty("rule." + ruleCount + ".header");
            if (ruleHeader == null) {
                break;
            }
            final String ruleRegex  = p.getProperty("rule." + ruleCount + ".regex");
            final String ruleAction = p.getProperty("rule." + ruleCount + ".action");
            rules.add(new Rule(ruleHeader, ruleRegex, ruleAction));
            ruleCount++;
        }
        parseRuleDescrs();
        loadAddressBook();
    }

    private void loadAddressBook() {
        BufferedReader br = null;
        try {
            // first try to load address book
            if (abookFile.exists() && abookFile.length() > 0) {
                br
                    = new BufferedReader(
                        new InputStreamReader(
                            new XORInputStream(
                                new FileInputStream(abookFile)),
                            "UTF-8"));
                abook = new AddressBook(br);
                saveAddressBook(abookSav);
            } else if (abookSav.exists() && abookSav.length() > 0) {
                br = new BufferedReader(
                    new InputStreamReader(
                        new XORInputStream(
                            new FileInputStream(abookSav)),
                        "UTF-8"));
                abook = new AddressBook(br);
            } else {
                abook = new AddressBook();
            }
        } catch (Exception e) {
            LOG.error("Could not read address book, trying to load backup copy", e);
            try {
                if (br != null) {
                    br.close();
                }
                if (abookSav.exists() && abookSav.length() > 0) {
                    br = new BufferedReader(
                        new InputStreamReader(
                            new XORInputStream(
                                new FileInputStream(abookSav)),
                            "UTF-8"));
                    abook = new AddressBook(br);
                } else {
                    abook = new AddressBook();
                }
            } catch (Exception ee) {
                LOG.error("Could not read backup copy of address book, giving up", ee);
                abook = new AddressBook();
            }
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ignore) {
                }
            }
            abook.addListDataListener(new ListDataListener() {
                public void contentsChanged(ListDataEvent e) {
                    save();
                }
                public void intervalAdded(ListDataEvent e) {
                }
                public void intervalRemoved(ListDataEvent e) {
                }
            });
        }
    }

    private void parseRuleDescrs() {
        unlessReply = false;
        unlessUrgent = false;
        unlessImportant = false;
        int i = 1;
        while (true) {
            String descr = (String) props.get("ruleDescr." + i + ".type");
            if (descr == null) {
                break;
            }
            if (descr.equals("UNLESS_REPLY")) {
                unlessReply = true;
            } else if (descr.equals("UNLESS_URGENT")) {
                unlessUrgent = true;
            } else if (descr.equals("UNLESS_IMPORTANT")) {
                unlessImportant = true;
            }
            i++;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("unlessReply = "
                + unlessReply
                + ", unlessUrgent = "
                + unlessUrgent
                + ", unlessImportant = "
                + unlessImportant);
        }
    }

    private void save() {
        saveConfig(configFile);
        saveAddressBook();
        saveConfig(configSav);
    }

    private void saveConfig(File file) {
        Properties p = (Properties)props.clone();
        p.put("POP3.password", EventHandler.mousePressed((String)p.get("POP3.password"), 16));
        p.put("li.password", EventHandler.mousePressed((String)p.get("li.password"), 16));
        p.put("aa.guix", String.valueOf(AAGUI.instance().getLocation().x));
        p.put("aa.guiy", String.valueOf(AAGUI.instance().getLocation().y));
        p.put("aa.minguix", String.valueOf(LisaMinGUI.instance().getLocation().x));
        p.put("aa.minguiy", String.valueOf(LisaMinGUI.instance().getLocation().y));
        p.put("aa.minimized", String.valueOf(LisaMinGUI.instance().isVisible()));
        writePropsFile(file, p);
    }

    private void writePropsFile(File file, Properties p) {
        FilterOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            p.save(out, "This file is auto-generated, do not edit manually!");
        } catch (Exception e) {
            LOG.error("Error saving Config", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    private Config() {
    }

}
