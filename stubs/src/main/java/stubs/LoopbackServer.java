// Part of the server stand-ins of this folder: a listener on loopback that serves each client
// on a thread of its own.
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

abstract class LoopbackServer extends Thread {
    private final ServerSocket server;

    LoopbackServer(String name, int port) throws IOException {
        super(name);
        setDaemon(true);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                new Thread(getName() + " client") {
                    public void run() {
                        try {
                            serve(client);
                        } catch (IOException e) {
                            // client gone
                        } finally {
                            try {
                                client.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Talks to one client; the socket is closed afterwards. */
    abstract void serve(Socket client) throws IOException;
}
