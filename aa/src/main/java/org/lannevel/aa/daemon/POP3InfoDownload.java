package org.lannevel.aa.daemon;

import java.util.StringTokenizer;

import org.apache.log4j.Category;
import org.lannevel.aa.config.POP3AccountInfo;
import org.lannevel.aa.error.ErrorEvent;
import org.lannevel.aa.error.ErrorMonitor;

/**
 * Thread which logs in to the settings server and downloads the POP3
 * account settings of the user.
 */
public class POP3InfoDownload extends Thread {
      
   /**
    * The log category
    */
   private static final Category LOG =
      Category.getInstance(POP3InfoDownload.class.getName());
   
   public void run() {
      LOG.debug("POP3InfoDownload started");   
      try {
         downloadInfo();
      } catch (WrongUserException e) {
         // catch WrongUserException
         fireErrorOccured(e, ErrorEvent.INVALID_ACCT);
      } catch (WrongPassException e) {
         // catch WrongPassException
         fireErrorOccured(e, ErrorEvent.INVALID_ACCT);
      } catch (POP3CheckException e) {
         // catch POP3CheckException
         fireErrorOccured(e, ErrorEvent.COMM_ERROR);
      } catch (Exception e) {
         // other exception
         if (!stopRequest) {
            fireErrorOccured(e, ErrorEvent.COMM_ERROR);
            LOG.error("Error while downloading POP3 settings", e);
         }
      }
      synchronized (this) {
         finished = true;
      }      
      LOG.debug("Ready to fire pop3InfoDownloaded");
      listener.pop3InfoDownloaded(this, info, userName, userEmail);
   }
   
   /**
    * Logs in to the settings server and reads the account settings.
    * 
    * @throws WrongUserException if the server rejects the user name
    * @throws WrongPassException if the server rejects the password
    * @throws POP3CheckException if the server sends an unexpected reply
    * @throws Exception on other errors
    */
   private void downloadInfo()  
                throws Exception {
      String resp = null;
      s = new TimeoutSocket("pop.settings.example", 110, 60000, 60000);

      try { 
         LOG.debug("Connecting to server");
         s.connect();
         LOG.debug("Connected to server");
      } catch (InterruptedException e) {
         LOG.debug("POP3InfoDownload connect operation interrupted");
         return;
      }
      if (stopRequest) {
         return;
      }

      // we want to ensure that s.close() is called even
      // if we return prematurely due to stopRequest set to true
      try {
         try {
            // read server greeting
            resp = readOK(s);
            if (resp == null) {         
               if (stopRequest) return;
   
               // Send USER command and collect response from server.
               s.write("USER " + user + "\r\n");
               resp = readOK(s);
               if (resp == null) {
      
                  if (stopRequest) return;
      
                  // Send PASS command and collect response from server.
                  // The password must not reach the log.
                  s.setLogEnabled(false);
                  s.write("PASS " + pass + "\r\n");
                  s.setLogEnabled(true);
                  resp = readOK(s);
                  if (resp != null) {
                     LOG.debug("Unexpected server reply: " + resp);
                     throw new WrongPassException("");
                  }
               } else {
                  LOG.debug("Unexpected server reply: " + resp);
                  throw new WrongUserException("");
               }
            } else {
               LOG.debug("Unexpected server reply: " + resp);
               throw new POP3CheckException("");
            }
            if (stopRequest) return;
            LOG.debug("Logged in to server");  
            
            // Send XAUD command and collect response from server
            s.write("XAUD\r\n");
            resp = s.readLine();
            if (resp.startsWith("+OK")) {

               if (stopRequest) return;
               LOG.debug("Got settings reply");

               StringTokenizer st = new StringTokenizer(resp.substring(3), " ");
               String serverName = st.nextToken();
               String serverPort = st.nextToken();
               st.nextToken();
               String marginMinutes = st.nextToken();
               st.nextToken();
               userName = st.nextToken().replace('_', ' ');               
               userEmail = st.nextToken();     
               
               if (stopRequest) {
                  LOG.debug(this +  " stopped");
                  return;
               }
               LOG.debug("Creating POP3AccountInfo");
               info = new POP3AccountInfo(serverName, 
                                          Integer.parseInt(serverPort),
                                          user, pass, 
                                          60000, 
                                          Integer.parseInt(marginMinutes) * 
                                          1000,
                                          "pop3");   
               LOG.debug("POP3AccountInfo created ok");                             
                        
            } else {
               LOG.debug("Unexpected server reply: " + resp);
               throw new POP3CheckException("");
            }
         }  catch (InterruptedException e) {
            LOG.debug("POP3InfoDownload communication interrupted"); 
            return;
         }
         
         
      } finally {
                  
         try {
            s.write("QUIT\r\n");
            readOK(s);
         } catch (Exception e) {
            // ignore the error
         }
         s.close();
      }
   }
      
   /**
    * Reads a line from the server.
    *
    * @return null if the line starts with "+OK", the line otherwise
    */
   private String readOK(TimeoutSocket s) throws Exception {
      String r = s.readLine();
      if (r.startsWith("+OK"))
         return null;
      return r;
   }
   
   private POP3InfoDownload.Listener listener;
   
   private String user;
   
   private String pass;
   
   private String userName;
   
   private String userEmail;
   
   private ErrorMonitor errMon;
   
   private POP3AccountInfo info;
   
   private TimeoutSocket s;
   
   private boolean finished;
   
   private volatile boolean stopRequest;
   
   public void pleaseStop() {
      stopRequest = true;
      if (s != null) {
         s.close();
      }
      this.interrupt();
   }
   
   public synchronized boolean isFinished() {
      return finished;
   }
   
   public interface Listener {
      public void pop3InfoDownloaded(POP3InfoDownload download, 
                                     POP3AccountInfo info,
                                     String userName,
                                     String userEmail);
   }
   
   /**
    * Fires error.
    * 
    * @param ex the exception generated that was causing the error
    * @param errorID the ErrorEvent ID of the error
    */
   private void fireErrorOccured(Exception ex, int errorID) {
      ErrorEvent ee = new ErrorEvent(this, ex, errorID, true);
      errMon.fireErrorOccured(ee);
   }
   
   public POP3InfoDownload(String user, String pass, 
                               POP3InfoDownload.Listener listener, 
                               ErrorMonitor errMon) {
      super("POP3InfoDownload");
      this.user = user;
      this.pass = pass;
      this.listener = listener;
      this.errMon = errMon;
   }
   
}
