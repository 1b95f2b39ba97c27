/*
 * Shows the account settings tab: text fields for the mail address, POP server, user, password and
 * check interval, plus an Enter button and a status line. Each field is backed by a TFModel
 * document that makes the Enter button visible when its text changes. Pressing Enter copies the
 * fields into the properties from Config.getPropsClone and passes them to the ConfigChangeManager
 * for a login check. Config changes reload the fields from Config, and ErrorMonitor events rewrite
 * the status line; these callbacks post their UI work through invokeLater so it runs on the event
 * thread. The email field fills in an empty server and user from the address.
 */
package org.lannevel.aa.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import org.apache.log4j.Category;
import org.lannevel.aa.config.Config;
import org.lannevel.aa.config.ConfigChangeListener;
import org.lannevel.aa.config.POP3AccountInfo;
import org.lannevel.aa.daemon.Assistant;
import org.lannevel.aa.error.ErrorEvent;
import org.lannevel.aa.error.ErrorListener;
import org.lannevel.aa.error.ErrorMonitor;
import org.lannevel.aa.proto.HandshakeThread;
import org.lannevel.aa.util.Assertions;

public class SettingsPanel extends ImagePanelTab
	implements ConfigChangeManager.Listener, ConfigChangeListener, ErrorListener
{
	private static final Category  LOG = Category.getInstance(SettingsPanel.class.getName());
	private static final Color statusColor = new Color(20, 20, 20);
	private static final ResourceBundle res = ResourceBundle.getBundle( "aa_bundle" );

	private ImageButton btnEnter;
	private JLabel  lblError, lblErrorMsg, lblVersion;
	
	private ConfigChangeManager configChange;


	private ErrorMonitor errMon;
	private final int[] DOWNLOAD_LOCK = new int[0];
	/**
	 * Error ID last shown by showErrorMessage, with -1 before any event. errorCleared compares
	 * against it, so clearing some other error leaves the shown message in place.
	 */
	private int currentErrorID=-1;


	private POPSettingsModel popSettings;	

	
	public void configChanged(final Config oldConfig, final Config newConfig)
	{
		super.configChanged(oldConfig, newConfig);
		LOG.debug("configChanged");
		// The reset runs later on the event thread and reloads every field from Config.
		// TFModel.setText keeps the Enter button's visibility when a field's text comes out
		// unchanged.
		SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run()
				{
					popSettings.reset();
				}
			}
		);	
	}

	
	public void dispose()
	{
		// Unregisters from the ErrorMonitor that the constructor registered with;
		// TabbedPane.dispose calls this.
		errMon.removeErrorListener(this);
	}



	public void errorCleared(final ErrorEvent e)
	{
		// ALL clears every error
		if (e.getErrorID() == currentErrorID || e.getErrorID() == ErrorEvent.ALL)
		{
			// Reached only when the cleared ID is the one on screen or is ALL. For example, with
			// CANT_CONNECT_POP shown, clearing OFFLINE leaves the message up.
			SwingUtilities.invokeLater(
				new Runnable()
				{
					public void run()
					{
						hideErrorMessage();
					}
				}
			);	
		}
	}

	public void errorOccured(final ErrorEvent e)
	{
		// Every error event replaces the status line, whatever it showed before.
		SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run()
				{
					showErrorMessage(e);
				}
			}
		);	
	}


	public void pop3SettingsValidated()
	{
		LOG.debug("pop3SettingsValidated");
	}

	
	/**
	 * The given document becomes the field's model, so a field and its POPSettingsModel document
	 * always share text. A password field masks the input, and the empty border leaves 2 pixels on
	 * each side.
	 */
	private JComponent createTextField(Document doc, boolean password)
	{
		JTextField tf;
		if (password)
			tf = new JPasswordField();
		else
			tf = new JTextField();
		tf.setDocument(doc);
		tf.setBorder(BorderFactory.createEmptyBorder(0,2,0,2));
		return tf;
	}
	
	
	
	private JComponent createTextField(Document doc)
	{
		return createTextField(doc, false);
	}

	
	
	/**
	 * Restores the neutral look, with both labels in statusColor; the constructor also uses this
	 * to set the initial state.
	 */
	private void hideErrorMessage()
	{
		lblErrorMsg.setText(res.getString("SettingsPanel.noError"));
		lblError.setText(res.getString("SettingsPanel.status"));
		lblErrorMsg.setForeground(statusColor);
		lblError.setForeground(statusColor);
		lblError.setVisible(true);
		lblErrorMsg.setVisible(true);
	}
	
	/**
	 * Any ID outside OFFLINE to OTHER shows the internal-error text.
	 */
	private void showErrorMessage(ErrorEvent e)
	{
		// Stored before the text is chosen so a later errorCleared can match it, and it is stored
		// for OFFLINE too.
		currentErrorID  = e.getErrorID();
		boolean error;
		// offline is shown as a status, not as an error
		if (currentErrorID == ErrorEvent.OFFLINE)
			error = false;
		else
			error = true; // Error message
			
		String message;
		switch (e.getErrorID())
		{
			// Generate error issue based on error id
			case ErrorEvent.OFFLINE:
				message = res.getString("SettingsPanel.errOffline");
				break;
			case ErrorEvent.CANT_CONNECT_POP:
				message = res.getString("SettingsPanel.errCantConnectPop");
				break;
			case ErrorEvent.CANT_CONNECT_LI:
				message = res.getString("SettingsPanel.errCantConnectLi");
				break;
			case ErrorEvent.INVALID_ACCT:
				message = res.getString("SettingsPanel.errInvalidAcct");
				break;
			case ErrorEvent.COMM_ERROR:
				message = res.getString("SettingsPanel.errComm");
				break;
			case ErrorEvent.OTHER:
				message = res.getString("SettingsPanel.errOther");
				break;
			default:
				message = res.getString("SettingsPanel.errInternal");
		}
		// OFFLINE gets the status heading in statusColor. Every other ID, unknown ones included,
		// gets the error heading in red, and the message text stays in statusColor.
		if (error) {
			lblErrorMsg.setText(message);
			lblError.setText(res.getString("SettingsPanel.error"));
			lblErrorMsg.setForeground(statusColor);
			lblError.setForeground(Color.red);
		}
		else { // Not an error message
			lblErrorMsg.setText(message);
			lblError.setText(res.getString("SettingsPanel.status"));
			lblErrorMsg.setForeground(statusColor);
			lblError.setForeground(statusColor);
		}
		lblError.setVisible(true);
		lblErrorMsg.setVisible(true);
	}
	

	
	public SettingsPanel(TabbedPane tabs, ErrorMonitor errMon, Assistant assistant, HandshakeThread ht) throws IOException, InterruptedException
	{
		super(tabs, "scr_email_settings.gif", new Rectangle[] {
			new Rectangle(71, 12, 103, 24),
			null,
			new Rectangle(276, 12, 101, 24),
			new Rectangle(378, 12, 102, 24)
		}
		);
		Assertions.ssert(tabs);
		Assertions.ssert(errMon);
		Assertions.ssert(assistant);
		this.errMon = errMon;
		this.errMon.addErrorListener(this);

		// Create model that manages the settings
		configChange = new ConfigChangeManager(this, errMon, assistant,ht);

		btnEnter = new ImageButton("scr_enter_button.gif", "scr_clicked_enter_button.gif", "Enter");
		btnEnter.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e)
					{
						validatePopSettings();
					}
				}
		);

		// Must come after btnEnter is created. Each TFModel captures btnEnter when built and calls
		// setVisible on it whenever its text changes, and the model's constructor already loads
		// text.
		popSettings = new POPSettingsModel();
		JComponent emailField    = createTextField(popSettings.email);
		JComponent serverField 	= createTextField(popSettings.popServer);
		JComponent userField 		= createTextField(popSettings.popUser);
		JComponent passField 		= createTextField(popSettings.popPass, true);
		JComponent checkField		= createTextField(popSettings.check);

		// fill in server and user from the email address
		emailField.addFocusListener(
				new FocusListener() {
					public void focusGained(FocusEvent e)
					{
					}
					public void focusLost(FocusEvent e)
					{
						autoFillSettings();
					}
			

				}
		);
		
		// While typing, autofill runs early only when the address ends, ignoring case, with one of
		// two fixed domain suffixes. Other addresses wait until the field loses focus.
		emailField.addKeyListener(
				new KeyListener() {
					public void keyPressed(KeyEvent e)
					{
					}
					public void keyReleased(KeyEvent e)
					{
						String email = popSettings.email.getText();
						if (email.toLowerCase().endsWith("mac.com") || email.toLowerCase().endsWith("yahoo.com"))
							autoFillSettings();
					}
					public void keyTyped(KeyEvent e)
					{
					}
			

				}
		);
		

		lblError = new JLabel();
		lblError.setFont(new Font("Arial", Font.BOLD, 11));
		lblErrorMsg = new JLabel();
		lblErrorMsg.setFont(new Font("Arial", Font.BOLD, 11));
		// The labels start in the neutral status look until an error event arrives.
		hideErrorMessage();
		
		lblVersion = new JLabel("v" + Config.instance().getVersion());
		lblVersion.setFont(new Font("Arial", Font.BOLD, 11));
		lblVersion.setForeground(statusColor);
		lblVersion.setHorizontalAlignment(SwingConstants.RIGHT);

		addAndLayout(btnEnter,      414, 206,    60,   22);
		
		addAndLayout(emailField,   250, 100,   237,  14);
		addAndLayout(serverField, 250, 137,   237,   14);
		addAndLayout(userField,    250, 155,   237,   14);
		addAndLayout(passField,    250,  173,   237,   14);
		addAndLayout(checkField,   250, 209,    42,   14);
		
		addAndLayout(lblError, 52, 340, 55, 20);
		addAndLayout(lblErrorMsg, 105, 340, 410, 20);
		addAndLayout(lblVersion, 450, 340, 50, 20);

		setAntialiasOn();
	}
	

	/**
	 * Holds the five documents behind the text fields. It is an inner class so its TFModels can
	 * reach btnEnter, and it loads from Config as soon as it is built.
	 */
	private class POPSettingsModel
	{
		TFModel email = new TFModel(btnEnter);
		TFModel popServer = new TFModel(btnEnter);
		TFModel popUser = new TFModel(btnEnter);
		TFModel popPass = new TFModel(btnEnter);
		TFModel check = new TFModel(btnEnter);


		public POPSettingsModel()
		{
			reset();
		}

        public void reset()
        {
            Config config = Config.instance();
            if (config == null) {
            	// With no Config instance every field is blanked.
            	TFModel[] defaults = { email, popServer, popUser, popPass, check };
            	for (int i=0; i < defaults.length; i++)
            		defaults[i].setText("");
            } else {
				POP3AccountInfo account = config.getPOP3Account();

				email.setText(config.getUserEmail());

				// Port 110 shows as the bare host and any other port as host:port, so port 995 on
				// mail.example.org shows "mail.example.org:995". validatePopSettings splits this
				// back at the colon.
				if (account.getServerPort() == 110)
					popServer.setText(account.getServer());
				else
					popServer.setText(account.getServer() + ":" + String.valueOf(account.getServerPort()));

				popUser.setText(account.getUser());
				popPass.setText(account.getPass());
				// The interval is read in milliseconds and shown in whole seconds: 300000 shows as
				// 300, and 1500 shows as 1.
				check.setText(String.valueOf(account.getCheckInterval()/1000));
            }
        }

	}
	
	/**
	 * A PlainDocument that makes the given component visible on every insert or remove, so editing
	 * any field reveals the Enter button.
	 */
	private static class TFModel extends PlainDocument
	{
		private Component apply;
		
		public TFModel(Component applyIt)
		{
			apply = applyIt;
		}
		public String getText()
		{
			try
			{
				// Any exception while reading yields the empty string, so callers never get null.
				return getText(0, getLength());
			} catch (Exception e)
			{
				return "";
			}
		}
		public void setText(String text)
		{
			try
			{
				// Replacing the text fires remove and insert updates, and both make apply visible.
				// When the new text equals the old, the saved visibility is put back, so reloading
				// identical settings does not reveal the button. Exceptions are swallowed.
				boolean wasVisible = apply.isVisible();
				String currentText = getText();
				super.remove(0, getLength());
				super.insertString(0, text, null);
				if (getText().equals(currentText))
				{
					apply.setVisible(wasVisible);
				}
			} catch (Exception e)
			{
			}
		}
	      	protected void insertUpdate(AbstractDocument.DefaultDocumentEvent chng, AttributeSet attr)
	      	{
			// Runs after the base class has recorded the change, so apply is shown both for typing
			// and for setText.
			super.insertUpdate(chng, attr);
			apply.setVisible(true);
		}
	      	protected void removeUpdate(AbstractDocument.DefaultDocumentEvent chng)
	      	{
			super.removeUpdate(chng);
			apply.setVisible(true);
		}
	}
	
	void autoFillSettings()
	{
		String email = popSettings.email.getText();
		String smtp = "guess: mail.";
		int atIndex = email.indexOf('@');
		// With no @ in the address, nothing is filled in.
		if (atIndex == -1)
			return;
		if (email.toLowerCase().indexOf("@yahoo.") != -1)
			smtp = "pop.mail.";
		else if (email.toLowerCase().indexOf("@mac.") != -1)
			smtp = "mail.";
		else if (email.toLowerCase().indexOf("@vendor-example.") != -1)
			smtp = "mail.";
		// getText never returns null, so in effect this only tests for emptiness; a field that
		// already has text is left as it is.
		if (popSettings.popServer.getText() != null && "".equals(popSettings.popServer.getText()))
			popSettings.popServer.setText(smtp + email.substring(atIndex + 1));
		if (popSettings.popUser.getText() != null && "".equals(popSettings.popUser.getText()))
			popSettings.popUser.setText(email.substring(0, atIndex));
	}

	
	private void validatePopSettings()
	{
		LOG.debug("validatePopSettings");
		// Must run on the event thread, as the Enter button listener does, because it reads the
		// documents directly.
		Assertions.ssert(SwingUtilities.isEventDispatchThread());
		Properties config = Config.instance().getPropsClone();

		POPSettingsModel settings = popSettings;
		String popServer = settings.popServer.getText();
		// substring(7) drops exactly the "guess: " prefix that autoFillSettings adds.
		if (popServer.startsWith("guess: "))
			popServer = popServer.substring(7);
		// Without a colon the port defaults to 110. Otherwise the text is split at the first
		// colon, so "host:995" stores the host "host" and the port "995", with the port text
		// passed on as typed.
		int colonIndex = popServer.indexOf(':'); 
		if (colonIndex == -1)
		{
			config.put("POP3.host", popServer);
			config.put("POP3.port", "110");
		} else
		{
			config.put("POP3.host", popServer.substring(0, colonIndex));
			config.put("POP3.port", popServer.substring(colonIndex + 1));
		}
		config.put("POP3.user", settings.popUser.getText());
		config.put("POP3.password", settings.popPass.getText());
		// The user-supplied time is in seconds, as Config
		// keeps it; POP3AccountInfo gets it in milliseconds.
		config.put("check.interval", settings.check.getText());
		config.put("user.email", settings.email.getText());
		LOG.debug("Making login check after manual POP3 settings update");
		// The manager got this tab as its listener in the constructor; pop3SettingsValidated only
		// logs.
		configChange.validateSettings(config);
	}
}
