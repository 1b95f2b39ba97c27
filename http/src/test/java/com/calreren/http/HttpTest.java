/*
 * Tests HttpReplyStream parsing, PooledConnection reuse and KeepAliveSocketPool waiting. read
 * wraps a reply string in a stream and returns its body. The nested Server answers each POST with
 * its connection number, so a reply body shows whether a socket was reused or a new one opened.
 * The pool test holds the only connection busy with an unread reply to check that a second post
 * waits until that reply is read.
 */
package com.calreren.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import junit.framework.TestCase;

/**
 * The HTTP parts the handshake rests on: reply parsing, connection reuse and the pool.
 */
public class HttpTest extends TestCase {

    private static String read(String reply) throws IOException {
        return new HttpReplyStream(new ByteArrayInputStream(reply.getBytes()), null).readAll();
    }

    public void testReplyStream() throws IOException {
        // Chunk sizes 5 and 6 give "hello" and " world"; the ";ext=1" extension and the trailer
        // line are skipped.
        assertEquals("hello world", read("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
            + "5\r\nhello\r\n6;ext=1\r\n world\r\n0\r\nX-Trailer: t\r\n\r\n"));
        // Content-Length 3 limits the body, so "def" is never read.
        assertEquals("abc", read("HTTP/1.1 200 OK\r\nContent-Length: 3\r\n\r\nabcdef"));
        // The interim 100 reply is skipped and the body comes from the 200 reply after it.
        assertEquals("ok", read("HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 200 OK\r\n"
            + "Content-Length: 2\r\n\r\nok"));
        // the headers end where the read ends; names in any case; a multi-byte character across
        // the 4096-byte reads
        assertEquals("", read("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n"));
        assertEquals("ok", read("HTTP/1.1 200 OK\r\ntransfer-encoding: chunked\r\n\r\n"
            + "2\r\nok\r\n0\r\n\r\n"));
        // Content-Length uses the byte length, so if the accented character encodes to more than
        // one byte, its bytes cross the 4096-byte read boundary.
        String text = "x".repeat(4095) + "\u00e9";
        assertEquals(text, read("HTTP/1.1 200 OK\r\nContent-Length: " + text.getBytes().length
            + "\r\n\r\n" + text));
        // A chunked reply with only the final 0 chunk gives end of stream at once.
        assertEquals(-1, new HttpReplyStream(new ByteArrayInputStream(
            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n0\r\n\r\n".getBytes()), null).read());
        try {
            read("HTTP/1.1 503 Unavailable\r\nContent-Length: 4\r\n\r\ngone");
            fail("non-2xx accepted");
        } catch (IOException e) {
            // A non-2xx status gives an IOException whose message names the code.
            assertTrue(e.getMessage().indexOf("503") != -1);
        }
    }

    /** A reply cut off inside its trailers ends in an error, not in a loop. */
    public void testCutReplyFails() throws Exception {
        final Object[] result = new Object[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    result[0] = read("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n0\r\nX-T");
                } catch (IOException e) {
                    result[0] = e;
                }
            }
        };
        // The reading thread is a daemon and joined for 5 s, so a read that never ends fails the
        // check with null instead of hanging the run.
        t.setDaemon(true);
        t.start();
        t.join(5000);
        assertTrue(String.valueOf(result[0]), result[0] instanceof IOException);
    }

    /**
     * Answers each POST with its connection number; closes a connection after its first reply
     * when asked to.
     */
    private static class Server extends Thread {
        /**
         * Port 0 binds any free port, read back in url.
         */
        ServerSocket server = new ServerSocket(0);
        int connections;
        boolean closeAfterReply;

        Server(boolean closeAfterReply) throws IOException {
            this.closeAfterReply = closeAfterReply;
            setDaemon(true);
            start();
        }

        URL url() throws IOException {
            return new URL("http://127.0.0.1:" + server.getLocalPort() + "/x");
        }

        public void run() {
            try {
                while (true) {
                    Socket s = server.accept();
                    // n is the count of accepted sockets, so the first gives "conn1" and the next
                    // "conn2".
                    int n = ++connections;
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    OutputStream out = s.getOutputStream();
                    String line;
                    while ((line = in.readLine()) != null) {
                        int len = 0;
                        // Headers run to the first empty line; only the exact spelling
                        // "Content-length: " is matched, and 16 is that prefix's length.
                        while ((line = in.readLine()) != null && line.length() > 0) {
                            if (line.startsWith("Content-length: ")) {
                                len = Integer.parseInt(line.substring(16));
                            }
                        }
                        // Reads len characters of body, as many as bytes for the ASCII body
                        // "data".
                        for (int i = 0; i < len; i++) {
                            in.read();
                        }
                        String body = "conn" + n;
                        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length()
                            + "\r\n\r\n" + body).getBytes());
                        out.flush();
                        // With closeAfterReply the socket is closed after one reply and the loop
                        // goes back to accept.
                        if (closeAfterReply) {
                            s.close();
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                // server closed
            }
        }
    }

    private static String post(PooledConnection c, URL url) throws IOException {
        return ((HttpReplyStream) c.doPost(url, "data")).readAll();
    }

    public void testPooledConnection() throws Exception {
        Server keeps = new Server(false);
        PooledConnection c = new PooledConnection(new Object());
        // Two posts to the same URL get "conn1" both times, so the socket was reused.
        assertEquals("conn1", post(c, keeps.url()));
        assertEquals("conn1", post(c, keeps.url()));
        assertTrue(c.isReady());

        // the same server under another name: a new socket, busy until the reply is read
        URL other = new URL("http://localhost:" + keeps.server.getLocalPort() + "/x");
        InputStream reply = c.doPost(other, "data");
        assertFalse(c.isReady());
        assertEquals("conn2", ((HttpReplyStream) reply).readAll());
        // a reply closed before its end: its socket is not used again
        reply = c.doPost(other, "data");
        reply.read();
        reply.close();
        // Closing a partly read reply leads to "conn3", a third socket.
        assertEquals("conn3", post(c, other));
        // another port of the same host
        Server second = new Server(false);
        // A second server's first socket answers "conn1", and only one connection was made to it.
        assertEquals("conn1", post(c, second.url()));
        assertEquals(1, second.connections);

        // a failed connect leaves the connection ready for the next request
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        PooledConnection fresh = new PooledConnection(new Object());
        try {
            fresh.doPost(new URL("http://127.0.0.1:" + gone.getLocalPort() + "/x"), "data");
            fail("connected to a closed port");
        } catch (IOException e) {
            assertTrue(fresh.isReady());
        }

        // the server closed the socket: sending fails once, then it reconnects
        Server closes = new Server(true);
        c = new PooledConnection(new Object());
        assertEquals("conn1", post(c, closes.url()));
        // The pause lets the server close its socket; the next post then gets "conn2" from a new
        // socket.
        Thread.sleep(200);
        assertEquals("conn2", post(c, closes.url()));
    }

    public void testPoolWaitsForReadyConnection() throws Exception {
        final Server server = new Server(false);
        // With one connection and the first reply unread, the second post blocks; the join of 500
        // ms finds no result yet.
        final KeepAliveSocketPool pool = new KeepAliveSocketPool(1);
        InputStream first = pool.doPost(server.url(), "one");
        final String[] second = new String[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    second[0] = ((HttpReplyStream) pool.doPost(server.url(), "two")).readAll();
                } catch (Exception e) {
                    second[0] = e.toString();
                }
            }
        };
        t.start();
        t.join(500);
        assertNull("second post waits while the only connection is busy", second[0]);
        // Reading the first reply frees the connection, and the waiting thread gets "conn1", the
        // same socket.
        assertEquals("conn1", ((HttpReplyStream) first).readAll());
        t.join(5000);
        assertEquals("conn1", second[0]);
        pool.close();
    }
}
