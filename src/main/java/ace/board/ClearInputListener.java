/*
 * Click handler that empties the activity's chat field and discards whatever text was typed there.
 */
package ace.board;

import android.view.View;

final class ClearInputListener implements View.OnClickListener {
	private Ace _this;

	ClearInputListener(Ace activity) {
		_this = activity;
	}

	@Override
	public final void onClick(View view) {
		_this.chatField.setText("");
	}
}
