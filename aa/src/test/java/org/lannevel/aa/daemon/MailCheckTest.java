package org.lannevel.aa.daemon;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JLabel;

import junit.framework.TestCase;

import org.lannevel.aa.AA;
import org.lannevel.aa.AAHarness;
import org.lannevel.aa.config.ABookEntry;
import org.lannevel.aa.config.Config;
import org.lannevel.aa.config.POP3AccountInfo;
import org.lannevel.aa.error.ErrorEvent;
import org.lannevel.aa.error.ErrorListener;
import org.lannevel.aa.ui.AAGUI;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The mail check and announcement job against GreenMail: POP3, IMAP, POP3S and IMAPS on loopback.
 */
public class MailCheckTest extends TestCase
{
   private static GreenMail greenMail;
   private static GreenMailUser joe;

   protected void setUp() throws Exception
   {
      if (greenMail != null)
         return;
      AAHarness.sslKeystore();
      greenMail = new GreenMail(ServerSetupTest.ALL);
      greenMail.start();
      joe = greenMail.setUser("joe@example.com", "joe", "secret");
      AAHarness.newHome();
      AAHarness.writeConfig("user.email", "joe@example.com", "POP3.host", "127.0.0.1",
         "POP3.port", "3110", "POP3.user", "joe", "POP3.password", "secret",
         "POP3.protocol", "pop3", "POP3.timeout", "10");
      // present at the first check: remembered, not announced
      joe.deliver(message("Friend <friend@example.com>", "Old news"));
      AAHarness.startAA();
      Config.instance().getAddressBook().set(0,
         new ABookEntry("Friend", "friend@example.com", null, "friend"));
   }

   static MimeMessage message(String from, String subject) throws Exception
   {
      MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
      m.setFrom(new InternetAddress(from));
      m.setRecipient(Message.RecipientType.TO, new InternetAddress("joe@example.com"));
      m.setSubject(subject);
      m.setText("text");
      return m;
   }

   public void testNewMailAnnouncedOnce() throws Exception
   {
      File history = new File(AAHarness.home, "mbox_history");
      for (int i = 0; i < 200 && history.length() == 0; i++)
         Thread.sleep(100);
      assertTrue("first check remembered the old message", history.length() > 0);

      joe.deliver(message("Friend <friend@example.com>", "Hello"));
      joe.deliver(message("stranger@example.org", "Hi there"));
      // cut the sleep between checks short; an interrupt that lands during a check's socket
      // I/O is swallowed there, and the next check then comes after the 30 s floor
      AA.instance().getAssistant().interrupt();
      assertTrue(AAHarness.waitPlayed("silence.au head_basic.au rel_friend.au", 45000));
      Thread.sleep(500);
      assertEquals(1, AAHarness.played.size() - AAHarness.played.indexOf("silence.au head_basic.au rel_friend.au"));
      assertEquals(1, Config.instance().getAddressBook().getMsgCounter());
      boolean shown = false;
      Vector labels = AAHarness.find(AAGUI.instance().getContentPane(), JLabel.class);
      for (int i = 0; i < labels.size(); i++)
         shown |= "Subject: Hello".equals(((JLabel) labels.get(i)).getText());
      assertTrue("main window shows the last message", shown);

      // a reopened history knows all three
      POP3Check check = new POP3Check(new MailboxHistoryImpl(history),
         Config.instance().getPOP3Account());
      assertEquals(0, check.getNewMessages().length);
   }

   /** A login check as the Settings tab asks for it; the result reaches the listener. */
   private Object loginCheck(String port, String password) throws Exception
   {
      Properties p = Config.instance().getPropsClone();
      p.put("POP3.port", port);
      p.put("POP3.password", password);
      p.put("POP3.protocol", "none");
      Config.init(p);
      final Object[] result = new Object[1];
      AA.instance().getAssistant().doLoginCheck(new POP3Check.Listener()
      {
         public void pop3CheckFinished(MimeMessage[] messages)
         {
            done("ok");
         }

         public void pop3CheckFailed(POP3CheckException e)
         {
            done(e);
         }

         public void pop3CheckInterrupted(InterruptedException e)
         {
            done(e);
         }

         private void done(Object o)
         {
            synchronized (result)
            {
               result[0] = o;
               result.notifyAll();
            }
         }
      });
      synchronized (result)
      {
         if (result[0] == null)
            result.wait(45000);
      }
      return result[0];
   }

   public void testLoginCheckSavesProtocol() throws Exception
   {
      assertEquals("ok", loginCheck("3110", "secret"));
      assertEquals("pop3", AAHarness.readConfig().getProperty("POP3.protocol"));
      assertEquals("ok", loginCheck("3143", "secret"));
      assertEquals("imap", AAHarness.readConfig().getProperty("POP3.protocol"));
      assertEquals("ok", loginCheck("3110", "secret"));
   }

   /** On an SSL port the plain probes get no greeting; their timeouts lead on to imaps. */
   public void testLoginCheckFindsSSL() throws Exception
   {
      Properties p = Config.instance().getPropsClone();
      p.put("POP3.timeout", "2");
      Config.init(p);
      assertEquals("ok", loginCheck("3993", "secret"));
      assertEquals("imaps", AAHarness.readConfig().getProperty("POP3.protocol"));
      assertEquals("ok", loginCheck("3110", "secret"));
   }

   public void testWrongPassword() throws Exception
   {
      final Vector errors = new Vector();
      AA.instance().getErrorMonitor().addErrorListener(new ErrorListener()
      {
         public void errorOccured(ErrorEvent e)
         {
            errors.add(Integer.valueOf(e.getErrorID()));
         }

         public void errorCleared(ErrorEvent e)
         {
         }
      });
      assertTrue(loginCheck("3110", "wrong") instanceof WrongPassException);
      // the error follows the listener's call; a regular check may slip in before the login
      // check and fail on the unknown protocol
      for (int i = 0; i < 50 && !errors.contains(Integer.valueOf(ErrorEvent.INVALID_ACCT)); i++)
         Thread.sleep(100);
      assertTrue(errors.toString(), errors.contains(Integer.valueOf(ErrorEvent.INVALID_ACCT)));
      // regular checks stay off until a login check succeeds
      assertEquals("ok", loginCheck("3110", "secret"));
   }

   /** The stored spop3 and imaps protocols fetch the headers over SSL. */
   public void testSSL() throws Exception
   {
      int inbox = greenMail.getReceivedMessages().length;
      String[][] cases = { { "spop3", "3995" }, { "imaps", "3993" } };
      for (int i = 0; i < cases.length; i++)
      {
         File history = File.createTempFile("history", "");
         history.delete();
         POP3Check check = new POP3Check(new MailboxHistoryImpl(history),
            new POP3AccountInfo("127.0.0.1", Integer.parseInt(cases[i][1]), "joe", "secret",
                                10000, 8000, cases[i][0]));
         MimeMessage[] msgs = check.getNewMessages();
         assertEquals(cases[i][0], inbox, msgs.length);
         assertNotNull(msgs[0].getHeader("X-UIDL"));
         assertNotNull(msgs[0].getSubject());
      }
      // a trusted certificate that does not name the host is refused
      try
      {
         new POP3Check(new MailboxHistoryImpl(File.createTempFile("history", "")),
            new POP3AccountInfo("pop.settings.example", 3993, "joe", "secret", 10000, 8000, "imaps"))
            .getNewMessages();
         fail("certificate accepted for another host");
      }
      catch (POP3CheckException e)
      {
      }
   }

   /** IMAP LOGIN quotes a password with a space in it. */
   public void testImapPasswordQuoted() throws Exception
   {
      greenMail.setUser("ann@example.com", "ann", "my \"secret\"");
      POP3Check check = new POP3Check(new MailboxHistoryImpl(File.createTempFile("history", "")),
         new POP3AccountInfo("127.0.0.1", 3143, "ann", "my \"secret\"", 10000, 8000, "imap"));
      assertEquals(0, check.getNewMessages().length);
   }

   /** A message stream ends with its connection; a bare CR at the line buffer's end is kept. */
   public void testMessageStream() throws Exception
   {
      InputStream in = new POPMsgInputStream(new ByteArrayInputStream("a\r\n".getBytes()));
      int n = 0;
      while (n < 10 && in.read() != -1)
         n++;
      assertEquals(3, n);
      String line = "x".repeat(2046) + "\ry\r\n";
      in = new POPMsgInputStream(new ByteArrayInputStream((line + ".\r\n").getBytes()));
      assertEquals(line, new String(in.readAllBytes()));
   }
}
