/*
 * Runs one TCP session for a GameView on its own thread, which the constructor starts. The host
 * comes from system properties or from the host's serverId; the initial packet is sent, and then
 * each loop pass writes any pending game.message and reads up to 5120 bytes for game.receiveBytes.
 * Any failure sets game.label and connectionState 3 and ends the loop. The package-visible flags
 * running and normal control the loop and the shutdown path.
 */
package ace.board;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class ConnectionThread extends Thread {

	private Socket s;

	private InputStream input;

	private OutputStream output;

	private int count = 0;

	/**
	 * Set only after the first packet is written, and cleared whenever a send or read fails.
	 */
	boolean running = false;

	/**
	 * Stays true until the session ends or the connection fails; if it is false once the socket is
	 * open, run just closes the socket.
	 */
	boolean normal = true;

	private GameView game;

	/**
	 * Holds the encoded first packet until it is written, then is replaced by a 5120-byte receive
	 * buffer.
	 */
	private byte[] buf;

	public ConnectionThread(GameView game, String packet) {
		this.game = game;
		buf = packet.getBytes();
		// game and buf are assigned before start, so run sees both.
		this.start();
	}

	private void send() {

		try {
			// Only a non-empty message is written, and it is cleared after the flush so it goes
			// out once.
			if ((game.message != null)
					&& (game.message.length() > 0)) {
				output.write(game.message.getBytes());
				output.flush();
				game.message = null;
			}
		} catch (Exception ex) {
			game.label = "连接中断";
			game.connectionState = 3;
			running = false;
		}
	}

	@Override
	public final void run() {

		try {
			// The system properties ace.server and ace.port point the client at another server,
			// such as the stand-in in stubs/.
			String server = System.getProperty("ace.server");
			if (server != null) {
				s = new Socket(server, Integer.getInteger("ace.port", 6666));
			} else
			// servers 1 to 9 each have their own host on port 80
			if ((game.host.serverId > 0) && (game.host.serverId < 10)) {
				s = new Socket(
						"203.0.113.1" + game.host.serverId,
						80);
			} else {
				s = new Socket(
						"203.0.113.186",
						6666);
			}
		} catch (Exception ex) {
			if (normal) {
				game.connectionFailed("连接失败，检查网络设置");
				normal = false;
			}
			return;
		}

		if (normal) {
			try {
				input = s.getInputStream();
				output = s.getOutputStream();
				s.setSoTimeout(10);
				output.write(buf);
				output.flush();
				game.label = "连接成功，通讯中";
				buf = new byte[5120];
				running = true;
			} catch (Exception ex) {
				// running stays false here, so the loop is skipped and the cleanup below runs
				// straight away.
				game.connectionFailed("连接故障");
			}

			while (running) {
				send();
				try {
					// read waits at most the socket's 10 ms timeout, so send() still runs between
					// reads; -1 means the server closed the connection.
					count = input.read(buf);
					if (count < 0)
						throw new EOFException();
					game.receiveBytes(count, buf);
				} catch (SocketTimeoutException ex) {
				} catch (Exception ex) {
					game.label = "连接中断";
					game.connectionState = 3;
					running = false;
				}
			}

			// Writes one last pending message before the streams close; send handles its own
			// failure.
			send();
			normal = false;
			try {
				input.close();
			} catch (Exception ex) {
			}

			try {
				output.close();
			} catch (Exception ex) {
			}

			try {
				s.close();
			} catch (Exception ex) {
			}
		} else {
			// normal was already false when the socket opened, so the connection is closed without
			// being used.
			try {
				s.close();
			} catch (Exception ex) {
			}
		}
	}
}
