/*
 * Exercises play after login against the stub GameServer: the opening's board and chat, movement
 * keys, the chat overlay, the settings panel with its save file, and two ways back to login.
 * Fields without accessors are read by reflection through Host.field. key() sends a down and then
 * an up event, so handlers that act on either one run. Setup waits for a welcome line in chat
 * channel 5, which marks the opening as received.
 */
package ace.board;

import static ace.board.Host.click;
import static ace.board.Host.field;
import static ace.board.Host.login;
import static ace.board.Host.saved;
import static ace.board.Host.shown;
import static ace.board.Host.tap;
import static ace.board.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ace.stubs.GameServer;
import android.view.KeyEvent;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private GameServer server;
	private Ace ace;
	private GameView game;

	@Before
	public void logIn() throws Exception {
		server = Host.serve();
		ace = Host.start("pw1234,1,abc|00000000");
		game = ace.gameView;
		login(ace, "newbie", "secret1");
		assertTrue(waitFor(() -> chat(5).contains("欢迎来到新手村"), 10));
	}

	@After
	public void stopServer() {
		Host.stop(server);
	}

	private String chat(int channel) {
		// chatLines is indexed by channel; Arrays.toString joins that channel's lines so
		// contains() can match any of them.
		return Arrays.toString(((String[][]) field(game, "chatLines"))[channel]);
	}

	private int focus() {
		return (Integer) field(game, "focusCol");
	}

	private void key(int code) {
		game.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		game.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	@Test
	public void openingLinesSetTheBoardAndChat() throws Exception {
		// The second index matches focusCol, which the opening sets to 24.
		String[][][] cells = (String[][][]) field(game, "cellData");
		assertEquals(24, focus());
		assertEquals("aa1", cells[4][24][0]);
		assertEquals("newbie", cells[4][24][8]);
		assertEquals("s0a", cells[4][10][0]);
		assertEquals("新手村", field(game, "currentMap"));
	}

	@Test
	public void keysAndTouchesMoveThePlayerThroughTheServer() throws Exception {
		// D moves one column right, from 24 to 25, and A moves back; each is waited for, since
		// focus changes only once the move has gone through.
		key(KeyEvent.KEYCODE_D);
		assertTrue(waitFor(() -> focus() == 25, 10));
		key(KeyEvent.KEYCODE_A);
		assertTrue(waitFor(() -> focus() == 24, 10));
	}

	@Test
	public void chatOverlaySendsClearsRestoresAndCancels() throws Exception {
		key(KeyEvent.KEYCODE_ENTER);
		assertTrue(waitFor(() -> ace.menuShown, 5));
		ace.chatField.setText("hello");
		// Sending hides the overlay at once; the line shows in channel 5 only later.
		click(ace.gameLayout, "发送", 0);
		assertFalse(ace.menuShown);
		assertTrue(waitFor(() -> chat(5).contains("newbie：hello"), 10));

		key(KeyEvent.KEYCODE_ENTER);
		assertTrue(waitFor(() -> ace.menuShown, 5));
		// The 上次 button restores the last sent text; 清空 empties the field but leaves the overlay
		// open.
		click(ace.gameLayout, "上次", 0);
		assertEquals("hello", ace.chatField.getText().toString());
		click(ace.gameLayout, "清空", 0);
		assertEquals("", ace.chatField.getText().toString());
		assertTrue(ace.menuShown);
		click(ace.gameLayout, "取消", 0);
		assertFalse(ace.menuShown);
		// Cancelling must also leave no send pending.
		assertFalse((Boolean) field(game, "sendPending"));
	}

	/** Taps settings button n, laid out three to a row above the bottom edge. */
	private void pressSetting(int n) throws Exception {
		int bottom = (Integer) field(game, "baseLine");
		int width = (Integer) field(game, "boardRight");
		int row = (Integer) field(game, "buttonSize2");
		// Worked example for n = 4: column 4 % 3 = 1, so x = width / 3 + width / 6, the middle of
		// the second third; row 4 / 3 = 1, so y = bottom - 2 * row - row / 2.
		tap(game, width / 3 * (n % 3) + width / 6, bottom - (3 - n / 3) * row - row / 2);
		waitFor(() -> false, 0);
	}

	@Test
	public void settingsMenuChangesTheGameAndIsSavedForTheNextStart() throws Exception {
		// P opens the settings panel, screenState 1.
		key(KeyEvent.KEYCODE_P);
		assertEquals(1, field(game, "screenState"));
		// Buttons 2 to 9 are each pressed once, turning every saved setting digit to 1.
		for (int n : new int[] {2, 3, 4, 5, 6, 7, 8, 9}) {
			pressSetting(n);
		}
		assertFalse(ace.soundOn);
		assertFalse(ace.musicOn);
		assertTrue(ace.fastMoveOn);
		assertTrue(ace.avoidTouchOn);
		assertEquals(1, ace.orientationMode);
		// With remember on, the save holds the password, server and account, then the eight
		// setting digits.
		assertEquals("secret1,1,newbie|11111111", saved());
		// A new Ace reads the same file, so every setting must come back, including those not
		// checked above.
		Ace again = Host.start().get();
		assertFalse(again.soundOn);
		assertFalse(again.musicOn);
		assertTrue(again.fastMoveOn);
		assertTrue(again.avoidTouchOn);
		assertEquals(1, again.orientationMode);
		assertEquals(1, again.fontStep);
		assertEquals(1, again.panelType);
		assertEquals(1, again.vibrateMode);
	}

	@Test
	public void menuDisconnectReturnsToLoginAndBackThenQuits() throws Exception {
		// Back also opens the settings panel; button 6 there disconnects.
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(1, field(game, "screenState"));
		pressSetting(6);
		assertTrue(waitFor(() -> shown(ace) == ace.loginLayout, 5));
		assertEquals(0, game.connectionState);
		// Back on the login screen finishes the activity.
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(waitFor(() -> ace.isFinishing(), 5));
	}

	@Test
	public void holdingBackReturnsToLogin() throws Exception {
		// Only the down event is sent here, so the key stays held while frames pass.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		int pressed = (Integer) field(game, "frameCounter");
		// Holds the key for more than 26 frames, counted from the press, before releasing it.
		assertTrue(waitFor(() -> (Integer) field(game, "frameCounter") > pressed + 26, 10));
		game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(waitFor(() -> shown(ace) == ace.loginLayout, 5));
		assertEquals(0, game.connectionState);
	}
}
