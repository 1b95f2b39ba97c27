package org.lannevel.aa;

import java.io.BufferedReader;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Properties;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;

import junit.framework.TestCase;

import org.lannevel.aa.config.ABookEntry;
import org.lannevel.aa.config.Config;
import org.lannevel.aa.error.ErrorEvent;
import org.lannevel.aa.ui.AAGUI;
import org.lannevel.aa.ui.ImageLoader;
import org.lannevel.aa.ui.ImagePanel;
import org.lannevel.aa.util.XOROutputStream;

/**
 * The start job on a fresh home: welcome dialog, main window, startup sound, the threads and the
 * client listener; then what the start reads back, and the error sounds.
 */
public class StartTest extends TestCase
{
   public void testStart() throws Exception
   {
      AAHarness.newHome();
      Thread main = new Thread()
      {
         public void run()
         {
            try
            {
               AAHarness.startAA();
            }
            catch (Exception e)
            {
               throw new RuntimeException(e);
            }
         }
      };
      main.start();

      // no mail user yet: the welcome dialog holds the start until it is closed
      final JDialog welcome = (JDialog) AAHarness.waitWindow(JDialog.class, 20000);
      assertNotNull("welcome dialog", welcome);
      assertEquals("Welcome", welcome.getTitle());
      assertTrue(main.isAlive());
      AAHarness.onEDT(new Runnable()
      {
         public void run()
         {
            ((JButton) AAHarness.find(welcome.getContentPane(), JButton.class).get(0)).doClick();
         }
      });
      main.join(20000);

      AA aa = AA.instance();
      assertTrue(AAGUI.instance().isShowing());
      // first day of use
      assertEquals("startup.au", AAHarness.played.get(0));
      assertTrue(aa.getAssistant().isAlive());
      assertTrue(aa.getClock().isAlive());

      // the client listener serves its first free port
      try (Socket s = AAHarness.connectClient())
      {
         BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
         assertTrue(in.readLine().startsWith("+OK"));
      }

      // what the next start reads: user.properties, else user.sav; abook.ser, else abook.sav
      Properties p = Config.instance().getPropsClone();
      p.put("user.email", "me@example.com");
      Config.init(p);
      Config.instance().getAddressBook().set(0, new ABookEntry("Ann", "ann@example.com", null, "friend"));
      File home = AAHarness.home;
      // a start that reads abook.ser keeps it as abook.sav
      Config.init(new File(home, "user.properties"), new File(home, "abook.ser"));
      assertTrue(new File(home, "user.properties").delete());
      try (PrintWriter w = new PrintWriter(new File(home, "abook.ser")))
      {
         w.print("not an address book");
      }
      Config.init(new File(home, "user.properties"), new File(home, "abook.ser"));
      assertEquals("me@example.com", Config.instance().getUserEmail());
      assertEquals("friend", Config.instance().getAddressBook().get(0).getRelation());
   }

   /** AA's error listener: an interactive error plays its clip unless errors are never spoken. */
   public void testErrorSounds() throws Exception
   {
      if (AA.instance() == null)
         testStart();
      Properties p = Config.instance().getPropsClone();
      p.put("noErrorSpeak", "true");
      Config.init(p);
      ErrorEvent silent = new ErrorEvent(this, null, ErrorEvent.INVALID_ACCT, true);
      silent.setInteractive();
      AA.instance().getErrorMonitor().fireErrorOccured(silent);

      p.put("noErrorSpeak", "false");
      Config.init(p);
      ErrorEvent spoken = new ErrorEvent(this, null, ErrorEvent.COMM_ERROR, true);
      spoken.setInteractive();
      AA.instance().getErrorMonitor().fireErrorOccured(spoken);
      assertTrue(AAHarness.waitPlayed("error_4.au", 5000));
      assertFalse(AAHarness.played.contains("error_3.au"));
   }

   /** An image that fails late in its decoding is an error; a panel with no image can be laid out. */
   public void testImages() throws Exception
   {
      File home = AAHarness.newHome();
      BufferedImage noise = new BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB);
      Random random = new Random(1);
      for (int x = 0; x < 500; x++)
         for (int y = 0; y < 500; y++)
            noise.setRGB(x, y, random.nextInt());
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(noise, "png", png);
      try (OutputStream out = new XOROutputStream(new FileOutputStream(new File(home, "img/cut.png"))))
      {
         out.write(png.toByteArray(), 0, png.size() * 2 / 3);
      }
      ImageLoader.setImageDir(new File(home, "img"));
      try
      {
         ImageLoader.load("cut.png");
         fail("a cut-off image loaded");
      }
      catch (IOException e)
      {
      }
      assertNotNull(new ImagePanel().getPreferredSize());
   }
}
