/*
 * Address-book table whose relationship column shows a button that opens a popup of relation
 * categories, while String columns use a bordered text field that starts editing on one click.
 * Both editors bind Tab and Shift+Tab to editNextCell and editPrevCell, which end the current edit
 * and start editing the neighbouring cell, wrapping across rows. Enter on the table starts editing
 * at the anchor cell; in the relationship column it also clicks the button so the popup appears at
 * once. A menu choice is written through AddressBookModel.setRelationship for the row that was
 * being edited when the popup opened.
 */
package org.lannevel.aa.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.apache.log4j.Category;
import org.lannevel.aa.audb.AudioDB;
import org.lannevel.aa.audb.RelCat;
import org.lannevel.aa.java2.AbstractCellEditor;

public class ABookTable extends JTable
{
  private static final Category LOG =
      Category.getInstance(ABookTable.class);
  
  /**
   * Acts as both renderer and editor for Relationship cells: one panel holding one button is
   * reconfigured by prepare and returned for every cell, so the panel always reflects the cell
   * prepared last.
   */
  class RelRenderer extends AbstractCellEditor
    implements TableCellRenderer, TableCellEditor
  {
    private static final ResourceBundle res = 
        ResourceBundle.getBundle("aa_bundle");
    
    private final static Border noFocusBorder = 
        BorderFactory.createEmptyBorder(1, 1, 1, 1);
    
    JComponent p;
    JButton btn;
    
    /**
     * Set by every prepare call; the button listener, menu actions and getCellEditorValue all read
     * the editing row from it, so a prepare must come before any click.
     */
    JTable table;
    
    JPopupMenu popup;
    /**
     * Captured when the popup is shown, so a later menu choice updates the row that was being
     * edited at that moment.
     */
    int popupRow = -1;
    
    /**
     * Hides the popup so it does not stay on screen after editing ends, whether the edit ends
     * through a menu choice or through the table.
     */
    public boolean stopCellEditing()
    {
      if (popup != null) popup.setVisible(false);
      return super.stopCellEditing();
    }
    
    /**
     * Built on the first button click from the relation categories the database reports at that
     * moment, with one submenu per category; later clicks reuse it.
     */
    final void createPopup()
    {
      popup = new JPopupMenu();
      
      Enumeration en = AudioDB.instance().getRelCats();
      while (en.hasMoreElements())
      {
        popup.add(makeMenu((RelCat)en.nextElement()));
      }
    }
    
    /**
     * Each relation string becomes one item whose action stores that string for popupRow and then
     * ends the edit, which also hides the popup.
     */
    private JMenu makeMenu(final RelCat rc)
    {
      JMenu menu = new JMenu(rc.getName());
      for (Enumeration en = rc.getRelations(); en.hasMoreElements();)
      {
        final String r = (String) en.nextElement();
        JMenuItem item = new JMenuItem(r);
        item.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            ((AddressBookModel)table.getModel())
                .setRelationship(popupRow, r);
            stopCellEditing();
          }
        });
        menu.add(item);
      }
      return menu;
    }

    /**
     * Read back from the model rather than from the button, so after a menu choice the table
     * receives the Relationship the model has just built.
     */
    public Object getCellEditorValue()
    {
      return ((AddressBookModel) table.getModel()).getRelationship(
          table.getEditingRow());
    }
    
    public Component getTableCellEditorComponent(JTable table,
        Object value, boolean isSelected, int row, int col)
    {
      prepare(table, value, true, row, col, true);
      return p;
    }
    
    // implement the TableCellRenderer interface
    public Component getTableCellRendererComponent(JTable table,
        Object value, boolean isSelected,
        boolean hasFocus, int row, int col)
    {
      prepare(table, value, hasFocus, row, col, false);
      return p;
    }
    
    /**
     * A null value shows a prompt instead of an empty button. The editor path always passes
     * hasFocus true and gets a black line border like TFEditor's, a focused rendered cell gets the
     * look-and-feel focus border, and other cells get a one-pixel empty border.
     */
    private void prepare(JTable table, Object value,
        boolean hasFocus, int row, int col, boolean editing)
    {
      this.table = table;
      if (value != null)
      {
        btn.setText(value.toString());
      }
      else
      {
        btn.setText("Please Select");
      }
      
      if (hasFocus)
      {
        if (!editing)
        {
          p.setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
        }
        else
        {
          p.setBorder(BorderFactory.createLineBorder(Color.black));
        }
      }
      else
      {
        p.setBorder(noFocusBorder);
      }
    }
    
    public RelRenderer()
    {
      // Reporting that the panel manages focus keeps Tab and Shift+Tab from being consumed as
      // focus traversal, so the bindings below receive them.
      p = new JPanel(new BorderLayout())
      {
        public boolean isManagingFocus()
        {
          return true; 
        }
      };
      p.setBackground(Color.white);
      
      ImageIcon icon = null;
      try
      {
        // If the icon cannot be loaded the failure is logged and the button shows text only.
        icon = new ImageIcon(ImageLoader.load("scr_arrow_icon.gif"));
      }
      catch (Exception e)
      {
        LOG.error("Could not load arrow icon", e);
      }
      
      // create the button
      btn = new JButton()
      {
        // Kept out of focus traversal so focus rests on the panel, where the key bindings are
        // registered.
        public boolean isFocusTraversable()
        {
          return false;
        }
      };
      
      btn.setBackground(UIManager.getColor("TextField.background"));
      btn.setFont(UIManager.getFont("TextField.font"));
      btn.setBorderPainted(false);
      btn.setFocusPainted(false);
      btn.setContentAreaFilled(false);
      btn.setHorizontalTextPosition(SwingConstants.LEFT);
      if (icon != null) btn.setIcon(icon);
      btn.setMargin(new Insets(1,1,2,2));
      
      // set up keystrokes
      JComponent c = p;
      // These bindings fire while the panel or any child of it, such as the button, has focus.
      c.registerKeyboardAction(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          ABookTable.this.editNextCell();
        }
      },
      KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0),
      JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      
      c.registerKeyboardAction(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          ABookTable.this.editPrevCell();
        }
      },
      KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK),
      JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      
      c.registerKeyboardAction(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Enter opens the popup through the same listener as a mouse click, then hands focus to
          // the popup so the keyboard can move through the menu.
          btn.doClick();
          p.requestFocus();
          popup.requestFocus();
        }
      },
      KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
      JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      
      // set up the action listener for the button
      btn.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if (popup == null) createPopup();
          // Column 3 is the relationship column. The popup opens at the right edge of that cell in
          // the row being edited, and that row is the one a menu choice will update.
          Rectangle cr = table.getCellRect(
              table.getEditingRow(), 3, false);
          popupRow = table.getEditingRow();
          popup.show(table, cr.x + cr.width, cr.y);
        }
      });
      
      // add the components to our panel
      p.add(btn, BorderLayout.CENTER);
    }
  }
  
  /**
   * Text editor for String columns. It passes a field to the superclass, then replaces both the
   * editor component and the delegate, because the delegate the superclass builds reads and writes
   * that first field.
   */
  static class TFEditor extends DefaultCellEditor
  {
    final ABookTable table;
    
    public TFEditor(ABookTable table)
    {
      super(new JTextField());
      this.table = table;
      
      // Replace the editor component.
      final JTextField textField = new JTextField()
      {
        public boolean isManagingFocus() { return true; }
      };
      textField.setBorder(BorderFactory.createLineBorder(Color.black));
      editorComponent = textField;

      // Start editing on a single click.
      clickCountToStart = 1;

      // Replace the editor delegate.
      delegate = new EditorDelegate()
      {
        public void setValue(Object value) { textField.setText((value != null) ? value.toString() : ""); }
        public Object getCellEditorValue() { return textField.getText(); }
      };

      // The editor delegate has to be added back as an action listener.
      textField.addActionListener(delegate);

      // Bound WHEN_FOCUSED because the field itself holds focus while editing.
      textField.registerKeyboardAction(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          TFEditor.this.table.editNextCell();
        }
      },
      KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0),
      JComponent.WHEN_FOCUSED);
      
      textField.registerKeyboardAction(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          TFEditor.this.table.editPrevCell();
        }
      },
      KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK),
      JComponent.WHEN_FOCUSED);

    }
  }
  
  /**
   * The editing row and column must be read before stopCellEditing, which ends the edit. With four
   * columns, editing (2,3) moves to (3,0). On the last row the row index is clamped, so Tab from
   * the last cell moves to column 0 of that same row. Both selection anchors are set so Enter on
   * the table afterwards edits the new cell.
   */
  final void editNextCell()
  {
    int colix = getEditingColumn();
    int rowix = getEditingRow();
    getCellEditor().stopCellEditing();
    colix++;
    if (colix >= getColumnCount())
    {
      colix = 0;
      rowix++;
    }
    if (rowix >= getRowCount()) rowix = getRowCount() - 1;
    getSelectionModel().setAnchorSelectionIndex(rowix);
    getColumnModel().getSelectionModel().setAnchorSelectionIndex(colix);
    editCellAt(rowix, colix, null);
    getEditorComponent().requestFocus();
  }
  
  /**
   * Mirror of editNextCell: with four columns, editing (2,0) moves to (1,3), and because the row
   * is clamped at 0, Shift+Tab from (0,0) moves to (0,3).
   */
  final void editPrevCell()
  {
    int colix = getEditingColumn();
    int rowix = getEditingRow();
    getCellEditor().stopCellEditing();
    
    colix--;
    if (colix < 0)
    {
      colix = getColumnCount() - 1;
      rowix--;
    }
    if (rowix < 0) rowix = 0;
    
    getSelectionModel().setAnchorSelectionIndex(rowix);
    getColumnModel().getSelectionModel().setAnchorSelectionIndex(colix);
    editCellAt(rowix, colix, null);
    getEditorComponent().requestFocus();
  }
  
  public ABookTable(TableModel model)
  {
    super(model);
    
    // Separate instances for rendering and editing, so painting other rows never reconfigures the
    // panel that is being edited.
    setDefaultRenderer(Relationship.class, new RelRenderer());
    setDefaultEditor(Relationship.class, new RelRenderer());
    
    setDefaultEditor(String.class, new TFEditor(this));
    
    setRowSelectionAllowed(false);
    
    setTableHeader(null);  // no headers
    
    registerKeyboardAction(new ActionListener()
    {
          public void actionPerformed(ActionEvent e)
          {
            // no anchor cell yet: nothing to edit
            if (!editCellAt(getSelectionModel().getAnchorSelectionIndex(),
                getColumnModel().getSelectionModel().getAnchorSelectionIndex(),
                null)) return;
            Component c = ABookTable.this.getEditorComponent();
            c.requestFocus();
            // A text cell puts the caret at the start; in a relationship cell the panel's first
            // child is the button, and clicking it shows the popup.
            if (c instanceof JTextField) {
              ((JTextField) c).setCaretPosition(0);
            }
            else if (c instanceof JPanel) {
              Component cc = ((JPanel) c).getComponents()[0];
              if (cc instanceof JButton) ((JButton) cc).doClick();
            }
          }
    },
    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
    JComponent.WHEN_FOCUSED);
  }
}
