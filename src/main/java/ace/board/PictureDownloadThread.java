/*
 * Fetches one picture on its own thread, which the constructor starts, and keeps game.downloading
 * true while the request runs.
 */
package ace.board;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads pic<platformId>/<fileName>.png fully into memory before calling storeImage. Other
 * response codes go to logInfo.
 */
public final class PictureDownloadThread extends Thread {
	private GameView game;

	private String fileName;

	public PictureDownloadThread(GameView gameView, String id) {
		game = gameView;
		fileName = id;
		start();
	}

	@Override
	public final void run() {
		int downloadSize;
		InputStream i;
		ByteArrayOutputStream o;
		byte[] buf;

		// downloading is cleared again after a caught exception as well.
		game.downloading = true;
		try {
			// The ace.pictures property overrides the base URL, and platformId picks the folder.
			HttpURLConnection http_conn = (HttpURLConnection) new URL(
					System.getProperty("ace.pictures", "http://assets.example") + "/res/pic"
							+ game.host.platformId
							+ "/" + fileName
							+ ".png").openConnection();
			http_conn.setRequestProperty("Connection", "Keep-Alive");
			int rc = http_conn.getResponseCode();
			if (rc == HttpURLConnection.HTTP_OK) {
				i = http_conn.getInputStream();
				o = new ByteArrayOutputStream();
				buf = new byte[5120];
				// Reads in 5120-byte chunks until read returns -1, so the whole file is collected
				// in memory before anything is stored.
				while (true) {
					downloadSize = i.read(buf);
					if (downloadSize == -1)
						break;
					o.write(buf, 0, downloadSize);
				}
				// The array and o.size() have the same length here.
				game.storeImage(fileName, o.toByteArray(), o.size());
				i.close();
			} else {
				game.logInfo(fileName, "-RC" + rc);
			}
		} catch (Exception e) {
			// Drops the first ten characters of the exception text; only a FileNotFoundException
			// is logged, and other failures pass silently.
			String error = e.toString().substring(10);
			if (e instanceof FileNotFoundException) {
				game.logInfo(fileName, "-" + error);
			}
		}
		game.downloading = false;
	}
}
