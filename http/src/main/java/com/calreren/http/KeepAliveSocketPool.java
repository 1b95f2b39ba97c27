package com.calreren.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A fixed pool of keep-alive connections.  All connections signal
 * changes of their ready state on one shared lock, on which doPost
 * waits for a free connection.
 */
public class KeepAliveSocketPool {
    private PooledConnection[] connections;
    private Object notifyLock = new Object();

    /**
     * Waits until a connection is ready, then posts over it.  The
     * connection is ready again once the returned stream is closed.
     */
    public InputStream doPost(URL url, String postStr)
        throws IOException, InterruptedException
    {
        PooledConnection conn = null;
        synchronized (notifyLock) {
            while (conn == null) {
                for (int i = 0; i < connections.length && conn == null; i++) {
                    if (connections[i].isReady()) {
                        conn = connections[i];
                    }
                }
                if (conn == null) {
                    notifyLock.wait();
                }
            }
            // taken while the lock is held, so no other caller gets it
            return conn.doPost(url, postStr);
        }
    }

    /** Closes every connection of the pool. */
    public void close() {
        for (int i = 0; i < connections.length; i++) {
            connections[i].close();
        }
    }

    public KeepAliveSocketPool(int size) {
        connections = new PooledConnection[size];
        for (int i = 0; i < size; i++) {
            connections[i] = new PooledConnection(notifyLock);
        }
    }
}
