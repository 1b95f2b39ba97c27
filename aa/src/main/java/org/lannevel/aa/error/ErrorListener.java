/*
 * Callback pair that ErrorMonitor invokes when an error ID is raised and when it is cleared.
 */
package org.lannevel.aa.error;

import java.util.EventListener;

public interface ErrorListener extends EventListener {

   public void errorOccured(ErrorEvent evt);
   public void errorCleared(ErrorEvent evt);
}
