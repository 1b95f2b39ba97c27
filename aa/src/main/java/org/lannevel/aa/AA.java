/*
 * Starts the assistant and later shuts it down. The constructor runs every startup step in a fixed
 * order: home directory, logging, audio database, user config, audio player, the worker threads,
 * the Swing windows, startup sounds and dialogs, and finally the thread starts. Later steps read
 * singletons set up by earlier ones, so the order matters. The single instance is published
 * through a static field so listeners can reach the player. The startupComplete flag, guarded by
 * this object's monitor, makes any shutdown request wait until every thread has been started.
 */
package org.lannevel.aa;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;
import org.lannevel.aa.audb.AudioDB;
import org.lannevel.aa.config.Config;
import org.lannevel.aa.daemon.Assistant;
import org.lannevel.aa.daemon.Clock;
import org.lannevel.aa.daemon.ConnectionAcceptor;
import org.lannevel.aa.error.ErrorEvent;
import org.lannevel.aa.error.ErrorListener;
import org.lannevel.aa.error.ErrorMonitor;
import org.lannevel.aa.player.AudioPlayer;
import org.lannevel.aa.player.AudioPlayerException;
import org.lannevel.aa.player.AudioPlayerFactory;
import org.lannevel.aa.player.ConcatAudioPlayer;
import org.lannevel.aa.proto.HandshakeThread;
import org.lannevel.aa.ui.AAGUI;
import org.lannevel.aa.ui.ImageLoader;
import org.lannevel.aa.ui.LisaMinGUI;
import org.lannevel.aa.util.XORProperties;

/**
 *
 * Main class of the Assistant.
 */
public class AA
{
   //
   // static
   //

   private static final ResourceBundle res =
      ResourceBundle.getBundle("aa_bundle");

   /**
    * Assigned only in setupLogging, so it is null before then and must not be used earlier in the
    * constructor.
    */
   private static Category LOG;

   /**
    * Set as the first step of the constructor, before any listener that calls AA.instance() can
    * run.
    */
   private static AA instance;

   /**
    * All startup work happens inside the constructor, so main only fixes the default locale first
    * and then builds the instance.
    */
   public static void main(String[] args)
   {
      //
      // Set default locale to US.
      //
      Locale.setDefault(Locale.US);
      new AA();
   }

   public static AA instance()
   {
      return instance;
   }

   //
   // members
   //

   private AudioPlayer player;
   private Assistant assistant;
   private Clock clock;
   private AAGUI gui;
   private LisaMinGUI minGui;
   private ErrorMonitor errMon;
   private HandshakeThread regThread;
   private ConnectionAcceptor acceptor;
   /**
    * Read and written only while holding this object's monitor; it becomes true once, at the very
    * end of the constructor.
    */
   private boolean startupComplete;
   /**
    * Non-null after the first shutdown call and never reset, so any later call returns without
    * doing anything.
    */
   private Thread shutdownThread;
   /**
    * Passed to the handshake thread and the main window, so either of them can start a shutdown.
    */
   private final ActionListener shutdownAction =
      new ActionListener()
      {
         public void actionPerformed(ActionEvent ae)
         {
            shutdown();
         }
      };


   public Assistant getAssistant()
   {
      return assistant;
   }

   public Clock getClock()
   {
      return clock;
   }

   public ErrorMonitor getErrorMonitor()
   {
      return errMon;
   }


   public AAGUI getGUI()
   {
      return gui;
   }

   public AudioPlayer getPlayer()
   {
      return player;
   }

   public String getVersion()
   {
      return Config.instance().getVersion();
   }

   /**
    * Returns at once and does the real work on a new thread. The worker waits on this same
    * monitor, and wait() releases it, so the constructor can still set startupComplete and notify
    * while a shutdown is pending.
    */
   public synchronized void shutdown()
   {
      LOG.debug("shutdown from thread " +
                Thread.currentThread());

      //
      // don't allow multiple instances of shutdown thread
      //
      if (shutdownThread != null)
         return;

      shutdownThread =
         new Thread(
            new Runnable()
            {
               public void run()
               {
                  //
                  // wait for startup to finish if necessary
                  //
                  synchronized (AA.this)
                  {
                     // The flag is checked in a loop, so a wake-up that comes before startup has
                     // finished simply waits again. An InterruptedException is swallowed and the
                     // loop goes on.
                     while (!startupComplete)
                                             {
                     try {
                        AA.this.wait();
                     } catch (Exception ex)
                     {
                     }
                     }
                  }
                  LOG.info("Shutting down...");
                  // save user config props
                  Config.init(Config.instance().getPropsClone());
                  // The window is hidden and disposed before the worker threads are stopped, so
                  // the user gets no more input while they wind down.
                  gui.setVisible(false);
                  gui.dispose();
                  assistant.pleaseStop();
                  try
                  {
                     // Each stop waits at most 2000 ms. If a thread is still running after that,
                     // shutdown carries on, and System.exit ends it anyway.
                     assistant.join(2000);
                  }
                  catch (Exception e)
                  {}
                  clock.pleaseStop();
                  try
                  {
                     clock.join(2000);
                  }
                  catch (Exception e)
                  {}
                  regThread.pleaseStop();
                  try
                  {
                     regThread.join(2000);
                  }
                  catch (Exception e)
                  {}
                  // The acceptor is asked to stop but is not joined.
                  acceptor.pleaseStop();
                  
                  // Removes the temporary files the player created during the session, which all
                  // carry the "tmp." prefix.
                  TmpFiles.deleteAll();
                  LOG.info("Shutdown complete");
                  
                                 // Exit status 0 ends the VM, including the Swing thread and any
                                 // thread that did not stop in time.
                                 System.exit(0);
               }
            });
      shutdownThread.start();
   }

   /**
    * Needs AudioDB to be initialised first, because the player is given the absolute path of its
    * audio directory. A configure failure is only logged: the player object still exists and
    * startup continues.
    */
   private void initPlayer() {
         player =
            AudioPlayerFactory.instance().createPlayer();
         try
         {
            player.configure(
               AudioDB.instance().getAudioDir().getAbsolutePath(),
               new ConcatAudioPlayer.TmpFileCreator()
               {
                  // Temporary files for the player go through TmpFiles, so they land in the home
                  // directory under the "tmp." prefix and are deleted at the next startup or
                  // shutdown.
                  public File create(String ext)
                  {
                     return TmpFiles.create(ext);
                  }
               });
         }
         catch (Exception e)
         {
            LOG.error("could not configure AudioPlayer", e);
         }   
   }

   /**
    * Reads the address properties with XORProperties and starts AudioDB with the "au" subdirectory
    * of the home directory. Any exception reaches the constructor, which ends the program.
    */
   private void loadAudioDB(File audioAddresses) throws Exception
   {
      FileInputStream in = null;
      try
      {
         in = new FileInputStream(audioAddresses);
         Properties audio = new XORProperties();
         audio.load(in);
         AudioDB.init(audio, HomeDir.getFile("au"));
         LOG.debug("AudioDB intialized");
      }
      finally
      {
         // The stream is closed whether or not loading failed, and an error during close is
         // ignored.
         if (in != null)
            try { in.close(); } catch (Exception e) {}
      }
   }

   /**
    * Without a logconfig file, all logging is turned off. If reading or applying that file throws,
    * a basic default configuration is used instead. LOG is assigned in finally, so it is set on
    * every path.
    */
   private void setupLogging()
   {
      FileInputStream in = null;
      try
      {
         File logConfig = HomeDir.getFile("logconfig");
         if (!logConfig.exists())
         {
            BasicConfigurator.disableAll();
         }
         else
         {
            Properties props = new Properties();
            in = new FileInputStream(logConfig);
            props.load(in);
            PropertyConfigurator.configure(props);
         }
      }
      catch (Exception e)
      {
         BasicConfigurator.configure();
      }
      finally
      {
         if (in != null)
            try { in.close(); } catch (Exception e) {}
         LOG = Category.getInstance(AA.class.getName());
      }
   }

   /**
    * Exit status 1. Logging is already set up at this point, so the cause goes to the log.
    */
   private void exitWithAudioInitError(Throwable ex)
   {
      LOG.error("FATAL: AudioDB init failed", ex);
      System.err.println("Startup failed, check error log.");
      System.exit(1);
   }

   /**
    * Runs before setupLogging, so it reports only on stderr and must not touch LOG.
    */
   private void exitWithHomeNotFoundError()
   {
      System.err.println("Could not determine AA's home directory");
      System.err.println("Set system property aa.home to directory where aa.jar is located");
      System.exit(1);

   }

   private void exitWithUserInitError(Throwable ex)
   {
      LOG.error("FATAL: Config init failed", ex);
      System.err.println("Startup failed, check error log.");
      System.exit(1);
   }

   /**
    * Any fatal failure during startup calls System.exit(1). Startup never returns half-built.
    */
   public AA()
   {
      //
      // disable DNS caching
      //
      System.getProperties().put(
         "sun.net.inetaddr.ttl", "0");

      instance = this;

      //
      // set AA home dir system property
      //
      if (HomeDir.init("aa.jar") == null)
         exitWithHomeNotFoundError();

      //-----------------------------------------------------------------------
      // Load logging config and get the logging "thing" created
      //-----------------------------------------------------------------------
      setupLogging();

      // Created early because the assistant, the handshake thread, the GUI and the mini GUI all
      // take it as an argument.
      errMon = new ErrorMonitor();

      LOG.info("Liquid Audio Assistant starting");
      LOG.info("home dir = " + HomeDir.getPath());

      LOG.debug("OS name: " + System.getProperty("os.name"));
      LOG.debug("OS version: " + System.getProperty("os.version"));
      LOG.debug("java.vm.name = " + System.getProperty("java.vm.name"));
      LOG.debug("java.vm.version = " + System.getProperty("java.vm.version"));
      LOG.debug("java.vm.vendor = " + System.getProperty("java.vm.vendor"));

      //
      // delete any temp files in the AA home directory
      //
      TmpFiles.deleteAll();

      //-----------------------------------------------------------------------
      // Load the Audio DB
      //-----------------------------------------------------------------------
      try {
         // AudioDB has to exist before initPlayer, which reads its audio directory.
         loadAudioDB(HomeDir.getFile("audio.properties"));
      } catch (Throwable ex) {
         exitWithAudioInitError(ex);
      }

      //-----------------------------------------------------------------------
      // Initialize the config object
      //-----------------------------------------------------------------------
      try
      {
         // Has to succeed before initPlayer and the GUI, which read Config.instance().
         Config.init(HomeDir.getFile("user.properties"),
                     HomeDir.getFile("abook.ser"));
         LOG.debug("Assistant version: " + getVersion());
      }
      catch (Throwable ex)
      {
         exitWithUserInitError(ex);
      }

      //-----------------------------------------------------------------------
      // config complete, set up the audio player
      //-----------------------------------------------------------------------
      initPlayer();

      //-----------------------------------------------------------------------
      // create assistant
      //-----------------------------------------------------------------------
      try
      {
         // Gets the player built just before it, so initPlayer has to run first.
         assistant =
            new Assistant(errMon, HomeDir.getFile("mbox_history"), player);
      }
      catch (Throwable ex)
      {
         LOG.error("FATAL: Could not create Assistant thread", ex);
         System.err.println("Startup failed, check error log.");
         System.exit(1);
      }

      // create handshake thread
      regThread = new HandshakeThread(shutdownAction, errMon);

      // listener for client UIs
      acceptor = new ConnectionAcceptor(
         new ConnectionAcceptor.XParent()
         {
            // A missing server socket is only logged. Startup goes on without client connections.
            public void noServerSocket(ConnectionAcceptor cacc, Exception e)
            {
               LOG.error("No port free for client connections", e);
            }
         });

      //-----------------------------------------------------------------------
      // get and display the GUI
      //-----------------------------------------------------------------------
      try
      {
         // invokeAndWait blocks until the windows exist, so gui and minGui are set before the
         // later steps run. If the wait itself fails, that is only logged.
         SwingUtilities.invokeAndWait(
            new Runnable()
            {
               public void run()
               {
                  LOG.debug("Creating GUI...");
                  ImageLoader.setImageDir(HomeDir.getFile("img"));
                  try
                  {
                     gui =
                        new AAGUI(
                           shutdownAction, errMon, assistant, player,
                           new File(HomeDir.getPath()), regThread);
                  }
                  catch (Throwable t)
                  {
                     LOG.error("Could not create GUI", t);
                     System.err.println("Startup failed, check error log.");
                     System.exit(1);
                  }
                  try 
                  {
                    minGui = new LisaMinGUI(errMon);
                  }
                  catch (Throwable t)
                  {
                     LOG.error("Could not create MiniGUI", t);
                     System.err.println("Startup failed, check error log.");
                     System.exit(1);
                  }
                  LOG.debug("GUI created");
                  gui.pack();
                  gui.setResizable(false);
                  
                  // Only one of the two windows is shown, depending on the stored minimized
                  // setting.
                  if (Config.instance().isMinimized()) {
                    minGui.setVisible(true);
                  } else {
                    gui.setVisible(true);
                  }
                  
                  LOG.debug("GUI displayed");
               }
            });
      }
      catch (Exception ex)
      {
         LOG.error("Error while waiting for GUI creation", ex);
      }

      //-----------------------------------------------------------------------
      // create clock
      //-----------------------------------------------------------------------
      clock = new Clock(player);

      //-----------------------------------------------------------------------
      // play appropriate startup sound
      //-----------------------------------------------------------------------
      int usageDays = Config.instance().getAddressBook().getUsageDays();
      int hour = clock.getCurrentHour();

      String startupSound = null;

      // On the first usage day the plain startup sound plays. After that, from hour 5 on it is the
      // timed sound for the hour, and before 5 it is the plain one. For example, 3 usage days at
      // hour 14 gives getTimedStartupSound(14), and 3 days at hour 2 gives getStartupSound().
      if (usageDays == 0)
         startupSound = AudioDB.instance().getStartupSound();
      else if (hour >= 5)
         startupSound = AudioDB.instance().getTimedStartupSound(hour);
      else
         startupSound = AudioDB.instance().getStartupSound();

      // A null sound from AudioDB means none is set up for this case, so nothing plays.
      if (startupSound != null)
      {
         try
         {
            player.play(startupSound);
         }
         catch (AudioPlayerException e)
         {
            LOG.error("Could not play startup sound: " + startupSound, e);
         }
      }
      else
      {
         LOG.debug("No startup sound played");
      }

      //-----------------------------------------------------------------------
      // show welcome dialog if the e-mail user name is missing
      //-----------------------------------------------------------------------
      if (Config.instance().getPOP3Account().getUser().trim().length() == 0)
      {
         // showMessageDialog blocks this thread until the dialog is closed, so the worker threads
         // start only after the user dismisses it.
         JOptionPane.showMessageDialog(
            null,
            res.getString("AA.welcomeDialogText"),
            res.getString("AA.welcomeDialogTitle"),
            JOptionPane.INFORMATION_MESSAGE);
      }

      //-----------------------------------------------------------------------
      // play reminder if necessary
      //-----------------------------------------------------------------------
      if (!Config.instance().isRegistered())
      {
         // The reminder is due once the usage days reach the maximum. For example, 30 days used
         // with a maximum of 30 triggers it, while 29 does not.
         int maxUsageDays = Config.instance().getAddressBook().getMaxUsageDays();
         LOG.debug("Usage days: " + Config.instance().getAddressBook().getUsageDays());
         LOG.debug("Max usage days: " + maxUsageDays);
         if (Config.instance().getAddressBook().getUsageDays() >=
             maxUsageDays)
         {
            String nagSound =
               AudioDB.instance().getMaybeRegisterSound();
            //
            // wait a tad before playing the nag sound
            //
            try
            {
               // Waits 2000 ms before the reminder sound is played.
               Thread.sleep(2000);
            }
            catch (Exception e)
            {
            }

            if (nagSound != null)
            {
               try
               {
                  player.play(nagSound);
               }
               catch (AudioPlayerException e)
               {
                  LOG.error("Could not play nag sound: " + nagSound, e);
               }
            }
         }
      }

      //-----------------------------------------------------------------------
      // add error monitor handler to play appropriate error and clear sounds
      //-----------------------------------------------------------------------
      errMon.addErrorListener(
         new ErrorListener()
         {
            // A sound plays only when all three tests pass. An interactive error other than
            // OFFLINE, with error speech turned on, plays AudioDB's sound for that ID. An OFFLINE
            // error, a non-interactive one, or speech turned off plays nothing.
            public void errorOccured(ErrorEvent event)
            {
               // Being offline is not spoken. A sound plays only for interactive errors, and only
               // when error speech is not turned off.
               if (event.getErrorID() != ErrorEvent.OFFLINE &&
                   !Config.instance().getNoErrorSpeak() &&
                   event.isInteractive())
               {
                  String errURL =
                     AudioDB.instance().getErrorSound(event.getErrorID());
                  if (errURL != null)
                  {
                     try
                     {
                        AA.instance().getPlayer().play(errURL);
                     }
                     catch (AudioPlayerException e)
                     {
                        LOG.error("Could not play error sound: " + errURL, e);
                     }
                  }
               }
            }
            // Clearing any other error ID plays nothing.
            public void errorCleared(ErrorEvent event)
            {
               // The online sound plays only when the cleared event is OFFLINE.
               if (event.getErrorID() == ErrorEvent.OFFLINE)
               {
                  String onlineSound =
                     AudioDB.instance().getOnlineSound();
                  if (onlineSound != null)
                  {
                     try
                     {
                        AA.instance().getPlayer().play(onlineSound);
                     }
                     catch (AudioPlayerException e)
                     {
                        LOG.error(
                           "Could not play online sound: " + onlineSound, e);
                     }
                  }
               }
            }
         });

      //-----------------------------------------------------------------------
      // start threads, finally
      //-----------------------------------------------------------------------

      assistant.start();
      // The threads start only after the listener has been added, so errors they report from the
      // start are handled.
      clock.start();
      regThread.start();
      acceptor.start();

      synchronized (AA.this)
      {
         startupComplete = true;
         // Wakes a shutdown thread that may be waiting for startup to finish.
         AA.this.notifyAll();
      }
   }
}
