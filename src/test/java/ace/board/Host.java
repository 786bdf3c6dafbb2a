package ace.board;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Does the host's part for tests and the launcher: media info for the raw tracks, then Ace. */
final class Host {
	static ActivityController<Ace> start() {
		for (int id : new int[] {R.raw.mp, R.raw.mb}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://ace.board/" + id),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		return Robolectric.buildActivity(Ace.class).setup();
	}
}
