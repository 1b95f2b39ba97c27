package org.lannevel.aa.daemon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Category;
import org.lannevel.aa.config.Config;
import org.lannevel.aa.config.POP3AccountInfo;
import org.lannevel.aa.util.Assertions;

/** Obtains new messages from a POP3 or IMAP server.
* */
public class POP3Check
{
    private static final Category LOG = Category.getInstance(POP3Check.class.getName());

    boolean debug = false;
    // dependencies:
    private MailboxHistory history;
    private POP3AccountInfo account;
    private Listener listener;

    // collaborators:
    private TimeoutSocket socket;

    // state:
    private boolean cancelled;

    /** A listener interface for being notified when the operation completes (successfully or abnormally).*/
    public interface Listener
    {
        /**
         * Notifies when the operation completed successfully.
         *
         * @param messages the newly arrived messages
         */
        void pop3CheckFinished(MimeMessage[] messages);

        /**
         * Notifies when the operation failed due to some error.
         *
         * @param exception the error
         */
        void pop3CheckFailed(POP3CheckException exception);

        /**
         * Notifies when the operation has been interrupted by a call to cancel().
         *
         * @param exception the interruption
         */
        void pop3CheckInterrupted(InterruptedException exception);
    }

    /** Cancels the operation. Should be called in a separate thread. The operation can not be restarted after cancel.
     *
     * @see getNewMessages()
     */
    public void cancel()
    {
        LOG.debug("POP3Check.cancel");
        cancelled = true;
        if (socket != null) {
            socket.close(); // close the socket to interrupt any socket read/write
        }
    }

    public void justLogin() throws POP3CheckException, InterruptedException
    {
        try {
            MimeMessage[] messages = _getNewMessages(false);
            if (listener != null) {
                listener.pop3CheckFinished(messages); // the listener will be able to call methods of this object (and others too)
            }
        } catch (InterruptedException e) {
            if (listener != null) {
                listener.pop3CheckInterrupted(e);
            }
            throw e;
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Obtains new messages from a POP3 server.
     *
     * @return MimeMessage[]
     * @throws POP3CheckException
     * @throws InterruptedException
     */
    public MimeMessage[] getNewMessages() throws POP3CheckException, InterruptedException
    {
        try {
            MimeMessage[] messages = _getNewMessages(true);
            if (listener != null) {
                listener.pop3CheckFinished(messages); // the listener will be able to call methods of this object (and others too)
            }
            return messages;
        } catch (InterruptedException e) {
            if (listener != null) {
                listener.pop3CheckInterrupted(e);
            }
            throw e;
        } catch (Exception e) {
            handleException(e);
            return null;
        }
    }


    /**
     * Registers listener to be notified  when the POP3Check operation completes (successfully or abnormally).
     *
     * @param listener the listener to be notified when the POP3Check operation completes (successfully or abnormally)
     */
    public void setListener( Listener listener )
    {
        this.listener = listener;
    }

    // Probes POP3, IMAP, SPOP3 and IMAPS in turn and stores the first protocol whose greeting is accepted.
    private void detectServerProtocol() throws Exception
    {
        int serverPort;

        //POP3 receiving:
        {
            boolean ok;
            serverPort = account.getServerPort();
            socket = new TimeoutSocket(account.getServer(), serverPort, account.getTimeout(), account.getTimeout());
            socket.setLogEnabled(true);
            ok = true;
            try{
                socket.connect();
            }catch(InterruptedException socketTimeout) {
                LOG.debug( "POP3Check connect operation interrupted" );
                throw socketTimeout;
            }catch(Exception x) {
                LOG.debug(account.getServer() + " is not a POP3 server");
                ok = false;
            }
            if(ok) try{
                if(readOK(socket) == null) {   // HELLO
                    account.setProtocol("pop3");
                    LOG.debug(account.getServer() + " is a POP3 server");
                    return;
                }
            }catch(InterruptedException socketTimeout) {
                LOG.debug("POP3Check communication interrupted");
                throw socketTimeout;
            }catch(Exception communicationFailed) {
                LOG.debug("POP3Check failed", communicationFailed);
            }finally{
                try{ // be polite and send QUIT to server
                    socket.write("QUIT\r\n");
                    readOK(socket);
                }catch(Exception x) {}// ascii socket errors are not interesting at this point
                socket.close();  //after exception, QUIT, or end
            }
        }

        //IMAP receiving:
        {
            boolean ok;
            serverPort = account.getServerPort();
            if(serverPort == 110) serverPort = 143;
            socket = new TimeoutSocket(account.getServer(), serverPort, account.getTimeout(), account.getTimeout());
            ok = true;
            try{
                socket.connect();
            }catch(InterruptedException socketTimeout) {
                LOG.debug("POP3Check (IMAP) connect operation interrupted");
                throw socketTimeout;
            }catch(Exception x) {
                LOG.debug(account.getServer() + " is not a IMAP server");
                ok = false;
            }
            if(ok) try{
                if(readHelloIMAP(socket) == null) {
                    account.setProtocol("imap");
                    LOG.debug(account.getServer() + " is a IMAP server");
                    return;
                }
            }catch(InterruptedException socketTimeout) {
                LOG.debug("POP3Check (IMAP) communication interrupted");
                throw socketTimeout;
            }catch(Exception communicationFailed) {
                LOG.debug("IMAPCheck failed", communicationFailed);
            }finally{
                try{ // be polite and log out from server
                    socket.write("A LOGOUT\r\n");
                    readOK_IMAP(socket);
                }catch(Exception x) {}// ascii socket errors are not interesting at this point
                socket.close();  //after exception, LOGOUT, or end
            }
        }

        //SPOP3 receiving:
        {
            boolean ok;
            serverPort = account.getServerPort();
            if(serverPort == 110) serverPort = 995;
            socket = new TimeoutSocket(account.getServer(), serverPort, account.getTimeout(), account.getTimeout(), true);
            ok = true;
            try{
                socket.connect();
            }catch(InterruptedException socketTimeout) {
                LOG.debug( "POP3Check connect operation interrupted (SPOP3)" );
                throw socketTimeout;
            }catch(Exception x) {
                LOG.debug(account.getServer() + " is not a SPOP3 server");
                ok = false;
            }
            if(ok) try{
                if(readOK(socket) == null) {
                    account.setProtocol("spop3");
                    LOG.debug(account.getServer() + " is a SPOP3 server");
                    return;
                }
            }catch(InterruptedException socketTimeout) {
                LOG.debug( "SPOP3Check communication interrupted" );
                throw socketTimeout;
            }catch(Exception communicationFailed) {
                LOG.debug("SPOP3Check failed", communicationFailed);
            }finally{
                try{ // be polite and send QUIT to server
                    socket.write("QUIT\r\n");
                    readOK(socket);
                }catch(Exception x) {}// ascii socket errors are not interesting at this point
                socket.close();  //after exception, QUIT, or end
            }
        }

        //IMAPS receiving:
        {
            boolean ok;
            serverPort = account.getServerPort();
            if(serverPort == 110) serverPort = 993;
            socket = new TimeoutSocket(account.getServer(), serverPort, account.getTimeout(), account.getTimeout(), true);
            ok = true;
            try{
                socket.connect();
            }catch(InterruptedException socketTimeout) {
                LOG.debug( "IMAPSCheck connect operation interrupted" );
                throw socketTimeout;
            }catch(Exception x) {
                LOG.debug(account.getServer() + " is not a IMAPS server");
                ok = false;
            }
            if(ok) try{
                if(readHelloIMAP(socket) == null) {
                    account.setProtocol("imaps");
                    LOG.debug(account.getServer() + " is a IMAPS server");
                    return;
                }
            }catch(InterruptedException socketTimeout) {
                LOG.debug( "IMAPSCheck communication interrupted" );
                throw socketTimeout;
            }catch(Exception communicationFailed) {
                LOG.debug("IMAPSCheck failed", communicationFailed);
            }finally{
                try{ // be polite and log out from server
                    socket.write("A LOGOUT\r\n");
                    readOK_IMAP(socket);
                }catch(Exception x) {}// ascii socket errors are not interesting at this point
                socket.close();  //after exception, LOGOUT, or end
            }
        }
    }

    private MimeMessage[] _getNewMessages(boolean downloadMessages) throws Exception {

        if(!downloadMessages || account.getProtocol() == null)
        detectServerProtocol();

        Assertions.ssert(account.getProtocol());

        if(account.getProtocol() == null) {
            throw new POP3DownException(account.getServer() +
              " is neither POP3 nor IMAP server. Protocol=" + account.getProtocol());
        }

        if(!downloadMessages) {
            Properties props = Config.instance().getPropsClone();
            props.put("POP3.protocol", account.getProtocol());
            Config.init(props);
        }

        if(account.getProtocol().indexOf("pop3") != -1)
        {
            // POP3/SPOP3
            LOG.debug("Connecting to POP3/SPOP3 server");
            return _getNewMessagesPOP(downloadMessages);
        }
        else
        if(account.getProtocol().indexOf("imap") != -1)
        {
            // IMAP/IMAPS
            LOG.debug("Connecting to IMAP/IMAPS server");
            return _getNewMessagesIMAP(downloadMessages);
        }

        LOG.error("Unknown server protocol");
        throw new POP3DownException(account.getServer() +
          " is neither POP3 nor IMAP server. Protocol=" + account.getProtocol());
    }

    private MimeMessage[] _getNewMessagesPOP(boolean downloadMessages) throws Exception
    {
        MimeMessage[] result;

        int serverPort;
        serverPort = account.getServerPort();

        LOG.debug("Connecting to: " + account.getServer() + ":" + serverPort);
        LOG.debug("downloadMessages == " + downloadMessages);

        if("spop3".equals(account.getProtocol())) {
            if(serverPort == 110) serverPort = 995;
            socket = new TimeoutSocket(account.getServer(), serverPort, account.getTimeout(), account.getTimeout(), true);
        }else{
            socket = new TimeoutSocket(account.getServer(), account.getServerPort(), account.getTimeout(), account.getTimeout());
        }

        try{
            socket.connect();
        }catch(InterruptedException socketTimeout) {
            LOG.debug("POP3Check connect operation interrupted");
            throw socketTimeout;
        }
        try{
            //SOCKET - socket created and connected
            String reply = readOK(socket);  // is: +OK ...hello...
            if(reply != null) throw new POP3DownException(reply);
            socket.write("USER "+account.getUser()+"\r\n");  //send: USER $user
            reply = readOK(socket);
            if(reply != null) throw new WrongUserException(reply);
            // do not log this operation
            socket.setLogEnabled(false);
            String passwd = account.getPass();
            socket.write("PASS "+passwd+"\r\n"); //send: PASS $pass
            socket.setLogEnabled(true);
            reply = readOK(socket);
            if(reply != null) throw new WrongPassException(reply);
            socket.write("UIDL\r\n"); //send: UIDL
            String line=socket.readLine();//     +OK [blank]5[endOfLine]
            if(!line.startsWith("+OK")) throw new POP3CheckException("unexpected server reply: "+line);
            Vector messages=new Vector();  //vector of UIDL Strings
            while(true){
                line=socket.readLine();//     5  UID-or-"."[endOfLine]
                if(line==null || line.equals(".")) break;
                StringTokenizer st=new StringTokenizer(line, " ");
                st.nextToken();  // skip sequential number
                messages.addElement(st.nextToken());
            }//while
            Vector newMsgs = history.getNewUIDLs(messages);  //newMsgs is a vector of (integer) indices

            LOG.debug("newMsgs.size() == " + newMsgs);

            if(newMsgs.size()>0 && downloadMessages) {

                MimeMessage mimeMessages[] = null;
                Session session = Session.getDefaultInstance(System.getProperties(), null);

                mimeMessages = new MimeMessage[newMsgs.size()];

                LOG.debug("Number of new messages: "+mimeMessages.length);

                for(int c = 0; c < mimeMessages.length; c++)
                {
                    Integer i=(Integer)newMsgs.elementAt(c);
                    socket.write("TOP "+(i.intValue()+1)+" 0\r\n");  //example, "TOP 5 0"  <- indices are 0-based
                    reply = readOK(socket);
                    if(reply != null) throw new POP3CheckException("could not retrieve message top: "+reply);
                    mimeMessages[c] = new MimeMessage(session, new POPMsgInputStream(socket.getInputStream()));
                    mimeMessages[c].setHeader("X-UIDL", messages.elementAt(i).toString());
                }//for

                for(int c = 0; c < mimeMessages.length; c++) {
                    Assertions.ssert(mimeMessages[c]);
                }

                LOG.debug("returning " + mimeMessages.length + " MimeMessage(s)");

                result = mimeMessages;
            } else {
                LOG.debug("returning an empty MimeMessage[] array");
                result = new MimeMessage[0];
            }

            return result;

        } catch(InterruptedException socketTimeout) {
            LOG.debug("POP3Check communication interrupted");
            throw socketTimeout;
        }finally{
            try{ // be polite and send QUIT to server
                socket.write("QUIT\r\n");
                readOK(socket);
            }catch(Exception x) {}// ascii socket errors are not interesting at this point
            socket.close();  //after exception, QUIT, or end
        }
    }

    private MimeMessage[] _getNewMessagesIMAP(boolean downloadMessages) throws Exception
    {
        MimeMessage[] result;

        int serverPort;

        LOG.debug("Connecting to: " + account.getServer());
        LOG.debug("downloadMessages == " + downloadMessages);

        if("imaps".equals(account.getProtocol())) {
            serverPort = account.getServerPort();
            if(serverPort == 110) serverPort = 993;
            socket = new TimeoutSocket(account.getServer(), serverPort, account.getTimeout(), account.getTimeout(), true);
        }else{
            serverPort = account.getServerPort();
            if(serverPort == 110) serverPort = 143;
            socket = new TimeoutSocket(account.getServer(), serverPort, account.getTimeout(), account.getTimeout());
        }

        try{
            socket.connect();
        } catch(InterruptedException socketTimeout) {
            LOG.debug("POP3Check (IMAP) connect operation interrupted");
            throw socketTimeout;
        }
        try{
            //SOCKET - socket created and connected
            String reply = socket.readLine();  //  * OK ...hello...
            if(!(reply.startsWith("* OK") || reply.startsWith("* PREAUTH"))) throw new POP3DownException(reply);
            if(reply.startsWith("* OK")) {
                // do not log this operation
                socket.setLogEnabled(false);
                String passwd = account.getPass();
                socket.write("A LOGIN "+imapQuote(account.getUser())+" "+imapQuote(passwd)+"\r\n"); //send: LOGIN $user $pass
                socket.setLogEnabled(true);
                reply = readOK_IMAP(socket);
                if(reply != null) throw new WrongUserException(reply);
            }
            // select inbox folder
            socket.write("A SELECT INBOX\r\n");
            reply = readOK_IMAP(socket);
            if(reply != null) throw new POP3CheckException("Can't open INBOX folder on IMAP server "+account.getServer());
            socket.write("A UID SEARCH ALL\r\n");
            String searchReply = socket.readLine();     //     * SEARCH UID1 UID2 UID3
            if(!searchReply.startsWith("* SEARCH")) throw new POP3CheckException("unexpected IMAP server reply: "+searchReply);
            reply = readOK_IMAP(socket);
            if(reply != null) throw new POP3CheckException("Getting message list failed");

            Vector uidls=new Vector();  //vector of UIDL Strings
            String uidlsString = searchReply.substring(8);   //after "* SEARCH"
            StringTokenizer st=new StringTokenizer(uidlsString, " ");
            while(st.hasMoreTokens()) {
                uidls.addElement(st.nextToken());
            }

            Vector newMsgs = history.getNewUIDLs(uidls);  //newMsgs is a vector of (integer) indices

            LOG.debug("newMsgs.size() == " + newMsgs);

            if(newMsgs.size()>0 && downloadMessages) {

                MimeMessage mimeMessages[] = null;
                Session session = Session.getDefaultInstance(System.getProperties(), null);

                mimeMessages = new MimeMessage[newMsgs.size()];

                LOG.debug("Number of new messages: "+mimeMessages.length);

                for(int c = 0; c < mimeMessages.length; c++) {

                    Integer i=(Integer)newMsgs.elementAt(c);
                    socket.write("A FETCH " + (i.intValue()+1) + " BODY[HEADER]\r\n");  // "A FETCH 1 BODY[HEADER]"  <- 1-based
                    reply=socket.readLine();
                    int b = reply.indexOf('{');
                    int e = reply.indexOf('}');
                    if(b == -1 || e == -1) throw new POP3CheckException("Can't get message size");
                    String sizeStr = reply.substring(b + 1, e);
                    int size = Integer.parseInt(sizeStr);
                    if(size < 0) throw new POP3CheckException("Can't get message size");

                    ByteArrayOutputStream msgBuffer = new ByteArrayOutputStream();
                    for(int k = 0; k < size; k++) {
                        int ch = socket.read();
                        if(ch == -1) throw new POP3CheckException("Can't fetch message: connection closed");
                        msgBuffer.write(ch);
                    }
                    byte [] msg = msgBuffer.toByteArray();
                    reply = socket.readLine();  //   )
                    reply = readOK_IMAP(socket);
                    if(reply != null) throw new POP3CheckException("Can't fetch message: " + reply);

                    mimeMessages[c] = new MimeMessage(session, new ByteArrayInputStream(msg));
                    mimeMessages[c].setHeader("X-UIDL", uidls.elementAt(i).toString());
                }//for

                for(int c = 0; c < mimeMessages.length; c++) {
                    Assertions.ssert(mimeMessages[c]);
                }

                LOG.debug("returning " + mimeMessages.length + " MimeMessage(s)");

                result = mimeMessages;
            } else {
                LOG.debug("returning an empty MimeMessage[] array");
                result = new MimeMessage[0];
            }

            return result;

        } catch(InterruptedException socketTimeout) {
            LOG.debug("POP3Check communication interrupted");
            throw socketTimeout;
        }finally{
            try{ // be polite and log out from server
                socket.write("A LOGOUT\r\n");
                readOK_IMAP(socket);
            }catch(Exception x) {}// ascii socket errors are not interesting at this point
            socket.close();  //after exception, LOGOUT, or end
        }
    }

    private void handleException(Exception e) throws POP3CheckException, InterruptedException
    {
        if(!cancelled) {
            POP3CheckException ex;
            if(e instanceof POP3CheckException) {
                ex = (POP3CheckException)e;
            } else {
                ex = new POP3CheckException(e);
            }
            if(listener != null) {
                listener.pop3CheckFailed(ex); // the listener will be able to call methods of this object (and others too)
            }
            throw ex;
        } else {
            InterruptedException ex = new InterruptedException("POP3Check cancelled");
            if(listener != null) {
                listener.pop3CheckInterrupted(ex); // the listener will be able to call methods of this object (and others too)
            }
            throw ex;
        }
    }

    /** An IMAP quoted string: the value in double quotes, its backslashes and quotes escaped. */
    private static String imapQuote(String s)
    {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private String readOK(TimeoutSocket s) throws Exception
    {
        String msg=s.readLine();
        if(msg.startsWith("+OK")) return null;
        return msg;
    }

    private String readHelloIMAP(TimeoutSocket s) throws Exception
    {
        String msg = s.readLine();
        if(msg.startsWith("* OK") || msg.startsWith("* PREAUTH")) return null;
        return msg;
    }

    private String readOK_IMAP(TimeoutSocket s) throws Exception
    {
        String msg=s.readLine();
        while(msg.startsWith("*")) msg=s.readLine();
        if(msg.startsWith("A OK")) return null;
        return msg;
    }

    /**
     * Constructs POP3Check with the given properties (account and history).
     *
     * @param history the user's file that holds IDs of messages that were already copied
     * @param account the user's account information
     */
    public POP3Check(MailboxHistory history, POP3AccountInfo account)
    {
        Assertions.ssert(history);
        Assertions.ssert(account);
        this.history = history;
        this.account = account;
    }

}
