/*
 * Counts how often each error ID has been raised and notifies registered ErrorListeners when an
 * error occurs or clears. fireErrorOccured adds one to the count in the errors table and stamps it
 * on the event; fireErrorCleared resets the count and hands listeners the count that was cleared.
 * Listeners are called from last registered to first.
 */
package org.lannevel.aa.error;

import java.util.Hashtable;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Category;

public class ErrorMonitor {
   private static final Category LOG = Category.getInstance(ErrorMonitor.class);

   private EventListenerList listeners;
   /**
    * Maps an Integer error ID to an Integer repeat count; an ID with no entry counts as zero.
    */
   private Hashtable errors = new Hashtable();
   
   public void addErrorListener(ErrorListener l) {
      listeners.add(ErrorListener.class, l);
   }
   
   public void removeErrorListener(ErrorListener l) {
      listeners.remove(ErrorListener.class, l);
   }

   public void fireErrorCleared(ErrorEvent evt) {
      LOG.debug("fireErrorCleared: " + evt);
      // Clearing ALL replaces the whole table, so every count drops to zero, and listeners are
      // notified even if nothing was recorded.
      if (evt.getErrorID() == ErrorEvent.ALL) {
         errors = new Hashtable();
      }
      else {
         int count = getRepeatCount(evt);
         // No count is recorded for this ID, so the method returns without notifying anyone:
         // clearing an error that was never raised is silent.
         if (count == 0) return;
         setRepeatCount(evt, 0);
         // The table entry is gone, but the event still carries the old count, e.g. 3 after three
         // occurrences, so listeners learn how many occurrences were cleared.
         evt.setRepeatCount(count);
      }
      Object[] list = listeners.getListenerList();
      for (int i = list.length - 2; i >= 0; i -= 2) {
         ((ErrorListener)list[i + 1]).errorCleared(evt);
      }
   }
   
   public void fireErrorOccured(ErrorEvent evt) {
      // Stored count plus one, e.g. the second raise of ID 4 stores 2; setRepeatCount also copies
      // the new count onto the event.
      setRepeatCount(evt, getRepeatCount(evt) + 1);
      LOG.debug("fireErrorOccured: " + evt);
      Object[] list = listeners.getListenerList();
      for (int i = list.length - 2; i >= 0; i -= 2) {
         ((ErrorListener)list[i + 1]).errorOccured(evt);
      }
   }
   /**
    * Returns the live table rather than a copy; after a clear of ALL, this returns a different
    * table object.
    */
   public Hashtable getErrors() {
      return errors;
   }
   private int getRepeatCount(ErrorEvent evt) {
      Integer errorID = new Integer(evt.getErrorID());
      Integer count = (Integer)errors.get(errorID);
      
      if (count == null) {
         return 0;
      }
      else {
         return count.intValue();
      }
   }
   
   private void setRepeatCount(ErrorEvent evt, int count) {
      // A zero count removes the entry instead of storing zero, so the table holds only IDs with a
      // nonzero count; in this branch the event's own count is left unchanged.
      if (count == 0) {
         errors.remove(new Integer(evt.getErrorID()));
      }
      else {
         Integer errorID = new Integer(evt.getErrorID());
         Integer theCount = new Integer(count);
         errors.put(errorID, theCount);
         evt.setRepeatCount(count);
      }
   }
   
   public ErrorMonitor() {
      this.listeners = new EventListenerList();
   }
}
