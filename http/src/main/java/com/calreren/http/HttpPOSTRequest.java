package com.calreren.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

/**
 * Represents an outgoing HTTP POST request.
 */
public class HttpPOSTRequest {

    private String path;
    private String hostAndPort;
    private boolean keepAlive;
    private String postStr;
    private int contentLen;

    /**
     * Sends the HTTP request using the given output stream.
     */
    public void send(OutputStream out)
        throws IOException
    {
        writeln("POST " + path + " HTTP/1.1", out);
        writeln("Host: " + hostAndPort, out);
        if (!keepAlive) {
            writeln("Connection: close", out);
        }
        writeln("Content-type: application/x-www-form-urlencoded", out);
        writeln("Content-length: " + contentLen, out);
        writeln("", out);
        out.write(postStr.getBytes());
        out.flush();
    }

    /**
     * Determines whether or not keep-alive connections should be used.
     * The default is false.
     *
     * @param val true for keep-alive, false for close
     */
    public void setKeepAlive(boolean val) {
        this.keepAlive = val;
    }

    private void writeln(String str, OutputStream out)
        throws IOException
    {
        out.write(str.getBytes());
        out.write('\r');
        out.write('\n');
    }

    /**
     * Create a new HTTP POST request.
     *
     * @param url URL to connect to 
     * @param postStr URL-Encoded post string 
     */
    public HttpPOSTRequest(URL url, String postStr) {
        this.postStr = postStr;
        // a proxy needs the full URL in the request line
        if (System.getProperty("http.proxyHost") != null) {
            this.path = url.toString();
        } else {
            this.path = url.getFile();
        }
        this.hostAndPort = url.getHost();
        int port = url.getPort();
        if ((port > 0) && (port != 80)) 
            this.hostAndPort = hostAndPort + ":" + port;
        contentLen = postStr.length();
    }
}
