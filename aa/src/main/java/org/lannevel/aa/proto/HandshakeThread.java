/*
 * Runs a background loop that posts a fresh Handshake through LiquidServer and, acting as the
 * ReplyInterpreter, applies the parsed reply. Limits and account lists are written into the Config
 * address book, while news and expiry are passed to the Swing event thread. After each attempt the
 * next contact is set one day ahead on success or five minutes ahead on failure, and the thread
 * then waits on its own monitor. sendNow and pleaseStop wake that wait early, and nextContact is
 * only written under this object's lock.
 */
package org.lannevel.aa.proto;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Category;
import org.lannevel.aa.config.AddressBook;
import org.lannevel.aa.config.Config;
import org.lannevel.aa.error.ErrorMonitor;

public class HandshakeThread extends Thread implements ReplyInterpreter
{
	private static final Category LOG = Category.getInstance(HandshakeThread.class);

	private static final ResourceBundle res = ResourceBundle.getBundle("aa_bundle");

	/**
	 * Fired on the event thread with the command "expire" when a reply reports expiry.
	 */
	private ActionListener expirationAction;

	private boolean stopRequested;

	private boolean serverDown;

	/**
	 * The last news text shown; the same text is not shown again while this thread object lives.
	 */
	private String lastNews;

	/**
	 * The absolute time, in milliseconds, of the next handshake.
	 */
	private long nextContact;

	private ErrorMonitor errMon;

	/**
	 * The flag is set before interrupt, so once the wait ends the loop conditions see the stop
	 * request.
	 */
	public void pleaseStop()
	{
		stopRequested = true;
		interrupt();
	}

	public void processExpiration(boolean expired)
	{
		if (expired)
		{
			// This method runs on the handshake thread, so the listener call is handed to the
			// Swing event thread.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					expirationAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "expire"));
				}
			});
		}
	}

	public void processMaxNoContactTime(long maxNoContactTime)
	{
		Config.instance().getAddressBook().setMaxNoContactTime(maxNoContactTime);
	}

	public void processNews(final String news)
	{
		// The first news is always shown; later news is shown only when its text differs from the
		// previous one.
		if (lastNews == null || !news.equals(lastNews))
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					JOptionPane.showMessageDialog(
							null,
							news,
							res.getString("HandshakeThread.newsDialogTitle"),
							JOptionPane.INFORMATION_MESSAGE);
				}
			});

			// This is recorded as soon as the dialog is scheduled, so a repeat in the next reply
			// is suppressed even while the dialog is still open.
			lastNews = news;
		}
	}

	public void processRegAccounts(String[] regAccounts)
	{
		Config.instance().getAddressBook().setRegAccounts(regAccounts);
	}

	public void processRegInfo(int maxUdays, int maxMsgs)
	{
		AddressBook ab = Config.instance().getAddressBook();
		ab.setRegLimits(maxUdays, maxMsgs);
		// The stored account list is cleared whenever unregistered limits arrive.
		ab.setRegAccounts(null);
	}

	public void processServerDown()
	{
	}

	public void replyEnd()
	{
	}

	public void replyStart()
	{
	}

	public void run()
	{
		LiquidServer ls = new LiquidServer();
		long recalcInt;
		// All intervals are in milliseconds (1 minute, 5 minutes, 30 minutes, 24 hours). recalcInt
		// only bounds each wait, so the clock is checked again at least that often.
		long retryInt = 60 * 1000;
		long fastInt = 5 * 60 * 1000;
		long normalInt = 30 * 60 * 1000;
		long longInt = 24 * 60 * 60 * 1000; //once per day

		// Computed once, when the thread starts. E.g. with now at 10,000,000 and a max no-contact
		// time of 3,600,000, any last contact before 6,400,000 counts as too old; later replies do
		// not move this cutoff.
		long maxNoContact = System.currentTimeMillis() - Config.instance().getAddressBook().getMaxNoContactTime();
		while (!stopRequested)
		{
			serverDown = false;

			try
			{
				LOG.debug("Sending SA handshake");
				// Any exception, including ServerUnavailableException for a non-ok status or a bad
				// reply, counts as the server being down.
				ls.sendHandshake(new Handshake(), this);
			}
			catch (Exception ex)
			{
				LOG.warn("Could not connect to Liquid", ex);
				serverDown = true;
			}

			long now = System.currentTimeMillis();

			//calculate the time of the next contact
			if (!serverDown)
			{
				synchronized (this)
				{
					nextContact = now + longInt;
				}

				recalcInt = normalInt;

				//save last successful contact date
				Properties props = Config.instance().getPropsClone();
				// The change is made on a copy of the properties, and the copy is then handed back
				// through Config.init.
				props.put("li.lastContact", String.valueOf(now));
				Config.init(props);
			}
			else
			{
				synchronized (this)
				{
					nextContact = now + fastInt;
				}

				recalcInt = retryInt;

				//if max no-contact period expired then reset the registration
				//info, but only if the POP3 account changed since the last contact
				if ((Config.instance().getLastContact() < maxNoContact) && (Config.instance().getLastPOP3Change() > Config.instance().getLastContact()))
				{
					Config.instance().getAddressBook().setRegAccounts(null);
				}
			}

			synchronized (this)
			{
				// wait can return on timeout, notify or interrupt, so the loop checks the clock
				// again each time and exits once nextContact has passed or a stop is requested.
				while (!stopRequested && System.currentTimeMillis() < nextContact)
				{
					try
					{
						// An interrupt only ends this wait; the loop condition decides whether to
						// stop.
						wait(recalcInt);
					}
					catch (InterruptedException ex)
					{
					}
				}
			}
		}
	}

	/**
	 * Sets nextContact to now and wakes run. If run is in the middle of a handshake, it overwrites
	 * nextContact afterwards and this request has no effect.
	 */
	public void sendNow()
	{
		synchronized (this)
		{
			nextContact = System.currentTimeMillis();
			notifyAll();
		}
	}

	public HandshakeThread(ActionListener al, ErrorMonitor em)
	{
		expirationAction = al;
		errMon = em;
	}
}
