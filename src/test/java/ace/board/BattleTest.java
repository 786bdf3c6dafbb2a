/*
 * Drives battle drawing end to end. Each test starts a Robolectric Ace and logs it in against a
 * Host.Script server and a PictureServer that serves stubs/pic. It then pushes battle lines
 * through the script and checks the rendered GameView by counting pixels of known colours. Setup
 * writes solid effect tiles into the files directory before Ace starts, so frames need no
 * download. Setup also captures System.out, so teardown can fail on any log line holding # other
 * than the picture server's 404 lines. The Script is built before Host.start because its
 * constructor sets ace.server and ace.port.
 */
package ace.board;

import static ace.board.Host.count;
import static ace.board.Host.login;
import static ace.board.Host.render;
import static ace.board.Host.sys;
import static ace.board.Host.tile;
import static ace.board.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ace.stubs.PictureServer;
import android.graphics.Bitmap;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The battle lines, sent by a test's own server to a logged-in Ace, as the view draws them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest {
	/**
	 * Pure opaque red in ARGB, the only value red() counts; the gauge and damage assertions rest
	 * on this exact pixel value.
	 */
	private static final int RED = 0xffff0000;
	/**
	 * Two distinct solid colours for the two effects' tiles, so a rendered frame can be searched
	 * for either effect alone.
	 */
	private static final int FIRST_EFFECT = 0xffff00ff;
	private static final int SECOND_EFFECT = 0xff00ffff;
	private Host.Script server;
	private PictureServer pictures;
	private Ace ace;
	/**
	 * Kept so stop() can restore the real stdout after setup redirects it into log.
	 */
	private final PrintStream out = System.out;
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();

	/** Logs in, puts two fighters (cells 25 and 36) beside the player and starts a battle. */
	@Before
	public void startBattle() throws Exception {
		// placeholder art for the effects "bx" and "fy", every frame letter, where Ace keeps
		// fetched pictures
		for (char c = 'a'; c <= 'z'; c++) {
			// One 20 px tile per frame letter a to z, named prefix, letter, then 0, so whichever
			// frame an effect shows finds a file.
			tile("bx" + c + "0", FIRST_EFFECT, 20);
			tile("fy" + c + "0", SECOND_EFFECT, 20);
		}
		server = new Host.Script();
		pictures = new PictureServer(0, Paths.get("stubs/pic"));
		pictures.start();
		System.setProperty("ace.pictures", "http://127.0.0.1:" + pictures.port());
		// Autoflush puts each printed line into log at once, so stop() sees everything written
		// before it runs.
		System.setOut(new PrintStream(log, true));
		ace = Host.start("pw1234,1,abc|00000000");
		login(ace, "newbie", "secret1");
		// connectionState 2 is what every test here takes as logged in; battle lines are only sent
		// after it.
		waitFor(() -> ace.gameView.connectionState == 2, 10);
		// "CB", as the stand-in answers, keeps the alert dot from turning red during a test
		server.send("AO35aa11foe", "AO46aa11bar", "BZ1", "BI35sta100", "BI46stb80", "CB");
		// More than 2000 pixels in the h_bar frame colour is taken as the gauge frames being on
		// screen, meaning the battle lines were applied.
		waitFor(() -> count(render(ace.gameView), sys("h_bar")) > 2000, 30);
	}

	@After
	public void stop() throws Exception {
		// Restored first, so stdout works again even if closing a server below throws.
		System.setOut(out);
		pictures.close();
		server.close();
		System.clearProperty("ace.pictures");
		// no log line but the picture server's 404s for the stand-in art it lacks
		assertFalse(log.toString(), log.toString().replaceAll("#I\\w{4}-RC404", "").contains("#"));
	}

	/** Red pixels in the rows that cross a gauge frame (the fills), or in the other rows. */
	private static int red(Bitmap shot, boolean gaugeRows) {
		int n = 0;
		int frame = sys("h_bar");
		int[] row = new int[shot.getWidth()];
		// Reads one row at a time into a reusable buffer sized to the width, instead of copying
		// the whole bitmap.
		for (int y = 0; y < shot.getHeight(); y++) {
			shot.getPixels(row, 0, row.length, 0, y, row.length, 1);
			// Comparing the row's match with gaugeRows picks the side in one test: true keeps only
			// rows that cross a frame, false keeps all the others.
			if (java.util.Arrays.stream(row).anyMatch(p -> p == frame) == gaugeRows) {
				n += (int) java.util.Arrays.stream(row).filter(p -> p == RED).count();
			}
		}
		return n;
	}

	@Test
	public void battleStartsAndEachFightersGaugeShowsItsValue() {
		// Each fill is value / 2 px wide from 25 px left of the fighter, 3 rows high, under a
		// 40 px frame: 100 shows 5 px on each side of it, 80 only the 5 on the left.
		assertEquals(3 * (10 + 5), red(render(ace.gameView), true));
	}

	@Test
	public void damageFigureShowsAboveTheGauge() throws Exception {
		// Red outside the gauge rows is measured before the hit, so the figure is judged as growth
		// over this count, not as an absolute number.
		int before = red(render(ace.gameView), false);
		// foe hits bar, whose value falls from 80 to 50: "-30"
		server.send("BC3546vaz50");
		// More than 5 new red pixels off the gauge rows within 5 s counts as the figure drawn.
		assertTrue(waitFor(() -> red(render(ace.gameView), false) > before + 5, 5));
	}

	@Test
	public void twoEffectsInARowAreBothDrawn() throws Exception {
		// Only the first effect's tiles carry FIRST_EFFECT, so any such pixel proves that effect
		// is on screen.
		server.send("BA35bxd-5");
		assertTrue(waitFor(() -> count(render(ace.gameView), FIRST_EFFECT) > 0, 5));
		// once the first has run its three steps and is put last, bar's effect flies to foe
		Host.frames(ace.gameView);
		Host.frames(ace.gameView);
		// Checking zero here means the next wait cannot pass on leftovers of the first effect.
		assertEquals(0, count(render(ace.gameView), FIRST_EFFECT));
		server.send("BB4635fy");
		assertTrue(waitFor(() -> count(render(ace.gameView), SECOND_EFFECT) > 0, 5));
	}

	@Test
	public void activeFightersIconShowsThenTheWaitingOne() throws Exception {
		server.send("BX1");
		// More than 1000 pixels in the bbe colour is taken as the icon shown.
		assertTrue(waitFor(() -> count(render(ace.gameView), sys("bbe")) > 1000, 5));
		// Both lines go out in one write, each ending with its own newline.
		server.send("BX", "BY");
		assertTrue(waitFor(() -> count(render(ace.gameView), sys("bbf")) > 1000, 5));
		// The first icon must be gone, not merely joined by the second.
		assertEquals(0, count(render(ace.gameView), sys("bbe")));
	}

	@Test
	public void battleEndsAndTheBoardReturns() throws Exception {
		server.send("BX1");
		assertTrue(waitFor(() -> count(render(ace.gameView), sys("bbe")) > 1000, 5));
		server.send("BZ");
		// no gauge nor icon; the fighters are marked as before the battle
		assertTrue(waitFor(() -> count(render(ace.gameView), sys("h_bar")) == 0, 5));
		Bitmap shot = render(ace.gameView);
		assertEquals(0, count(shot, sys("bbe")));
		// Both counts come from the same shot, so they describe one frame.
		assertTrue(count(shot, sys("bbd")) > 2000);
	}
}
