/*
 * Hides the keyboard, hands the chat text to gameView.setUserInput, clears the field and removes
 * the input overlay.
 */
package ace.board;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class SubmitMessageListener implements View.OnClickListener {
	private Ace _this;

	SubmitMessageListener(Ace activity) {
		_this = activity;
	}

	@Override
	public final void onClick(View view) {
		((InputMethodManager) _this.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(_this.chatField.getWindowToken(), 0);
		// Saved so that ResetInputListener can put the same text back later.
		_this.pendingText = _this.chatField.getText().toString();
		_this.gameView.setUserInput(_this.pendingText);
		_this.chatField.setText("");
		_this.removeOverlay();
	}
}
