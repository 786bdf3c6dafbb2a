/*
 * Hides the keyboard, passes an empty string to gameView.setUserInput, clears the chat field and
 * removes the input overlay. Unlike SubmitMessageListener, it leaves pendingText unchanged.
 */
package ace.board;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class SendInputListener implements View.OnClickListener {
	private Ace _this;

	SendInputListener(Ace activity) {
		_this = activity;
	}

	@Override
	public final void onClick(View view) {
		((InputMethodManager) _this.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(_this.chatField.getWindowToken(), 0);
		_this.gameView.setUserInput("");
		_this.chatField.setText("");
		_this.removeOverlay();
	}
}
