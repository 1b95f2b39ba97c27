/*
 * Properties whose load and save pass through the XOR streams, so a saved file reads back as the
 * same properties through load.
 */
package org.lannevel.aa.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class XORProperties extends Properties
{
    public void load(InputStream in) throws IOException
    {
        super.load(new XORInputStream(in));
    }

    public void save(OutputStream out, String header)
    {
        super.save(new XOROutputStream(out), header);
    }

}
