package org.lannevel.aa.util;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.StringTokenizer;

/**
 * Utility for formatting the current stack trace. This should be used
 * when there is a need for some limited tracing of execution.
 */
public class StackTrace
{
    /**
     * Optional comma separated list of class.method prefixes; when set,
     * only matching frames are included.
     */
    private static final String FILTER =
        System.getProperty("jpl.stacktrace.filter");

    /**
     * Returns the calling stack trace. <b>Note</b> that the frames of
     * StackTrace itself are left out.
     * @return current stack trace as a formatted string
     */
    public static String get()
    {
        try
        {
            return _get();
        }
        catch (Exception ex)
        {
            StringWriter out = new StringWriter();
            PrintWriter pout = new PrintWriter(out);
            (new Exception()).printStackTrace(pout);
            return out.toString();
        }
    }

    /**
     * @return current stack trace as a formatted string
     */
    private static String _get() throws Exception
    {
        StringWriter out = new StringWriter();
        (new Exception()).printStackTrace(new PrintWriter(out));
        BufferedReader in =
            new BufferedReader(new StringReader(out.toString()));
        String line = null;     // input line
        int count = 0;
        StringBuffer text = new StringBuffer();
        text.append("StackTrace:");
        while ((line = in.readLine()) != null)
        {
            int pos;
            for (pos = 0;
                 pos < line.length() && Character.isSpace(line.charAt(pos));
                 pos++);
            if ( pos < line.length() - 2 &&
                 line.charAt(pos) == 'a' &&
                 line.charAt(pos+1) == 't' &&
                 line.charAt(pos+2) == ' ')      // "at "
            {
                if ( count < 2 )
                {
                    count++;
                    continue;
                }
                StringTokenizer st = new StringTokenizer(line.substring(pos+3), ":()");
                
                // Only class.method entries matching the filter list are printed.
                String method = st.nextToken();
                if ( FILTER != null )
                {
                    // Look for matching methods to dump
                    StringTokenizer sf = new StringTokenizer(FILTER, ",");
                    boolean found = false;
                    while (sf.hasMoreTokens())
                    {
                        if ( method.startsWith(sf.nextToken()) )
                        {
                            found = true;
                            break;
                        }
                    }
                    if ( !found )   // Didn't find it, don't print it
                        continue;
                }
                
                // Build up the line with specified tokens
                String filename = st.nextToken();
                String linenum = null;
                if ( st.hasMoreTokens() )
                    linenum = st.nextToken();
                if (filename.indexOf(".java") != -1 )
                    filename = filename.substring(0, filename.length()-5);
                
                // Build up the text
                text.append("\n    ").append(method);
                if ( method.indexOf("." + filename + ".") == -1 )
                    text.append('@').append(filename);
                if ( linenum != null )
                    text.append(':').append(linenum);
            }
        }
        return text.toString();
    }
}
