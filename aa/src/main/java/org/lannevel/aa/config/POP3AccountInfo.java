/*
 * Holds one POP3 mailbox's connection settings, which Config.load builds from the POP3.* and
 * check.interval properties. The constructor hands each string and a positivity test on each
 * number to Assertions.ssert before storing them.
 */
package org.lannevel.aa.config;

import org.lannevel.aa.util.Assertions;

public class POP3AccountInfo {

    private String server;
    private int serverPort;
    /**
     * Milliseconds: Config passes POP3.timeout times 1000, so the default of 60 becomes 60000.
     */
    private int timeout;
    /**
     * Also milliseconds; the default check.interval of 8 becomes 8000.
     */
    private int checkInterval;
    private String user;
    private String pass;
    private String protocol;
    
    public int getCheckInterval() {
        return checkInterval;
    }

    public String getPass() {
        return pass;
    }

    public String getServer() {
        return server;
    }

    public int getServerPort() {
        return serverPort;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getUser() {
        return user;
    }

    public String getProtocol() {
		return protocol;
	}

	/**
	 * Protocol is the only field that can change after construction; the default config sets
	 * "none".
	 */
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public POP3AccountInfo(String server,
        int serverPort,
        String user,
        String password,
        int timeout,
        int checkInterval,
        String protocol) {
        Assertions.ssert(server);
        // The default config supplies port "110", which passes this check.
        Assertions.ssert(serverPort > 0);
        Assertions.ssert(user);
        Assertions.ssert(password);
        // The value arrives already scaled, so a POP3.timeout of 0 gives 0 * 1000 = 0 and fails
        // here.
        Assertions.ssert(timeout > 0);
        Assertions.ssert(checkInterval > 0);
       
        Assertions.ssert(protocol);
        this.server = server;
        this.serverPort = serverPort;
        this.user = user;
        // Receives POP3.password as Config holds it, after Config.init has passed the stored value
        // through EventHandler.mouseReleased.
        this.pass = password;
        this.timeout = timeout;
        this.checkInterval = checkInterval;
        this.protocol = protocol;
    }

}
