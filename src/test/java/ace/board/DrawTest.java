package ace.board;

import static ace.board.Host.login;
import static ace.board.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ace.stubs.GameServer;
import ace.stubs.PictureServer;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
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
		server = new GameServer(0);
		server.start();
		pictures = new PictureServer(0, Paths.get("stubs/pic"));
		pictures.start();
		System.setProperty("ace.server", "127.0.0.1");
		System.setProperty("ace.port", "" + server.port());
		System.setProperty("ace.pictures", "http://127.0.0.1:" + pictures.port());
		System.setOut(new PrintStream(log, true));
	}

	@After
	public void stopServers() {
		System.setOut(out);
		server.close();
		pictures.close();
		System.clearProperty("ace.server");
		System.clearProperty("ace.port");
		System.clearProperty("ace.pictures");
	}

	static Bitmap render(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void boardIsDrawnAfterTheOpening() throws Exception {
		Ace ace = Host.start("pw1234,1,abc|00000000");
		login(ace, "newbie", "secret1");
		assertTrue(waitFor(() -> ace.gameView.baseline2 == 2, 10));
		Thread.sleep(8000);
		Host.waitFor(() -> false, 1);
		Bitmap shot = render(ace.gameView);
		try (FileOutputStream f = new FileOutputStream("target/game.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		System.err.println(log.toString());
	}
}
