/*
 * Builds a snapshot of client state when constructed, reading from the shared Config singleton and
 * from JVM system properties, and renders it as a small XML hello document. LiquidServer posts
 * that document to the handshake server. The values are inserted into the XML exactly as Config
 * and the JVM return them.
 */
package org.lannevel.aa.proto;

import org.lannevel.aa.config.Config;

public class Handshake
{
	private String version;

	private String osName;

	private String osVersion;

	private String jvmVendor;

	private String jvmVersion;

	private long lastContact;

	private int totalMsgs;

	private int usageDays;

	/**
	 * The POP3 server, the POP3 user and the hashCode of the user e-mail address, joined by
	 * commas, e.g. mail.host,jdoe,-1234567.
	 */
	private String idHash;

	public String toXML()
	{
		StringBuffer ret = new StringBuffer();
		// The XML declares ISO-8859-1 encoding, and every element line ends in CRLF.
		ret.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n");
		ret.append("<sa-hello>\r\n");
		ret.append("<version>").append(version).append("</version>\r\n");
		ret.append("<id>").append(idHash).append("</id>\r\n");
		ret.append("<os><name>").append(osName).append("</name><version>").append(osVersion).append("</version></os>\r\n");
		ret.append("<jvm><vendor>").append(jvmVendor).append("</vendor><version>").append(jvmVersion).append("</version></jvm>\r\n");
		ret.append("<tstamp>").append(lastContact).append("</tstamp>\r\n");
		ret.append("<udays>").append(usageDays).append("</udays>\r\n");
		ret.append("<msgs>").append(totalMsgs).append("</msgs>\r\n");
		ret.append("</sa-hello>");
		return ret.toString();
	}

	public Handshake()
	{
		// Every field is read once here, so a Handshake shows the state at the moment it is built;
		// HandshakeThread builds a new one for each attempt.
		Config cfg = Config.instance();

		//user credentials hash
		idHash = new StringBuffer()
				.append(cfg.getPOP3Account().getServer()).append(",")
				.append(cfg.getPOP3Account().getUser()).append(",")
				.append(cfg.getUserEmail().hashCode())
				.toString();

		lastContact = cfg.getLastContact();
		version = cfg.getVersion();
		osName = System.getProperty("os.name");
		osVersion = System.getProperty("os.version");
		jvmVendor = System.getProperty("java.vendor");
		jvmVersion = System.getProperty("java.version");
		usageDays = cfg.getAddressBook().getUsageDays();
		totalMsgs = cfg.getAddressBook().getTotalMsgCounter();
	}
}
