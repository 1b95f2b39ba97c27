package com.calreren.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;

/** 
 * A reusable keep-alive HTTP connection.  Changes of its ready state are
 * signalled on a shared lock object.
 */
public class PooledConnection {
    private Socket socket;
    private BufferedOutputStream out;
    private BufferedInputStream in;
    private URL url;
    private boolean ready;
    private Object notifyLock;

    /**
     * Closes the PooledConnection and marks it ready.  Note that this
     * method ignores any Exceptions it encounters: do not rely on these
     * to determine if a connection is functional.
     */
    public void close() {
        try { in.close(); } catch (Exception e) {}
        try { out.close(); } catch (Exception e) {}
        try { socket.close(); } catch (Exception e) {}
        in = null;
        out = null;
        socket = null;
        setReady(true);
    }

    /** 
     * Sends a POST over this connection, reconnecting when the host or port
     * changes or there is no socket yet.  If sending or reading the reply
     * headers fails, the connection is reopened and the request retried once.
     */
    public InputStream doPost(URL newurl, String postStr) throws IOException {
        setReady(false);
        String oldAuthority = (url != null) ? url.getAuthority() : null;
        if ( newurl.getAuthority().equals(oldAuthority) && socket != null ) {
            url = newurl;
        } else {
            url = newurl;
            try {
                reconnect();
            } catch (IOException e) {
                setReady(true);
                throw e;
            }
        }

        HttpPOSTRequest req = new HttpPOSTRequest(newurl, postStr);
        req.setKeepAlive(true);
        try {
            req.send(out);
            return new HttpReplyStream(in, this);
        } catch (IOException e) {
            try {
                reconnect();
                req.send(out);
                return new HttpReplyStream(in, this);
            } catch (IOException e2) {
                setReady(true);
                throw e2;
            }
        }
    }

    /**
     * Returns true if this PooledConnection is not in use by a request.
     */
    public boolean isReady() {
        synchronized (notifyLock) {
            return ready;
        }
    }

    public void reconnect() throws IOException {
        // First, dispose of our old reusable objects
        if (socket != null) {
            close(); // this sets ready to true
            setReady(false); // the request goes on over the new socket
        }

        // Next, get a socket together
        String host = null;
        int port = -1, reqTimeout = 0;
        String proxyHost = System.getProperty("http.proxyHost"); 
        if ( proxyHost != null ) {
            host = proxyHost;
            String proxyPort = System.getProperty("http.proxyPort");
            if ( proxyPort != null ) {
                try {
                    port  =  Integer.parseInt(proxyPort); 
                } catch( Exception e ) {
                    port  = -1;
                }
            }
        } else {
            host  = url.getHost();
            port  = url.getPort();
        }
        if ( port  == -1 ) port  = 80;
        
        String reqTimeoutStr = System.getProperty("http.timeout");
        if (reqTimeoutStr != null) {
            try { reqTimeout = Integer.parseInt(reqTimeoutStr); } catch (Exception e) {}
        }

        if (System.getProperty("com.calreren.http.useTimingOutSocket") != null) {
            socket = new TimingOutSocket(host, port);
        } else {
            socket = new Socket(host, port);
        }
        socket.setSoTimeout(reqTimeout*1000);
        out = new BufferedOutputStream(socket.getOutputStream());
        in = new BufferedInputStream(socket.getInputStream());
    }

    public void streamClosed() {
        setReady(true);
    }

    private void setReady(boolean ready) {
        synchronized (notifyLock) {
            this.ready = ready;
            this.notifyLock.notifyAll();
        }
    }
    
    public PooledConnection(Object notifyLock) {
        this.notifyLock = notifyLock;
        setReady(true);
    }
}
