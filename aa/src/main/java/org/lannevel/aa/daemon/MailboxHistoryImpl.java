package org.lannevel.aa.daemon;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;
import org.lannevel.aa.util.Assertions;

/**
 * Remembers and maintains mailbox history in a log file, with removal
 * of remotely deleted messages.
 * <p>
 * Log lines are "O" (old), "P" (processed) or "D" (deleted) followed by
 * a tab and the UIDL.
 */
public class MailboxHistoryImpl implements MailboxHistory {

	private static final Category LOG = Category.getInstance(MailboxHistoryImpl.class.getName());
	
	/** Lists UIDLs which have been processed,
	 *     so we can compare and discover if a message was deleted remotely. 
	 */
	private Hashtable old = new Hashtable();
	/** Lists UIDLs which have already been marked as deleted.
     */
	private Hashtable deleted = new Hashtable();
	private PrintWriter out;
	private File file;

	/**
	 * Reads the history file, if present, compacting it when it contains
	 * deletion marks, and opens it for append.
	 */
	public MailboxHistoryImpl( File afile)	throws IOException {
		file = afile;

		LOG.debug( "Initializing MailboxHistory");
		if( file.exists()) {
			LOG.debug( "History file found");

			// read the entire history
			BufferedReader in = null;
			Vector uidls = new Vector();
			try {
				in = new BufferedReader( new FileReader( file));
				String line;
				StringTokenizer st;
				String op;
				String uidl;
				while( ( line = in.readLine()) != null) {
					// Each line needs an op and a UIDL separated by a tab; a shorter line, even an
					// empty one, makes nextToken throw NoSuchElementException out of the
					// constructor.
					st = new StringTokenizer( line, "\t");
					op = st.nextToken();
					uidl = st.nextToken();
		
					// O and P both mean remembered; lines with any other op are ignored.
					if( op.equals( "O"))
						old.put( uidl ,Boolean.TRUE);
					else
						if( op.equals( "P"))
							old.put( uidl, Boolean.TRUE);
						else
							if( op.equals( "D"))
								uidls.addElement( uidl);
				}	// while next line
				
				// dismiss remotely deleted messages from memory
				LOG.debug( "UIDLs to delete: " + uidls.size());
				// Applied after the whole file is read, so a D mark removes its UIDL wherever its
				// O or P lines appear.
				Enumeration enu = uidls.elements();
				while( enu.hasMoreElements())
					old.remove( enu.nextElement());
			} finally {
				if( in != null)
					in.close();
			}

			// if the old file had 'D' marks, rewrite it now with only
			//  the UIDLs that need to be remembered.
			if( uidls.size() > 0) {
				// rewrite
				LOG.debug( "Rewriting MailboxHistory log file");
				try {
					// Opened without append, so the old content is replaced.
					out = new PrintWriter( new BufferedWriter( new FileWriter( file)));
					Enumeration enu = old.keys();
					while( enu.hasMoreElements())
						out.println( "O\t" + enu.nextElement());
				} finally {
					if( out != null)
						out.close();
				}
			}
		}	// history file exists

		LOG.debug( "(Re)opening MailboxHistory log file for append");
		// Append mode keeps history across restarts; the true argument flushes on every println.
		out = new PrintWriter(
			new BufferedWriter( new FileWriter( file.getAbsolutePath(), true)), true
		);
	}	// constructor
	public void close() {
		try {
			out.close();
		} catch( Exception e) {
		}	// ignore closing failures
		LOG.debug( "MailboxHistory log file closed");
	}	// close
	/**
	 * Marks processed UIDLs no longer in the mailbox as deleted and finds
	 * the UIDLs in the given list that have not been processed yet.
	 * 
	 * @param uidls UIDLs currently in the mailbox
	 * @return indexes into the given list identifying messages not yet processed.
	 */
	public synchronized Vector getNewUIDLs( Vector uidls) {
		LOG.debug( "MailboxHistoryImpl.getNewUIDLs");
		String uidl;

		// build hastable of uidls for fast look-ups
		Hashtable inServer = new Hashtable();
		for( int i = 0; i < uidls.size(); i++)
			inServer.put( uidls.elementAt( i), Boolean.TRUE);

		// spot messages which changed since last check
		Enumeration enu = old.keys();
		while( enu.hasMoreElements()) {
			uidl = (String)enu.nextElement();

			// if old server UIDL is not in current list, and if not already
			//    marked for deletion, message was just deleted
			if( inServer.get( uidl) == null && deleted.get( uidl) == null) {
				LOG.debug( "Marking UIDL for deletion: " + uidl);
				deleted.put( uidl, Boolean.TRUE);
				out.println( "D\t" + uidl);
			}
			else
				if( LOG.isDebugEnabled())
					LOG.debug( "Not deleting old UIDL " + uidl + ", in mailbox: "+ ( inServer.get( uidl) != null) + ", already deleted: " + deleted.get( uidl));
		}
		LOG.debug( "MailboxHistoryImpl.getNewUIDLs chkp1");
		// write deletion marks to the log file
		out.flush();

		LOG.debug( "MailboxHistoryImpl.getNewUIDLs chkp2");
		// collect indexes of messages on server not yet processed
		Vector retVal = new Vector();  // server indexes of unprocessed messages
		// Returns Integer positions, not UIDLs: for [a, b, c] with only b remembered the result is
		// [0, 2].
		for( int i = 0; i < uidls.size(); i++) {
			uidl = (String)uidls.elementAt( i);
			Assertions.ssert( uidl != null);

			if( old.get( uidl) == null) {
				LOG.debug( "Detected new UIDL: " + uidl + " at index " + i);
				retVal.addElement( new Integer( i));
			}
		}	// for each current message

		LOG.debug( "MailboxHistoryImpl.getNewUIDLs chkp3");
		return retVal;
	}	// getNewUIDLs

	/**
	 * Registers a UIDL for which the message has been processed and writes
	 * it to the log file.
	 */
	public synchronized void uidlProcessed( String uidl) {
		LOG.debug( "MailboxHistoryImpl.uidlProcessed: " + uidl);
		old.put( uidl, Boolean.TRUE);
		// Flushed at once so a restart reading the file does not report this message as new.
		out.println( "P\t" + uidl);
		out.flush();
	}
}	// MailboxHistory
