/*
 * Decodes a byte stream by XORing each byte with KEY in a repeating cycle, undoing what
 * XOROutputStream writes. ptr holds the key position across calls, so bytes must be read in order
 * through this one stream.
 */
package org.lannevel.aa.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class XORInputStream extends FilterInputStream
{
    public static final byte[] KEY = new String("LiquidAudioAssistantRul3z").getBytes();
    public static final int KEY_LEN = KEY.length;

    private int ptr;

    public int read() throws IOException
    {
        int idata = super.read();
        if (idata == -1)
            return -1;
        int odata = idata ^ KEY[ptr];
        ptr = (ptr + 1) % KEY.length;
        return odata;
    }

    public int read(byte[] buf) throws IOException
    {
        return read(buf, 0, buf.length);
    }

    /**
     * Every byte goes through read(), so the key position stays in step; at end of stream the
     * partial count is returned, or -1 if no byte was read.
     */
    public int read(byte[] buf, int offset, int len) throws IOException
    {
        int tail = offset + len;
        for (int i = offset; i < tail; i++)
        {
            int idata = read();
            if (idata == -1)
                return ((i - offset) > 0 ? (i - offset) : -1);
            buf[i] = (byte)idata;
        }
        return len;
    }

    public XORInputStream(InputStream in)
    {
        super(in);
    }

}
