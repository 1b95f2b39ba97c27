/*
 * Tests the Settings tab and the account settings download against a GreenMail POP3 server and a
 * local settings server. setUp starts both servers and the program once, then keeps the panel and
 * its five text fields in static fields. enter fills the fields, clicks the Enter button and waits
 * for the wait dialog to appear and close. Results are read from the saved configuration and from
 * the status label found by statusLine.
 */
package org.lannevel.aa.ui;

import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

import org.lannevel.aa.AA;
import org.lannevel.aa.AAHarness;
import org.lannevel.aa.config.Config;
import org.lannevel.aa.daemon.POP3InfoDownload;
import org.lannevel.aa.proto.HandshakeThread;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import stubs.SettingsServer;

/**
 * The Settings tab and the settings download, against GreenMail and the settings server's
 * stand-in, which the hosts file puts on this machine.
 */
public class SettingsTest extends TestCase
{
   private static SettingsPanel panel;
   private static JTextField email, server, user, pass, check;

   protected void setUp() throws Exception
   {
      if (panel != null)
         return;
      // ServerSetupTest.POP3 listens on port 3110, the port the tests type into the server field.
      GreenMail greenMail = new GreenMail(ServerSetupTest.POP3);
      greenMail.start();
      greenMail.setUser("joe@example.com", "joe", "secret");
      greenMail.setUser("ann@example.com", "ann", "ann@example.com");
      new SettingsServer(110,
         new String[] { "ann,ann@example.com,127.0.0.1,3110,2,Ann_Example,ann@example.com" }).start();
      AAHarness.newHome();
      AAHarness.writeConfig("POP3.user", "nobody");
      AAHarness.startAA();
      panel = (SettingsPanel) AAHarness.find(AAGUI.instance().getContentPane(), SettingsPanel.class).get(0);
      // Fields are taken in the order find returns them, so email, server, user, password and
      // interval depend on that order.
      Vector fields = AAHarness.find(panel, JTextField.class);
      email = (JTextField) fields.get(0);
      server = (JTextField) fields.get(1);
      user = (JTextField) fields.get(2);
      pass = (JTextField) fields.get(3);
      check = (JTextField) fields.get(4);
   }

   /** The status line, once it reads as expected or 5 s have passed. */
   private static String statusLine(String expected) throws InterruptedException
   {
      // Polls up to 50 times at 100 ms and returns whatever the label reads then, so a mismatch
      // shows the actual text.
      for (int i = 0; i < 50 && !expected.equals(statusLine()); i++)
         Thread.sleep(100);
      return statusLine();
   }

   private static String statusLine()
   {
      Vector labels = AAHarness.find(panel, JLabel.class);
      for (int i = 0; i < labels.size(); i++)
      {
         JLabel l = (JLabel) labels.get(i);
         // The status label is identified only by its position 105, 340.
         if (l.getX() == 105 && l.getY() == 340)
            return l.getText();
      }
      return null;
   }

   /** Fills the fields and presses Enter; returns once the wait dialog has come and gone. */
   private static void enter(final String... values) throws Exception
   {
      AAHarness.onEDT(new Runnable()
      {
         public void run()
         {
            email.setText(values[0]);
            server.setText(values[1]);
            user.setText(values[2]);
            pass.setText(values[3]);
            check.setText(values[4]);
         }
      });
      // Queued with invokeLater so the test thread goes on to watch for the wait dialog instead of
      // waiting for the click to be handled; the Enter button is the image button at x 414.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            Vector buttons = AAHarness.find(panel, ImageButton.class);
            for (int i = 0; i < buttons.size(); i++)
               if (((ImageButton) buttons.get(i)).getX() == 414)
                  ((ImageButton) buttons.get(i)).doClick();
         }
      });
      assertNotNull("wait dialog", AAHarness.waitWindow(WaitDialog.class, 10000));
      // the login check may start only after the Assistant's 30 s sleep between checks
      for (int i = 0; i < 450 && AAHarness.waitWindow(WaitDialog.class, 0) != null; i++)
         Thread.sleep(100);
      assertNull("wait dialog closed", AAHarness.waitWindow(WaitDialog.class, 0));
   }

   public void testEnter() throws Exception
   {
      enter("joe@example.com", "guess: 127.0.0.1:3110", "joe", "secret", "45");
      Properties p = AAHarness.readConfig();
      assertEquals("127.0.0.1", p.getProperty("POP3.host"));
      assertEquals("3110", p.getProperty("POP3.port"));
      assertEquals("joe", p.getProperty("POP3.user"));
      assertEquals("45", p.getProperty("check.interval"));
      assertEquals("pop3", p.getProperty("POP3.protocol"));
      assertNotNull(p.getProperty("li.lastPOP3Change"));
      assertEquals("OK", statusLine("OK"));
   }

   public void testWrongPassword() throws Exception
   {
      enter("joe@example.com", "127.0.0.1:3110", "joe", "wrong", "45");
      // The expected status text is read from the aa_bundle resource bundle.
      String invalid = ResourceBundle.getBundle("aa_bundle").getString("SettingsPanel.errInvalidAcct");
      assertEquals(invalid, statusLine(invalid));
   }

   public void testDownloadSettings() throws Exception
   {
      // Built directly with a HandshakeThread that has no listener.
      final ConfigChangeManager manager = new ConfigChangeManager(panel,
         AA.instance().getErrorMonitor(), AA.instance().getAssistant(),
         new HandshakeThread(null, AA.instance().getErrorMonitor()));
      final boolean[] ok = new boolean[1];
      AAHarness.onEDT(new Runnable()
      {
         public void run()
         {
            // downloadSettings runs on the event thread; its result leaves through the array.
            ok[0] = manager.downloadSettings("ann", "ann@example.com");
         }
      });
      assertTrue(ok[0]);
      Config c = Config.instance();
      assertEquals("Ann Example", c.getUserName());
      assertEquals("ann@example.com", c.getUserEmail());
      assertEquals("127.0.0.1", c.getPOP3Account().getServer());
      assertEquals(3110, c.getPOP3Account().getServerPort());
      assertEquals(2000, c.getPOP3Account().getCheckInterval());
      // stopped before it started
      new POP3InfoDownload("ann", "ann@example.com", null, AA.instance().getErrorMonitor()).pleaseStop();
   }

   public void testAutoFill() throws Exception
   {
      // Each case gives the email address, the expected server and the expected user; the first
      // domain is guessed and keeps the "guess: " prefix, the second maps to a fixed server.
      final String[][] cases = {
         { "ann@example.org", "guess: mail.example.org", "ann" },
         { "bob@yahoo.com", "pop.mail.yahoo.com", "bob" } };
      for (int i = 0; i < cases.length; i++)
      {
         final String[] c = cases[i];
         AAHarness.onEDT(new Runnable()
         {
            public void run()
            {
               // Server and user are emptied first, so autoFillSettings writes into empty fields.
               server.setText("");
               user.setText("");
               email.setText(c[0]);
               panel.autoFillSettings();
            }
         });
         assertEquals(c[1], server.getText());
         assertEquals(c[2], user.getText());
      }
   }
}
