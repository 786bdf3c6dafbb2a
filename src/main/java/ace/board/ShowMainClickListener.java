/*
 * Click handler that switches the activity's content back to loginLayout.
 */
package ace.board;

import android.view.View;

final class ShowMainClickListener implements View.OnClickListener {
	private Ace _this;

	ShowMainClickListener(Ace activity) {
		_this = activity;
	}

	@Override
	public final void onClick(View view) {
		_this.setContentView(_this.loginLayout);
	}
}
