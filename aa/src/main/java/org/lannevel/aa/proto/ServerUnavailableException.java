/*
 * Signals a failed handshake, either from a non-ok status reply or by wrapping the exception that
 * caused it.
 */
package org.lannevel.aa.proto;

import org.lannevel.aa.util.WrapperException;

public class ServerUnavailableException extends WrapperException
{
	public ServerUnavailableException()
	{
		super("ServerUnavailable reply received");
	}

	public ServerUnavailableException(Exception nested)
	{
		super(nested);
	}
}
