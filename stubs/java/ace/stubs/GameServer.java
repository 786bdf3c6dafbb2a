// Stand-in game server for tests and local runs; not the real server.
package ace.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Speaks the line protocol that ace.board.GameView reads: one login line in, "LS" or "LF" out,
 * then a short opening of one walled room. Accounts live in memory only. Every line from the
 * client is answered with "CB", which clears the client's alertLevel.
 */
public final class GameServer {

	/** The client's authKey; connect() puts it before the account. */
	static final String AUTH_KEY = "Ac6WXePJH1_";

	/** The cell the player starts on; LS sets the client's cellIndex to the same cell. */
	static final int START = 24;

	/** Object codes of the room by cell, null for a free cell. */
	private static final String[] ROOM = new String[49];

	static {
		ROOM[8] = "ta1";
		ROOM[10] = "s0a";
		ROOM[12] = "ta1";
		ROOM[29] = "wa1";
		ROOM[30] = "wa1";
		ROOM[32] = "wa1";
		ROOM[33] = "wa1";
	}

	private final ServerSocket server;

	private final Map<String, String> accounts = new ConcurrentHashMap<>();

	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

	public GameServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public int port() {
		return server.getLocalPort();
	}

	public void start() {
		Thread t = new Thread(this::acceptLoop, "game-server");
		t.setDaemon(true);
		t.start();
	}

	public void close() {
		try {
			server.close();
		} catch (IOException ex) {
		}
		for (Socket s : clients) {
			try {
				s.close();
			} catch (IOException ex) {
			}
		}
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				clients.add(s);
				Thread t = new Thread(() -> serve(s), "game-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException ex) {
				// close() ends the loop
			}
		}
	}

	private void serve(Socket s) {
		try (s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(),
					StandardCharsets.UTF_8));
			OutputStream out = s.getOutputStream();
			String line = in.readLine();
			if (line == null) {
				return;
			}
			// authKey, account, password, "6" or "0", device info (itself holding "_"), width,
			// height; only the first two fields after the key are used.
			if (line.startsWith(AUTH_KEY)) {
				line = line.substring(AUTH_KEY.length());
			}
			String[] f = line.split("_", -1);
			String account = f[0];
			String password = f.length > 1 ? f[1] : "";
			if (account.length() == 0) {
				send(out, "LF请输入账号\n");
				return;
			}
			String known = accounts.putIfAbsent(account, password);
			if (known != null && !known.equals(password)) {
				send(out, "LF密码错误\n");
				return;
			}
			send(out, opening(account));
			new Session(account, out).run(in);
		} catch (IOException ex) {
			// the client went away
		} finally {
			clients.remove(s);
		}
	}

	/** LS, the room, the player, a welcome line and CB. */
	public static String opening(String account) {
		StringBuilder b = new StringBuilder();
		b.append("LS\n");
		b.append("AV新手村\n");
		b.append("AX3\n");
		b.append("AY5\n");
		// group 4 is the room on screen: floor and a sand patch, then the four walls
		b.append("AA40fl1fp1\n");
		b.append("AW000la1\n");
		b.append("AW100la1\n");
		b.append("AW200la1\n");
		b.append("AW300la1\n");
		for (int cell = 0; cell < 49; cell++) {
			if (ROOM[cell] != null) {
				b.append("AO").append(cell + 10).append(ROOM[cell]);
				if (ROOM[cell].startsWith("s0")) {
					b.append("0告示牌");
				}
				b.append('\n');
			}
		}
		b.append("AO").append(START + 10).append("aa10").append(account).append('\n');
		b.append("AZ0").append(START + 10).append('\n');
		b.append("CT05系统：欢迎来到新手村，").append(account).append("！\n");
		b.append("CB\n");
		return b.toString();
	}

	public static void send(OutputStream out, String lines) throws IOException {
		out.write(lines.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** One logged-in connection: the player's cell and a pending chat channel. */
	private static final class Session {
		private final String account;

		private final OutputStream out;

		private int pos = START;

		// set by "c", "b" or "h" and used by the "<U>" line that follows
		private int channel = -1;

		Session(String account, OutputStream out) {
			this.account = account;
			this.out = out;
		}

		void run(BufferedReader in) throws IOException {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.equals("z")) {
					return;
				}
				if (line.length() == 0) {
					continue;
				}
				send(out, answer(line) + "CB\n");
			}
		}

		private String answer(String line) {
			if (line.startsWith("c ")) {
				channel = number(line.substring(2));
				if (channel < 0 || channel > 6) {
					channel = 0;
				}
				return "";
			}
			if (line.startsWith("b ") || line.startsWith("h ")) {
				channel = 1;
				return "";
			}
			if (line.startsWith("<U>")) {
				int c = channel;
				channel = -1;
				if (c < 0) {
					return "";
				}
				return chat(c, line.substring(3));
			}
			if (line.startsWith("y v")) {
				return chat(0, line.substring(3));
			}
			if (line.startsWith("d ")) {
				// "d <cell>" or "d <cell> 8"
				return walk(number(line.substring(2).split(" ")[0]));
			}
			char c = line.charAt(0);
			if ((c == '2' || c == '4' || c == '6' || c == '8')
					&& (line.length() == 1 || line.charAt(1) == ' ')) {
				return step(c);
			}
			return "";
		}

		private String chat(int c, String text) {
			return "CT0" + c + account + "：" + text + "\n";
		}

		/** "d <cell>": a free cell is where the client has walked to; an object is looked at. */
		private String walk(int cell) {
			if (cell < 0 || cell > 48 || cell == pos) {
				return "";
			}
			if (ROOM[cell] != null) {
				return "CT02" + describe(ROOM[cell]) + "\n";
			}
			String move = "AM2" + (pos + 10) + "00" + (cell + 10) + "\n";
			pos = cell;
			return move;
		}

		/** Keypad directions: 2 up, 4 left, 6 right, 8 down; walls and the room edge block. */
		private String step(char key) {
			int next;
			int face;
			switch (key) {
			case '2':
				next = pos >= 7 ? pos - 7 : -1;
				face = 1;
				break;
			case '4':
				next = pos % 7 > 0 ? pos - 1 : -1;
				face = 3;
				break;
			case '6':
				next = pos % 7 < 6 ? pos + 1 : -1;
				face = 5;
				break;
			default:
				next = pos < 42 ? pos + 7 : -1;
				face = 7;
				break;
			}
			if (next < 0 || ROOM[next] != null) {
				return "";
			}
			// AM2 moves the player's data; AF then walks the drawn piece from the old cell.
			String move = "AM2" + (pos + 10) + "00" + (next + 10) + "\n" + "AF" + face + (pos + 10) + "\n";
			pos = next;
			return move;
		}

		private static String describe(String code) {
			switch (code.charAt(0)) {
			case 't':
				return "一棵老槐树。";
			case 's':
				return "告示牌：新手村，禁止斗殴。";
			default:
				return "一段石墙。";
			}
		}

		private static int number(String s) {
			try {
				return Integer.parseInt(s.trim());
			} catch (NumberFormatException ex) {
				return -1;
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 6666;
		GameServer s = new GameServer(port);
		s.start();
		System.out.println("Stand-in game server on 127.0.0.1:" + s.port());
		Thread.currentThread().join();
	}
}
