/*
 * Wraps an input stream and, when the system property com.calreren.http.fakeTimeout holds an
 * integer, passes reads through only until that many bytes have been counted. After that, every
 * further read or skip throws InterruptedIOException. Without the property, or with a value that
 * is not an integer, every call is delegated unchanged. The count is kept in bytesRead and
 * compared against bytesToRead before each call.
 */
package com.calreren.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Stream for testing timeout code paths.  Throws an InterruptedIOException
 * once the number of bytes given by "com.calreren.http.fakeTimeout" has been read.
 */
public class TimingOutInputStream extends FilterInputStream {
    private boolean timeout;
    private int bytesToRead;
    private int bytesRead;
    
    public int read() throws IOException {
        if (timeout) {
            // Reaching the limit exactly triggers the fake timeout; each delegated single-byte
            // read adds one to the count.
            if (bytesRead == bytesToRead) {
                throwException();
                return 0;
            } else {
                int rc = in.read();
                bytesRead++;
                return rc;
            }
        } else {
            return in.read();
        }
    }

    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    public int read(byte[] buf, int offset, int len) throws IOException {
        // A zero-length read returns before the limit check, so it never throws.
        if (len == 0) {
            return 0;
        }
        if (timeout) {
            if (bytesRead == bytesToRead) {
                throwException();
                return 0;
            } else {
                // Requests are clamped to the bytes left before the limit. E.g. with limit 10, 7
                // read and len 8, the recursive call asks for 3, and the next read throws.
                if (len > bytesToRead - bytesRead) {
                    return read(buf, offset, bytesToRead - bytesRead);
                } else {
                    int rc = in.read(buf, offset, len);
                    bytesRead += rc;
                    return rc;
                }
            }
        } else {
            return in.read(buf, offset, len);
        }
    }

    public long skip(long bytes) throws IOException {
        if (bytes == 0) {
            return 0;
        }
        if (timeout) {
            if (bytesRead == bytesToRead) {
                throwException();
                return 0;
            } else {
                // Skips are clamped the same way and count toward the limit.
                if (bytes > bytesToRead - bytesRead) {
                    return skip(bytesToRead - bytesRead);
                } else {
                    int rc = (int)in.skip(bytes);
                    bytesRead += rc;
                    return rc;
                }
            }
        } else {
            return in.skip(bytes);
        }
    }

    private void throwException() throws InterruptedIOException {
        throw new InterruptedIOException("fake timeout after " + bytesRead + " bytes");
    }

    public TimingOutInputStream(InputStream stream) {
        super(stream);
        String bs = System.getProperty("com.calreren.http.fakeTimeout");
        if (bs == null) {
            timeout = false;
        } else {
            try {
                bytesToRead = Integer.parseInt(bs);
                timeout = true;
            } catch (Exception e) {
                // timeout not enabled
                timeout = false;
            }
        }
    }
}
