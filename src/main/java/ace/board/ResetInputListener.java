/*
 * Puts pendingText back into the chat field; SubmitMessageListener sets that text on each submit.
 */
package ace.board;

import android.view.View;

final class ResetInputListener implements View.OnClickListener {
	private Ace _this;

	ResetInputListener(Ace activity) {
		_this = activity;
	}

	@Override
	public final void onClick(View view) {

		_this.chatField.setText(_this.pendingText);
	}
}
