package org.lannevel.aa;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Vector;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.lannevel.aa.audb.AudioDB;
import org.lannevel.aa.config.Config;
import org.lannevel.aa.player.AudioPlayer;
import org.lannevel.aa.player.AudioPlayerFactory;
import org.lannevel.aa.player.ConcatAudioPlayer;
import org.lannevel.aa.util.EventHandler;
import org.lannevel.aa.util.XORProperties;

import stubs.RegistrationServer;

/**
 * Test helpers: a home of the program's own data in a temporary folder, a user.properties as the
 * program writes it, the registration server stand-in (also the HTTP proxy the online check
 * reaches), and a player that records what it is asked to play.
 */
public class AAHarness extends AudioPlayerFactory
{
   /** What the recording player was asked to play, one line a call, clips joined by spaces. */
   public static final Vector played = new Vector();

   public static File home;
   public static RegistrationServer registration;

   public AudioPlayer createPlayer()
   {
      return new AudioPlayer()
      {
         public void configure(String dir, ConcatAudioPlayer.TmpFileCreator c)
         {
         }

         public void play(String file)
         {
            play(new String[] { file });
         }

         public void play(String[] files)
         {
            synchronized (played)
            {
               played.addElement(String.join(" ", files));
               played.notifyAll();
            }
         }
      };
   }

   /** Waits until the recording player was asked to play these clips. */
   public static boolean waitPlayed(String clips, long millis) throws InterruptedException
   {
      long end = System.currentTimeMillis() + millis;
      synchronized (played)
      {
         while (!played.contains(clips) && System.currentTimeMillis() < end)
            played.wait(100);
         return played.contains(clips);
      }
   }

   /** A new home holding audio.properties, au/ and img/ of src/main/home; it becomes aa.home. */
   public static File newHome() throws Exception
   {
      home = Files.createTempDirectory("aahome").toFile();
      Path src = new File("src/main/home").toPath();
      try (Stream<Path> files = Files.walk(src))
      {
         for (Path p : (Iterable<Path>) files::iterator)
            Files.copy(p, home.toPath().resolve(src.relativize(p).toString()),
                       StandardCopyOption.REPLACE_EXISTING);
      }
      System.setProperty("aa.home", home.getPath());
      Properties audio = new XORProperties();
      try (FileInputStream in = new FileInputStream(new File(home, "audio.properties")))
      {
         audio.load(in);
      }
      AudioDB.init(audio, new File(home, "au"));
      return home;
   }

   /**
    * Writes user.properties as Config saves it: the default settings with these key/value pairs
    * over them, XOR-encoded, the passwords mangled. Config.instance() is then the config read
    * from it.
    */
   public static void writeConfig(String... keyValues) throws Exception
   {
      Config.init(new File(home, "none"), new File(home, "none.ser"));
      Properties p = Config.instance().getPropsClone();
      for (int i = 0; i < keyValues.length; i += 2)
         p.put(keyValues[i], keyValues[i + 1]);
      p.put("POP3.password", EventHandler.mousePressed(p.getProperty("POP3.password"), 16));
      p.put("li.password", EventHandler.mousePressed(p.getProperty("li.password"), 16));
      try (OutputStream out = new FileOutputStream(new File(home, "user.properties")))
      {
         p.save(out, null);
      }
      Config.init(new File(home, "user.properties"), new File(home, "abook.ser"));
   }

   /**
    * A new self-signed key pair for GreenMail's SSL servers (the one its jar holds has expired),
    * which the program trusts as its trust store.
    */
   public static void sslKeystore() throws Exception
   {
      File ks = new File(Files.createTempDirectory("aakeys").toFile(), "greenmail.p12");
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
         "-genkeypair", "-alias", "greenmail", "-keyalg", "RSA", "-validity", "3650",
         "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", ks.getPath(),
         "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
      if (p.waitFor() != 0)
         throw new Exception("keytool failed");
      System.setProperty("greenmail.tls.keystore.file", ks.getPath());
      System.setProperty("greenmail.tls.keystore.password", "changeit");
      System.setProperty("javax.net.ssl.trustStore", ks.getPath());
      System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
   }

   /** Reads user.properties as the program wrote it, passwords left mangled. */
   public static Properties readConfig() throws Exception
   {
      Properties p = new XORProperties();
      try (FileInputStream in = new FileInputStream(new File(home, "user.properties")))
      {
         p.load(in);
      }
      return p;
   }

   /**
    * Starts the program as AA.main does, with the recording player, the registration stand-in
    * (unless one was set) at aa.serverURL, and the HTTP proxy pointed at it; returns once the
    * first handshake is done. The home must be made first.
    */
   public static AA startAA() throws Exception
   {
      System.setProperty("aa.AudioPlayerFactory", AAHarness.class.getName());
      if (registration == null)
      {
         registration = new RegistrationServer(0, 30, 1000, 604800000L, null);
         registration.start();
      }
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", String.valueOf(registration.getPort()));
      System.setProperty("aa.serverURL", "http://handshake.test/sa_svr/servlet/handshake");
      AA.main(new String[0]);
      // the handshake at start replaces and saves the config: let it end before a test acts
      for (int i = 0; i < 100 && "0".equals(Config.instance().getPropsClone().get("li.lastContact")); i++)
         Thread.sleep(100);
      onEDT(new Runnable()
      {
         public void run()
         {
         }
      });
      return AA.instance();
   }

   /** The components of this class inside the container, in the order Swing holds them. */
   public static Vector find(Container c, Class type)
   {
      Vector found = new Vector();
      Component[] children = c.getComponents();
      for (int i = 0; i < children.length; i++)
      {
         if (type.isInstance(children[i]))
            found.addElement(children[i]);
         if (children[i] instanceof Container)
            found.addAll(find((Container) children[i], type));
      }
      return found;
   }

   /** A client of the program's client listener, which starts on its first free port, 7191. */
   public static Socket connectClient() throws Exception
   {
      for (int i = 0; ; i++)
      {
         try
         {
            return new Socket("127.0.0.1", 7191);
         }
         catch (java.net.ConnectException e)
         {
            if (i == 50)
               throw e;
            Thread.sleep(100);
         }
      }
   }

   /** Runs the job on the event thread and waits for it. */
   public static void onEDT(Runnable job) throws Exception
   {
      SwingUtilities.invokeAndWait(job);
   }

   /** The first showing window of that class, waiting for it up to the time given. */
   public static Window waitWindow(Class type, long millis) throws InterruptedException
   {
      long end = System.currentTimeMillis() + millis;
      do
      {
         Window[] ws = Window.getWindows();
         for (int i = 0; i < ws.length; i++)
            if (type.isInstance(ws[i]) && ws[i].isShowing())
               return ws[i];
         Thread.sleep(100);
      }
      while (System.currentTimeMillis() < end);
      return null;
   }
}
