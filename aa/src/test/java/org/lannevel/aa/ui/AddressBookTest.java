/*
 * Exercises the address book tab of a running program through its table model. setUp starts the
 * program once and keeps the model in a static field shared by all tests. testEditSavedAndLoaded
 * edits rows, reloads the configuration from disk and compares slots through row. testImport runs
 * each sample file through ImporterFactory, checks the chosen importer and its single entry, then
 * merges it into the book. testTableEditing drives the relationship cell editor's popup and checks
 * the value reaches the model.
 */
package org.lannevel.aa.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import junit.framework.TestCase;

import org.lannevel.aa.AAHarness;
import org.lannevel.aa.abook.AddressBookImporter;
import org.lannevel.aa.abook.CsvImporter;
import org.lannevel.aa.abook.ImportedEntry;
import org.lannevel.aa.abook.ImporterFactory;
import org.lannevel.aa.abook.NetscapeImporter;
import org.lannevel.aa.abook.OutlookImporter;
import org.lannevel.aa.abook.PalmMacImporter;
import org.lannevel.aa.abook.VCardImporter;
import org.lannevel.aa.config.ABookEntry;
import org.lannevel.aa.config.AddressBook;
import org.lannevel.aa.config.Config;

/**
 * The address book tab: editing through the table's model, saved and loaded again; and import.
 */
public class AddressBookTest extends TestCase
{
   /**
    * Shared by every test, so edits made by one test are still there in the next.
    */
   private static AddressBookModel model;

   protected void setUp() throws Exception
   {
      if (model != null)
         return;
      AAHarness.newHome();
      AAHarness.writeConfig("POP3.user", "joe");
      AAHarness.startAA();
      model = ((TabbedPane) AAGUI.instance().getContentPane()).getAddressBookModel();
   }

   private static String row(AddressBook abook, int i)
   {
      ABookEntry e = abook.get(i);
      return e == null ? null : e.getName() + "/" + e.getEmail() + "/" + e.getAltEmail() + "/" + e.getRelation();
   }

   public void testEditSavedAndLoaded() throws Exception
   {
      AAHarness.onEDT(new Runnable()
      {
         public void run()
         {
            // Rows 0 to 2 get name, address and relationship; the alternative address in column 2
            // goes to Ann alone.
            String[][] rows = { { "Ann", "ann@example.com", "friend" },
                                { "Bob", "bob@example.com", "boss" },
                                { "Cy", "cy@example.com", "sister" } };
            for (int i = 0; i < rows.length; i++)
            {
               model.setValueAt(rows[i][0], i, 0);
               model.setValueAt(rows[i][1], i, 1);
               model.setRelationship(i, rows[i][2]);
            }
            model.setValueAt("ann@home.example", 0, 2);
            // Trace: Ann, Bob, Cy becomes Ann, Cy, Bob; deleting row 0 removes Ann together with
            // her alternative address, leaving Cy, Bob.
            model.moveRowUp(2);      // Ann, Cy, Bob
            model.deleteRow(0);      // Cy, Bob
         }
      });
      // The model still reports 10 rows after the delete.
      assertEquals(10, model.getRowCount());
      // Config.init reloads both files from the home directory, so the checks below see what was
      // saved, not only in-memory state.
      Config.init(new File(AAHarness.home, "user.properties"), new File(AAHarness.home, "abook.ser"));
      AddressBook abook = Config.instance().getAddressBook();
      assertEquals("Cy/cy@example.com/null/sister", row(abook, 0));
      assertEquals("Bob/bob@example.com/null/boss", row(abook, 1));
      assertNull(row(abook, 2));
   }

   private static File write(String name, String charset, String text) throws Exception
   {
      File f = new File(AAHarness.home, name);
      // The charset is chosen per file, so card.vcf reaches the factory and importer as UTF-16.
      try (Writer w = new OutputStreamWriter(new FileOutputStream(f), charset))
      {
         w.write(text);
      }
      return f;
   }

   public void testImport() throws Exception
   {
      Object[][] files = {
         { write("outlook.txt", "US-ASCII", "First Name\tLast Name\tTitle\tSuffix\tEmail Address 1\tEmail Address 2\n"
                 + "Olga\tOut\t\t\tolga@example.com\tolga@home.example\n"),
           OutlookImporter.class, "Olga Out <olga@example.com, olga@home.example>" },
         { write("palm.txt", "US-ASCII", "First Name\tLast Name\tNickname\tEmail\n"
                 + "Pat\tPalm\tP\tpat@example.com\n"),
           PalmMacImporter.class, "Pat Palm <pat@example.com, null>" },
         { write("netscape.ldif", "US-ASCII", "dn: cn=Ned Scape,mail=ned@example.com\nxmozillanickname: ned\n"),
           NetscapeImporter.class, "Ned Scape <ned@example.com, null>" },
         { write("card.vcf", "UTF-16", "BEGIN:VCARD\nFN:Vic Card\nEMAIL;INTERNET:vic@example.com\nEND:VCARD\n"),
           VCardImporter.class, "Vic Card <vic@example.com, null>" },
         { write("book.csv", "US-ASCII", "\"E-mail Display Name\",\"E-mail Address\"\n\"Cass\",\"cass@example.com\"\n"),
           CsvImporter.class, "Cass <cass@example.com, >" },
         // an e-mail line without parameters; a last card without one
         { write("plain.vcf", "US-ASCII", "BEGIN:VCARD\nFN:Val Plain\nEMAIL:val@example.com\nEND:VCARD\n"
                 + "BEGIN:VCARD\nFN:No Mail\nEND:VCARD\n"),
           VCardImporter.class, "Val Plain <val@example.com, null>" },
         { write("last.csv", "US-ASCII", "\"E-mail Display Name\",\"E-mail Address\"\n\"Doe, Jo\",\"jo@example.com\"\n"),
           CsvImporter.class, "Doe, Jo <jo@example.com, >" } };
      AddressBook abook = Config.instance().getAddressBook();
      // All ten slots are cleared, then slot 0 gets an entry whose address matches the Palm
      // sample, so that import is skipped as already known.
      for (int i = 0; i < 10; i++)
         abook.set(i, null);
      abook.set(0, new ABookEntry("Known", "pat@example.com", null, "friend"));
      for (int i = 0; i < files.length; i++)
      {
         File f = (File) files[i][0];
         AddressBookImporter importer = ImporterFactory.instance().getImporter(f);
         assertEquals(f.getName(), files[i][1], importer.getClass());
         // This first enumeration is used up by the checks, so the file is imported a second time
         // for the merge.
         Enumeration en = importer.importEntries(f);
         ImportedEntry e = (ImportedEntry) en.nextElement();
         assertEquals(files[i][2], e.getName() + " <" + e.getEmail() + ", " + e.getEmail2() + ">");
         assertFalse(en.hasMoreElements());
         abook.importEntries(importer.importEntries(f));
      }
      // the known address is skipped, the rest fill the free slots
      assertEquals("Known/pat@example.com/null/friend", row(abook, 0));
      assertEquals("Olga Out/olga@example.com/olga@home.example/null", row(abook, 1));
      assertEquals("Ned Scape/ned@example.com/null/null", row(abook, 2));
      assertEquals("Cass/cass@example.com/null/null", row(abook, 4));
      assertEquals("Doe, Jo/jo@example.com/null/null", row(abook, 6));
      assertNull(row(abook, 7));

      // A file matching no known format gets a null importer.
      assertNull(ImporterFactory.instance().getImporter(write("other.txt", "US-ASCII", "just text\n")));
   }

   /** The table's keys: Enter before a cell was chosen; the popup sets the row being edited. */
   public void testTableEditing() throws Exception
   {
      final String[] chosen = new String[1];
      AAHarness.onEDT(new Runnable()
      {
         public void run()
         {
            ABookTable table = new ABookTable(model);
            // Enter is fired before the table is shown or any cell chosen, and must not throw.
            table.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0))
               .actionPerformed(new ActionEvent(table, 0, null));
            JFrame frame = new JFrame();
            frame.getContentPane().add(table);
            frame.pack();
            frame.setVisible(true);
            // Row 5 gets a name first, then its relationship cell in column 3 is opened for
            // editing.
            model.setValueAt("Dee", 5, 0);
            table.editCellAt(5, 3);
            ((JButton) AAHarness.find((Container) table.getEditorComponent(), JButton.class).get(0)).doClick();
            // The editor's button opens a popup; the first item of its first menu is clicked and
            // its text remembered.
            JMenu menu = (JMenu) ((ABookTable.RelRenderer) table.getCellEditor(5, 3)).popup.getComponent(0);
            JMenuItem item = (JMenuItem) menu.getMenuComponent(0);
            chosen[0] = item.getText();
            item.doClick();
            frame.dispose();
         }
      });
      // String.valueOf lets a null relationship compare as "null" rather than throw.
      assertEquals(chosen[0], String.valueOf(model.getRelationship(5)));
   }
}
