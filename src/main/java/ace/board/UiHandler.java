/*
 * Applies UI changes on the handler's thread, chosen by message.what. Code 1 shows the login
 * screen with gameView.label as the hint and locks portrait; 2 opens the text-input overlay or
 * refreshes its prompt; 3 removes the overlay; 4 finishes the activity.
 */
package ace.board;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;

final class UiHandler extends Handler {

	private Ace _this;

	UiHandler(Ace activity) {
		_this = activity;
	}

	@Override
	public final void handleMessage(Message message) {
		switch (message.what) {
		case 1:
			_this.hintView.setText(_this.gameView.label);
			_this.setContentView(_this.loginLayout);
			_this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case 2:
			// menuShown stops the six overlay views from being added twice, which Android refuses
			// for a view that already has a parent; a repeated message only refreshes the prompt.
			if (!_this.menuShown) {
				_this.chatField.setText("");
				_this.noticeView.setText(_this.gameView.inputPrompt);
				_this.gameLayout.addView(_this.chatField,
						_this.inputParams);
				_this.gameLayout.addView(_this.noticeView,
						_this.noticeParams);
				_this.gameLayout.addView(_this.sendButton,
						_this.sendParams);
				_this.gameLayout.addView(_this.cancelButton,
						_this.cancelParams);
				_this.gameLayout.addView(_this.clearButton,
						_this.clearParams);
				_this.gameLayout.addView(_this.prevButton,
						_this.prevParams);
				_this.chatField.requestFocus();
				((InputMethodManager) _this
						.getSystemService(Context.INPUT_METHOD_SERVICE))
						.showSoftInput(_this.chatField, 0);
				_this.menuShown = true;
			} else {
				_this.noticeView.setText(_this.gameView.inputPrompt);
			}
			break;
		case 3:
			_this.removeOverlay();
			break;
		case 4:
			// Falls through to default, which does nothing, so any other code is ignored.
			_this.finish();
		default:
		}
	}
}
