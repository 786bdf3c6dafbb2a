/*
 * Sends single server lines through a Host.Script and checks that each one is drawn, mostly by
 * counting pixels in colours of tiles the test writes or of the sys assets. ace.pictures points at
 * port 1, so every fetch fails and only the written tiles exist. stdout is captured, and teardown
 * fails on any line starting with #. Setup waits for connectionState 2, focus column 24 and then a
 * few more frames, so each test's lines land on the finished opening board.
 */
package ace.board;

import static ace.board.Host.count;
import static ace.board.Host.field;
import static ace.board.Host.frames;
import static ace.board.Host.login;
import static ace.board.Host.render;
import static ace.board.Host.sys;
import static ace.board.Host.tile;
import static ace.board.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Server lines that objects, effects, moves and the map rest on, each found drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinesTest {
	private final PrintStream out = System.out;
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private Host.Script server;
	private Ace ace;
	private GameView game;

	@Before
	public void logIn() throws Exception {
		// No picture server: tiles are the ones a test writes, and fetches fail quietly.
		System.setProperty("ace.pictures", "http://127.0.0.1:1");
		System.setOut(new PrintStream(log, true));
		server = new Host.Script();
		ace = Host.start("pw1234,1,abc|00000000");
		game = ace.gameView;
		login(ace, "newbie", "secret1");
		assertTrue(waitFor(() -> game.connectionState == 2 && (Integer) field(game, "focusCol") == 24, 10));
		frames(game);
	}

	@After
	public void noErrorLogged() throws Exception {
		System.setOut(out);
		// Cleared here because Script.close clears only ace.server and ace.port.
		System.clearProperty("ace.pictures");
		server.close();
		// Each line is checked on its own, so a failure names the line that broke the rule.
		for (String line : log.toString().split("\n")) {
			assertFalse(line, line.startsWith("#"));
		}
	}

	private boolean shows(int colour) throws InterruptedException {
		// More than 100 pixels of the colour within 6 s counts as shown.
		return waitFor(() -> count(render(game), colour) > 100, 6);
	}

	private int mid(String name) {
		// Reads an Integer field of the view by name, such as MidX or MidY.
		return (Integer) field(game, name);
	}

	@Test
	public void downedPlayerShowsTheMarkerUntilTheCellClears() throws Exception {
		server.send("AO17aa21倒地");
		assertTrue(shows(sys("bbd")));
		server.send("AO17");
		assertTrue(waitFor(() -> count(render(game), sys("bbd")) == 0, 5));
	}

	@Test
	public void animatedObjectShowsItsFramesInTurn() throws Exception {
		// Two frame tiles in distinct colours; both must appear over time, which proves the frames
		// take turns.
		tile("uaa0", 0xff102030, 30);
		tile("uab0", 0xff405060, 30);
		server.send("AO17uab");
		assertTrue(shows(0xff102030));
		assertTrue(shows(0xff405060));
	}

	@Test
	public void speechBubbleClearsAfterItsTime() throws Exception {
		String[][][] cells = (String[][][]) field(game, "cellData");
		server.send("CT01newbie：你好");
		// Attribute 13 of the player's cell is set while the speech is on and cleared after it;
		// each render check waits for frames after that change.
		assertTrue(waitFor(() -> cells[4][24][13] != null, 5));
		frames(game);
		// the bubble's fill over the black board
		assertTrue(count(render(game), 0xffaaaaaa) > 100);
		assertTrue(waitFor(() -> cells[4][24][13] == null, 5));
		frames(game);
		// No bubble grey may remain once the attribute has been cleared.
		assertEquals(0, count(render(game), 0xffaaaaaa));
	}

	@Test
	public void effectPlaysOnItsCell() throws Exception {
		tile("eac0", 0xff706050, 30);
		server.send("AO17ta1", "AD17eac5");
		assertTrue(shows(0xff706050));
	}

	@Test
	public void markerBlinksOverTheNameThatPQ3Gives() throws Exception {
		server.send("AO17aa10foe", "PQ3foe");
		assertTrue(shows(sys("mkp")));
	}

	@Test
	public void targetMarkerBlinksOnTheFocusedCell() throws Exception {
		server.send("AO17ta1", "AF417");
		assertTrue(shows(sys("mkp")));
	}

	@Test
	public void pieceEntersFromTheRightEdge() throws Exception {
		for (String key : new String[] {"abf2", "abf4", "abj0"}) {
			tile(key, 0xff20a0a0, 24);
		}
		server.send("AO17ab10Bob", "AM1172100");
		// Only columns more than 60 px right of MidX are kept; any pixel of the piece's colour
		// there means it is drawn arriving from the right.
		int right = mid("MidX") + 60;
		assertTrue(waitFor(() -> {
			Bitmap shot = render(game);
			shot = Bitmap.createBitmap(shot, right, 0, shot.getWidth() - right, shot.getHeight());
			return count(shot, 0xff20a0a0) > 0;
		}, 6));
	}

	@Test
	public void mapMarksTheTargetRoom() throws Exception {
		tile("mpa0", 0xff303030, 30);
		server.send("AUmpa", "PQ2新手村_33_25", "AY8");
		// Waiting for boardHeight 8 shows the lines have been handled before the panel is
		// switched.
		assertTrue(waitFor(() -> (Integer) field(game, "boardHeight") == 8, 5));
		java.lang.reflect.Field f = GameView.class.getDeclaredField("screenState");
		f.setAccessible(true);
		// screenState has no setter, so reflection opens panel 3.
		f.set(game, 3);
		frames(game);
		// 30 and 17 map units right of and below the room, three pixels each, the marker above
		assertEquals(sys("mmp"), render(game).getPixel(mid("MidX") + 90, mid("MidY") + 51 - 20));
	}

	@Test
	public void sideBelowLowercaseDrawsPiecesPlain() throws Exception {
		tile("aal0", 0xffa02060, 24);
		server.send("AA40fA1", "AO34aa10newbie", "AZ034");
		assertTrue(shows(0xffa02060));
	}
}
