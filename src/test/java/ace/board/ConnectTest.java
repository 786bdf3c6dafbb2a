/*
 * Checks the connection life of a logged-in Ace: a good login against the stub GameServer, a wrong
 * password on a second instance, a port with no listener, a listener that never answers, the
 * server closing, and tile downloads from a PictureServer. Each test starts the stub through
 * Host.serve and stops it with Host.stop, which also clears ace.pictures. Tests that need another
 * target set ace.port after serve, so their value wins over the stub's.
 */
package ace.board;

import static ace.board.Host.login;
import static ace.board.Host.shown;
import static ace.board.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ace.stubs.GameServer;
import ace.stubs.PictureServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectTest {
	private GameServer server;

	@Before
	public void startServer() throws Exception {
		server = Host.serve();
	}

	@After
	public void stopServer() {
		Host.stop(server);
	}

	@Test
	public void newAccountLogsIn() throws Exception {
		Ace ace = Host.start("pw1234,1,abc|00000000");
		login(ace, "newbie", "secret1");
		assertSame(ace.gameLayout, shown(ace));
		// The label is checked first; connectionState 2 is read only once that label has appeared.
		assertTrue(waitFor(() -> "登录成功！".equals(ace.gameView.label), 10));
		assertEquals(2, ace.gameView.connectionState);
	}

	@Test
	public void wrongPasswordReturnsToLoginWithTheReason() throws Exception {
		Ace first = Host.start("pw1234,1,abc|00000000");
		login(first, "newbie", "secret1");
		assertTrue(waitFor(() -> first.gameView.connectionState == 2, 10));
		Ace ace = Host.start().get();
		// The same account logs in again from a second instance, this time with another password,
		// after the first reached state 2; the hint must carry the server's reason.
		login(ace, "newbie", "secret2");
		assertTrue(waitFor(() -> shown(ace) == ace.loginLayout, 10));
		assertEquals("密码错误", ace.hintView.getText().toString());
	}

	@Test
	public void noServerListeningSaysTheConnectionFailed() throws Exception {
		int port;
		// Binding port 0 and closing at once yields a port that is very likely free, so the
		// connection attempt finds nothing listening there.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		System.setProperty("ace.port", "" + port);
		Ace ace = Host.start("pw1234,1,abc|00000000");
		login(ace, "newbie", "secret1");
		assertTrue(waitFor(() -> "连接失败，检查网络设置".equals(ace.gameView.label), 10));
	}

	@Test
	public void silentServerTimesOutAt200FramesOfEachAttempt() throws Exception {
		// The socket listens but the code never accepts or writes on it, so the client gets no
		// answer; try keeps it open for the whole test.
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("ace.port", "" + silent.getLocalPort());
			Ace ace = Host.start("pw1234,1,abc|00000000");
			login(ace, "newbie", "secret1");
			assertTrue(waitFor(() -> "连接超时，请检查网络".equals(ace.gameView.label), 40));
			// A tap near the left edge at mid-height starts a new attempt: the label changes at
			// once and the timeout has to come round again.
			Host.tap(ace.gameView, 10, ace.gameView.getHeight() / 2);
			assertNotEquals("连接超时，请检查网络", ace.gameView.label);
			assertTrue(waitFor(() -> "连接超时，请检查网络".equals(ace.gameView.label), 40));
		}
	}

	@Test
	public void serverClosingTheConnectionEndsTheSession() throws Exception {
		Ace ace = Host.start("pw1234,1,abc|00000000");
		login(ace, "newbie", "secret1");
		assertTrue(waitFor(() -> ace.gameView.connectionState == 2, 10));
		// Closing the stub drops the live connection, which must lead to the label and to state 3.
		server.close();
		assertTrue(waitFor(() -> "连接中断".equals(ace.gameView.label), 10));
		assertEquals(3, ace.gameView.connectionState);
	}

	@Test
	public void missingTilesAreDownloadedOrReported() throws Exception {
		Path folder = Files.createTempDirectory("pic");
		// Only fl10.png is placed in the folder the picture server serves.
		Files.copy(Paths.get("stubs/pic/fl10.png"), folder.resolve("fl10.png"));
		PictureServer pictures = new PictureServer(0, folder);
		pictures.start();
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			System.setProperty("ace.pictures", "http://127.0.0.1:" + pictures.port());
			Ace ace = Host.start("pw1234,1,abc|00000000");
			login(ace, "newbie", "secret1");
			// Downloaded tiles are stored in the files directory under their key, with no
			// extension.
			File cached = new File(ace.getFilesDir(), "fl10");
			// Waits for both the saved tile and at least one logged 404 before checking which key
			// failed.
			assertTrue(waitFor(() -> cached.exists() && log.toString().contains("-RC404"), 20));
			// fp10 is not in the folder, so its request must log exactly this line.
			assertTrue(log.toString().contains("#Ifp10-RC404"));
		} finally {
			// Restores stdout and stops the picture server even when an assertion fails;
			// ace.pictures is cleared by Host.stop in stopServer.
			System.setOut(out);
			pictures.close();
		}
	}
}
