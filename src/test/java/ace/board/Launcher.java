/*
 * Runs as a test with no assertions: it starts Ace with Host.start, draws the whole decor view
 * into a bitmap, writes it as a PNG to target/ace.png and prints the absolute path. The target
 * directory must already exist, or the FileOutputStream throws.
 */
package ace.board;

import android.graphics.Bitmap;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts Ace as the host would and writes what its window shows to target/ace.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		Ace ace = Host.start().get();
		Bitmap bitmap = Host.render(ace.getWindow().getDecorView());
		File file = new File("target/ace.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
