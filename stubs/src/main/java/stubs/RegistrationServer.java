// Stand-in for the registration (licence) server that HandshakeThread talks to through
// LiquidServer. It always refuses registration: it never answers registered true.
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP/1.1 server on loopback that answers each POSTed sa-hello with the unregistered
 * limits given on its command line, and "expired" once the posted usage days pass max-udays.
 * Any other connection, such as the online check's when it serves as the HTTP proxy, is just
 * accepted.
 * <p>
 * Usage: RegistrationServer PORT MAX_UDAYS MAX_MSGS MAX_NO_CONTACT_MS [NEWS]
 */
public class RegistrationServer extends LoopbackServer {
    private static final Pattern UDAYS = Pattern.compile("<udays>(\\d+)</udays>");

    private final int maxUdays;
    private final int maxMsgs;
    private final long maxNoContact;
    private final String news;

    public RegistrationServer(int port, int maxUdays, int maxMsgs, long maxNoContact, String news)
            throws IOException {
        super("RegistrationServer", port);
        this.maxUdays = maxUdays;
        this.maxMsgs = maxMsgs;
        this.maxNoContact = maxNoContact;
        this.news = news;
    }

    public static void main(String[] args) throws Exception {
        RegistrationServer s = new RegistrationServer(Integer.parseInt(args[0]),
            Integer.parseInt(args[1]), Integer.parseInt(args[2]), Long.parseLong(args[3]),
            args.length > 4 ? args[4] : null);
        System.out.println("registration server stand-in on port " + s.getPort());
        s.run();
    }

    /** Answers requests on one keep-alive connection until the client closes it. */
    void serve(Socket client) throws IOException {
        InputStream in = new BufferedInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        String line;
        while ((line = readLine(in)) != null) {
            if (line.length() == 0) {
                continue;
            }
            int length = 0;
            while ((line = readLine(in)) != null && line.length() > 0) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            for (int n = 0; n < length; ) {
                int r = in.read(body, n, length - n);
                if (r < 0) {
                    return;
                }
                n += r;
            }
            byte[] reply = answer(new String(body, "ISO-8859-1")).getBytes("ISO-8859-1");
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: "
                + reply.length + "\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(reply);
            out.flush();
        }
    }

    /** The sa-hello reply for one posted sa-hello. */
    String answer(String hello) {
        Matcher m = UDAYS.matcher(hello);
        boolean expired = m.find() && Integer.parseInt(m.group(1)) > maxUdays;
        return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n<sa-hello>"
            + "<status>ok</status><registered>false</registered>"
            + "<reg><max-udays>" + maxUdays + "</max-udays><max-msgs>" + maxMsgs
            + "</max-msgs></reg><max-no-contact>" + maxNoContact + "</max-no-contact>"
            + (news != null ? "<news>" + news + "</news>" : "")
            + "<expired>" + expired + "</expired></sa-hello>\r\n";
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                return b.size() == 0 ? null : b.toString("ISO-8859-1");
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString("ISO-8859-1");
    }
}
