/*
 * Plain socket whose input stream is wrapped in TimingOutInputStream, so its reads throw fake
 * timeouts when that stream's property is set.
 */
package com.calreren.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Socket whose input stream throws fake timeout exceptions, for testing.
 */
public class TimingOutSocket extends Socket {
    private InputStream inStream;

    public InputStream getInputStream() throws IOException {
        // Wrapped only once, so every caller shares one byte count.
        if (inStream == null) {
            inStream = new TimingOutInputStream(super.getInputStream());
        }
        return inStream;
    }

    public TimingOutSocket(String host, int port) throws IOException {
        super(host, port);
    }
}
