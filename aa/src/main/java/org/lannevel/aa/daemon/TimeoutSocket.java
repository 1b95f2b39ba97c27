package org.lannevel.aa.daemon;

import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.X509TrustManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Category;
import org.apache.log4j.NDC;

/**
 * Socket whose connect and write operations give up after a timeout.
 */
public class TimeoutSocket extends Thread {

    /**
     * The category for logging stuff
     */
    static final Category LOG = Category.getInstance(TimeoutSocket.class
            .getName());

    /**
     * How long can we wait on a connect before giving up
     */
    private int connectTimeout;

    /**
     * How long can we wait on a read or write before giving up
     */
    private int ioTimeout;

    /** Host name we connect to. */
    String host;

    /** Port number we connect to. */
    int port;

    /** Socket. */
    Socket s;

    /** Error */
    IOException error;

    private boolean closed;

    private BufferedInputStream in;

    private BufferedOutputStream out;

    /** String waiting to be written by the writer thread. */
    private String writeIt;

    private boolean logDisabled;

    /** Is socket secure? */
    boolean isSecure;

    /**
     * Closes the socket.
     */
    public void close() {
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        try {
            s.close();
        } catch (Exception ex) {
            // the socket was probably not opened anyway, so ignore ex.
        }
    }

    /**
     * Connects to the host, giving up when the connect timeout has expired.
     *
     * @exception InterruptedIOException if the timeout expires before the
     *                connection is made
     * @exception IOException if an I/O error occurs
     * @exception InterruptedException if waiting for the connection was
     *                interrupted
     */
    public void connect() throws IOException, InterruptedException {
        if (closed) {
            throw new IOException(
                    "can't reconnect; create a new TimeoutSocket");
        }
        long startTime = System.currentTimeMillis();

        Thread connector = new Thread(new Runnable() {

            public void run() {
                try {
                    if (isSecure) {
                        // This socket is secure - we need to create SSLSocket
                        try {
                            LOG.debug("Creating secure socket, port = "
                                    + String.valueOf(port));
                            SSLContext ctx = SSLContext
                                    .getInstance("TLS");
                            TrustManager[] tms =
                                    { new CustomTrustManager() };
                            ctx.init(null, tms, null);
                            SSLSocketFactory factory = ctx.getSocketFactory();
                            Socket socket = new Socket(host, port);
                            SSLSocket ssl = (SSLSocket) factory.createSocket(
                                    socket, host, port, false);
                            // the certificate must name the host
                            SSLParameters params = ssl.getSSLParameters();
                            params.setEndpointIdentificationAlgorithm("HTTPS");
                            ssl.setSSLParameters(params);
                            s = ssl;
                            LOG.debug("Secure socket successfully created");
                        } catch (Exception e) {
                            LOG.error("Secure socket creation failed", e);
                            throw new IOException("Rethrown exception:"
                                    + e.getMessage());
                        }
                    } else {
                        // Plain socket
                        LOG.debug("Creating plain socket, port = "
                                + String.valueOf(port));
                        s = new Socket(host, port);
                        LOG.debug("Plain socket successfully created");
                    }
                } catch (IOException e) {
                    error = e;
                }
            }

        });
        connector.start();

        while ((System.currentTimeMillis() - startTime < connectTimeout)
                && (s == null) && (error == null)) {
            // lets wait
            Thread.sleep(100);
        }
        if (error != null) {
            throw error;
        }
        if (s == null) {
            connector.interrupt();
            throw new InterruptedIOException("connection timed out");
        }

        s.setSoTimeout(ioTimeout);
        in = new BufferedInputStream(s.getInputStream());
        out = new BufferedOutputStream(s.getOutputStream());
        this.start();
    }

    public InputStream getInputStream() {
        return in;
    }

    public int read() throws IOException {
        int c;
        try {
            c = in.read();
        } catch (IOException ex) {
            close();
            throw ex;
        }
        return c;
    }

    /**
     * Reads the line terminated with a CRLF pair or the end of the stream.
     *
     * The returned string does not contain the CRLF at the end.
     *
     * @return the read line or null if connection is closed or nothing
     *         was read before the end of the stream.
     *
     * @exception IOException if network error occurs.
     */
    public String readLine() throws IOException {
        try {
            if ((in == null) && !closed) {
                throw new IOException(
                        "cannot read line! not connected?");
            }
            if (closed) {
                return null;
            }

            // we are connected
            StringBuffer readStr = new StringBuffer();
            boolean done = false;
            CONN_CYCLE: while (!done) {
                int c;
                // read a line to the buffer
                while ((c = in.read()) != 13) {
                    if (c == -1) {
                        if (readStr.length() == 0) {
                            readStr = null;
                        }
                        done = true;
                        break CONN_CYCLE;
                    }
                    readStr.append((char) c);
                }

                int c2 = in.read();
                if (c2 == 10) {
                    done = true;
                } else if (c2 == -1) {
                    readStr.append('\r');
                    done = true;
                } else {
                    readStr.append('\r');
                    readStr.append((char) c2);
                }
            }

            if (LOG.isDebugEnabled()) {
                NDC.push(host + ":" + port);
                LOG.debug("readLine: {" + readStr + "}");
                NDC.pop();
            }

            if (readStr != null) {
                return readStr.toString();
            } else {
                return null;
            }

        } catch (IOException ex) {
            close();
            throw ex;
        }
    }

    /**
     * Sets the enabling of debug log lines with the network data to passed
     * value. (This value is true by default.)
     *
     * @param val true if the lines containing read/written data should be
     *            logged, false otherwise.
     */
    public void setLogEnabled(boolean val) {
        this.logDisabled = !val;
    }

    /**
     * Writes string to the socket.
     *
     * @param writeIt string to write
     *
     * @exception InterruptedException if write was interrupted
     * @exception IOException if an error occurs
     */
    public void write(String writeIt) throws IOException, InterruptedException {
        if (LOG.isDebugEnabled()) {
            NDC.push(host + ":" + port);
            if (!logDisabled) {
                LOG.debug("write: {" + writeIt + "}");
            } else {
                LOG.debug("write: ("
                        + String.valueOf(writeIt.length())
                        + " characters)");
            }
            NDC.pop();
        }
        synchronized (this) {
            this.writeIt = writeIt;
            notifyAll();
        }
        long startTime = System.currentTimeMillis();
        synchronized (this) {
            while ((this.writeIt != null) && (error == null)) {
                this.wait(ioTimeout);
                if (this.writeIt != null) {
                    this.close();
                    throw new InterruptedIOException("write timed out");
                }
            }
        }
        if (error != null) {
            this.close();
            throw error;
        }
    }

    /**
     * Writer loop: writes each string handed over by write() to the socket.
     */
    public void run() {
        while (!closed) {
            synchronized (this) {
                while ((writeIt == null) && !closed) {
                    try {
                        this.wait();
                    } catch (InterruptedException ex) {
                        closed = true;
                    }
                }
                if (closed) {
                    return;
                }
            }

            try {
                out.write(writeIt.getBytes(), 0, writeIt.length());
                out.flush();
            } catch (IOException ex) {
                error = ex;
            }

            synchronized (this) {
                this.writeIt = null;
                notifyAll();
            }
        }
    }

    /**
     * Constructor
     *
     * @param host host to connect to
     * @param port port to connect to
     * @param connectTimeout timeout for initial connect
     * @param ioTimeout timeout on every operation on the socket
     */
    public TimeoutSocket(String host, int port, int connectTimeout,
            int ioTimeout) {
        this.connectTimeout = connectTimeout;
        this.host = host;
        this.port = port;
        this.ioTimeout = ioTimeout;
        this.isSecure = false;
    }

    /**
     * Constructor
     *
     * @param host host to connect to
     * @param port port to connect to
     * @param connectTimeout timeout for initial connect
     * @param ioTimeout timeout on every operation on the socket
     * @param isSecure indicates if this socket is secure
     *        (SSLSocket)
     */
    public TimeoutSocket(String host, int port, int connectTimeout,
            int ioTimeout, boolean isSecure) {
        this.connectTimeout = connectTimeout;
        this.host = host;
        this.port = port;
        this.ioTimeout = ioTimeout;
        this.isSecure = isSecure;
    }

    /**
     * Custom Trust Manager
     *
     * Delegates the certificate checks to the default SunX509 trust
     * manager.
     */
    class CustomTrustManager implements X509TrustManager {
        X509TrustManager tm = null;

        public CustomTrustManager() {
            TrustManager[] trustManagers = null;
            try {
                TrustManagerFactory tmf = TrustManagerFactory
                        .getInstance("SunX509", "SunJSSE");
                trustManagers = tmf.getTrustManagers();
                for (int i = 0; (trustManagers != null)
                        && (i < trustManagers.length); i++) {
                    if (trustManagers[i] instanceof X509TrustManager) {
                        tm = (X509TrustManager) trustManagers[i];
                    }
                }
            } catch (Exception ex) {
                LOG.error("Can't create Custom Trust Manager", ex);
            }
        }

        public X509Certificate[] getAcceptedIssuers() {
            try {
                LOG.debug("Get Accepted Issuers");
                if (tm != null) {
                    return tm.getAcceptedIssuers();
                }
            } catch (Exception ex) {
                LOG.error("Can't get Accepted Issuers", ex);
            }
            return new X509Certificate[0];
        }

        public boolean isClientTrusted(X509Certificate[] cert) {
            LOG.debug("Is client trusted?");
            return (tm != null) && tm.isClientTrusted(cert);
        }

        public boolean isServerTrusted(X509Certificate[] cert) {
            LOG.debug("Is Server trusted? ");
            return (tm != null) && tm.isServerTrusted(cert);
        }
    }
}
