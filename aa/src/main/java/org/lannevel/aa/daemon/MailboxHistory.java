package org.lannevel.aa.daemon;

import java.util.Vector;

/**
 * Remembers mailbox history, with removal of remotely deleted messages.
 */
public interface MailboxHistory {
	/**
	 * Finds the UIDLs in the given list that have not been processed yet.
	 * 
	 * @param uidls UIDLs currently in the mailbox
	 * @return indexes into the given list identifying messages not yet processed.
	 */
	public Vector getNewUIDLs(Vector uidls) ;
	/**
	 * Registers a UIDL for which the message has been processed.
	 */
	public void uidlProcessed(String uidl);
	/**
	 * Ends use of the history; MailboxHistoryImpl closes its log file here.
	 */
	public void close() ;
}	// interface MailboxHistory
