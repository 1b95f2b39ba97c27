/*
 * Performs one handshake exchange. It posts the Handshake XML over HTTP, reads the whole reply
 * into a string, parses it into a MinMLDoc, and reads fixed /sa-hello paths to drive the given
 * ReplyInterpreter between replyStart and replyEnd. A non-ok status or an unparsable reply becomes
 * ServerUnavailableException, and I/O errors pass through to the caller.
 */
package org.lannevel.aa.proto;

import com.calreren.http.KeepAliveSocketPool;
import com.calreren.minml.MinMLDoc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Vector;

import org.apache.log4j.Category;
import org.lannevel.aa.util.Assertions;
import org.xml.sax.SAXException;

public class LiquidServer
{
	private static final Category LOG = Category.getInstance(LiquidServer.class);

	/**
	 * Handshake protocol implementation.
	 * @param hs handshake to send
	 * @param ri reply interpreter
	 * @throws ServerUnavailableException
	 */
	public void sendHandshake(Handshake hs, ReplyInterpreter ri) throws ServerUnavailableException, InterruptedException, IOException
	{
		Assertions.ssert(hs);
		Assertions.ssert(ri);

		// The URL can be overridden for the whole JVM with -Daa.serverURL.
		String serverUrl = System.getProperty("aa.serverURL", "http://handshake.example/sa_svr/servlet/handshake");

		KeepAliveSocketPool http = null;
		BufferedReader inRd = null;
		StringWriter replyStrW = null;
		try
		{
			// A new pool is created for each call and closed in finally, so nothing is kept
			// between handshakes.
			http = new KeepAliveSocketPool(1);

			replyStrW = new StringWriter();
			PrintWriter replyPrW = new PrintWriter(replyStrW);

			String postStr = hs.toXML();
			if (LOG.isDebugEnabled())
			{
				LOG.debug(new StringBuffer("Posting handshake to: ").append(serverUrl).toString());
				LOG.debug(new StringBuffer().append("Handshake content = {").append(postStr).append("}").toString());
			}

			URL url = new URL(serverUrl);
			InputStream is = http.doPost(url, postStr);
			inRd = new BufferedReader(new InputStreamReader(is));
			String line;
			// readLine drops line terminators and println adds the platform separator, so the
			// buffered reply can differ from the wire in line endings only.
			while ((line = inRd.readLine()) != null)
			{
				replyPrW.println(line);
			}

			//wrap up
			if (LOG.isDebugEnabled())
			{
				LOG.debug(new StringBuffer().append("Handshake reply = {").append(replyStrW).append("}").toString());
			}

			//parse the reply into a MinMLDoc & process it
			processHandshakeReply(new MinMLDoc(new StringReader(replyStrW.toString())), ri);
		}
		catch (SAXException ex)
		{
			// Only SAXException is converted here; IOException and runtime errors pass through
			// unchanged, and the finally block still closes the reader and the pool.
			LOG.error(new StringBuffer().append("Invalid server reply: {").append(replyStrW).append("}").toString(), ex);
			throw new ServerUnavailableException(ex);
		}
		finally
		{
			//close all resources
			if (inRd != null)
			{
				inRd.close();
			}

			if (http != null)
			{
				http.close();
			}
		}

	}

	/**
	 * @param doc reply xml doc (predigested by a parser)
	 * @param ri business rules interpreter
	 */
	private void processHandshakeReply(MinMLDoc doc, ReplyInterpreter ri) throws ServerUnavailableException
	{
		//sa-hello xpath helper
		String XP_SAHELLO = "/sa-hello";

		//flag the starting of the reply processing
		ri.replyStart();

		try
		{
			// A missing status element reads as null and also fails this check. processServerDown
			// runs before the throw, and replyEnd still runs from finally.
			if (!"ok".equals(doc.get(XP_SAHELLO + "/status")))
			{
				ri.processServerDown();
				throw new ServerUnavailableException();
			}
			else
			{
				// Limits are read only for an unregistered user whose reply has a reg element; a
				// missing or non-numeric max-udays or max-msgs throws NumberFormatException.
				boolean isRegistered = "true".equals(doc.get(XP_SAHELLO + "/registered"));
				if (!isRegistered && (doc.get(XP_SAHELLO + "/reg") != null))
				{
					int maxUdays = Integer.parseInt(doc.get(XP_SAHELLO + "/reg/max-udays"));
					int maxMsgs = Integer.parseInt(doc.get(XP_SAHELLO + "/reg/max-msgs"));
					ri.processRegInfo(maxUdays, maxMsgs);
				}

				// Every ok reply must carry max-no-contact, because Long.parseLong throws
				// NumberFormatException when it is absent.
				long noContactTime = Long.parseLong(doc.get(XP_SAHELLO + "/max-no-contact"));
				ri.processMaxNoContactTime(noContactTime);

				//if registered send accounts to interpreter
				if (isRegistered)
				{
					Vector list = new Vector();
					// Accounts are numbered acct.1, acct.2 and so on. Reading stops at the first
					// missing index, so a gap hides later entries, and an empty array is passed
					// when acct.1 is absent.
					int accIdx = 1;
					while (true)
					{
						String acc = doc.get(new StringBuffer().append(XP_SAHELLO).append("/reg/acct.").append(accIdx).toString());
						if (acc == null)
						{
							break;
						}
						else
						{
							list.addElement(acc);
						}

						accIdx++;
					}

					//post to interpreter
					String[] regAccounts = new String[list.size()];
					for (int i = 0; i < regAccounts.length; i++)
					{
						regAccounts[i] = (String) list.elementAt(i);
					}
					ri.processRegAccounts(regAccounts);
				}

				String news = doc.get(XP_SAHELLO + "/news");
				if (news != null)
				{
					ri.processNews(news);
				}

				// Called on every ok reply, with false unless the element text is exactly true.
				boolean expired = "true".equals(doc.get(XP_SAHELLO + "/expired"));
				ri.processExpiration(expired);
			}
		}
		catch (RuntimeException ex)
		{
			// Runtime errors, such as the number parsing above, are logged with the document and
			// rethrown; HandshakeThread treats them as a failed contact.
			LOG.error(new StringBuffer().append("Error while processing reply={").append(doc).append("}").toString(), ex);

			throw ex;
		}
		finally
		{
			//flag the ending of the reply processing
			ri.replyEnd();
		}
	}

	public LiquidServer()
	{
		// These JVM-wide properties are set again each time a LiquidServer is built, and they
		// affect every other reader of these properties in the process.
		System.getProperties().put("com.calreren.http.useTimingOutSocket", "true");
		System.getProperties().put("http.timeout", "60");
	}
}
