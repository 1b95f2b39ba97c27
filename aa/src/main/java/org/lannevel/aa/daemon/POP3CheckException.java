/*
 * Signals a failed mailbox check, built from either a message or an underlying cause.
 */
package org.lannevel.aa.daemon;

import org.lannevel.aa.util.WrapperException;

public class POP3CheckException extends WrapperException {
	public POP3CheckException( String msg) {
		super( msg);
	}
	public POP3CheckException( Throwable cause) {
		super( cause);
	}
}	// POP3CheckException
