/*
 * Shows the address book as an editable table in a scroll pane on an image-backed tab. Delete, up
 * and down buttons act on the row currently being edited, and an import button opens a file
 * chooser. Imported entries go through an importer chosen for the selected file, are merged into
 * the configured address book, and then the table model shared through the tab pane is refreshed.
 * The import button's visibility and the panel background follow the registration state; both are
 * checked at construction and again on each config change.
 */
package org.lannevel.aa.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.log4j.Category;
import org.lannevel.aa.abook.AddressBookImporter;
import org.lannevel.aa.abook.ImporterFactory;
import org.lannevel.aa.config.Config;

/**
 * The tab panel representing the address book
 * 
 *  lists the contact's emails, gives control over them and 
 *  enables the address book to be filled using import
 *  functionality.
 *
 */
public class AddressBookPanel extends ImagePanelTab {

  private final static ResourceBundle res = ResourceBundle.getBundle("aa_bundle");
  private final static Category LOG = Category.getInstance(AddressBookPanel.class.getName());

  /**
   * True when the registered background is showing. It starts false to match the unregistered
   * image given to the super constructor, so updateBackground only reloads an image when the state
   * actually flips.
   */
  private boolean bkgRegistered;

  private JTable table;
  private ImageButton btnImport;
  private ImageButton btnDelete;
  private ImageButton btnUp;
  private ImageButton btnDown;
  private File importDir;

  /**
   * The target entry is the row being edited, not the selected row, so with no cell in edit (row
   * -1) the button does nothing.
   */
  private void deleteEntry() {
    int row = table.getEditingRow();
    if (row == -1) {
      return;
    }
    // Stopping the edit first commits the pending text to its own row before the model's rows
    // change.
    table.getCellEditor().stopCellEditing();
    ((AddressBookModel)table.getModel()).deleteRow(row);
  }

  private void moveEntryUp() {
    int row = table.getEditingRow();
    int col = table.getEditingColumn();
    if (row == -1) {
      return;
    }
    table.getCellEditor().stopCellEditing();
    ((AddressBookModel)table.getModel()).moveRowUp(row);
    // The first row has no row above it, so editing is not reopened at row -1.
    if (row == 0) {
      return;
    }
    // Reopening the edit one row up keeps the moved entry active, so repeated clicks keep moving
    // the same entry. For example, editing cell (3,0) moves that row to index 2 and reopens cell
    // (2,0).
    table.editCellAt(row-1, col);
  }
  
  private void moveEntryDown() {
    int row = table.getEditingRow();
    int col = table.getEditingColumn();
    if (row == -1) {
      return;
    }
    table.getCellEditor().stopCellEditing();
    ((AddressBookModel)table.getModel()).moveRowDown(row);
    // The last row has nothing below it. With 5 rows, editing row 4 matches getRowCount() - 1 = 4
    // and skips editCellAt(5, col).
    if (row == table.getRowCount() - 1) {
      return;
    }
    table.editCellAt(row + 1, col);
  }
  
  /**
   * Recomputes both registration-dependent views after the superclass has handled the change.
   */
  public void configChanged(Config oldCfg, Config newCfg) {
    super.configChanged(oldCfg, newCfg);
    updateBtnImport();
    updateBackground();
  }
  
  private void doImport(File f) {
    try {
      AddressBookImporter importer = ImporterFactory.instance().getImporter(f);
      // A null importer means the file's format is not recognised, so the user sees an error
      // naming its absolute path and nothing is imported.
      if (importer == null) {
        JOptionPane.showMessageDialog(this,
          new MessageFormat(res.getString("AddressBookPanel.unknownFormat.msg"))
            .format(new Object[] { f.getAbsolutePath() }),
          res.getString("AddressBookPanel.unknownFormat.title"),
          JOptionPane.ERROR_MESSAGE);
        return;
      }
      Enumeration entries = importer.importEntries(f);
      Config.instance().getAddressBook().importEntries(entries);
      // The table displays the model held by the tab pane, so it must be refreshed before new
      // entries appear.
      daddy.getAddressBookModel().refresh();
    } catch (IOException e) {
      LOG.error("IOException while trying to import abook", e);
      JOptionPane.showMessageDialog(this,
        new MessageFormat(res.getString("AddressBookPanel.IOException.msg"))
          .format(new Object[] { f.getAbsolutePath() }),
        res.getString("AddressBookPanel.IOException.title"),
        JOptionPane.ERROR_MESSAGE);
    }
  }
  
  private void showImportDialog() {
    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setDialogTitle(res.getString("AddressBookPanel.fileChooserTitle"));
    // The chooser starts in the directory given to the constructor, and cancelling the dialog
    // imports nothing.
    fileChooser.setCurrentDirectory(importDir);
    if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      doImport(fileChooser.getSelectedFile());
    }
  }

  private void updateBtnImport() {
    // Swing components may only be changed on the event dispatch thread. From any other thread,
    // this method queues itself to run there, so it can be called from any thread.
    if (SwingUtilities.isEventDispatchThread()) {
      btnImport.setVisible(Config.instance().isRegistered());
    } else {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          updateBtnImport();
        }
      });
    }
  }

  private void updateBackground() {
    try {
      boolean reg  = Config.instance().getAddressBook().isRegistered();
      if (reg != bkgRegistered) {
        setBackground(reg ? "scr_address_book_reg.gif" : "scr_address_book.gif");
        bkgRegistered = reg;
      }
    } catch (Exception e) {
      LOG.error("Could not change panel bg", e);
    }
  }

  public AddressBookPanel(TabbedPane daddy, File importDir) throws IOException, InterruptedException {
    super(daddy, "scr_address_book.gif",
      new Rectangle[] {
        new Rectangle(71, 12, 103, 24),
        new Rectangle(175, 12, 100, 24),
        null,
        new Rectangle(378, 12, 102, 24)
      });
    this.importDir = importDir;
    table = new ABookTable(daddy.getAddressBookModel());
    Component scroller = new JScrollPane(table);
    add(scroller);
    scroller.setBounds(23, 100, 506, 229);
    btnDelete = new ImageButton("delete_button.gif", "delete_button_clicked.gif", null);
    btnDelete.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { deleteEntry(); }
    });
    addAndLayout(btnDelete, 33, 338, 20, 20);
    btnUp = new ImageButton("up_button.gif", "up_button_clicked.gif", null);
    btnUp.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { moveEntryUp(); }
    });
    addAndLayout(btnUp, 55, 338, 20, 20);
    btnDown = new ImageButton("down_button.gif", "down_button_clicked.gif", null);
    btnDown.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { moveEntryDown(); }
    });
    addAndLayout(btnDown, 77, 338, 20, 20);
    btnImport = new ImageButton("import_adr_up.gif", "import_adr_down.gif", null);
    btnImport.setCursor(new Cursor(Cursor.HAND_CURSOR));
    btnImport.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { showImportDialog(); }
    });
    addAndLayout(btnImport, 391, 340, 107, 20);
    // These calls sync the button and background with the current config right away, instead of
    // waiting for the first config change.
    updateBtnImport();
    updateBackground();
  }

}
