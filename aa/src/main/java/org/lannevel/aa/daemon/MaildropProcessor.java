package org.lannevel.aa.daemon;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Category;
import org.lannevel.aa.audb.AudioDB;
import org.lannevel.aa.config.AddressBook;
import org.lannevel.aa.config.Config;
import org.lannevel.aa.config.Rule;
import org.lannevel.aa.player.AudioPlayer;
import org.lannevel.aa.ui.AAGUI;
import org.lannevel.aa.ui.LisaMinGUI;
import org.lannevel.aa.util.Assertions;

/**
 * Acts on the state of the mailbox. Determines if there is speech in order
 * and if so, which one.
 * <p>
 * Statefull, not thread-safe.
 * <p>
 * Each given message is fed to process(MimeMessage, boolean), which either
 * fires the action of the matching rule or doesn't.
 *<p>
 * Action takes place based on audioDB
 */
public class MaildropProcessor {
	private static final Category LOG = Category.getInstance(MaildropProcessor.class.getName());

	private Config config;

	/**
	 * Once set it is never cleared, so the limit cue plays at most once per instance.
	 */
	private boolean msgCntNagSpoken = false;
	
	private AudioPlayer player;
	
	/**
	 * Processes the given messages and registers each one as processed in
	 * the history.
	 * 
	 * @return number of messages for which sound was played.
	 */
	public int process( MimeMessage[] msgs, MailboxHistory history
			, Config config, boolean firstCheck)	{
		this.config = config;
		int cnt = 0;
		int lastNewsIdx = -1;	// index of the last message spoken
		for( int i = 0; i < msgs.length; i++) {
			Assertions.ssert( msgs[i]);
			if( process( msgs[i], firstCheck)) { // ie. some sound played
				cnt++;
				lastNewsIdx = i;
			}
			
			// tell history processing of this message is complete
			String uidl = null;
			try {
				// With no X-UIDL header getHeader returns null and the exception is logged; the
				// message is then not registered and comes back as new.
				uidl = msgs[i].getHeader( "X-UIDL")[0];
			}
			catch( Exception e) {
				LOG.error( "could not retrieve processed message's UIDL", e);
			}
			if( uidl != null) 
				history.uidlProcessed(uidl);
		}	// for each message
		// Only the last message that played sound is shown, with the count of those that did.
		if( lastNewsIdx > -1) {
			try {
				LisaMinGUI.instance().showLastMessage(msgs[lastNewsIdx].getFrom()[0].toString(), cnt);
				AAGUI.instance().showLastMessage(msgs[lastNewsIdx].getFrom()[0].toString()
						, msgs[lastNewsIdx].getSubject(), cnt);
			} catch( Exception e) {
				LOG.error( "Can't show last message received", e);
			}
		}	// if there was some messages
		return cnt;
	}

	private boolean process( MimeMessage msg, boolean firstCheck) {
		boolean urgent;
		boolean important;
		boolean reply;
		String subject;
		boolean processed = false;

		// don't announce new messages when operating mode is quiet
		if( config.getOperatingMode() == Config.MODE_SPEAK_NEVER) {
			LOG.debug( "Skipping over message while in quiet mode");
			return processed;	//false
		}
		
		// don't announce messages already present upon daemon start
		if( firstCheck && System.getProperty( "aa.speakOnFirstCheck") == null) {
			LOG.debug( "Skipping over message during first check");
			return processed;	//false
		}
		
		
		Rule rule = config.getRules().getMatchingFor( msg);
		try {
			LOG.debug( "Processing message: " + msg.getSubject());
		} catch( Exception e) {
			;
		}
		try {
			subject = msg.getSubject();
			if( subject != null)
				subject = subject.toLowerCase();	// locale dependent
			else
				subject = "";
			// Matching is by substring after lowercasing: "Re: URGENT notice" gives urgent and
			// reply true, important false.
			urgent = subject.indexOf( "urgent") != -1;
			important = subject.indexOf( "important") != -1;
			reply = subject.startsWith( "re:");
			
			if( rule != null) {
				// fire action based on found match rule
				LOG.debug( "Found matching rule: " + rule.getHeader() + ", " + rule.getRegex() + ", " + rule.getAction());
				processed = fireAction( rule.getAction(), urgent, important, reply);
			}
			else { // no rule matched
				// fire due to speak always mode
				if( config.getOperatingMode() == Config.MODE_SPEAK_ALWAYS) {
					LOG.debug( "No matching rule, but speak always enabled");
					processed = fireAction( "speak", urgent, important, reply);
				}
			}
		} catch( MessagingException e) {
			LOG.error( "", e);
		}
		return processed;
	}

	private boolean fireAction( String actionSpec, boolean urgent, boolean important, boolean reply) {
		Assertions.ssert( actionSpec);
		String actionName;
		boolean ret = false;

		Hashtable actionParams = new Hashtable();
		// Spec form is a name, a comma, then key="value". For speak, relation="friend" the name is
		// speak and relation maps to friend.
		int argInit = actionSpec.indexOf( ',');
		if( argInit != -1) {
			actionName = actionSpec.substring( 0, argInit).trim();
			int tagIdx = argInit + 1;	// small
			int valInit, valEnd;
			String key, value;
			char ch;
			while( ( tagIdx = actionSpec.indexOf( '=', valInit = tagIdx)) != -1) {
				key = actionSpec.substring( valInit, tagIdx).trim();
				if( key.startsWith( ","))	// separator after the previous value
					key = key.substring( 1).trim();
				tagIdx = actionSpec.indexOf( '"', tagIdx + 1);
				// A key with no opening quote after its '=' ends parsing and is dropped.
				if( tagIdx == -1) 
					break;
				// OK, we have the tag name and landed before the tag value;
				//   now look for the closing tag position, where it may be
				//   scape-quoted.
				StringBuffer sb = new StringBuffer();
				valEnd = tagIdx + 1;	// small
				while( valEnd < actionSpec.length()) {
					ch = actionSpec.charAt( valEnd);
					if( ch == '"')
						if( valEnd >= 1 && (actionSpec.charAt( valEnd - 1) != '\\')) {
							tagIdx = valEnd + 1;	// small
							break;
						}
						else {
							// An escaped quote replaces the backslash already appended: x\"y
							// yields x"y.
							if( sb.length() > 0)
								sb.setLength( sb.length() - 1);
							sb.append( ch);
						}
					else
						sb.append( ch);
					valEnd++;
				}	// while looking for the terminating quotes
				// no terminating quote: continue after the end of the spec
				if( valEnd >= actionSpec.length())
					tagIdx = valEnd;
				actionParams.put( key, sb.toString());
			}	// while any tag(ever)
		}
		else
			actionName = actionSpec.trim();

		// close to the logic where all the parameters are considered
		if( actionName.equals( "speak")) {
			String relationToMe = (String)actionParams.get( "relation");
			try {
				// msg counter
				AddressBook addressBook = Config.instance().getAddressBook();
				int msgCount = addressBook.getMsgCounter();
				int msgsAllowed = addressBook.getMaxMsgsPerDay();
				try {
					// Unregistered and at the limit: the cue plays once, later messages stay
					// silent and the method returns false.
					if( !addressBook.isRegistered() && msgCount >= msgsAllowed && !msgCntNagSpoken) {
						String msgWfile = AudioDB.instance().getMessageCountLimitSound();
						if( msgWfile != null) {
							player.play( msgWfile);
							msgCntNagSpoken = true;
						}
					}	// play message count limit cue
					// actual message cue
					else
						if( addressBook.isRegistered() || msgCount < msgsAllowed) {
							String[] clips = AudioDB.instance().getFilesForMsg( relationToMe, urgent, important, reply);
							player.play( clips);
							ret = true;
						}
				} finally {
					// Counted for every speak action, whether the message, the cue or nothing
					// played, even when playback throws.
					Config.instance().getAddressBook().incMsgCounter();
				}
			}
			catch( Exception e) {
				LOG.error( "error during sound playback", e);
			}
		}
		else
			if( actionName.equals( "don't_speak"))
				;	// nothing to do
			else
				LOG.error( "unknown action name: " + actionName);
		LOG.debug( "firing actionName = {" + actionName + "}");

		Enumeration enu = actionParams.keys();
		while( enu.hasMoreElements()) {
			Object key = enu.nextElement();
			LOG.debug( "key {" + key + "} = {" + actionParams.get( key) + "}");
		}	// for each parameter
		return ret;
	}	// fire
	/** Constructor. */
	public MaildropProcessor(AudioPlayer aplayer) {
		player  = aplayer;
	}
}	// MaildroProcessor
