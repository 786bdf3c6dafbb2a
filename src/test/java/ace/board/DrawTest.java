/*
 * Renders GameView into bitmaps to check what is drawn: the dimmed waiting screen with its label,
 * the board and each panel after login, and a rotation that swaps the back buffer's size. Setup
 * starts the stub GameServer and a PictureServer serving stubs/pic, then captures stdout. Two
 * tests fail if the captured output holds #P.
 */
package ace.board;

import static ace.board.Host.frames;
import static ace.board.Host.login;
import static ace.board.Host.render;
import static ace.board.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ace.stubs.GameServer;
import ace.stubs.PictureServer;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawTest {
	private GameServer server;
	private PictureServer pictures;
	private final PrintStream out = System.out;
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();

	@Before
	public void startServers() throws Exception {
		server = Host.serve();
		pictures = new PictureServer(0, Paths.get("stubs/pic"));
		pictures.start();
		System.setProperty("ace.pictures", "http://127.0.0.1:" + pictures.port());
		System.setOut(new PrintStream(log, true));
	}

	@After
	public void stopServers() {
		System.setOut(out);
		pictures.close();
		Host.stop(server);
	}

	/** How many pixels of the bitmap have the colour of the stand-in's tile. */
	static int pixelsOf(Bitmap shot, String tile) {
		// The tile file's top-left pixel gives the colour to count, which assumes the tile is one
		// flat colour.
		return Host.count(shot, BitmapFactory.decodeFile("stubs/pic/" + tile + ".png").getPixel(0, 0));
	}

	@Test
	public void waitingScreenShowsTheLabelWhileConnecting() throws Exception {
		// A listener that never answers keeps the view on its waiting screen while the test
		// renders it.
		try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
			System.setProperty("ace.port", "" + silent.getLocalPort());
			Ace ace = Host.start("pw1234,1,abc|00000000");
			login(ace, "newbie", "secret1");
			frames(ace.gameView);
			Bitmap shot = render(ace.gameView);
			// The top-left pixel is taken as the dimmed background and must match this fixed grey.
			int dim = shot.getPixel(0, 0);
			assertEquals(0xff9b9b9b, dim);
			int text = 0;
			for (int x = 0; x < shot.getWidth(); x++) {
				// An 80-row band centred on mid-height; every pixel in it that differs from the
				// background counts as label text.
				for (int y = shot.getHeight() / 2 - 40; y < shot.getHeight() / 2 + 40; y++) {
					text += shot.getPixel(x, y) != dim ? 1 : 0;
				}
			}
			assertTrue(text > 100);
		}
	}

	@Test
	public void boardAndEveryPanelAreDrawnAfterTheOpening() throws Exception {
		Ace ace = Host.start("pw1234,1,abc|00000000");
		login(ace, "newbie", "secret1");
		assertTrue(waitFor(() -> ace.gameView.connectionState == 2, 10));
		// the floor, the sign and the player, each in its placeholder tile's colour
		assertTrue(waitFor(() -> pixelsOf(render(ace.gameView), "aa10") > 100, 30));
		Bitmap shot = render(ace.gameView);
		assertTrue(pixelsOf(shot, "fl10") > 1000);
		assertTrue(pixelsOf(shot, "s0a0") > 100);
		for (int mode = 1; mode <= 5; mode++) {
			// screenState has no setter, so reflection switches to panels 1 to 5 in turn, and
			// frames() lets each one be drawn.
			java.lang.reflect.Field f = GameView.class.getDeclaredField("screenState");
			f.setAccessible(true);
			f.set(ace.gameView, mode);
			frames(ace.gameView);
		}
		// The whole log is the failure message, so the line holding #P can be seen.
		assertFalse(log.toString(), log.toString().contains("#P"));
	}

	@Test
	public void orientationChangeRelaysOutTheGameView() throws Exception {
		org.robolectric.android.controller.ActivityController<Ace> controller = Host.start();
		Ace ace = controller.get();
		login(ace, "newbie", "secret1");
		assertTrue(waitFor(() -> ace.gameView.connectionState == 2, 10));
		int width = ace.screenWidth;
		int height = ace.screenHeight;
		// +land adds the landscape qualifier; configurationChange then applies it through the
		// controller.
		org.robolectric.RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		// Width and height swap, so the new width must equal the old height.
		assertEquals(height, ace.screenWidth);
		// backBitmap2 is read by reflection to check that the back buffer was resized along with
		// the screen.
		Bitmap back = (Bitmap) Host.field(ace.gameView, "backBitmap2");
		assertEquals(height, back.getWidth());
		assertEquals(width, back.getHeight());
		frames(ace.gameView);
		assertFalse(log.toString(), log.toString().contains("#P"));
	}
}
