/*
 * Carries one error report from a source object: the exception, an integer ID drawn from the
 * constants below, a caller-defined flag, an interactive mark and a repeat count. The event is
 * built once, and ErrorMonitor then stamps the repeat count on it through the package-private
 * setter before passing it to listeners.
 */
package org.lannevel.aa.error;

import java.util.EventObject;

public class ErrorEvent extends EventObject {
   public final static int OFFLINE = 0;
   public final static int CANT_CONNECT_POP = 1;
   public final static int CANT_CONNECT_LI = 2;
   public final static int INVALID_ACCT = 3;
   public final static int COMM_ERROR = 4;
   public final static int OTHER = 5;
   /**
    * ALL is not an error kind of its own; ErrorMonitor.fireErrorCleared treats it as a request to
    * drop every recorded count at once.
    */
   public final static int ALL = 65535;
   
   private Exception error;
   private int errorID;
   private int repeatCount;
   private boolean flag;
   private boolean interactive;
   
   public Exception getError() {
      return error;
   }
   public int getErrorID() {
      return errorID;
   }
   public boolean getFlag() {
      return flag;
   }
   public int getRepeatCount() {
      return repeatCount;
   }
   public boolean isInteractive() {
      return interactive;
   }
   /**
    * One-way switch: nothing in this class clears the interactive mark once it is set.
    */
   public void setInteractive() {
      interactive = true;
   }
   /**
    * Package-private so that only code in this package, such as ErrorMonitor, can record how often
    * this ID has been raised.
    */
   void setRepeatCount(int count) {
      this.repeatCount = count;
   }
   
   public String toString() {
      return super.toString() + 
             " [error=" + error + 
             ",errorID=" + errorID + 
             ",repeatCount=" + repeatCount + 
             ",flag=" + flag +
             ",interactive=" + interactive +
             "]";
   }
   
   public ErrorEvent(Object source, Exception error, int errorID, boolean flag) {
      super(source);
      this.error = error;
      this.errorID = errorID;
      this.flag = flag;
   }
}
