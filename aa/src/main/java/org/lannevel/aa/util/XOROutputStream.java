/*
 * Encodes bytes by XORing each with XORInputStream.KEY in a repeating cycle, so data written here
 * reads back unchanged through XORInputStream when both start at the first byte. main copies a
 * file through one of the two streams to encode or decode it.
 */
package org.lannevel.aa.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class XOROutputStream extends FilterOutputStream
{
    /**
     * Index of the next key byte; it advances once per byte written and wraps at KEY_LEN, so key
     * position 0 lines up with the first byte of the stream.
     */
    private int ptr;

    public static void main(String[] args) throws Exception
    {
        // Command-line encryption and decryption of a file
        if (args.length < 3)
        {
            System.err.println("USAGE: [-e | -d] <input file> <output file>");
            System.err.println("-e      encrypt");
            System.err.println("-d      decrypt");
            System.exit(1);
        }
        if (args[0].equals("-e"))
        {
            BufferedInputStream in =
                new BufferedInputStream(new FileInputStream(args[1]));
            BufferedOutputStream out =
                new BufferedOutputStream(new XOROutputStream(new FileOutputStream(args[2])));
            int idata;
            while ((idata = in.read()) != -1)
                out.write(idata);
            // Closing the buffered stream flushes its remaining bytes through the XOR stream into
            // the file before the file is closed.
            out.close();
            in.close();
        }
        else if (args[0].equals("-d"))
        {
            BufferedInputStream in =
                new BufferedInputStream(new XORInputStream(new FileInputStream(args[1])));
            BufferedOutputStream out =
                new BufferedOutputStream(new FileOutputStream(args[2]));
            int idata;
            while ((idata = in.read()) != -1)
                out.write(idata);
            in.close();
            out.close();
        }
        else
        {
            throw new IllegalArgumentException(args[0] + " not understood");
        }
    }

    public void write(byte[] buf) throws IOException
    {
        write(buf, 0, buf.length);
    }

    /**
     * Each byte is XORed with its own key byte and passed to the single-int write; the byte is
     * sign-extended first, for example 0x80 becomes -128, but only the low 8 bits reach the
     * output.
     */
    public void write(byte[] buf, int offset, int len) throws IOException
    {
        int tail = offset + len;
        for (int i = offset; i < tail; i++)
        {
            super.write(buf[i] ^ XORInputStream.KEY[ptr]);
            ptr = (ptr + 1) % XORInputStream.KEY_LEN;
        }
    }

    public void write(int idata) throws IOException
    {
        super.write(idata ^ XORInputStream.KEY[ptr]);
        ptr = (ptr + 1) % XORInputStream.KEY_LEN;
    }

    public XOROutputStream(OutputStream out)
    {
        super(out);
    }

}
