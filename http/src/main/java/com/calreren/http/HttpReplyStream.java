/*
 * Reads an HTTP reply from a connection's input stream. The constructor reads and parses the
 * status line and headers up front, and the read methods then return only the body, either
 * de-chunked or bounded by Content-Length. Bytes read past the header terminator are kept in a
 * buffer, and the private _read helpers serve them before the underlying stream is touched. In
 * non-chunked mode the chunk length and offset fields double as the body length and position. On
 * close, the owning PooledConnection is either closed or marked ready for reuse, depending on
 * whether the body was fully consumed.
 */
package com.calreren.http;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

/**
 * InputStream over an HTTP reply; parses the headers and handles
 * chunked and Content-Length delimited bodies.
 */
public class HttpReplyStream extends FilterInputStream {

    /**
     * Header text is logged at debug level once the header block is found.
     */
    private static final Category LOG = Category.getInstance(HttpReplyStream.class);

    /**
     * Holds every byte read while searching for the end of the headers, which may include the
     * start of the body; it grows by doubling.
     */
    private byte[] hdrBuf;
    /**
     * hdrBufLen is the count of valid bytes in hdrBuf and hdrBufOff is the next body byte to serve
     * from it; once they meet, reads go straight to the underlying stream.
     */
    private int hdrBufLen;
    private int hdrBufOff;

    /**
     * Index of the CRLFCRLF that ends the headers; it stays -1 while scanning, and 0 means no
     * headers were found.
     */
    private int headersEndOff = -1;

    /**
     * In chunked mode this is the current chunk's size: -1 before the first size line, 0 after the
     * last chunk. Otherwise it is the Content-Length, or Integer.MAX_VALUE when none was given, so
     * the body runs until the stream ends.
     */
    private int chunkLen = -1;
    private int chunkOff;
    private int contentLen = -1;

    private boolean chunked;
    /**
     * Header values keyed by lower-case name; a repeated header keeps only its last value.
     */
    private Hashtable headers;
    private PooledConnection parent;

    public void close()
        throws IOException
    {
        if (parent != null) {
            // unread body bytes would be taken for the next reply's headers
            if (chunked ? chunkLen != 0 : chunkOff < chunkLen) {
                // A chunked body counts as consumed only once the zero-length last chunk has been
                // read. A body without Content-Length counts as unconsumed unless
                // Integer.MAX_VALUE bytes were read, so its connection is closed.
                parent.close();
            } else {
                // The body was fully read, so the socket stays open and the connection is marked
                // ready for the next request.
                parent.streamClosed();
            }
        }
    }

    public boolean markSupported() {
        return false;
    }

    /** Reads all bytes from this stream and then closes it. */   
    public String readAll() throws IOException {
        try { 
            ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
            byte[] buf = new byte[4096]; 
            int nr; 
            while ((nr = read(buf)) != -1) { 
                baos.write(buf, 0, nr);
            } 
            // Decodes with the platform default charset.
            return baos.toString(); 
        } finally { 
            // Runs even if a read throws, so the connection is released or closed on error too.
            this.close();
        } 
    } 

    public int read()
        throws IOException 
    {
        if (chunked) {
            if (chunkLen < 0) {
                // The first read in chunked mode parses the first chunk-size line.
                readChunkLen();
            }
            if (chunkLen == 0) {
                // last chunk already seen
                return -1;
            }
            if (chunkOff < chunkLen) {
                chunkOff++;
                return _read();
            } else {
                // skip the CRLF after the chunk data
                _read();
                _read();
                // Parses the next size line; a zero size ends the body, and its trailers are
                // consumed along with it.
                readChunkLen();
                if (chunkLen == 0) {
                    return -1;
                }
                chunkOff++;
                return _read();
            }
        } else {
            // In non-chunked mode chunkLen is the body length, so the stream reports end once that
            // many bytes have been returned.
            if (chunkOff < chunkLen) {
                chunkOff++;
                return _read();
            } else {
                return -1;
            }
        }
    }

    public int read(byte[] b)
        throws IOException
    {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len)
        throws IOException
    {
        if (chunked) {
            if (chunkLen < 0) {
                readChunkLen();
            }
            if (chunkLen == 0) {
                // last chunk already seen
                return -1;
            } else {
                // Reads at most the rest of the current chunk, so one call never crosses a chunk
                // boundary. E.g. chunkLen 10, chunkOff 7, len 100 asks for 3 bytes.
                int rc = _read(b, off, Math.min(chunkLen - chunkOff, len));
                if (rc > 0) {
                    chunkOff += rc;
                }
                // When the chunk is used up, its CRLF and the next size line are read right away.
                // Reaching the last chunk is therefore noticed on this call, and close() can then
                // reuse the connection.
                if (chunkOff == chunkLen) {
                    _read();
                    _read();
                    readChunkLen();
                    if (chunkLen == 0) {
                        // Bytes from the final data chunk are still returned; -1 only if this call
                        // read none.
                        return (rc > 0) ? rc : -1;
                    }                
                }
                return rc;
            }
        } else {
            if (chunkOff < chunkLen) {
                // Clamped to the bytes left in the Content-Length body, so bytes of a following
                // reply are never returned.
                int rc = _read(b, off, Math.min(chunkLen - chunkOff, len));
                if (rc > 0) {
                    chunkOff += rc;
                }
                return rc;
            } else {
                return -1;
            }
        }
    }

    private int _read()
        throws IOException
    {
        // Body bytes already read into the header buffer come first, in order, before the socket.
        if (hdrBufOff < hdrBufLen) {
            // Masks to 0..255 so a 0xFF byte is not mistaken for the -1 end-of-stream value.
            return hdrBuf[hdrBufOff++] & 0xff;
        } else {
            return in.read();
        }
    }

    private int _read(byte[] b, int off, int len)
        throws IOException
    {
        if (hdrBufOff < hdrBufLen) {
            int rc1 = Math.min(hdrBufLen - hdrBufOff, len);
            System.arraycopy(hdrBuf, hdrBufOff, b, off, rc1);
            hdrBufOff += rc1;
            // The buffer ran short, so the rest is topped up from the underlying stream in the
            // same call.
            if (rc1 < len) {
                // in.read() will return -1 
                // if the connection is server closed
                int rc2 = in.read(b, off + rc1, len - rc1);
                if (rc2 > 0) {
                    return rc1 + rc2;
                } else {
                    // On end of stream or a zero-byte read, the buffered part is still returned.
                    return rc1;
                }
            } else {
                return rc1;
            }
        } else {
            return in.read(b, off, len);
        }
    }

    private void readChunkLen()
        throws IOException
    {
        StringBuffer sb = new StringBuffer();
        int ch;
        // Reads the size line up to CR; end of stream here throws instead of returning -1.
        while ((ch = _read()) != '\r') {
            if (ch == -1) {
                throw new IOException("unexpected eof");
            }
            sb.append((char)ch);
        }
        // throw away \n
        _read();
        String lenStr = sb.toString();
        // Drops chunk extensions after ';'. E.g. "1a;x=y" gives "1a", which parses as hex 26.
        if (lenStr.indexOf(';') != -1) {
            lenStr = lenStr.substring(0, lenStr.indexOf(';'));
        }
        // A size that is not hex throws NumberFormatException, not IOException.
        chunkLen = Integer.parseInt(lenStr.trim(), 16);
        chunkOff = 0;

        if (chunkLen == 0) {
            // read past trailers
            ch = _read();
            // Each trailer line is skipped up to its CRLF; an empty line, starting with CR, ends
            // the trailers and the body.
            while(true) {
                if (ch == '\r') {
                    // end of trailers
                    _read();
                    return;
                } else {
                    // consume trailer and its \n
                    while (ch != '\r') {
                        if (ch == -1) {
                            throw new IOException("unexpected eof");
                        }
                        ch = _read();
                    }
                    _read();
                    ch = _read();
                }
            }
        }
    }

    private void readHeaders()
        throws IOException 
    {
        hdrBuf = new byte[4096];

        int count = 0;
        while (headersEndOff < 0) {
            // Rescans from 4 bytes before the old end so that a terminator split across two reads
            // is still found.
            int from = Math.max(count-4, 0);
            // Doubles the buffer when it is full, e.g. from 4096 to 8192 bytes.
            if (count == hdrBuf.length) {
                hdrBuf = Arrays.copyOf(hdrBuf, count * 2);
            }
            int rd = in.read(hdrBuf, count, hdrBuf.length - count);
            // End of stream or an empty read before the terminator sets 0, and the check below
            // turns that into an IOException.
            if (rd <= 0) {
                // nothing more to read before the headers ended
                headersEndOff = 0;
                break;
            }
            count += rd;

            // The headers end at "\r\n\r\n", unless another
            // status line ("HTTP/") follows it.
            for (int i=from; i<=count-4; i++) {
                // The lookahead for "HTTP/" lets an interim 1xx reply and the final reply be read
                // as one header block.
                if ((hdrBuf[i] == '\r') &&
                    (hdrBuf[i+1] == '\n') &&
                    (hdrBuf[i+2] == '\r') &&
                    (hdrBuf[i+3] == '\n') &&
                    !((i + 8 < hdrBuf.length) &&
                      (hdrBuf[i+4] == 'H') &&
                      (hdrBuf[i+5] == 'T') &&
                      (hdrBuf[i+6] == 'T') &&
                      (hdrBuf[i+7] == 'P') &&
                      (hdrBuf[i+8] == '/'))) 
                {
                    headersEndOff = i;
                    break;
                }
            }
        }

        LOG.debug("Headers = {" + 
                  new String(hdrBuf, 0, headersEndOff) + "}");

        if (headersEndOff == 0) {
            throw new IOException("no headers provided in HTTP reply!");
        }

        // Body reading starts just past the CRLFCRLF; the bytes up to count are body data that has
        // already been read.
        hdrBufOff = headersEndOff + 4;
        hdrBufLen = count;

        try {
            // Splitting on CR and LF drops blank lines, including the one between an interim reply
            // and the final status line.
            StringTokenizer st = new StringTokenizer(new String(hdrBuf,0,headersEndOff), "\r\n");
            StringTokenizer tmp = new StringTokenizer(st.nextToken(), " ");
            tmp.nextToken(); // skip version

            String code = tmp.nextToken();
            // skip an interim 1xx reply up to the final status line
            if (code.startsWith("1")) {
                String line = st.nextToken();
                // Skips the 1xx reply's own header lines up to the final status line. Only a line
                // starting with HTTP/1.1 matches, and running out of lines raises
                // NoSuchElementException.
                while (!line.startsWith("HTTP/1.1")) {
                    line = st.nextToken();
                }
                tmp = new StringTokenizer(line, " ");
                tmp.nextToken(); // skip version 
                code = tmp.nextToken();
            }
            // Any non-2xx final status, e.g. 404, fails construction with an IOException.
            if (!code.startsWith("2")) {
                throw new IOException("expected 2xx reply code, got: " + code);
            }

            headers = new Hashtable();
            String last = null;
            while (st.hasMoreTokens()) {
                String line = st.nextToken();
                // A folded line has its leading whitespace stripped and the rest appended with no
                // separator, so "X: a" followed by " b" gives "ab".
                if (Character.isWhitespace(line.charAt(0))) {
                    // handle multiline header
                    if (last == null) {
                        throw new IOException("first header {" + line +
                                              "} can't start with whitespace!");
                    }
                    int i=0;
                    while (i<line.length() && Character.isWhitespace(line.charAt(i))) {
                        i++;
                    }
                    line = (String)headers.get(last) + line.substring(i);
                    headers.put(last, line);
                } else {
                    int colon = line.indexOf(':');
                    if (colon == -1) {
                        throw new IOException("header line without : {" + line + "}");
                    }
                    // header names are case-insensitive: kept in lower case
                    last = line.substring(0, colon).toLowerCase();
                    headers.put(last, line.substring(colon+1).trim());
                }
            }
 
            // Only an exact, case-sensitive "chunked" value selects chunked decoding.
            chunked = "chunked".equals(headers.get("transfer-encoding"));
            if (!chunked) {
                String lengthStr = (String)headers.get("content-length");
                try {
                    if (lengthStr != null) {
                        // A malformed Content-Length is ignored and leaves -1, so the body is then
                        // read to end of stream.
                        chunkLen = Integer.parseInt(lengthStr.trim());  
                    }
                } catch (NumberFormatException nfe) {
                    // ignore
                }
                if (chunkLen == -1) chunkLen = Integer.MAX_VALUE;
                else chunkOff = 0;
            }

        } catch (NoSuchElementException e) {
            // Missing status tokens surface as an IOException.
            throw new IOException("malformed reply: " + e);
        }
    }

    public HttpReplyStream(InputStream in, PooledConnection parent)
        throws IOException
    {
        super(in);
        this.parent = parent;
        // Headers are read in the constructor, so it blocks until they arrive and fails on a bad
        // or non-2xx reply.
        readHeaders();
    }
}
