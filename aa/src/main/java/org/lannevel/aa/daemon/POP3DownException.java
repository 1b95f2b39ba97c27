package org.lannevel.aa.daemon;

/**
 * Thrown by code during mailbox check in case the server is (considerate
 * enough to let us know that it's) down.
 */
public class POP3DownException extends POP3CheckException {
	/**
	 * Takes only a message; unlike its parent, no cause can be wrapped.
	 */
	public POP3DownException( String msg) {
		super( msg);
	}	// POP3DownException
}	// POP3DownException
