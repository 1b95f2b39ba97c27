/*
 * Keeps up to 500 contact slots in a Swing list model, together with message counters, usage
 * limits and registered POP3 accounts, and loads and saves all of it as XML. Every mutator ends by
 * calling Config.instance().saveAddressBook(), which presumably calls writeTo. Notification rules
 * are derived from the entries lazily by getRules and cached. Methods that change entries, other
 * than set(ABookEntry, int) and importEntries, drop that cache so the next getRules call rebuilds
 * it. When no accounts are registered, only the first ABOOK_UNREGISTERED_SIZE slots are reported
 * by getSize and turned into rules.
 */
package org.lannevel.aa.config;

import com.calreren.minml.MinMLDoc;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.event.ListDataListener;

import org.apache.log4j.Category;
import org.lannevel.aa.abook.ImportedEntry;
import org.lannevel.aa.util.REUtil;
import org.lannevel.aa.util.Assertions;

/**
* The address book (abook): its entries, rules, message counters and registration data.
**/
public class AddressBook {
  private static final Category LOG = Category.getInstance(AddressBook.class);
  /**
   * registration log */
  private static final Category RLOG = Category.getInstance("registration");

  private static final int ABOOK_FORMAT_VERSION = 1;
  /**
   * Number of entries stored in the address book.
   */
  private static final int ABOOK_CAPACITY = 500;

  /**
   * Number of entries visible when not registered.
   */
  private static final int ABOOK_UNREGISTERED_SIZE = 10;

  /**
   * Incremented once for each calendar day on which at least one message is counted.
   */
  private int usageDays;
  private int totalMsgs;
  private int maxMsgsPerDay;
  private int maxUsageDays;

  /**
   * Number of messages counted today.
   */
  private int todayMsgs;

  /**
   * Time in milliseconds of the first counted message of the current day. The value -1 means no
   * message has been counted yet.
   */
  private long lastMsgStamp = -1;

  /**
   * Max. time during which AA waits for a new
   * message containing 'From' or 'Reply-To' address listed
   * in user's address book. Expressed in milliseconds.
   */
  private long maxNoContactTime;

  /** Parsed address book rules (if it's non-null). */
  private Rules rules;

  /**
   * Always sized to ABOOK_CAPACITY slots. A null element is a free slot, and removals append a
   * null to keep the size fixed.
   */
  private DefaultListModel entries;
  /**
   * Null means not registered; a non-null array, even an empty one, means registered.
   */
  private RegAccount regAccounts[];
  // listeners of the current address book data model
  private Vector ldListeners = new Vector();
  //=============================================================================
  // Public stuff.
  //=============================================================================

  public void addListDataListener(ListDataListener l) {
    // The listener is registered on the model and also remembered in ldListeners.
    ldListeners.addElement(l);
    entries.addListDataListener(l);
  }

  public ABookEntry get(int index) {
    return (ABookEntry) entries.elementAt(index);
  }

  public void set(ABookEntry e, int index) {
    // Unlike set(int, ABookEntry), this neither clears the cached rules nor saves.
    entries.setElementAt(e, index);
  }

  /**
   * Returns the limit of messages per day.
   *
   *@return max number of messages in one day.
   *
   */
  public int getMaxMsgsPerDay() {
    return maxMsgsPerDay;
  }

  public long getMaxNoContactTime() {
    return maxNoContactTime;
  }

  public int getMaxUsageDays() {
    return maxUsageDays;
  }

  public int getMsgCounter() {
    return todayMsgs;
  }

  public Rules getRules() {
    // The cache is null after construction and after any set(int, ABookEntry) or remove, so it is
    // rebuilt here on demand.
    if (rules == null)
      createRules();

    return rules;
  }

  /**
   * Returns a nominal size of stored address book.
   *
   * @return the real storage size if registered, otherwise
   *  only ABOOK_UNREGISTERED_SIZE entries are visible.
   */
  public int getSize() {
    return isRegistered() ? entries.getSize() : ABOOK_UNREGISTERED_SIZE;
  }


  public int getTotalMsgCounter() {
    return totalMsgs;
  }

  public int getUsageDays() {
    return usageDays;
  }

  private boolean isAlreadyInAddressBook(ImportedEntry entry) {
    // Scans every slot, including slots hidden from an unregistered user. Both stored emails are
    // compared case-insensitively against both imported emails, so any one of the four pairings
    // counts as a duplicate.
    for (int i = 0; i < ABOOK_CAPACITY; i++) {
      ABookEntry e = get(i);
      if (e != null && (!e.isEmpty())) {
        if (e.getEmail() != null && e.getEmail().equalsIgnoreCase(entry.getEmail())) return true;
        if (e.getAltEmail() != null && e.getAltEmail().equalsIgnoreCase(entry.getEmail())) return true;
        if (e.getEmail() != null && e.getEmail().equalsIgnoreCase(entry.getEmail2())) return true;
        if (e.getAltEmail() != null && e.getAltEmail().equalsIgnoreCase(entry.getEmail2())) return true;
      }
    }
    return false;
  }

  /**
   * Imports entries from enumeration into free slots of the address book,
   * skipping those whose addresses are already present.
   */
  public void importEntries(Enumeration e) {
    // Each imported entry goes into the lowest-numbered null slot. If all 500 slots are taken, the
    // entry is dropped without notice. The book is saved once, after the whole enumeration.
    while (e.hasMoreElements()) {
      ImportedEntry entry = (ImportedEntry) e.nextElement();
      if (isAlreadyInAddressBook(entry)) continue;
      for (int i = 0; i < ABOOK_CAPACITY; i++) {
        if (get(i) == null) {
          set(new ABookEntry(entry), i);
          break;
        }
      }
    }
    Config.instance().saveAddressBook();
  }

  /**
   * Counts a new message. On a new day the daily counter starts
   * again and one more usage day is counted.
   *
   */
  public void incMsgCounter() {
    Calendar calendar = Calendar.getInstance();
    int day = calendar.get(Calendar.DATE);
    int month = calendar.get(Calendar.MONTH);
    // On the first call the stamp becomes now, so the message falls into the same-day branch and
    // adds to the loaded todayMsgs.
    if (lastMsgStamp == -1) {
      lastMsgStamp = System.currentTimeMillis();
    }
    calendar.setTime(new Date(lastMsgStamp));
    int lastDay = calendar.get(Calendar.DATE);
    int lastMonth = calendar.get(Calendar.MONTH);
    // Only the date and the month are compared. For example, a stamp on 3 May and a message on 4
    // May reset todayMsgs to 1 and add one usage day.
    if (day == lastDay && month == lastMonth) {
      todayMsgs++;
    } else {
      // The stamp moves only on a day change, so it marks the first counted message of that day.
      lastMsgStamp = System.currentTimeMillis();
      todayMsgs = 1;
      usageDays++;            // new day used
    }
    totalMsgs++;
    Config.instance().saveAddressBook();
  }


  public boolean isEmpty() {
    for (int i = 0; i < ABOOK_CAPACITY; i++) {
      ABookEntry entry = get(i);
      if (entry != null && (!entry.isEmpty())) return false;
    }
    return true;
  }

  public boolean isRegistered() {
    return regAccounts != null;
  }

  public boolean isRegisteredAccount(String host, String user) {
    if (regAccounts == null) return false;
    for (int i = 0; i < regAccounts.length; i++) {
      if (regAccounts[i].equals(host, user)) return true;
    }
    return false;
  }

  public void remove(ABookEntry entry) {
    rules = null;
    // The entry is looked up by indexOf, so the first matching slot is removed. Later entries
    // shift down one slot and a null is appended, keeping 500 slots.
    entries.removeElementAt(entries.indexOf(entry));
    entries.addElement(null);
    Config.instance().saveAddressBook();
  }

  public void remove(int index) {
    rules = null;
    // Later entries shift down one slot and a null is appended, keeping 500 slots.
    entries.removeElementAt(index);
    entries.addElement(null);
    Config.instance().saveAddressBook();
  }

  public void removeListDataListener(ListDataListener l) {
    ldListeners.removeElement(l);
    entries.removeListDataListener(l);
  }

  /**
   * Sets an entry of the address book and saves it.
   **/
  public void set(int index, ABookEntry entry) {
    LOG.debug("AddressBook.set " + index + "=" + entry + ", abook=" + this);
    rules = null;
    entries.setElementAt(entry, index);
    Config.instance().saveAddressBook();
  }

  public void setMaxNoContactTime(long maxNoContactTime) {
    this.maxNoContactTime = maxNoContactTime;
    Config.instance().saveAddressBook();
  }

/**
   * Sets the registered POP3 accounts.
   **/
  public void setRegAccounts(String regAccountsStr[]) {
    // Each string has the form "host,user". A string without a comma makes the second nextToken
    // call throw NoSuchElementException.
    if (regAccountsStr != null) {
      regAccounts = new RegAccount[regAccountsStr.length];
      RLOG.info("User has " + regAccountsStr.length +
        " registered account(s)");
      for (int i = 0; i < regAccountsStr.length; i++) {
        StringTokenizer st = new StringTokenizer(regAccountsStr[i], ",");
        // host and user are separated by comma
        regAccounts[i] = new RegAccount(st.nextToken(), st.nextToken());
        RLOG.info("Account #" + i + ": " + regAccounts[i]);
      }
    } else {
      regAccounts = null;
      RLOG.info("User has no registered accounts");
    }
    // After saving, the global Config is re-initialised from a copy of its current properties.
    Config.instance().saveAddressBook();
    Config.init(Config.instance().getPropsClone());
  }

  /**
   * Sets the registration limits.
   **/
  public void setRegLimits(int maxUsageDays, int maxMsgsPerDay) {
    this.maxUsageDays = maxUsageDays;
    this.maxMsgsPerDay = maxMsgsPerDay;
    Config.instance().saveAddressBook();
  }

  //=============================================================================
  // Private stuff.
  //=============================================================================

  private void readFrom(Reader reader) throws IOException {
    try {
      MinMLDoc doc = new MinMLDoc(reader);
      // Only format version 1 is accepted.
      Assertions.ssert(ABOOK_FORMAT_VERSION == Integer.parseInt(doc.get("/abook@version")),
              "wrong abook format");
      lastMsgStamp = Long.parseLong(doc.get("/abook/last"));
      totalMsgs = Integer.parseInt(doc.get("/abook/tmsgs"));
      todayMsgs = Integer.parseInt(doc.get("/abook/msgs"));
      usageDays = Integer.parseInt(doc.get("/abook/udays"));
      maxMsgsPerDay = Integer.parseInt(doc.get("/abook/max-msgs"));
      maxUsageDays = Integer.parseInt(doc.get("/abook/max-udays"));
      // An absent or unparsable max-no-contact value is ignored, leaving the field at 0 when this
      // runs from the Reader constructor.
      try {
        maxNoContactTime = Long.parseLong(doc.get("/abook/max-no-contact"));
      }
      catch (Exception e) {
      }
      Integer.parseInt(doc.get("/abook/entries-num"));
      boolean registered = "true".equals(doc.get("/abook/registered"));
      RLOG.info("According to local info, registered = " + registered);
      if (registered) {
        readRegAccounts(doc);
      }
      // Non-null stored entries are packed to the front. For example, if entry.1 is null and
      // entry.2 holds X, then X lands in slot 0 and the remaining slots stay null.
      entries = new DefaultListModel();
      entries.setSize(ABOOK_CAPACITY);
      for (int i = 0, added = 0; i < ABOOK_CAPACITY; i++) {
        if (readEntry(doc, i + 1) != null) {
          entries.setElementAt(readEntry(doc, i + 1), added++);
        }
      }
    }
    catch (Exception e) {
      // Any failure while parsing, including a missing element or a bad number, is rethrown as an
      // IOException whose message is the full stack trace.
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      throw new IOException(sw.toString());
    }
  }

  private void readRegAccounts(MinMLDoc doc) {
    Vector accounts = new Vector();
    // Reads acct.1, acct.2 and so on until get returns null, so the numbering must have no gaps.
    // Each value is split at the comma into host and user.
    for (int i = 1; ; i++) {
      String s = doc.get("/abook/reg-accounts/acct." + i);
      if (s == null) {
        regAccounts = new RegAccount[accounts.size()];
        for (int j = 0; j < regAccounts.length; j++) {
          regAccounts[j] = (RegAccount) accounts.elementAt(j);
        }
        return;
      }
      StringTokenizer st = new StringTokenizer(s, ",");
      // host and user are separated by comma
      final RegAccount account = new RegAccount(st.nextToken(), st.nextToken());
      RLOG.info("Local info: reg. acct. #" + i + " = " + account);
      accounts.addElement(account);
    }
  }

  public void writeTo(PrintWriter writer) throws IOException {
    LOG.debug("writing AddressBook: " + this);
    LOG.debug("regAccounts: " + regAccounts);
    // Produces the layout that readFrom parses. Every one of the 500 slots is written in order,
    // with free slots as empty null="true" entries, so slot positions survive a round trip except
    // that readFrom packs them.
    writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    writer.println("<abook version=\"" + ABOOK_FORMAT_VERSION + "\">");
    writer.println("<last>" + lastMsgStamp + "</last>");
    writer.println("<tmsgs>" + totalMsgs + "</tmsgs>");
    writer.println("<msgs>" + todayMsgs + "</msgs>");
    writer.println("<udays>" + usageDays + "</udays>");
    writer.println("<max-msgs>" + maxMsgsPerDay + "</max-msgs>");
    writer.println("<max-udays>" + maxUsageDays + "</max-udays>");
    writer.println("<max-no-contact>" + maxNoContactTime + "</max-no-contact>");
    writer.println("<entries-num>" + ABOOK_CAPACITY + "</entries-num>");
    writer.println("<registered>" + (regAccounts != null) + "</registered>");
    if (regAccounts != null) {
      writer.println("<reg-accounts>");
      for (int i = 0; i < regAccounts.length; i++) {
        // Each account is written as "host,user", the form that readRegAccounts splits again.
        writer.println("<acct>" + regAccounts[i].toString() + "</acct>");
      }
      writer.println("</reg-accounts>");
    }
    for (int i = 0; i < ABOOK_CAPACITY; i++) {
      ABookEntry entry = get(i);
      writeEntry(writer, entry);
    }
    writer.println("</abook>");
    writer.flush();
  }

  /**
   * Creates rules from the address book: 'From' rules for ordinary
   * entries, then 'Reply-To' rules for mailing lists and for
   * 'reply-to' exclusions.
   *
   */
  private void createRules() {
    boolean log = LOG.isDebugEnabled();
    rules = new Rules();
    // Only the visible slots are used, so an unregistered book yields rules for at most its first
    // 10 entries.
    int sz = getSize();
    if (log) LOG.debug("createRules start");
    for (int i = 0; i < sz; i++) {
      ABookEntry entry = get(i);
      // The first pass handles ordinary relations only. Mailing-list and reply-to-exclusion
      // entries are left for the Reply-To pass below. Invalid entries, lacking an '@' address or a
      // relation, get no rules in either pass.
      if (entry != null && entry.isValid() &&
          (!entry.getRelation().equalsIgnoreCase("mailing list")) &&
          (!entry.getRelation().
           equalsIgnoreCase("never announce when 'reply-to' address is"))) {
        // A "never announce when message is from" entry yields a single don't_speak rule on its
        // primary email, and the continue skips the alternate email.
        if (entry.getRelation().
            equalsIgnoreCase("never announce when message is from")) {
          Rule r;
          rules.add(r = new Rule("From", ".*?"
                                 + REUtil.quoteMeta(entry.getEmail()) + ".*",
                                 "don't_speak, relation=\""
                                 + entry.getRelation() + "\""));
          if (log) LOG.debug("Added email rule for {" + entry.getEmail() + "}: " + r);
          continue;
        }
        if (entry.getEmail() != null) {
          Rule r;
          // The quoted address sits between lazy and greedy wildcards, so the pattern matches any
          // From value containing it, such as a display name followed by the address in angle
          // brackets.
          rules.add(r = new Rule("From", ".*?"
                                 + REUtil.quoteMeta(entry.getEmail()) + ".*",
                                 "speak, relation=\"" + entry.getRelation() + "\""));
          if (log) LOG.debug("Added email rule for {" + entry.getEmail() + "}: " + r);
        }
        if (entry.getAltEmail() != null) {
          Rule r;
          rules.add(r = new Rule("From", ".*?"
                                 + REUtil.quoteMeta(entry.getAltEmail()) + ".*",
                                 "speak, relation=\"" + entry.getRelation() + "\""));
          if (log) LOG.debug("Added altEmail rule for {" + entry.getAltEmail() + "}: " + r);
        }
      }
    }
    // Reply-To rules
    for (int i = 0; i < sz; i++) {
      ABookEntry entry = get(i);
      if (entry != null && entry.isValid()) {
        String action = "";
        // The relation picks the action: "mailing list" announces and the reply-to exclusion
        // suppresses. Every other relation was already handled in the first pass.
        if (entry.getRelation().equalsIgnoreCase("mailing list")) {
          action = "speak";
        } else if (entry.getRelation().equalsIgnoreCase("never announce when 'reply-to' address is")) {
          action = "don't_speak";
        } else {
          continue;
        }
        if (entry.getEmail() != null) {
          Rule r;
          rules.add(r = new Rule("Reply-To",
                                 ".*?" + REUtil.quoteMeta(entry.getEmail()) + ".*",
                                 action + ", relation=\""
                                 + entry.getRelation() + "\""));
          if (log) LOG.debug("Added email rule for {" + entry.getEmail() + "}: " + r);
        }
        if (entry.getAltEmail() != null) {
          Rule r;
          rules.add(r = new Rule("Reply-To",
                                 ".*?" + REUtil.quoteMeta(entry.getAltEmail()) + ".*",
                                 action + ", relation=\""
                                 + entry.getRelation() + "\""));
          if (log) LOG.debug("Added altEmail rule for {" + entry.getAltEmail() + "}: " + r);
        }
      }
    }
    if (log) LOG.debug("createRules end");
  }

  private static String emptyForNull(String s) {
    return s == null ? "" : s;
  }

  private ABookEntry readEntry(MinMLDoc doc, int ofs)
   throws IOException, ClassNotFoundException {
    // A slot is free when its entry carries null="true"; otherwise the four child texts are read,
    // with blanks becoming null inside ABookEntry.
    if ("true".equals(doc.get("/abook/entry." + ofs + "@null")))
      return null;
    else
      return new ABookEntry(
          doc.get("/abook/entry." + ofs + "/name"),
          doc.get("/abook/entry." + ofs + "/email"),
          doc.get("/abook/entry." + ofs + "/alt-email"),
          doc.get("/abook/entry." + ofs + "/rel"));
  }

  private void writeEntry(PrintWriter writer, ABookEntry entry)
   throws IOException {
    if (entry == null)
      writer.println("<entry null=\"true\"/>");
    else {
      String name = emptyForNull(entry.getName());
      String email = emptyForNull(entry.getEmail());
      String altEmail = emptyForNull(entry.getAltEmail());
      String relation = emptyForNull(entry.getRelation());
      // A relation with no name or email beside it is written as empty, so such a slot reads back
      // with all fields null.
      if (name.length() == 0 && email.length() == 0 && altEmail.length() == 0)
        relation = "";
      writer.println("<entry>");
      // Values go into CDATA sections, so characters such as '<' or '&' in names need no escaping.
      writer.println("\t<name><![CDATA[" + name + "]]></name>");
      writer.println("\t<email><![CDATA[" + email + "]]></email>");
      writer.println("\t<alt-email><![CDATA[" + altEmail + "]]></alt-email>");
      writer.println("\t<rel><![CDATA[" + relation + "]]></rel>");
      writer.println("</entry>");
    }
  }

  //=============================================================================
  // Constructors.
  //=============================================================================

  public AddressBook(Reader reader) throws IOException {
    readFrom(reader);
  }

  /** Defaults for empty account. */
  public AddressBook() {
    entries = new DefaultListModel();
    entries.setSize(ABOOK_CAPACITY);
    totalMsgs = 0;
    todayMsgs = 0;
    usageDays = 0;
    maxUsageDays = 30;
    maxMsgsPerDay = 5;
    // The product is 604,800,000 milliseconds, which still fits in an int before widening to long.
    maxNoContactTime = 7 * 24 * 3600 * 1000;   // one week
  }


  /**
   * Registered POP3 account: the host is matched case-insensitively and the user exactly. Both
   * parts are checked by Assertions.ssert in the constructor before being stored.
   */
  private static class RegAccount {
    // host is compared case-insensitively, user case-sensitively
    private String pop3Host,pop3User;

    public boolean equals(String host, String user) {
      return pop3Host.equalsIgnoreCase(host) && pop3User.equals(user);
    }

    public String toString() {
      return pop3Host + "," + pop3User;
    }

    public RegAccount(String pop3Host, String pop3User) {
      Assertions.ssert(pop3Host);
      Assertions.ssert(pop3User);
      this.pop3Host = pop3Host;
      this.pop3User = pop3User;
    }
  }

}
