// Stand-in for the settings server pop.settings.example:110 that POP3InfoDownload signs in to.
// It knows only the accounts given on its command line and refuses every other.
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Speaks the settings dialogue on loopback: USER, PASS, then XAUD answered with
 * "+OK server port x minutes x Name_With_Underscores email", and QUIT.
 * <p>
 * Usage: SettingsServer PORT USER,PASS,SERVER,SERVERPORT,MINUTES,NAME_WITH_UNDERSCORES,EMAIL ...
 */
public class SettingsServer extends LoopbackServer {
    /** user to its account fields */
    private final Hashtable accounts = new Hashtable();

    public SettingsServer(int port, String[] accountSpecs) throws IOException {
        super("SettingsServer", port);
        for (int i = 0; i < accountSpecs.length; i++) {
            String[] f = accountSpecs[i].split(",");
            accounts.put(f[0], f);
        }
    }

    public static void main(String[] args) throws Exception {
        String[] specs = new String[args.length - 1];
        System.arraycopy(args, 1, specs, 0, specs.length);
        SettingsServer s = new SettingsServer(Integer.parseInt(args[0]), specs);
        System.out.println("settings server stand-in on port " + args[0]);
        s.run();
    }

    void serve(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(
            new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
        OutputStream out = client.getOutputStream();
        write(out, "+OK settings server ready");
        String[] account = null;
        boolean loggedIn = false;
        String line;
        while ((line = in.readLine()) != null) {
            if (line.startsWith("USER ")) {
                account = (String[]) accounts.get(line.substring(5));
                loggedIn = false;
                write(out, account != null ? "+OK" : "-ERR unknown user");
            } else if (line.startsWith("PASS ")) {
                loggedIn = account != null && account[1].equals(line.substring(5));
                write(out, loggedIn ? "+OK logged in" : "-ERR wrong password");
            } else if (line.equals("XAUD") && loggedIn) {
                write(out, "+OK " + account[2] + " " + account[3] + " x " + account[4]
                    + " x " + account[5] + " " + account[6]);
            } else if (line.equals("QUIT")) {
                write(out, "+OK bye");
                break;
            } else {
                write(out, "-ERR not understood");
            }
        }
    }

    private static void write(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes("ISO-8859-1"));
        out.flush();
    }
}
