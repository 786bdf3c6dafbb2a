/*
 * Click handler that closes the activity by calling finish on the Ace instance it holds.
 */
package ace.board;

import android.view.View;

final class CloseAppClickListener implements View.OnClickListener {
	private Ace _this;

	CloseAppClickListener(Ace activity) {
		_this = activity;
	}

	@Override
	public final void onClick(View view) {
		_this.finish();
	}
}
