package org.lannevel.aa.daemon;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.Category;
import org.lannevel.aa.config.Config;
import org.lannevel.aa.config.ConfigChangeListener;
import org.lannevel.aa.error.ErrorEvent;
import org.lannevel.aa.error.ErrorMonitor;
import org.lannevel.aa.player.AudioPlayer;

/**
 * Background thread that periodically checks the POP3 mailbox and hands new
 * messages to the MaildropProcessor.
 */
public class Assistant extends Thread implements ConfigChangeListener {

	private static final Category LOG = Category.getInstance(Assistant.class
			.getName());

	private Config config;

	private boolean stopRequest;
	private Exception fatalError;

	private MailboxHistory mboxHistory;

	private MaildropProcessor processor;

	/* it's being set only while a loginCheck is needed */
	private POP3Check.Listener loginCheckListener;
	private boolean loginCheckFailed;
	private boolean loginCheckInProgress;

	/* true right after program start or config change */
	private boolean firstCheck;

	/* number of POP3 checks failed in a row */
	private int failedPop3Checks;

	/*
	 * when new msgs are found, the minimum interval between POP3 checks is
	 * shortened for a while
	 */
	private boolean speedUpChecks;
	private long speedUpChecksUntil;

	/* the POP3 check currently running, null if none */
	private POP3Check pop3Check;

	private boolean checkOnline = true;

	/* error handler */
	private ErrorMonitor errMon;

	private long MAX_OVERSLEEP = 10000;

	public Assistant(ErrorMonitor errMon, File mailbox,
			AudioPlayer simpleAudioPlayer) throws IOException {
		super("Assistant");
		try {
			this.mboxHistory = new MailboxHistoryImpl(mailbox);
		} catch (Exception s) {
			// unreadable history file: start over with an empty one
			try {
				mailbox.delete();
				new FileWriter(mailbox).close();
				this.mboxHistory = new MailboxHistoryImpl(mailbox);
			} catch (Exception e1) {
				throw new IOException("can't recreate " + mailbox + ": " + e1);
			}
		}

		this.firstCheck = true;

		this.errMon = errMon;
		this.processor = new MaildropProcessor(simpleAudioPlayer);
	}

	public void configChanged(Config oldConfig, Config newConfig) {
		LOG.debug("configChanged");
		oldConfig.removeChangeListener(this);
		newConfig.addChangeListener(this);
		// firstCheck is reset only when the new config never speaks.
		if (newConfig.getOperatingMode() == Config.MODE_SPEAK_NEVER)
			firstCheck = true;
		this.config = newConfig;
		// Wakes the thread from its sleep so the new config takes effect at once; a change made on
		// this thread itself has no sleep to cut short.
		if (Thread.currentThread() != this)
			interrupt();
	}

	public synchronized void cancelLoginCheck() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("cancelLoginCheck");
			LOG.debug("loginCheckInProgress == " + loginCheckInProgress);
			LOG.debug("isInterrupted == " + isInterrupted());
		}
		// Acts only while a login check runs and no interrupt is already pending.
		if (loginCheckInProgress && !isInterrupted()) {
			// mark the login check as failed
			loginCheckFailed = true;
			// in order to break the POP3Check.justLogin() as soon as possible
			if (pop3Check != null)
				pop3Check.cancel(); // this don't break it immediately
			interrupt(); // this breaks it immediately
		}
	}

	public synchronized void doLoginCheck(POP3Check.Listener listener) {
		if (LOG.isDebugEnabled())
			LOG.debug("doLoginCheck");
		// Interrupts only for the first request to wake the sleeping loop. Later calls just
		// replace the listener.
		if (loginCheckInProgress == false) {
			interrupt();
		}
		this.loginCheckInProgress = true;
		this.loginCheckListener = listener;
	}

	public Exception getFatalError() {
		return fatalError;
	}

	public synchronized void pleaseStop() {
		stopRequest = true;
		if (pop3Check != null)
			pop3Check.cancel();
		interrupt();
	}

	public void run() {
		try {
			config = Config.instance();
			config.addChangeListener(this);
			boolean online = false;
			while (!stopRequest) {
				// Blocks until the network is reported online or a stop is requested.
				while (checkOnline && !stopRequest) {
					try {
						online = doOnlineCheck();
						if (online)
							checkOnline = false;
					} catch (InterruptedException e) {
					}
				}
				if (stopRequest)
					break; // while(!stopRequest)

				if (online) {
					if (loginCheckListener == null) {
						// Regular checks stay off after a failed login check until a later login
						// check succeeds, and also in the never-speak mode or without a user name.
						if (!loginCheckFailed
								&& config.getOperatingMode() != Config.MODE_SPEAK_NEVER
								&& config.getPOP3Account().getUser().length() > 0) {
							doCheck();
						}
					} else if (config.getPOP3Account().getUser().length() > 0) {
						_doLoginCheck(loginCheckListener);
					} else {
						LOG.debug("Username is empty:"
								+ config.getPOP3Account().getUser());
					}
				}
				if (stopRequest)
					break; // while(!stopRequest)
				try {
					// Sleep is skipped, looping at once, while a login check is pending or while
					// the first check has failed fewer than 3 times, provided a user is set and we
					// are online.
					if ((loginCheckListener == null && !firstCheck)
							|| (loginCheckListener == null && failedPop3Checks >= 3)
							|| config.getPOP3Account().getUser().trim().length() == 0 || !online) {
						int checkIntervalInMillis = config.getPOP3Account()
								.getCheckInterval();
						// The configured interval has a floor of 30 s, or 20 s during speed-up.
						// For example, 10000 ms becomes 30000 or 20000. Speed-up ends only at a
						// sleep after the deadline.
						if (!speedUpChecks)
							checkIntervalInMillis = Math.max(
									checkIntervalInMillis, 30 * 1000);
						else {
							checkIntervalInMillis = Math.max(
									checkIntervalInMillis, 20 * 1000);
							if (System.currentTimeMillis() > speedUpChecksUntil)
								speedUpChecks = false;
						}
						if (LOG.isDebugEnabled())
							LOG
									.debug("Assistant entering sleep for ms: "
											+ checkIntervalInMillis);
						Thread.sleep(checkIntervalInMillis);
					}
				} catch (InterruptedException e) {
					LOG.debug("Assistant sleep interrupted");
				}
			} // while(!stopRequest)
			LOG.debug("Assistant thread stopping");
			mboxHistory.close();
		} catch (Exception e) {
			LOG.error("fatal error", e);
			fatalError = e;
		}
	}

	private void doCheck() {
		LOG.debug("doCheck started");
		synchronized (this) {
			// Set under the lock so that pleaseStop and cancelLoginCheck, running on other
			// threads, can cancel it.
			pop3Check = new POP3Check(mboxHistory, config.getPOP3Account());
		}
		try {
			MimeMessage newMsgs[] = pop3Check.getNewMessages();
			failedPop3Checks = 0;
			clearErrors();
			synchronized (this) {
				pop3Check = null;
			}
			if (newMsgs.length > 0) {
				int processed = processor.process(newMsgs, mboxHistory, config,
						firstCheck);
				// New processed messages give 5 minutes (300000 ms) of shorter check intervals.
				if (processed > 0) {
					speedUpChecks = true;
					speedUpChecksUntil = System.currentTimeMillis()
							+ (5 * 60 * 1000);
				}
			}
			// Not reached on failure or interrupt, so the first check is retried.
			firstCheck = false;
		} catch (InterruptedException e) {
		} catch (POP3CheckException e) {
			handlePOP3CheckException(e, false);
			failedPop3Checks++;
			LOG.error("POP3 check failed", e);
		} finally {
			synchronized (this) {
				pop3Check = null;
			}
		}
	}

	private void _doLoginCheck(POP3Check.Listener listener) {
		LOG.debug("_doLoginCheck started");
		// Clears the interrupt raised by doLoginCheck; otherwise justLogin would be interrupted
		// immediately.
		Thread.interrupted(); // clear a pending interrupt
		synchronized (this) {
			this.loginCheckListener = null;
			this.loginCheckFailed = false;
			this.pop3Check = new POP3Check(mboxHistory, config
					.getPOP3Account());
			this.pop3Check.setListener(listener);
		}
		try {
			pop3Check.justLogin();
			LOG.debug("_doLoginCheck finished: success");
			clearErrors();
		} catch (InterruptedException ee) {
			LOG.debug("_doLoginCheck finished: interrupted");
			loginCheckFailed = true;
		} catch (POP3CheckException e) {
			handlePOP3CheckException(e, true);
			LOG.error("_doLoginCheck finished & failed!", e);
			loginCheckFailed = true;
		} finally {
			synchronized (this) {
				this.loginCheckInProgress = false;
				this.pop3Check = null;
			}
		}
	}

	private void clearErrors() {
		// once any error is pending, clear every error kind this thread reports
		if (errMon.getErrors().size() > 0) {
			errMon.fireErrorCleared(new ErrorEvent(this, null,
					ErrorEvent.OFFLINE, true));
			errMon.fireErrorCleared(new ErrorEvent(this, null,
					ErrorEvent.CANT_CONNECT_POP, true));
			errMon.fireErrorCleared(new ErrorEvent(this, null,
					ErrorEvent.INVALID_ACCT, true));
			errMon.fireErrorCleared(new ErrorEvent(this, null,
					ErrorEvent.COMM_ERROR, true));
		}
	}

	private boolean doOnlineCheck() throws InterruptedException {
		LOG.debug("doOnlineCheck started");
		boolean online = OnlineCheck.instance().isOnline();
		ErrorEvent ev;
		if (!online) {
			ev = new ErrorEvent(this, null, ErrorEvent.OFFLINE, true);
			errMon.fireErrorOccured(ev);
		} else {
			ev = new ErrorEvent(this, null, ErrorEvent.OFFLINE, false);
			errMon.fireErrorCleared(ev);
		}
		LOG.debug("doOnlineCheck finished, online = " + online);
		return online;
	}

	private void handlePOP3CheckException(POP3CheckException e,
			boolean isInteractive) {
		int errorCode = -1;
		// Every case except a wrong user or password forces a new online check. NoRouteToHost sets
		// no error code, so no error event is sent.
		if (e instanceof POP3DownException
				|| e.getWrapped() instanceof InterruptedIOException) {
			errorCode = ErrorEvent.CANT_CONNECT_POP;
			checkOnline = true;
		} else if (e instanceof WrongUserException
				|| e instanceof WrongPassException) {
			errorCode = ErrorEvent.INVALID_ACCT;
		} else if (e.getWrapped() instanceof NoRouteToHostException) {
			checkOnline = true;
		} else if (e.getWrapped() instanceof ConnectException) {
			errorCode = ErrorEvent.CANT_CONNECT_POP;
			checkOnline = true;
		} else if (e.getWrapped() instanceof UnknownHostException) {
			errorCode = ErrorEvent.CANT_CONNECT_POP;
			checkOnline = true;
		} else {
			checkOnline = true;
			errorCode = ErrorEvent.COMM_ERROR;
		}

		boolean online = true;
		if (checkOnline) {
			// Blocks this thread until online or stopped; interrupts are ignored.
			while (checkOnline && !stopRequest) {
				try {
					online = doOnlineCheck();
					if (online)
						checkOnline = false;
				} catch (InterruptedException ee) {
				}
			}
		}
		// Only reported while online; being offline is reported by doOnlineCheck as OFFLINE.
		if (errorCode != -1 && online) {
			ErrorEvent ev = new ErrorEvent(this, e, errorCode, true);
			if (isInteractive)
				ev.setInteractive();
			errMon.fireErrorOccured(ev);
		}
		LOG.debug("handlePOP3CheckException for " + e
				+ " finished, checkOnline = " + checkOnline);
	}

}
