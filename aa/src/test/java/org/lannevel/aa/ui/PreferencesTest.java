/*
 * Drives the Preferences tab, the client socket listener and the mini window of a running program.
 * setUp starts the program once and finds the PreferencesPanel, which is kept in a static field.
 * Checkboxes are found by their laid-out position through button; choose sets them on the event
 * thread, has the tabbed pane write the configuration, and returns the saved properties. The
 * client test opens two sockets to check that a new client displaces the old one.
 */
package org.lannevel.aa.ui;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import junit.framework.TestCase;

import org.lannevel.aa.AAHarness;

/**
 * The Preferences tab, the client listener and the mini window, in a running program.
 */
public class PreferencesTest extends TestCase
{
   /**
    * Set once by setUp and shared by all tests of the class.
    */
   private static PreferencesPanel prefs;

   protected void setUp() throws Exception
   {
      if (prefs != null)
         return;
      AAHarness.newHome();
      AAHarness.writeConfig("POP3.user", "joe");
      AAHarness.startAA();
      prefs = (PreferencesPanel) AAHarness.find(AAGUI.instance().getContentPane(),
                                                PreferencesPanel.class).get(0);
   }

   /** The button of the Preferences tab laid out at x, y. */
   private static AbstractButton button(int x, int y)
   {
      Vector all = AAHarness.find(prefs, AbstractButton.class);
      for (int i = 0; i < all.size(); i++)
      {
         Component c = (Component) all.get(i);
         // Matching is by exact position, so a layout change makes this return null and the caller
         // fail on it.
         if (c.getX() == x && c.getY() == y)
            return (AbstractButton) c;
      }
      return null;
   }

   private static Properties choose(final int[][] selected) throws Exception
   {
      AAHarness.onEDT(new Runnable()
      {
         public void run()
         {
            // These four positions are those named reply, urgent, important and notCC in
            // testUpdateConfig; clearing them first makes each call start from the same state,
            // while the two mode buttons are only ever selected.
            int[][] boxes = { { 276, 144 }, { 350, 144 }, { 419, 144 }, { 128, 283 } };
            for (int i = 0; i < boxes.length; i++)
               button(boxes[i][0], boxes[i][1]).setSelected(false);
            for (int i = 0; i < selected.length; i++)
               button(selected[i][0], selected[i][1]).setSelected(true);
         }
      });
      ((TabbedPane) AAGUI.instance().getContentPane()).updateConfig();
      return AAHarness.readConfig();
   }

   public void testUpdateConfig() throws Exception
   {
      int[] always = { 134, 99 }, byBook = { 134, 127 }, reply = { 276, 144 }, urgent = { 350, 144 },
            important = { 419, 144 }, notCC = { 128, 283 };
      // Trace: with reply, urgent and important selected, the regex that matches "Re:" subjects
      // becomes rule 1 and important ends up as rule 3.
      Properties p = choose(new int[][] { byBook, reply, urgent, important });
      assertEquals("MODE_SPEAK_RULE", p.getProperty("operating.mode"));
      assertEquals("UNLESS_IMPORTANT", p.getProperty("ruleDescr.3.type"));
      assertEquals("[Rr]e:(.*)", p.getProperty("rule.1.regex"));

      // With urgent alone it moves to rule 1, and nothing from the previous call remains as rule
      // 2.
      p = choose(new int[][] { byBook, urgent, notCC });
      assertEquals("(.*?)[Uu][Rr][Gg][Ee][Nn][Tt](.*)", p.getProperty("rule.1.regex"));
      assertEquals("UNLESS_URGENT", p.getProperty("ruleDescr.1.type"));
      assertNull(p.getProperty("rule.2.header"));
      assertNull(p.getProperty("ruleDescr.2.type"));
      assertEquals("true", p.getProperty("notCCEnabled"));
      assertEquals("false", p.getProperty("clockEnabled"));

      // the exceptions belong to the address book mode alone
      p = choose(new int[][] { always, urgent });
      assertEquals("MODE_SPEAK_ALWAYS", p.getProperty("operating.mode"));
      assertNull(p.getProperty("rule.1.header"));
      assertNull(p.getProperty("ruleDescr.1.type"));
   }

   public void testCheckSpeakers() throws Exception
   {
      AAHarness.onEDT(new Runnable()
      {
         public void run()
         {
            // The button at 370, 213 must play test.au within 5 s.
            button(370, 213).doClick();
         }
      });
      assertTrue(AAHarness.waitPlayed("test.au", 5000));
   }

   /** One client at a time: a reply to each line, goodbye on QUIT, the newest client served. */
   public void testClientListener() throws Exception
   {
      Socket first = AAHarness.connectClient();
      BufferedReader in1 = new BufferedReader(new InputStreamReader(first.getInputStream()));
      PrintWriter out1 = new PrintWriter(first.getOutputStream(), true);
      assertEquals("+OK Liquid AA 1.00", in1.readLine());
      out1.print("hello\r\n");
      out1.flush();
      assertEquals("+OK babble-bom", in1.readLine());

      // The second client connects straight to port 7191 while the first is still open; the first
      // then receives an error line and end of stream.
      Socket second = new Socket("127.0.0.1", 7191);
      BufferedReader in2 = new BufferedReader(new InputStreamReader(second.getInputStream()));
      PrintWriter out2 = new PrintWriter(second.getOutputStream(), true);
      assertEquals("+OK Liquid AA 1.00", in2.readLine());
      assertEquals("-ERR socket closed by force", in1.readLine());
      assertNull(in1.readLine());
      // Lines are sent with CRLF endings and flushed by hand, since print does not trigger
      // autoflush.
      out2.print("QUIT\r\n");
      out2.flush();
      assertEquals("+OK see you later", in2.readLine());
      assertNull(in2.readLine());
      first.close();
      second.close();
   }

   /** The mini window shortens a long sender to the first name and an initial. */
   public void testMiniWindowSender() throws Exception
   {
      // Each case gives the sender, the expected sender label and the expected count label; counts
      // 1, 2 and 1 add up to 1, 3 and 4.
      final String[][] cases = { { "Alexander Graham <a@example.com>", "Alexander G.", "1" },
                                 { "Bob Smith", "Bob Smith", "3" },
                                 { "Maximiliana Long <m@example.com>", "Maximiliana Long <m@example.com>", "4" } };
      // Every iteration calls showLastMessage on the same mini window, so the count label carries
      // over from case to case.
      for (int i = 0; i < cases.length; i++)
      {
         final String[] c = cases[i];
         AAHarness.onEDT(new Runnable()
         {
            public void run()
            {
               LisaMinGUI.instance().showLastMessage(c[0], c[0].startsWith("Bob") ? 2 : 1);
            }
         });
         Vector labels = AAHarness.find(LisaMinGUI.instance().getContentPane(), JLabel.class);
         assertEquals(c[2], ((JLabel) labels.get(0)).getText());
         assertEquals(c[1], ((JLabel) labels.get(1)).getText());
      }
   }
}
