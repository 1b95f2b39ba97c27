/*
 * Opens a URL or a browser by spawning an external process, picking a Windows shell handler or a
 * Unix browser command from the os.name property. On Unix, displayURL first waits for a
 * remote-open attempt and, if that fails, launches a new browser process with the URL.
 */
package org.lannevel.aa.util;

public class BrowserControl
{
    private static final String WIN_ID = "Windows";
    private static final String WIN_PATH = "rundll32";
    private static final String WIN_FLAG = "url.dll,FileProtocolHandler";
    private static final String UNIX_PATH = "netscape";
    private static final String UNIX_FLAG = "-remote openURL";
    
    public static void displayURL(final String url) throws Exception
    {
        boolean windows = isWindowsPlatform();
        String cmd = null;
        if (windows)
        {
            cmd = WIN_PATH + " " + WIN_FLAG + " " + url;
            Runtime.getRuntime().exec(cmd);
        }
        else
        {
            cmd = UNIX_PATH + " " + UNIX_FLAG + "(" + url + ")";
            Process p = Runtime.getRuntime().exec(cmd);
            int exitCode = p.waitFor();
            if ( exitCode != 0 )
            {
                // No running browser accepted the remote command, start a new one
                cmd = UNIX_PATH + " " + url;
                p = Runtime.getRuntime().exec(cmd);
            }
        }
    }
    
    public static void openDefaultBrowser() throws Exception
    {
        boolean windows = isWindowsPlatform();
        String cmd = null;
        if (windows)
            cmd = WIN_PATH + " " + WIN_FLAG;
        else
            cmd = UNIX_PATH;
        Runtime.getRuntime().exec(cmd);
    }

    public static boolean isWindowsPlatform()
    {
        String os = System.getProperty("os.name");
        // A missing os.name property counts as non-Windows, so the Unix commands are used.
        if ( os != null && os.startsWith(WIN_ID))
            return true;
        else
            return false;
    }

}
