package org.lannevel.aa.daemon;

import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Category;

/**
 * A socket accepting thread to listen for and accepting connections
 * from Client UI.
 * <p>
 * This thread runs on the Daemon's side to allow the UIs to communicate
 * with the daemon.
 * <p>
 * Only one ClientThread instance exists at a time; when a new client
 * connects, the handler of the previous client is closed.
 */
public class ConnectionAcceptor extends Thread {
	private static final Category LOG = Category.getInstance(ConnectionAcceptor.class.getName());

	/** Parent object to notify on failure to bind server socket. */
	private XParent parent;
	/** At any given time, there's one instance of ClientThread serving one client. */
	private ClientThread clientServed;
	/** Set to <code>true</code> to request thread stop. */
	private boolean stopRequest;
	/**
	 * Static, so all acceptors share one monitor; the empty array serves only as a lock.
	 */
	private static final int[] CLIENT_LOCK = new int[0];

	/**
	 * Listens for connections on the range of ports 7191 to 7290, for one
	 * second at a time, and passes on to ClientThread spawned to interact
	 * with the client.
	 */
	public void run() {

		/* Try to bind to the first free port in the range of 7191 to 7290.
		 */
		int port = 7191;
		ServerSocket serverSocket = null;
		Exception caught = null;
		// Tries ports 7191 through 7290 in order and keeps the first that binds; only the last
		// failure is reported.
		while( serverSocket == null && port < 7291) {
			try {
				serverSocket = new ServerSocket( port);
				// Accept waits at most one second, so the loop rechecks the stop flag at least
				// that often.
				serverSocket.setSoTimeout( 1000);
			}
			catch( Exception e) {
				caught = e;
				port++;
			}
		}	// while one port(ever)
		if( serverSocket == null) {
			LOG.error( "could not bind server socket", caught);
			parent.noServerSocket( this, caught);
			return;
		}

		/* Port binding OK, now enter the normal operation loop
		 */
		while( !stopRequest) {
			try {
				Socket clientSocket = serverSocket.accept();
				// Closing the previous handler and installing the new one under the lock keeps at
				// most one client served.
				synchronized( CLIENT_LOCK) {
					// only one client is served at a time

					if( clientServed != null)
						clientServed.close();
					clientServed = new ClientThread( this, clientSocket);
					LOG.debug( "got client connection, handler: " + clientServed);
					clientServed.start();
				}
			}
			catch( InterruptedIOException e) {
				;
			}
			catch( Exception e) {
				LOG.error( "error while accepting client connection", e);
			}
		}	// while normal run(ever)
		try { serverSocket.close(); } catch( Exception e) {}
		synchronized( CLIENT_LOCK) {
			if( clientServed != null)
				clientServed.close();
		}
	}	// run
	/**
	 * Called by client threads upon termination.
	 */
	public void clientClosed( ClientThread client) {
		synchronized( CLIENT_LOCK) {
			LOG.debug( "client connection closed, handler: " + client);
			// A handler replaced by a newer client may report closing later; only the current one
			// clears the field.
			if( client == clientServed)
				clientServed = null;
		}
	}
	/**
	 * Asks the thread to stop.
	 */
	public void pleaseStop() {
		// No interrupt is sent; the flag is noticed once the pending accept times out, within
		// about a second.
		stopRequest = true;
	}

	/**
	 * Create a connection acceptor thread.
	 */
	public ConnectionAcceptor( XParent aparent) {
		super( "ConnectionAcceptor");
		parent = aparent;
	}
	
	public static interface XParent {
		void noServerSocket( ConnectionAcceptor cacc, Exception e);
	}	// interface XParent

}	// ConnectionAcceptor
