/*
 * Runs a line-based text session over one accepted socket on its own thread: run greets, then
 * reads lines until QUIT or end of stream, then closes with a farewell. Reads time out and are
 * retried, so a close called from another thread can take the lock between attempts and make the
 * next readLine throw. The parent is told through clientClosed once the socket is released.
 */
package org.lannevel.aa.daemon;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.Socket;

/**
 * Serves exactly one connection: greets the client, answers every line with a
 * fixed reply and closes the connection on QUIT.
 */
public class ClientThread extends Thread {

	/**
	 * Carriage return and line feed, appended after every reply.
	 */
	private static final byte[] CRLF = new byte[] { 13, 10 };

	private BufferedReader in;
	private BufferedOutputStream out;
	private ConnectionAcceptor parent;
	private Socket clientSocket;

	public ClientThread(ConnectionAcceptor parent, Socket s) throws IOException {
		super("ClientThread for " + s.getInetAddress() + ":" + s.getPort());
		this.parent = parent;
		this.clientSocket = s;
		// A one-second read timeout lets readLine wake up and notice a close done by another
		// thread.
		this.clientSocket.setSoTimeout(1000);
		in = new BufferedReader(new InputStreamReader(clientSocket
				.getInputStream()));
		out = new BufferedOutputStream(clientSocket.getOutputStream());
	}

	public synchronized void close() {
		close("-ERR socket closed by force");
	}

	public void run() {
		String line;
		try {
			write("+OK Liquid AA 1.00");
			while ((line = readLine()) != null) {
				if (line.equals("QUIT"))
					break;
				write("+OK babble-bom");
			}
			close("+OK see you later");
		} catch (IOException e) {
			// Also reached after a forced close, where close returns at once because the socket is
			// already null.
			close("-ERR " + "socket closed because of internal error" + ": "
					+ e);
		}
	}

	/**
	 * Best effort: every failure is ignored, and the parent is notified on the first close.
	 */
	private synchronized void close(String writeMsg) {
		if (clientSocket == null)
			return; // closed already
		if (writeMsg != null)
			try {
				write(writeMsg);
			} catch (Exception e) {
			}
		try {
			out.close();
		} catch (Exception e) {
		}
		try {
			in.close();
		} catch (Exception e) {
		}
		try {
			clientSocket.close();
		} catch (Exception e) {
		}
		in = null;
		out = null;
		// A null socket marks the thread closed, so later close calls return early and readLine
		// throws.
		clientSocket = null;
		parent.clientClosed(this);
	}

	private String readLine() throws IOException {
		String line;
		BufferedReader reader;
		do {
			synchronized (this) {
				if (clientSocket == null)
					throw new IOException("socket closed");
				reader = in;
			}
			try {
				line = reader.readLine();
				break;
			} catch (InterruptedIOException e) {
				// read timed out, try again
			}
		} while (true);
		return line;
	}

	private synchronized void write(String data) throws IOException {
		// The byte count passed is the string's char count, which equals the encoded length for
		// single-byte text such as these replies.
		out.write(data.getBytes(), 0, data.length());
		out.write(CRLF, 0, 2);
		out.flush();
	}

}
