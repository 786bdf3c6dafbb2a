/*
 * Shared helpers for the Robolectric tests and the launcher: starting Ace with a prepared save
 * file, finding and clicking views by text, and running the main looper until a condition holds.
 * They also read GameView fields by reflection, render views into bitmaps, count pixels, write
 * tiles, and point the client at a stub GameServer or a Script. Addresses pass through the system
 * properties ace.server, ace.port and ace.pictures, which the start helpers set and stop or close
 * clear. waitFor is what lets background work reach the UI, because work posted to the main thread
 * runs only when the looper is idled.
 */
package ace.board;

import static org.robolectric.Shadows.shadowOf;

import ace.stubs.GameServer;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Does the host's part for tests and the launcher: media info for the raw tracks, then Ace. */
final class Host {
	static ActivityController<Ace> start() {
		// ShadowMediaPlayer needs media info for each data source it plays; this gives both raw
		// tracks a 1000 ms duration.
		for (int id : new int[] {R.raw.mp, R.raw.mb}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://ace.board/" + id),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		// setup() takes the activity through create, start, post-create, resume and visible, so
		// its views exist on return.
		return Robolectric.buildActivity(Ace.class).setup();
	}

	/** Starts Ace with the given content already saved in "acecon". */
	static Ace start(String saved) throws Exception {
		// Mode 0 is MODE_PRIVATE, which overwrites, so the file holds exactly the given text
		// before Ace starts.
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("acecon", 0)) {
			out.write(saved.getBytes());
		}
		return start().get();
	}

	/** The n-th view under root, in layout order, whose text is the given text. */
	static View find(View root, String text, int n) {
		List<View> found = new ArrayList<>();
		collect(root, text, found);
		// n counts from 0; asking for more matches than exist throws IndexOutOfBoundsException.
		return found.get(n);
	}

	private static void collect(View view, String text, List<View> found) {
		// contentEquals compares with whatever CharSequence getText returns, styled or plain.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			// Depth first, parent before children, so the indexes follow layout order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text, found);
			}
		}
	}

	static void click(View root, String text, int n) {
		find(root, text, n).performClick();
	}

	static View shown(Ace ace) {
		// The content frame's first child is the layout Ace last set as its content.
		return ((ViewGroup) ace.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Runs the main looper until the condition holds, for at most the given seconds. */
	static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		// The deadline is fixed up front and the condition is tested after each idle. With seconds
		// 0, end equals now, so the loop never runs and false comes back without idling.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
			// idle() runs every task already due on the main looper; without it, work posted from
			// other threads never reaches the views.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Fills in the login form and presses 登录. */
	static void login(Ace ace, String account, String password) {
		ace.accountField.setText(account);
		ace.passwordField.setText(password);
		// The server number is always 1.
		ace.serverField.setText("1");
		click(ace.loginLayout, "登录", 0);
	}

	/** A GameView field that has no accessor, read as the view holds it. */
	static Object field(GameView view, String name) {
		try {
			// getDeclaredField finds only fields declared on GameView itself; reflection errors
			// become AssertionError, so callers need no checked exception.
			java.lang.reflect.Field f = GameView.class.getDeclaredField(name);
			f.setAccessible(true);
			// Primitive fields come back boxed, so callers cast to Integer or Boolean.
			return f.get(view);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until tick has drawn a few more frames. */
	static void frames(GameView game) throws InterruptedException {
		int start = (Integer) field(game, "frameCounter");
		// Waits for more than three frameCounter increments; the result of waitFor is ignored, so
		// after 5 s this returns without failing.
		waitFor(() -> (Integer) field(game, "frameCounter") > start + 3, 5);
	}

	/** Draws the view into a new bitmap of its size. */
	static Bitmap render(View view) {
		// ARGB_8888 keeps exact colours for count() to match; a view with zero width or height
		// makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** How many pixels of the bitmap have the given colour. */
	static int count(Bitmap shot, int colour) {
		int[] pixels = new int[shot.getWidth() * shot.getHeight()];
		// The stride equals the width, so pixels is filled row after row with no gaps.
		shot.getPixels(pixels, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
		int n = 0;
		for (int p : pixels) {
			n += p == colour ? 1 : 0;
		}
		return n;
	}

	/** The colour of a placeholder in src/main/assets/sys. */
	static int sys(String name) {
		// The path is relative to the working directory, and the top-left pixel stands for the
		// whole image.
		return android.graphics.BitmapFactory.decodeFile("src/main/assets/sys/" + name + ".png").getPixel(0, 0);
	}

	/** A solid tile of the given colour where the view keeps downloaded pictures. */
	static void tile(String key, int colour, int size) throws IOException {
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		// Saved under the bare key in the files directory, the same place downloaded tiles go, so
		// the view can use it without a fetch.
		try (FileOutputStream f = new FileOutputStream(RuntimeEnvironment.getApplication().getFilesDir() + "/" + key)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
	}

	/** Starts the stand-in game server and points the client at it. */
	static GameServer serve() throws IOException {
		// Port 0 lets the system pick a free port, which is read back through port().
		GameServer server = new GameServer(0);
		server.start();
		System.setProperty("ace.server", "127.0.0.1");
		System.setProperty("ace.port", "" + server.port());
		return server;
	}

	/** Stops the server and drops every address setting a test made. */
	static void stop(GameServer server) {
		// ace.pictures is cleared even in tests that never set it; clearing an unset property
		// changes nothing.
		server.close();
		System.clearProperty("ace.server");
		System.clearProperty("ace.port");
		System.clearProperty("ace.pictures");
	}

	/** Presses and releases at (x, y) on the game view. */
	static void tap(GameView view, int x, int y) {
		long now = android.os.SystemClock.uptimeMillis();
		// Both events share one down time, and the up comes 50 ms after it.
		view.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		view.onTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * A test's own game server on 127.0.0.1: answers the login with the stand-in's opening, then
	 * sends the lines the test gives; heard() holds what the client sent after its login line.
	 */
	static final class Script implements java.io.Closeable {
		/**
		 * Bound to loopback only, on a free port, with a backlog of 50.
		 */
		private final java.net.ServerSocket socket = new java.net.ServerSocket(0, 50,
				java.net.InetAddress.getByName("127.0.0.1"));
		/**
		 * Completed with the client's stream once the opening is sent, so send() blocks until
		 * then.
		 */
		private final java.util.concurrent.CompletableFuture<java.io.OutputStream> out =
				new java.util.concurrent.CompletableFuture<>();
		/**
		 * Synchronized because the server thread adds lines while the test thread reads them.
		 */
		private final List<String> heard = java.util.Collections.synchronizedList(new ArrayList<>());

		Script() throws IOException {
			System.setProperty("ace.server", "127.0.0.1");
			System.setProperty("ace.port", "" + socket.getLocalPort());
			Thread t = new Thread(this::serve, "script-server");
			// A daemon thread, so one left blocked in accept() or readLine() does not keep the JVM
			// running.
			t.setDaemon(true);
			t.start();
		}

		private void serve() {
			// Only one client is ever accepted.
			try (java.net.Socket s = socket.accept()) {
				java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(
						s.getInputStream(), java.nio.charset.StandardCharsets.UTF_8));
				String login = in.readLine();
				// The second underscore-separated field of the login line goes to opening(). A
				// null login, or one with no underscore, throws an unchecked exception that ends
				// the thread, so the future never completes and send() times out after 10 s.
				GameServer.send(s.getOutputStream(), GameServer.opening(login.split("_")[1]));
				out.complete(s.getOutputStream());
				// Records every later line until the client closes the stream.
				for (String line; (line = in.readLine()) != null; ) {
					heard.add(line);
				}
			} catch (IOException ex) {
				// close() ends it
			}
		}

		/** Sends the lines, each ending with a newline, once the opening has gone out. */
		void send(String... lines) throws Exception {
			// Waits at most 10 s for the opening, then writes all lines in one call, so a test's
			// lines arrive in the order given.
			GameServer.send(out.get(10, java.util.concurrent.TimeUnit.SECONDS), String.join("\n", lines) + "\n");
		}

		/** Waits until the client has sent the line, running the main looper meanwhile. */
		boolean heard(String line) throws InterruptedException {
			return waitFor(() -> heard.contains(line), 5);
		}

		List<String> heard() {
			return heard;
		}

		@Override
		public void close() throws IOException {
			// Closing the listener breaks a pending accept(); closing the client stream ends the
			// connection and the read loop.
			socket.close();
			// Only when a client has received the opening; isDone means getNow cannot block here.
			if (out.isDone()) {
				out.getNow(null).close();
			}
			System.clearProperty("ace.server");
			System.clearProperty("ace.port");
		}
	}

	static String saved() throws Exception {
		// Reads the whole save file using the platform's default charset.
		return new String(RuntimeEnvironment.getApplication().openFileInput("acecon").readAllBytes());
	}
}
