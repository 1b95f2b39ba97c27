package org.lannevel.aa.java2;

import java.io.Serializable;
import java.util.EventObject;

import javax.swing.CellEditor;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;

/**
 * Base for Swing cell editors: every event makes the cell editable and selects it, and stopping
 * always succeeds. Subclasses supply only getCellEditorValue.
 */
public abstract class AbstractCellEditor implements CellEditor, Serializable {
  
    protected EventListenerList listenerList = new EventListenerList(); 
    /**
     * Transient, so it is rebuilt after deserialization. One instance is shared by every
     * notification, since its only state is the source.
     */
    protected transient ChangeEvent changeEvent = null; 

    // CellEditor
    public abstract Object getCellEditorValue();

    // CellEditor
    public boolean isCellEditable(EventObject anEvent) {
        return true;
    }

    // CellEditor 
    public boolean shouldSelectCell(EventObject anEvent) {
        return true; 
    }

    // CellEditor 
    public boolean stopCellEditing() {
        fireEditingStopped();
        // Listeners are told before true is returned, so they can read getCellEditorValue during
        // the callback.
        return true;
    }
    
    // CellEditor 
    public void cancelCellEditing() {
        fireEditingCanceled();
    }

    // CellEditor 
    public void addCellEditorListener(CellEditorListener l) {
        listenerList.add(CellEditorListener.class, l);
    }

    // CellEditor 
    public void removeCellEditorListener(CellEditorListener l) {
        listenerList.remove(CellEditorListener.class, l);
    }
    
    protected void fireEditingStopped() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            // The list holds class/listener pairs, so this check skips listeners registered under
            // other types.
            if (listeners[i]==CellEditorListener.class) {
                // Lazily create the event:
                if (changeEvent == null)
                    changeEvent = new ChangeEvent(this);
                ((CellEditorListener)listeners[i+1]).editingStopped(changeEvent);
            }          
        }
    }

    protected void fireEditingCanceled() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==CellEditorListener.class) {
                // Lazily create the event:
                if (changeEvent == null)
                    changeEvent = new ChangeEvent(this);
                ((CellEditorListener)listeners[i+1]).editingCanceled(changeEvent);
            }          
        }
    }
}
