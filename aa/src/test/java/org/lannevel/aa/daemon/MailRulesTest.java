/*
 * Tests the announcement rules by running MaildropProcessor directly instead of waiting for mail.
 * setUp starts the program once, then resets the address book entries and the settings before
 * every test. announce builds one message, hands it to a new processor with the recording player
 * and an empty in-memory history, and reads back the first line the player recorded. The last test
 * drives MailboxHistoryImpl on a temporary file and compares the file's lines.
 */
package org.lannevel.aa.daemon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

import org.lannevel.aa.AAHarness;
import org.lannevel.aa.config.ABookEntry;
import org.lannevel.aa.config.AddressBook;
import org.lannevel.aa.config.Config;

/**
 * The rules the announcement rests on: MaildropProcessor with the address book and user.properties
 * rules, the operating mode and the daily limit; and the mailbox history file.
 */
public class MailRulesTest extends TestCase
{
   /**
    * Static because JUnit makes a new instance for each test method, and the program must be
    * started only once per JVM.
    */
   private static boolean started;

   protected void setUp() throws Exception
   {
      if (!started)
      {
         AAHarness.newHome();
         AAHarness.writeConfig("POP3.user", "joe", "user.email", "joe@example.com");
         AAHarness.startAA();
         started = true;
      }
      // This runs before every test, so a test that changes an entry or the limits cannot affect
      // the next one.
      AddressBook abook = Config.instance().getAddressBook();
      // as the registration server may set them; the daily limit is tested on its own
      abook.setRegLimits(30, 1000);
      // Slots 0 to 4 are overwritten each time, so the table is the same for every test.
      abook.set(0, new ABookEntry("Friend", "friend@example.com", null, "friend"));
      abook.set(1, new ABookEntry("Example Net", "@example.net", null, "colleague"));
      abook.set(2, new ABookEntry("Boss", "boss@example.net", null, "boss"));
      abook.set(3, new ABookEntry("List", "list@lists.example", null, "mailing list"));
      abook.set(4, new ABookEntry("Spam", "spam@example.com", null,
                                  "never announce when message is from"));
      // testOperatingModes and testOnlyWhenCCed change these settings, so the mode and the CC
      // filter are reset to rule-based and off.
      config("operating.mode", "MODE_SPEAK_RULE", "notCCEnabled", "false");
   }

   /**
    * Copies the current settings, overlays the key/value pairs and reinitialises Config with them;
    * an odd number of arguments throws ArrayIndexOutOfBoundsException at keyValues[i + 1].
    */
   private static void config(String... keyValues)
   {
      Properties p = Config.instance().getPropsClone();
      for (int i = 0; i < keyValues.length; i += 2)
         p.put(keyValues[i], keyValues[i + 1]);
      Config.init(p);
   }

   private static MimeMessage message(String from, String to, String subject, String replyTo)
      throws Exception
   {
      MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
      m.setFrom(new InternetAddress(from));
      m.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
      m.setSubject(subject);
      if (replyTo != null)
         m.setReplyTo(new InternetAddress[] { new InternetAddress(replyTo) });
      m.setText("text");
      // Gives the message an X-UIDL header, the header that MailCheckTest expects on checked
      // messages; its value is the object's hash code.
      m.setHeader("X-UIDL", String.valueOf(m.hashCode()));
      return m;
   }

   /** What one new message makes the processor play: its clips, or "" for silence. */
   private static String announce(String from, String to, String subject, String replyTo)
      throws Exception
   {
      // Clearing first makes get(0) the line from this call alone; a message that is not announced
      // leaves the vector empty, which gives "".
      AAHarness.played.clear();
      new MaildropProcessor(new AAHarness().createPlayer()).process(
         new MimeMessage[] { message(from, to, subject, replyTo) }, new MemoryHistory(),
         Config.instance(), false);
      // Only the first recorded call is returned, because one message produces at most one play
      // call in these tests.
      return AAHarness.played.isEmpty() ? "" : (String) AAHarness.played.get(0);
   }

   private static String announce(String from, String subject) throws Exception
   {
      return announce(from, "joe@example.com", subject, null);
   }

   /**
    * Subject keywords pick the head clip, and the sender's relation picks the last clip. "Re:
    * urgent and important" gets head_urgentImportant, not head_reply.
    */
   public void testHeads() throws Exception
   {
      String friend = "Friend <friend@example.com>";
      assertEquals("silence.au head_basic.au rel_friend.au", announce(friend, "Hello"));
      assertEquals("silence.au head_reply.au rel_friend.au", announce(friend, "Re: Hello"));
      assertEquals("silence.au head_urgent.au rel_friend.au", announce(friend, "URGENT"));
      assertEquals("silence.au head_important.au rel_friend.au", announce(friend, "important"));
      assertEquals("silence.au head_urgentImportant.au rel_friend.au",
                   announce(friend, "Re: urgent and important"));
      // a subject rule of user.properties: no relation, so the unknown clip
      assertEquals("silence.au head_reply.au rel_unknown.au", announce("x@other.example", "Re: x"));
   }

   public void testOperatingModes() throws Exception
   {
      // In rule mode, an unknown sender with a plain subject stays silent; compare the "Re: x"
      // case in testHeads, which a subject rule announces.
      assertEquals("", announce("x@other.example", "Hello"));
      config("operating.mode", "MODE_SPEAK_ALWAYS");
      assertEquals("silence.au head_basic.au rel_unknown.au", announce("x@other.example", "Hello"));
      config("operating.mode", "MODE_SPEAK_NEVER");
      assertEquals("", announce("Friend <friend@example.com>", "Hello"));
   }

   public void testSenderRules() throws Exception
   {
      // an address beats a domain rule, even one listed first
      assertEquals("silence.au head_basic.au rel_boss.au", announce("boss@example.net", "Hi"));
      // No entry has this address, so the "@example.net" domain entry matches and gives the
      // colleague clip.
      assertEquals("silence.au head_basic.au rel_colleague.au", announce("ann@example.net", "Hi"));
      // The sender is unknown, but the Reply-To address matches the mailing-list entry, so that
      // entry's relation is spoken.
      assertEquals("silence.au head_basic.au rel_mailing_list.au",
                   announce("poster@else.example", "joe@example.com", "Digest", "list@lists.example"));
      // The relation for never announcing silences even a reply subject that a subject rule would
      // otherwise announce.
      assertEquals("", announce("spam@example.com", "Re: buy"));
      assertEquals("silence.au head_basic.au rel_yourself.au",
                   announce("Joe <joe@example.com>", "note to self"));
   }

   /** A user.properties rule whose pattern is shorter than five characters. */
   public void testShortRule() throws Exception
   {
      Properties p = Config.instance().getPropsClone();
      // Counts up from 1 to the first unused rule number, so the new rule is added without
      // overwriting one. For example, with rules 1 and 2 present, n becomes 3.
      int n = 1;
      while (p.containsKey("rule." + n + ".header"))
         n++;
      config("rule." + n + ".header", "Subject", "rule." + n + ".regex", "Yo",
             "rule." + n + ".action", "speak");
      // An unknown sender with a plain subject is silent in rule mode, so hearing the clips shows
      // that the two-character pattern matched.
      assertEquals("silence.au head_basic.au rel_unknown.au", announce("x@other.example", "Yo"));
   }

   public void testOnlyWhenCCed() throws Exception
   {
      config("notCCEnabled", "true");
      // With notCCEnabled on, a message whose To is another address is not announced.
      assertEquals("", announce("Friend <friend@example.com>", "other@example.com", "Hello", null));
      assertEquals("silence.au head_basic.au rel_friend.au",
                   announce("Friend <friend@example.com>", "Joe <joe@example.com>", "Hello", null));
   }

   /** Unregistered: past the daily maximum the limit clip plays once, then nothing. */
   public void testDailyLimit() throws Exception
   {
      AddressBook abook = Config.instance().getAddressBook();
      // The maximum is one more than the count so far. Of the three messages, only the first is
      // announced, the second plays msglimit.au and the third plays nothing.
      abook.setRegLimits(30, abook.getMsgCounter() + 1);
      MaildropProcessor processor = new MaildropProcessor(new AAHarness().createPlayer());
      AAHarness.played.clear();
      for (int i = 0; i < 3; i++)
         processor.process(new MimeMessage[] {
            message("friend@example.com", "joe@example.com", "Hello", null) },
            new MemoryHistory(), Config.instance(), false);
      assertEquals("[silence.au head_basic.au rel_friend.au, msglimit.au]",
                   AAHarness.played.toString());
   }

   /** D lines of messages gone from the server are dropped when the file is reopened. */
   public void testHistoryCompacted() throws Exception
   {
      File file = File.createTempFile("mbox_history", "");
      MailboxHistoryImpl history = new MailboxHistoryImpl(file);
      Vector uidls = new Vector();
      uidls.add("a");
      uidls.add("b");
      assertEquals("[0, 1]", history.getNewUIDLs(uidls).toString());
      history.uidlProcessed("a");
      history.uidlProcessed("b");
      uidls.remove("a");
      assertEquals("[]", history.getNewUIDLs(uidls).toString());
      history.close();
      // After close, the file has the two processed lines followed by a D line for "a", which was
      // missing from the second list.
      assertEquals("P\ta|P\tb|D\ta|", read(file));
      // Reopening rewrites the file so that only the line for "b", the UIDL still on the server,
      // remains.
      new MailboxHistoryImpl(file).close();
      assertEquals("O\tb|", read(file));
   }

   /**
    * Joins the lines with a '|' after each one, so the whole file can be compared as one string.
    */
   private static String read(File f) throws Exception
   {
      StringBuffer sb = new StringBuffer();
      try (BufferedReader in = new BufferedReader(new FileReader(f)))
      {
         String line;
         while ((line = in.readLine()) != null)
            sb.append(line).append('|');
      }
      return sb.toString();
   }

   /**
    * Keeps no state: getNewUIDLs always returns an empty vector and nothing is recorded, so
    * announce calls share no history and write no file.
    */
   private static class MemoryHistory implements MailboxHistory
   {
      public Vector getNewUIDLs(Vector uidls)
      {
         return new Vector();
      }

      public void uidlProcessed(String uidl)
      {
      }

      public void close()
      {
      }
   }
}
