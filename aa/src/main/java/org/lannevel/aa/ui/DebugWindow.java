/*
 * Shows the rolling log file aa.jlog from the home directory in a read-only text area, and lets
 * the user clear it, mail it as an attachment, change the root log4j priority, and edit the HTTP
 * proxy and "never speak errors" settings. The constructor builds the widgets, loads the log once
 * and wires the listeners. Level changes apply at once to the running root category and are also
 * written to a logconfig file in the home directory. Proxy and checkbox values go back to Config
 * only when the window is closed, whether by the Close button or by the window's own close
 * control. File, mail and config failures are appended to the log area instead of being thrown.
 */
package org.lannevel.aa.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.log4j.Category;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Priority;
import org.lannevel.aa.config.Config;

/**
 * The debug dialog packs together a log viewer and advanced settings.
 */
public class DebugWindow extends JFrame {
    /**
     * Flat key/value pairs for appender A1: even indexes are keys and odd indexes are values.
     * writeLogConfig steps by 2 and reads i + 1, so the length must stay even. The rootCategory
     * entry is left out here because it depends on the level selected in the combo box.
     */
    private static final String[] LOGCONFIG = {
        "log4j.appender.A1", "org.apache.log4j.RollingFileAppender",
        "log4j.appender.A1.MaxFileSize", "1MB",
        "log4j.appender.A1.MaxBackupIndex", "5",
        "log4j.appender.A1.layout", "org.apache.log4j.PatternLayout",
        "log4j.appender.A1.layout.ConversionPattern", "%d{ISO8601} [%-18t] %5p %15c{1} %m%n",
        "log4j.appender.A1.layout.ContextPrinting", "enabled",
        "log4j.appender.A1.layout.DateFormat", "ISO8601",
        "log4j.appender.A1.File", "aa.jlog",
        "log4j.appender.A1.Append", "true"
    };

    /** Home directory. */
    private File homeDir;

    /** Logging text area. */
    private JTextArea txtLog;
    /** Log level popup or drop-down list. */
    private JComboBox fldLogLevel;
    /** Proxy setting text field. */
    private JTextField fldProxy;
    /** "Never speak errors" checkbox. */
    private JCheckBox fldNoErrorSpeak;
    
    /** Clears the rolling log. */
    private void clearLog() {
        // The display is emptied first, so any reopen error appended below stays visible.
        txtLog.setText("");
        Category root = Category.getRoot();
        // Holds the root category's monitor while walking its appenders, so the walk and the
        // reopen happen as one step for other code that locks root.
        synchronized (root) {
            Enumeration appenders = root.getAllAppenders();
            if (appenders != null) {
                while (appenders.hasMoreElements()) {
                    Object obj = appenders.nextElement();
                    // Only file appenders are reopened; other appenders on root are left as they
                    // are.
                    if (obj instanceof FileAppender) {
                        FileAppender fa = (FileAppender)obj;
                        try {
                            // Passing false turns appending off, so the file is reopened
                            // truncated. The path is made absolute under homeDir, which is the
                            // same file that readLog reads.
                            fa.setFile(
                                new File(homeDir, "aa.jlog")
                                .getAbsolutePath(),
                                false
                            );
                        }
                        catch (Exception e) {
                            txtLog.append("Failed to reopen log file:\n");
                            txtLog.append(e.toString() + "\n");
                        }
                    }
                }
            }
        }
    }
    
    /** Loads the rolling log file into the display. */
    private void readLog() {
        // The old text is cleared only after the file opens, so if the file is missing the
        // previous contents stay and the error is appended below them.
        File f = new File(homeDir, "aa.jlog");
        BufferedReader reader = null;
        try { 
            reader = new BufferedReader(new FileReader(f));
            txtLog.setText("");
            String s;
            // readLine strips line terminators, so each line gets "\n" back; CRLF files therefore
            // show with LF endings.
            while ((s = reader.readLine()) != null) {
                txtLog.append(s);
                txtLog.append("\n");
            }
        }
        catch (Exception e) {
            txtLog.append("Could not read log file:\n");
            txtLog.append(e.toString() + "\n");
        }
        finally {
            // reader stays null when the FileReader constructor failed, and a failure to close is
            // ignored.
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Exception ignored) {
                }
            }
        }
    }
    
    /** Mails all the log contents to support. */
    private void mailLog() {
        // Builds a two-part MIME message: the user's comment plus a note, then the text currently
        // in the log area as an attachment named aa.jlog. Any failure before the send thread
        // starts is reported in the log area.
        try {
            // Set SMTP host property value
            String host = "mail.aa-support.example";
            // These are the JVM-wide system properties, so the SMTP host entry stays set for the
            // whole process. JavaMail's default session is created once and reused by later calls.
            Properties props = System.getProperties();
            props.put("mail.smtp.host", host);
            Session session = Session.getDefaultInstance(props, null);
            final MimeMessage msg = new MimeMessage(session);
    
            // Set the from address - the logged-in email
            msg.setFrom(new InternetAddress(Config.instance().getUserEmail()));
     
            // Set the recipient address
            InternetAddress addressTo = new InternetAddress(
                "support@aa-support.example",
                "AA Support"
            );
            msg.setRecipients(Message.RecipientType.TO, new InternetAddress [] {addressTo});
    
            // Set the sent date
            msg.setSentDate(new Date());
    
            // Set the subject, body text, and filename attachment
            msg.setSubject("AA log/bug report");
            // Cancel returns null, and nothing is sent. OK with an empty field returns an empty
            // string, which is still sent.
            String comment = JOptionPane.showInputDialog(this, "Enter commentary:");
            if (comment == null) {
                return;
            }
            MimeBodyPart bp1 = new MimeBodyPart();
            bp1.setText(comment + "\r\n\r\n(Log file enclosed.)");
    
            MimeBodyPart bp2 = new MimeBodyPart();
            // The attachment is the displayed text, not the file on disk, so it includes any error
            // lines appended earlier in this window.
            bp2.setText(txtLog.getText());
            bp2.setDisposition(Part.ATTACHMENT);
            bp2.setFileName("aa.jlog");
           
            Multipart mp = new MimeMultipart();
            mp.addBodyPart(bp1);
            mp.addBodyPart(bp2);
           
            msg.setContent(mp);

            // Send in another thread so the UI keeps updating while
            // the "Sending" dialog is shown.
            final JDialog sendDialog = new JDialog(this, "Sending");
            // JDialog(Frame, String) is modeless, so setVisible below returns at once and the
            // thread still gets started.
            sendDialog.setContentPane(new JOptionPane("Sending message, please wait..."));
            sendDialog.pack();
            sendDialog.setLocation(
                getLocation().x + 30,
                getLocation().y + 30
            );
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // Transport.send blocks on the network. The finally closes the sending dialog
                    // whether the send succeeded or failed.
                    try {
                        // Send message
                        Transport.send(msg);
                    }
                    catch (Exception e) {
                        txtLog.append("Log sending failed:\n");
                        txtLog.append(e.toString() + "\n");
                    }
                    finally {
                        sendDialog.setVisible(false);
                        sendDialog.dispose();
                    }
                }
            });
            sendDialog.setVisible(true);
            t.start();
        }
        catch (Exception e) {
            txtLog.append("Log sending failed:\n");
            txtLog.append(e.toString() + "\n");
        }
    }    
    
    /** Save the "Never speak errors" config value. */
    final void saveNoErrorSpeak() {
        // Stored as "true" or "false" under noErrorSpeak.
        boolean b = fldNoErrorSpeak.isSelected();
        // Copies all current config properties, changes one key, then reinitialises Config with
        // the full copy so the other keys keep their values.
        Properties props = Config.instance().getPropsClone();
        props.put("noErrorSpeak", String.valueOf(b));
        Config.init(props);
    }
    
    /** Save the proxy config value. */
    final void saveProxy() {
        // The text is trimmed. An empty field stores an empty string rather than removing the key.
        String s = fldProxy.getText().trim();
        Properties props = Config.instance().getPropsClone();
        props.put("li.httpProxy", s);
        Config.init(props);
    }
    
    /** Writes out the log config file that gets picked up by log4j at startup. */
    private void writeLogConfig() {
        Properties p = new Properties();
        for (int i = 0; i < LOGCONFIG.length; i += 2) {
            p.put(LOGCONFIG[i], LOGCONFIG[i + 1]);
        }
        // The selected Priority prints as its level name, so choosing WARN gives "WARN, A1": the
        // root logs WARN and above to appender A1.
        p.put("log4j.rootCategory", fldLogLevel.getSelectedItem() + ", A1");
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(
                new FileOutputStream(new File(homeDir, "logconfig"))
            );
            // Writes key=value lines under the given header comment, replacing any existing
            // logconfig file.
            p.save(os, "AA log configuration file");
        }
        catch (Exception e) {
            txtLog.append("Could not save log config:\n");
            txtLog.append(e.toString() + "\n");
        }
        finally {
            if (os != null) {
                try {
                    os.close();
                }
                catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * C'tor.
     * @param   homeDir Application home directory.
     */
    public DebugWindow(File homeDir) {
        super("AA Debug");
        this.homeDir = homeDir;
        // Runs only when the user asks to close the window. Closing from code through dispose does
        // not fire windowClosing, which is why the Close button saves on its own.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                saveProxy();
                saveNoErrorSpeak();
            }
        });
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Advanced panel components
        JLabel lblProxy = new JLabel("HTTP Proxy:");
        fldProxy = new JTextField(20);
        fldProxy.setText(Config.instance().getHttpProxy());
        JLabel lblAdvanced = new JLabel("Advanced settings:");
        JLabel lblLogLevel = new JLabel("Log level:");
        fldNoErrorSpeak = new JCheckBox("Never speak errors");
        // Lists every log4j priority, and preselects the root's current effective priority.
        fldLogLevel = new JComboBox(Priority.getAllPossiblePriorities());
        fldNoErrorSpeak.setSelected(Config.instance().getNoErrorSpeak());
        fldLogLevel.setSelectedItem(Category.getRoot().getChainedPriority());
        // Attach listener *after* setting selectedItem
        fldLogLevel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Category.getRoot().setPriority(
                    (Priority)fldLogLevel.getSelectedItem()
                );
                writeLogConfig();
            }
        });
        // Control panel buttons
        JButton btnClear = new JButton("Clear log");
        btnClear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                clearLog();
            }
        });
        JButton btnMail = new JButton("Mail log");
        btnMail.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mailLog();
            }
        });
        JButton btnClose = new JButton("Close");
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Saves the same two settings as windowClosing, because dispose alone would skip
                // that listener.
                saveProxy();
                saveNoErrorSpeak();
                setVisible(false);
                dispose();
            }
        });
        JLabel lblLog = new JLabel("Log contents:");
        // The 20 rows by 80 columns set the preferred size that pack uses below.
        txtLog = new JTextArea(20, 80);
        JScrollPane scrollLog = new JScrollPane(txtLog);
        txtLog.setFont(new Font("Monospaced", Font.PLAIN, 10));
        txtLog.setEditable(false);
        // Must come after txtLog is created, because readLog writes into it.
        readLog();
        // Now assemble the subpanels
        JPanel content = new JPanel(new BorderLayout());
        JPanel p, p2;
        // Advanced panel
        p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        // In a Y_AXIS BoxLayout, components with different X alignments are offset from each
        // other. Giving every child LEFT_ALIGNMENT makes them line up at the left edge.
        lblAdvanced.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        p.add(lblAdvanced);
        p.add(Box.createVerticalStrut(12));
        // Log Level
        p2 = new JPanel();
        p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
        lblLogLevel.setAlignmentY(JComponent.CENTER_ALIGNMENT);
        p2.add(lblLogLevel);
        p2.add(Box.createHorizontalStrut(6));
        fldLogLevel.setAlignmentY(JComponent.CENTER_ALIGNMENT);
        p2.add(fldLogLevel);
        // Glue soaks up leftover width so the label and combo box stay together on the left.
        p2.add(Box.createHorizontalGlue());
        p2.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        // Keep the row from stretching wider than its preferred width
        p2.setMaximumSize(new Dimension(p2.getPreferredSize().width, p2.getMaximumSize().height));
        p.add(p2);
        p.add(Box.createVerticalStrut(6));
        // Proxy server
        p2 = new JPanel();
        p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
        lblProxy.setAlignmentY(JComponent.CENTER_ALIGNMENT);
        p2.add(lblProxy);
        p2.add(Box.createHorizontalStrut(6));
        fldProxy.setAlignmentY(JComponent.CENTER_ALIGNMENT);
        p2.add(fldProxy);
        p2.add(Box.createHorizontalGlue());
        p2.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        // Keep the row from stretching wider than its preferred width
        p2.setMaximumSize(new Dimension(p2.getPreferredSize().width, p2.getMaximumSize().height));
        p.add(p2);
        p.add(Box.createVerticalStrut(6));
        // Never speak errors
        p2 = new JPanel();
        p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
        fldNoErrorSpeak.setAlignmentY(JComponent.CENTER_ALIGNMENT);
        p2.add(fldNoErrorSpeak);
        p2.add(Box.createHorizontalGlue());
        p2.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        // Keep the row from stretching wider than its preferred width
        p2.setMaximumSize(new Dimension(p2.getPreferredSize().width, p2.getMaximumSize().height));
        p.add(p2);
        content.add(p, BorderLayout.NORTH);
        // Log panel
        p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.add(Box.createVerticalStrut(12));
        lblLog.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        p.add(lblLog);
        p.add(Box.createVerticalStrut(6));
        scrollLog.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        p.add(scrollLog);
        p.add(Box.createVerticalStrut(12));
        content.add(p, BorderLayout.CENTER);
        // Button panel
        p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        btnClear.setAlignmentY(JComponent.CENTER_ALIGNMENT);
        p.add(btnClear);
        p.add(Box.createHorizontalStrut(6));
        btnMail.setAlignmentY(JComponent.CENTER_ALIGNMENT);
        p.add(btnMail);
        p.add(Box.createHorizontalStrut(6));
        // Pushes the Close button to the right edge, away from Clear and Mail.
        p.add(Box.createHorizontalGlue());
        btnClose.setAlignmentY(JComponent.CENTER_ALIGNMENT);
        p.add(btnClose);
        content.add(p, BorderLayout.SOUTH);
        // Wrap up
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        setContentPane(content);
        // Sizes the frame from the children's preferred sizes, mainly the 20 by 80 log area.
        pack();
    }
}
