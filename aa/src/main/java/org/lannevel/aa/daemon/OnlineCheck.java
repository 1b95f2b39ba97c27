package org.lannevel.aa.daemon;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Checks the online status by connecting to well-known sites (or to the
 * configured HTTP proxy).<p>
 * <code>OnlineCheck.instance().isOnline()</code> performs the check.
 */
public class OnlineCheck {

	private String[] sites;	// site:port
	
	/**
	 * Index-aligned with sites; a null site never gets a checker.
	 */
	private CheckThread[] checkers = new CheckThread[ 2];

	private static OnlineCheck instance;
	
	public static void main( String[] args) throws Exception {
		// A DNS cache TTL of 0 makes each check look the host up again.
		System.getProperties().put( "sun.net.inetaddr.ttl", "0");
		for(;;) {
			System.out.println( "Checking online status..");
			System.out.println( "Are we online? " + OnlineCheck.instance().isOnline());
			try { Thread.sleep( 2000L); } catch( Exception e) {}
		}
	}	// main
	
	private String getProxyOr( String defaultProxy) {
		String proxy = System.getProperty( "http.proxyHost");
		int port = 80;
		if( proxy == null || proxy.trim().length() == 0)
			proxy = defaultProxy;
		else
			try {
				// A missing or non-numeric http.proxyPort keeps port 80.
				port = Integer.parseInt( System.getProperty( "http.proxyPort"));
			} catch( NumberFormatException e) {
			}	// use default port
		return proxy + ":" + port;
	}	// getProxyOr
	
	/**
	 * Sites are fixed when the instance is first built; later proxy property changes are not seen.
	 */
	public static synchronized OnlineCheck instance() {
		if( instance == null)
			instance = new OnlineCheck();
		return instance;
	}


	/**
	 * Tells if at least one of the check sites can be reached.
	 * Starts a check thread for each site that has no check running, then
	 * waits until one thread reports its site reachable or all threads
	 * have completed.
	 * 
	 * @return <code>true</code> if some check site was reached
	 * @throws InterruptedException
	 */
	public boolean isOnline()  throws InterruptedException {
		synchronized( this) {
			for( int i = 0; i < checkers.length; i++) {
				CheckThread curr = checkers[ i];
				// A check still running is left alone, so each site has at most one thread even if
				// connects hang.
				if( curr == null || curr.isComplete())
					if( sites[ i] != null) {
						curr = new CheckThread( this, sites[ i]);
						checkers[ i] = curr;
						curr.start();
					}
			}	// for each site

			/*
			 * There is one thread per site; we wait for at least one to
			 *   find the Internet online, or for all to complete.
			 */
			boolean allAreDead = false;
			while( !allAreDead) {
				allAreDead = true;
				for( int i = 0; i < checkers.length; i++) {
					CheckThread curr = checkers[ i];
					if( curr != null) {
						if( curr.isOnline())
							return true;	// don't wait for completion
						if( !curr.isComplete())
							allAreDead = false;
					}
				}	// for each checker
				// wait releases the monitor so check threads can post notifyAll; the one-second
				// limit re-polls anyway.
				wait( 1000L);
			}	// while not all dead
			return false;
		}	// synchronized since any of the CheckThreads can satisfy the conditions
	}	// isOnline
	private OnlineCheck() {
		sites = new String[ 2];
		sites[ 0] = getProxyOr( "www.google.com");
		// With a proxy set only the proxy is checked; sites[1] stays null.
		if( System.getProperty( "http.proxyHost") == null
			|| System.getProperty( "http.proxyHost").trim().length() == 0)
			sites[ 1] = "www.yahoo.com:80";
	}

	/**
	 * One instance of this class runs one test to find if one host is
	 * reachable at one TCP port. The connect gives up at the check's
	 * deadline, 20 seconds after the start.
	 */
	private static class CheckThread	extends Thread {
		private final OnlineCheck outer;
		private String host;
		private int port;
		private long checkTimeout;
		/** Set to false every time the thread is started. */
		private boolean checkComplete;
		private boolean online;
		public void run() {
			try {
				InetAddress addr = InetAddress.getByName( host);
				Socket s = new Socket();
				s.connect( new InetSocketAddress( addr, port),
					(int) Math.max( 1L, checkTimeout - System.currentTimeMillis()));
				s.close();
				synchronized( this) {
					checkComplete = true;
					online = true;
				}
				// Notified after the result is stored, so a woken isOnline reads it.
				synchronized( outer) {
					outer.notifyAll();
				}
			} catch( Exception e) {
				synchronized( this) {
					checkComplete = true;
					online = false;
				}
				synchronized( outer) {
					outer.notifyAll();
				}
			}
		}	// run
		public void start() {
			checkTimeout = System.currentTimeMillis() + 20000L;
			checkComplete = false;
			super.start();
		}	// start
		private synchronized boolean isComplete() {
			return checkComplete;
		}	// isComplete
		private synchronized boolean isOnline() {
			return online;
		}
		public CheckThread( OnlineCheck aouter, String sitePort) {
			super( "OnlineCheck.CheckThread/" + sitePort);
			outer = aouter;
			int ci = sitePort.indexOf( ':');
			// sitePort must contain ':'; without it substring throws and no checker is built.
			host = sitePort.substring( 0, ci);
			port = Integer.parseInt( sitePort.substring( ci + 1));
		}
	}	// CheckThread class
}	// OnlineCheck class
