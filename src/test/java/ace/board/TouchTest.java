/*
 * Tests drive a logged-in Ace game view the way a user does. Before each test, logIn redirects
 * standard output into a buffer, opens a Host.Script, starts the app, logs in and waits for a
 * connected view. Each test then feeds server lines through script.send, taps or presses keys on
 * the view, and checks view fields read by reflection or the lines the client sent, as
 * script.heard reports them. Pixel checks render the view to a Bitmap and count pixels of a
 * colour. Afterwards, stop restores standard output, closes the script and fails the test if
 * anything printed held a '#'.
 */
package ace.board;

import static ace.board.Host.count;
import static ace.board.Host.field;
import static ace.board.Host.frames;
import static ace.board.Host.login;
import static ace.board.Host.render;
import static ace.board.Host.sys;
import static ace.board.Host.tap;
import static ace.board.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Ace's game view as a user meets it: its size, taps on what it draws, keys and server-set buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchTest {
	/**
	 * The real standard output, kept so stop can put it back after the test.
	 */
	private final PrintStream out = System.out;
	/**
	 * Gathers everything printed while the test runs; stop fails the test if it contains '#'.
	 */
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private Host.Script script;
	private Ace ace;
	private GameView game;
	/**
	 * buttonSize, read once after login; taps below place themselves in its units, e.g. with size
	 * 100, (size / 2, size + size / 2) is (50, 150), the middle of the first column in the second
	 * row.
	 */
	private int size;

	@Before
	public void logIn() throws Exception {
		// Swapped in before the app starts, so its prints from startup onward land in log.
		System.setOut(new PrintStream(log, true));
		script = new Host.Script();
		ace = Host.start("pw1234,1,abc|00000000");
		game = ace.gameView;
		login(ace, "newbie", "secret1");
		// Login runs asynchronously, so setup blocks, with a limit of 10, until the view reports
		// connectionState 2 and focusCol 24; every test then starts from that same connected
		// state.
		assertTrue(waitFor(() -> game.connectionState == 2 && (Integer) field(game, "focusCol") == 24, 10));
		size = (Integer) field(game, "buttonSize");
	}

	@After
	public void stop() throws Exception {
		System.setOut(out);
		script.close();
		// The whole log is the failure message, so the offending output shows in the report.
		assertFalse(log.toString(), log.toString().contains("#"));
	}

	/**
	 * Reads an int field of the game view through Host.field; a field that is not an Integer fails
	 * with a ClassCastException.
	 */
	private int get(String name) {
		return (Integer) field(game, name);
	}

	/** Taps (x, y), waits for the line the client sends, then answers it as the server does. */
	private void tapSends(int x, int y, String line) throws Exception {
		tap(game, x, y);
		assertTrue(script.heard().toString(), script.heard(line));
		// Answering with CB and then waiting for alertLevel 0 keeps consecutive tapSends calls
		// apart: the next tap happens only after the client has taken the answer.
		script.send("CB");
		assertTrue(waitFor(() -> get("alertLevel") == 0, 5));
	}

	private void key(int code) {
		key(game, code);
	}

	/**
	 * A full press, down then up, so the view gets both halves as from a hardware key.
	 */
	private static void key(GameView game, int code) {
		game.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		game.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	@Test
	public void viewFillsTheDisplayAndTheStatusStripShowsTheChatLine() throws Exception {
		assertTrue(waitFor(() -> game.getHeight() > 0, 5));
		assertEquals(ace.screenWidth, game.getWidth());
		assertEquals(ace.screenHeight, game.getHeight());
		Bitmap before = render(game);
		script.send("CT01阿明：你好你好你好");
		assertTrue(waitFor(() -> ((int[]) field(game, "cellStates"))[1] == 1, 5));
		frames(game);
		Bitmap after = render(game);
		int changed = 0;
		// Only the bottom lineSpacing rows are compared, e.g. height 800 and lineSpacing 30
		// compares rows 770 to 799; more than 50 changed pixels there count as the chat line
		// drawn.
		for (int y = game.getHeight() - get("lineSpacing"); y < game.getHeight(); y++) {
			for (int x = 0; x < game.getWidth(); x++) {
				changed += before.getPixel(x, y) != after.getPixel(x, y) ? 1 : 0;
			}
		}
		assertTrue(changed > 50);
	}

	/**
	 * The tall screen qualifier leaves room for the 33 line spacings the check below measures.
	 */
	@Test
	@Config(qualifiers = "h1200dp")
	public void chatHistoryFromTheOldestLineShowsEachLineOnce() throws Exception {
		String[] lines = new String[32];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = "CT05第" + i + "句";
		}
		script.send(lines);
		// Waiting for the last line, 第31句, in channel 5 of chatLines shows all 32 lines have
		// arrived, stored without their CT05 prefix.
		assertTrue(waitFor(() -> java.util.Arrays.asList(((String[][]) field(game, "chatLines"))[5]).contains("第31句"), 5));
		key(KeyEvent.KEYCODE_C);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		frames(game);
		// The 32 lines, each drawn once, fit in 33 line spacings above the bottom edge; from there
		// up to the tabs nothing has the channel's text colour.
		int clear = game.getHeight() - 33 * get("lineSpacing") - get("tabHeight");
		int colour = ((int[]) field(game, "palette"))[5];
		Bitmap shot = render(game);
		// This count shows the lines are drawn at all, so the zero count below cannot be met by an
		// empty screen.
		assertTrue(count(shot, colour) > 100);
		assertEquals(0, count(Bitmap.createBitmap(shot, 0, get("tabHeight"), shot.getWidth(), clear), colour));
	}

	@Test
	public void upAtTheTopEdgeWhilePushingShowsTheHintInsteadOfLeaving() throws Exception {
		// After each move the test waits for actionCode 0, so no key arrives while a move is still
		// running.
		for (int code : new int[] {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP}) {
			key(code);
			assertTrue(waitFor(() -> get("actionCode") == 0, 5));
		}
		assertEquals(2, get("curCell"));
		script.send("AF412");
		assertTrue(waitFor(() -> get("focusCell") == 2, 5));
		key(KeyEvent.KEYCODE_DPAD_UP);
		frames(game);
		assertEquals("不要远离你推的东西，按速移推着走", field(game, "toastText"));
		// The hint stays up: messageTime is set past the current frameCounter.
		assertTrue(get("messageTime") > get("frameCounter"));
		assertFalse(script.heard().toString(), script.heard().contains("2"));
	}

	@Test
	public void loginLineEndsWithTheViewSize() throws Exception {
		try (java.net.ServerSocket server = new java.net.ServerSocket(0, 5,
				java.net.InetAddress.getByName("127.0.0.1"))) {
			// The property is set before Host.start, so the new Ace connects to this bare socket,
			// which only reads the first line the client sends.
			System.setProperty("ace.port", "" + server.getLocalPort());
			Ace other = Host.start("pw1234,1,abc|00000000");
			login(other, "newbie", "secret1");
			// With the 5000 ms timeout, a client that never connects fails the test in accept
			// instead of hanging it.
			server.setSoTimeout(5000);
			try (java.net.Socket s = server.accept()) {
				String line = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream())).readLine();
				assertTrue(line, line.endsWith("_" + other.screenWidth + "_" + other.screenHeight));
			}
		}
	}

	@Test
	public void boardButtonsAndPadActOnTheButtonDrawnUnderTheTap() throws Exception {
		int width = get("boardRight");
		// The pad occupies the two button rows just above statusY.
		int padTop = get("statusY") - size * 2;
		tapSends(size / 2, size + size / 2, "0 4");
		tapSends(width - size / 2, size + size / 2, "0 6");
		// Pad taps send no line checked here but move curCell; waiting for actionCode 0 lets each
		// move finish before the next tap.
		tap(game, size, padTop + size / 2);
		assertEquals(17, get("curCell"));
		assertTrue(waitFor(() -> get("actionCode") == 0, 5));
		tap(game, size + size / 2, padTop + size);
		assertEquals(18, get("curCell"));
		assertTrue(waitFor(() -> get("actionCode") == 0, 5));
		tap(game, width - size / 2, padTop + size / 2);
		// The top-right pad button leaves the board for screenState 4.
		assertEquals(4, get("screenState"));
	}

	@Test
	public void battleSideButtonsSendTheirDrawnLabel() throws Exception {
		script.send("BZ1", "BG0攻击", "BG1防御", "BG5逃跑");
		// The wait is on the label from the last BG line, BG5, held in row 9 of cellLabels at
		// index 5.
		assertTrue(waitFor(() -> ((String[][]) field(game, "cellLabels"))[9][5] != null, 5));
		// The centre tap sets drawnFlag, which the side buttons are tapped after.
		tap(game, get("centerX2"), get("centerY"));
		assertTrue((Boolean) field(game, "drawnFlag"));
		int top = size * 2;
		// Side rows are buttonSize2 high and start two buttons down, at size * 2.
		int row = get("buttonSize2");
		tapSends(size / 2, top + row / 2, "f 20");
		tapSends(size / 2, top + row + row / 2, "f 21");
		// Each button sends 20 plus its BG index: BG0 gives f 20, BG1 gives f 21, and BG5, at the
		// top of the second column, gives f 25.
		tapSends(size + size / 2, top + row / 2, "f 25");
	}

	@Test
	public void screenFiveCrossSendsEachButtonsOwnCommand() throws Exception {
		int x = get("centerX2");
		int y = get("centerY");
		tap(game, x, y);
		assertEquals(5, get("screenState"));
		// The digits follow the button's place on the cross: 2 for the one above the centre, 6 for
		// the one to its right.
		tapSends(x, y - size, "7 2");
		tap(game, x, y);
		tapSends(x + size, y, "7 6");
	}

	@Test
	public void crossMenuTapsPickTheDrawnItem() throws Exception {
		script.send("MN十字", "MI9", "MNZ");
		assertTrue(waitFor(() -> get("screenState") == 1, 5));
		int x = get("centerX2");
		int y = get("centerY");
		tapSends(x - size, y - size / 2, "1");
		// The menu lines are sent again and screenState 1 awaited again, so the second pick lands
		// on a freshly opened menu.
		script.send("MN十字", "MI9", "MNZ");
		assertTrue(waitFor(() -> get("screenState") == 1, 5));
		tapSends(x, y - size - size / 2, "4");
	}

	@Test
	public void mapPadAndCloseButton() throws Exception {
		int width = get("boardRight");
		int bottom = get("baseLine");
		// The top-right corner opens the map, screenState 3; the bottom-right corner closes it
		// again.
		tap(game, width - size / 2, size / 2);
		assertEquals(3, get("screenState"));
		// Map pad buttons sit one size above baseLine: the first column sends 4, the second sends
		// 6.
		tapSends(size / 2, bottom - size, "4");
		tapSends(size * 3 / 2, bottom - size, "6");
		tap(game, width - size / 2, bottom - size / 2);
		assertEquals(0, get("screenState"));
	}

	@Test
	public void objectScreenTapOnACellLooksAtIt() throws Exception {
		int cell = get("cellSize");
		// Only the down event is sent; the screen changes to 4 on it alone.
		game.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertEquals(4, get("screenState"));
		// The tap hits the centre of the cell at column 3, row 1 in cellSize units, for which the
		// client sends d 10.
		tapSends(3 * cell + cell / 2, cell + cell / 2, "d 10");
	}

	@Test
	public void numberKeysSendTheSwipeLabelsSetByBF() throws Exception {
		script.send("BF2技能");
		// Waiting for the label the BF2 line stores, at row 8, index 2 of cellLabels, before any
		// key is pressed.
		assertTrue(waitFor(() -> ((String[][]) field(game, "cellLabels"))[8][2] != null, 5));
		key(KeyEvent.KEYCODE_1);
		key(KeyEvent.KEYCODE_3);
		assertTrue(script.heard("g 3"));
		assertFalse(script.heard().contains("g 1"));
	}

	@Test
	public void keyQRepliesAfterPQ0() throws Exception {
		script.send("PQ0有人找你");
		// Q is pressed only after the PQ0 line has set chatMessage.
		assertTrue(waitFor(() -> field(game, "chatMessage") != null, 5));
		key(KeyEvent.KEYCODE_Q);
		assertTrue(script.heard("01"));
	}

	@Test
	public void buttonTenAsksAfterCM() throws Exception {
		script.send("CM");
		assertTrue(waitFor(() -> (Boolean) field(game, "askedFlag"), 5));
		// Button ten is second from the right in the top row; after the CM line its tap sends h,
		// and answering it clears askedFlag.
		tapSends(get("boardRight") - size - size / 2, size / 2, "h");
		assertFalse((Boolean) field(game, "askedFlag"));
	}

	@Test
	public void holdingAWedgeShowsItsIndicatorAndReleaseSendsIt() throws Exception {
		int x = get("boardRight") - size / 2;
		int y = get("centerY");
		long now = SystemClock.uptimeMillis();
		// A press at the right edge, halfway down, is held across frames so the indicator drawn in
		// the bd13 colour from Host.sys can be counted before release.
		game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		frames(game);
		assertTrue(count(render(game), sys("bd13")) > 100);
		// The release 500 ms after the press sends 6.
		game.onTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, x, y, 0));
		assertTrue(script.heard("6"));
	}

	@Test
	public void hintButtonTapSendsItsCommand() throws Exception {
		script.send("BH求助");
		assertTrue(waitFor(() -> field(game, "hintText2") != null, 5));
		tapSends(get("centerX2"), get("centerY") - size, "f 7");
	}

	@Test
	public void waitingScreenLeftKeyReconnectsAndRightKeyExits() throws Exception {
		int closed;
		// Opening and closing a socket yields a port that nothing listens on a moment later, so
		// the first login fails to connect.
		try (java.net.ServerSocket gone = new java.net.ServerSocket(0)) {
			closed = gone.getLocalPort();
		}
		try (java.net.ServerSocket server = new java.net.ServerSocket(0, 5,
				java.net.InetAddress.getByName("127.0.0.1"))) {
			System.setProperty("ace.port", "" + closed);
			Ace other = Host.start("pw1234,1,abc|00000000");
			login(other, "newbie", "secret1");
			assertTrue(waitFor(() -> "连接失败，检查网络设置".equals(other.gameView.label), 10));
			// The port is changed before the left key, so the reconnect attempt reaches the live
			// server.
			System.setProperty("ace.port", "" + server.getLocalPort());
			key(other.gameView, KeyEvent.KEYCODE_DPAD_LEFT);
			server.setSoTimeout(5000);
			// accept throws after its 5000 ms timeout if the left key did not reconnect, failing
			// the test.
			server.accept().close();
			key(other.gameView, KeyEvent.KEYCODE_DPAD_RIGHT);
			// The right key on the waiting screen ends the activity.
			assertTrue(waitFor(() -> other.isFinishing(), 5));
		}
	}
}
