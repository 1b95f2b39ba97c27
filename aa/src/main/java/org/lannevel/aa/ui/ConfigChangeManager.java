package org.lannevel.aa.ui;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.mail.internet.MimeMessage;
import javax.swing.SwingUtilities;

import org.apache.log4j.Category;
import org.lannevel.aa.config.Config;
import org.lannevel.aa.config.POP3AccountInfo;
import org.lannevel.aa.daemon.Assistant;
import org.lannevel.aa.daemon.POP3Check;
import org.lannevel.aa.daemon.POP3CheckException;
import org.lannevel.aa.daemon.POP3InfoDownload;
import org.lannevel.aa.error.ErrorMonitor;
import org.lannevel.aa.proto.HandshakeThread;
import org.lannevel.aa.util.Assertions;

/**
 * Coordinates downloading and validating POP3 settings.
 *
 * About the locking:
 *
 * - downloadSettings() locks "this" at first, starts a POP3InfoDownload and
 *   displays the "please wait" dialog. When the POP3 download thread notifies
 *   us, we lock the manager object again.
 *   When we cancel the POP3InfoDownload using the cancel button, the code
 *   executes in the AWT thread.
 *
 * - validateSettings() is called either by downloadSettings() (from the
 *   download thread, while holding the lock) or from the AWT thread.
 *   The POP3 check can be cancelled using the "waitDialog" button,
 *   which executes in AWT (see above).
 *
 * - the wait dialog is guarded by its own lock, WAIT_DIALOG_LOCK.
 */
public class ConfigChangeManager {

  private final static Category LOG = Category.getInstance(ConfigChangeManager.class.getName());
  
  // no activity
  private static final int IDLE = 0;
  // downloading the POP3 settings
  private static final int DOWNLOADING = 1;
  // checking if we can login to the POP3 account
  private static final int CHECKING = 2;
  
  // monitoring/publishing of errors
  private ErrorMonitor errMon;
  // performs the POP3 login check
  private Assistant daemon;
  // if != null, currently downloading POP3 info. this != null =>
  // state == DOWNLOADING
  private POP3InfoDownload currentDownload;

  private WaitDialog waitDialog;
  
  /**
   * Empty array used only as a monitor, separate from this, so showing and hiding the dialog never
   * needs the manager lock.
   */
  private final int[] WAIT_DIALOG_LOCK = new int[] { };
  /**
   * Creation time of the current dialog; hideWaitDialog(true) measures its one-second minimum from
   * here.
   */
  private long showWaitDialogTime;

  // check during downloadSettings() if the info dl was ok
  private boolean infoDlOk;
  
  // the object which gets informed if the config change 
  // finishes
  Listener listener;
  
  private HandshakeThread handshake;

  /**
   * A single listener instance, attached to each new wait dialog.
   */
  private final ActionListener cancelListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      cancel();
    }
  };

  // the current activity
  private int state;
 
  /**
   * Contacts a server, downloads the POP3/LI account info and hands
   * this off to validateSettings().<p>
   *
   * Must be called from the AWT thread; it shows the wait dialog
   * until the download and check have finished or were cancelled.
   *
   * @param username name of the user
   * @param email email address of the user to download account settings for
   * @return true if valid account settings were downloaded, false otherwise
   */
  public boolean downloadSettings(String username, String email) {
    LOG.debug("downloadSettings.lock");
    synchronized (this) {
      LOG.debug("downloadSettings.locked");
      // Only one download or check at a time; calling again while busy fails the assertion.
      Assertions.ssert(SwingUtilities.isEventDispatchThread());
      Assertions.ssert(state == IDLE);
      infoDlOk = false;
      currentDownload = new POP3InfoDownload(username, email, new SettingsDownloadListener(), errMon);
      state = DOWNLOADING;
      LOG.debug("Starting POP3 settings download");
      // Started inside the lock, so the download listener cannot act before currentDownload and
      // state are set.
      currentDownload.start();
    }
    // The lock is released before the dialog is shown, so the download callback and cancel() can
    // take it meanwhile.
    LOG.debug("downloadSettings.unlock");
    // wait to finish
    showWaitDialog();
    // Written by the download listener and read here without the lock.
    return infoDlOk;
  }
  
  /**
   * Tries to validate a config by logging in to the POP3 server.
   * Call it from AWT or from the settings download.<p>
   * 
   * This trying does not fail, it takes place silently. The caller
   * is notified on success by listener.pop3SettingsValidated.
   *
   * @param newProps a Properties map containing config information to use
   *        for validating.
   */
  public void validateSettings(Properties newProps) {
    LOG.debug("validateSettings.lock");
    synchronized (this) {
      LOG.debug("validateSettings.locked");
      // Allowed from the event thread when idle, or from the download callback, which already
      // holds this lock (monitors are reentrant) while the state is DOWNLOADING.
      Assertions.ssert(SwingUtilities.isEventDispatchThread() || state == DOWNLOADING);
      Assertions.ssert(state == IDLE || state == DOWNLOADING);
      // store the timestamp of the last change
      newProps.put("li.lastPOP3Change", String.valueOf(System.currentTimeMillis()));
      // The new settings become the global config before the check runs; nothing here restores the
      // old ones if the check fails or is cancelled.
      Config.init(newProps);
      state = CHECKING;
      LOG.debug("Starting POP3 login check");
      daemon.doLoginCheck(new SettingsCheckListener());
    }
    LOG.debug("validateSettings.unlock");
    // Returns at once when a dialog already exists, as it does when called from the download
    // callback.
    showWaitDialog();
    LOG.debug("validateSettings.end");
  }
  
  /**
   * Cancels the current action.
   */
  private void cancel() {
    LOG.debug("cancel.lock");
    synchronized (this) {
      LOG.debug("cancel.locked");
      // Only the dialog's cancel button calls this. Clearing currentDownload makes the late
      // download callback be ignored. Going IDLE during a check keeps pop3CheckFinished from
      // notifying the listener. When already idle, this only hides the dialog.
      Assertions.ssert(SwingUtilities.isEventDispatchThread());
      if (state == DOWNLOADING) {
        LOG.debug("Cancelling download");
        currentDownload.pleaseStop();
        currentDownload = null;
        state = IDLE;
      } else if (state == CHECKING) {
        LOG.debug("Cancelling login check");
        daemon.cancelLoginCheck();
        state = IDLE;
      }
    }
    // Hidden without the delay so a cancel takes effect immediately.
    hideWaitDialog();
    LOG.debug("cancel.unlock");
  }
  
  private void hideWaitDialog() {
    hideWaitDialog(false);
  }

  /**
   * Hides the wait dialog.
   * @param delay if true and not called from the AWT thread, wait until the
   *        dialog has been shown for at least one second before hiding it.
   */
  private void hideWaitDialog(boolean delay) {
    LOG.debug("hideWaitDialog on EventDispatchThread? " + SwingUtilities.isEventDispatchThread());
    synchronized (WAIT_DIALOG_LOCK) {
      // The event thread never waits. An immediate hide also wakes any thread sleeping in a
      // delayed hide, cutting its wait short.
      if (!delay || SwingUtilities.isEventDispatchThread()) {
        WAIT_DIALOG_LOCK.notifyAll();
      } else {
        // Time left of the one-second minimum. Example: shown 300 ms ago gives a 700 ms wait;
        // shown 1500 ms ago gives -500, so no wait.
        long diff = 1000 - (System.currentTimeMillis() - showWaitDialogTime);
        LOG.debug("hideWaitDialog, delay: " + diff);
        if (diff > 0) {
          try {
            // wait() releases WAIT_DIALOG_LOCK while sleeping. An interruption is ignored and the
            // hide still happens.
            WAIT_DIALOG_LOCK.wait(diff);
          } catch (Exception e) { }
        }
      }
      // The dialog is closed and cleared on the event thread.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          LOG.debug("hideWaitDialog start");
          if (waitDialog != null) {
            waitDialog.close();
            waitDialog = null;
          }
          LOG.debug("hideWaitDialog end");
        }
      });
    }
    LOG.debug("hideWaitDialog: lock released");
  }

  /**
   * Shows the wait dialog
   */
  private void showWaitDialog() {
    LOG.debug("showWaitDialog: acquire lock");
    synchronized (WAIT_DIALOG_LOCK) {
      LOG.debug("showWaitDialog: lock acquired");
      // At most one dialog at a time; a second call shows nothing.
      if (waitDialog != null) {
        return;
      }
      showWaitDialogTime  = System.currentTimeMillis();
      waitDialog = new WaitDialog("modal_servercheck.gif",
        "scr_cancel_button.gif", "scr_clicked_cancel_button.gif", new Rectangle(94, 40, 60, 22));
    }
    LOG.debug("showWaitDialog: lock released");
    // Shown outside the lock, so hideWaitDialog can still run while setVisible is in progress.
    Runnable showJob = new Runnable() {
      public void run() {
        waitDialog.setCancelAction(cancelListener);
        waitDialog.setVisible(true);
      }
    };
    LOG.debug("Showing WaitDialog...");
    // invokeAndWait cannot be used from the event thread itself, so the job runs directly there.
    if (SwingUtilities.isEventDispatchThread()) {
      LOG.debug("in event dispatch thread already");
      showJob.run();
    } else {
      LOG.debug("dispatching to AWT thread");
      try {
        SwingUtilities.invokeAndWait(showJob);
      } catch (Exception e) {
        LOG.warn("Exception at showWaitDialog", e);
      }
    }
    LOG.debug("showWaitDialog: finished");
  }
  
  public ConfigChangeManager(Listener lnr, ErrorMonitor errMon, Assistant daemon, HandshakeThread handshake) {
    state = IDLE;
    this.listener = lnr;
    this.errMon = errMon;
    this.daemon = daemon;
    this.handshake = handshake;
  }

  /**
   * Listener for state transaction recipients.
   */
  public interface Listener {

    /**
     * Called when the POP3 login check with the new settings has finished.
     */
    public void pop3SettingsValidated();
    
  }
  
  /**
   * report that the info dl has finished
   */
  private class SettingsDownloadListener implements POP3InfoDownload.Listener {

    public void pop3InfoDownloaded(POP3InfoDownload srcDl, POP3AccountInfo info, String username, String email) {
      boolean hide = false;
      LOG.debug("pop3InfoDownloaded.lock");
      synchronized (ConfigChangeManager.this) {
        LOG.debug("pop3InfoDownloaded.locked");
        // A cancelled or replaced download no longer matches currentDownload, and its result is
        // dropped.
        if (srcDl == currentDownload) {
          LOG.debug("POP3 settings download complete");
          currentDownload = null;
          if (info != null) {
            LOG.debug("Got valid POP3 settings");
            // Starts from a copy of the current config, so keys not set here keep their values.
            Properties props = Config.instance().getPropsClone();
            props.put("POP3.host", info.getServer());
            props.put("POP3.port", String.valueOf(info.getServerPort()));
            props.put("POP3.user", info.getUser());
            props.put("POP3.password", info.getPass());
            // Timeout and check interval are divided by 1000, e.g. 30000 is stored as "30".
            props.put("POP3.timeout", String.valueOf(info.getTimeout() / 1000));
            props.put("check.interval", String.valueOf(info.getCheckInterval() / 1000));
            props.put("POP3.protocol", info.getProtocol());
            props.put("user.name", username);
            props.put("user.email", email);
            // The li account reuses the POP3 user and password.
            props.put("li.password", info.getPass());
            props.put("li.user", info.getUser());
            infoDlOk = true;
            // Called with this lock held; goes straight on to the check without passing through
            // IDLE.
            validateSettings(props);        
          } else {
            LOG.debug("No valid POP3 settings received");
            infoDlOk = false;
            state = IDLE;
            // The hide is deferred until the lock is released, so its delay does not block
            // cancel().
            hide = true;
          }
        } else {
          LOG.debug("Ignoring cancelled POP3 settings dl notification");
        }
      }
      LOG.debug("pop3InfoDownloaded.unlock");
      if (hide) {
        hideWaitDialog(true);
      }
    }
    
  }
  
  /**
   * report that the login check has finished
   */
  class SettingsCheckListener implements POP3Check.Listener {

    public void pop3CheckFinished(MimeMessage[] newMsg) {
      LOG.debug("pop3CheckFinished.lock");
      synchronized (ConfigChangeManager.this) {
        LOG.debug("pop3CheckFinished.locked");
        // Only a check still in progress reports success; after a cancel the state is IDLE and the
        // listener is not called.
        if (state == CHECKING) {
          state = IDLE;
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              listener.pop3SettingsValidated();
            }
          });
        }
      }
      LOG.debug("pop3CheckFinished.unlock");
      // The hide and the handshake run whatever the state, even after a cancel.
      hideWaitDialog(true);
      // trigger the handshake immediately
      handshake.sendNow();
    }

    /**
     * Failure is not passed to the listener; callers only hear of success.
     */
    public void pop3CheckFailed(POP3CheckException e) {
      LOG.debug("pop3CheckFailed.lock");
      synchronized (ConfigChangeManager.this) {
        LOG.debug("pop3CheckFailed.locked");
        LOG.debug("pop3CheckFailed, exception = " + e);
        if (state == CHECKING) {
          state = IDLE;
        }
      }
      LOG.debug("pop3CheckFailed.unlock");
      hideWaitDialog(true);
    }

    public void pop3CheckInterrupted(InterruptedException e) {
      LOG.debug("pop3CheckInterrupted.lock");
      synchronized (ConfigChangeManager.this) {
        LOG.debug("pop3CheckInterrupted.locked");
        if (state == CHECKING) {
          state = IDLE;
        }
      }
      LOG.debug("pop3CheckInterrupted.unlock");
      // Hidden at once, without the one-second minimum.
      hideWaitDialog();
    }

  }
  
}
