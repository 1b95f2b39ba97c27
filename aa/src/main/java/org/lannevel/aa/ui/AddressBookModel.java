/*
 * Table model that copies the configured address book into a row-by-column array of name, email,
 * alternate email and Relationship, and writes each edit back as a new entry for that row.
 * Relationship changes, deletes and moves update the address book and then call refresh, which
 * rebuilds the array from the current configuration and fires a full data-changed event. The
 * constructor registers with the current configuration, and configChanged moves that registration
 * to the new configuration and reloads.
 */
package org.lannevel.aa.ui;

import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

import org.lannevel.aa.config.ABookEntry;
import org.lannevel.aa.config.AddressBook;
import org.lannevel.aa.config.Config;
import org.lannevel.aa.config.ConfigChangeListener;

public class AddressBookModel extends AbstractTableModel implements ConfigChangeListener
{
  private static final int COLUMN_COUNT = 4;
  
  private static final int NAME_COL_INDEX = 0;
  private static final int EMAIL_COL_INDEX = 1;
  private static final int ALT_EMAIL_COL_INDEX = 2;
  /**
   * ABookTable's relationship button also uses column 3 directly, so this index and that one must
   * change together.
   */
  private static final int RELATION_COL_INDEX = 3;
  
  private static final ResourceBundle res = 
      ResourceBundle.getBundle("aa_bundle");
  
  private AddressBook abook;
  /**
   * Snapshot indexed [row][col], replaced on every refresh; a row whose address-book entry is null
   * stays all null.
   */
  private Object[][] data;
  
  public void configChanged(Config oldConfig, Config newConfig)
  {
    oldConfig.removeChangeListener(this);
    refresh(newConfig);
    newConfig.addChangeListener(this);
  }
  
  /**
   * ABookTable picks its editor and renderer by this class: column 3 gets the relationship button,
   * every other column the text editor.
   */
  public Class getColumnClass(int col)
  {
    if (col == RELATION_COL_INDEX) return Relationship.class;
    return String.class;
  }
  
  public int getColumnCount()
  {
    return COLUMN_COUNT;
  }
  
  public String getColumnName(int col)
  {
    switch (col)
    {
      case NAME_COL_INDEX:
        return res.getString("AddressBookModel.col.name");
      case EMAIL_COL_INDEX:
        return res.getString("AddressBookModel.col.email");
      case ALT_EMAIL_COL_INDEX:
        return res.getString("AddressBookModel.col.altEmail");
      case RELATION_COL_INDEX:
        return res.getString("AddressBookModel.col.relationship");
    }
    // Any index outside 0 to 3 has no name.
    return null;
  }
  
  public Relationship getRelationship(int row)
  {
    return (Relationship) getValueAt(row, RELATION_COL_INDEX);
  }
  
  public int getRowCount()
  {
    return data.length;
  }
  
  public Object getValueAt(int row, int col)
  {
    return data[row][col];
  }
  
  public boolean isCellEditable(int row, int col)
  {
    return true;
  }
  
  public void refresh()
  {
    refresh(Config.instance());
  }
  
  public void setRelationship(int row, String r)
  {
    setValueAt((r != null) ? new Relationship(r) : null, row, RELATION_COL_INDEX);
    refresh();
  }
  
  /**
   * An equal value, or null replacing null, changes nothing. Otherwise the cell is stored and the
   * whole row is rebuilt into an entry that replaces the address-book slot. No table event is
   * fired here; setRelationship follows with refresh.
   */
  public void setValueAt(Object value, int row, int col)
  {
    Object oldVal = getValueAt(row, col);
    if ((oldVal == null && value != null) || (oldVal != null && !oldVal.equals(value)))
    {
      data[row][col] = value;
      abook.set(row, createEntry(row));
    }
  }
  
  /**
   * The relationship is stored by its ID, or null when the cell has none.
   */
  private ABookEntry createEntry(int row)
  {
    Relationship relationship = getRelationship(row);
    return new ABookEntry((String) data[row][NAME_COL_INDEX],
                          (String) data[row][EMAIL_COL_INDEX],
                          (String) data[row][ALT_EMAIL_COL_INDEX],
                          (relationship != null) ? relationship.getID() : null);
  }
  
  public void deleteRow(int row)
  {
    abook.remove(row);
    refresh();
  }
  
  /**
   * Swaps the entry with the one above, e.g. row 2 trades places with row 1; row 0 has nothing
   * above, so the call does nothing.
   */
  public void moveRowUp(int row)
  {
    if (row == 0) return;
    ABookEntry ae = abook.get(row - 1);
    abook.set(row - 1, abook.get(row));
    abook.set(row, ae);
    refresh();
  }
  
  /**
   * Swaps the entry with the one below; the last row has nothing below, so the call does nothing.
   */
  public void moveRowDown(int row)
  {
    if (row == abook.getSize() - 1) return;
    ABookEntry ae = abook.get(row + 1);
    abook.set(row + 1, abook.get(row));
    abook.set(row, ae);
    refresh();
  }
  
  private void refresh(Config config)
  {
    abook = config.getAddressBook();
    int sz = abook.getSize();
    data = new Object[sz][COLUMN_COUNT];
    for (int i = 0; i < sz; i++)
    {
      ABookEntry ae = abook.get(i);
      if (ae != null)
      {
        data[i][NAME_COL_INDEX] = ae.getName();
        data[i][EMAIL_COL_INDEX] = ae.getEmail();
        data[i][ALT_EMAIL_COL_INDEX] = ae.getAltEmail();
        String r = ae.getRelation();
        data[i][RELATION_COL_INDEX] = (r != null) ? new Relationship(r) : null;
      }
    }
    fireTableDataChanged();
  }
  
  public AddressBookModel()
  {
    Config config = Config.instance();
    config.addChangeListener(this);
    refresh(config);
  }
  
}
