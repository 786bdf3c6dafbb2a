/*
 * Checks the login form on click and, if every check passes, saves the login, resets the slots,
 * connects and switches to the game layout. The account must be at least 3 characters of digits or
 * lowercase letters. The password must be at least 6 digits or letters. The server id must be an
 * integer from minServerId to maxServerId. The first failing check writes a hint to hintView and
 * returns, leaving the screen as it was.
 */
package ace.board;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class RegisterSubmitListener implements View.OnClickListener {
	private Ace _this;

	RegisterSubmitListener(Ace activity) {
		_this = activity;
	}

	@Override
	public final void onClick(View view) {
		// Moves focus off the text fields before their contents are read.
		_this.loginButton.requestFocus();
		char c;
		boolean invalid = false;
		_this.accountId = _this.accountField.getText().toString();
		int i = _this.accountId.length();
		if (i >= 3) {
			// Scans from the last character back; any character outside 0-9 and a-z marks the
			// account invalid.
			while (i > 0) {
				c = _this.accountId.charAt(--i);
				if (((c < '0') || (c > '9')) && ((c < 'a') || (c > 'z'))) {
					invalid = true;
					break;
				}
			}
		} else {
			invalid = true;
		}
		if (invalid) {
			String lower = _this.accountId.toLowerCase();
			// If lowercasing changes the text, the field is replaced with the lowercase form and
			// the user must press again, even when another rule also failed; for example, "AB"
			// becomes "ab" and still fails the length check next time.
			if (_this.accountId.equals(lower)) {
				_this.hintView
						.setText("账号应为3至8位数字或小写字母");
			} else {
				_this.accountField.setText(lower);
				_this.accountId = lower;
				_this.hintView
						.setText("账号中字母应为小写，已自动转换，请确认");
			}
			_this.hintView.invalidate();
			return;
		}
		_this.password = _this.passwordField.getText().toString();
		i = _this.password.length();
		// Digits and both letter cases are accepted, with at least 6 characters.
		if (i >= 6) {
			while (i > 0) {
				c = _this.password.charAt(--i);
				if (((c < '0') || (c > '9')) && ((c < 'a') || (c > 'z'))
						&& ((c < 'A') || (c > 'Z'))) {
					invalid = true;
					break;
				}
			}
		} else {
			invalid = true;
		}
		if (invalid) {
			_this.hintView
					.setText("密码应为6至8位数字或字母，区分大小写");
			_this.hintView.invalidate();
			return;
		}
		// Restores serverId when the parsed value is out of range.
		int previous = _this.serverId;
		try {
			_this.serverId = Integer
					.parseInt(_this.serverField.getText().toString());
			// The valid range is minServerId to maxServerId inclusive. For example, 1 and 9
			// give the hint bounds 0 and 10.
			if ((_this.serverId < _this.minServerId)
					|| (_this.serverId > _this.maxServerId)) {
				_this.serverId = previous;
				int lowerBound = _this.minServerId - 1;
				int upperBound = _this.maxServerId + 1;
				_this.hintView.setText("服务器编号须大于 " + lowerBound + ", 小于 "
						+ upperBound);
				_this.hintView.invalidate();
				return;
			}
		} catch (Exception e) {
			_this.hintView
					.setText("服务器编号应为自然数");
			_this.hintView.invalidate();
			return;
		}
		// Hides the keyboard for both fields before the layout switches.
		InputMethodManager imm = (InputMethodManager) _this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_this.accountField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(_this.passwordField.getWindowToken(), 0);
		// The login is saved and the slots are reset before connect() runs.
		Ace.saveLogin(_this);
		_this.gameView.resetSlots();
		_this.gameView.connect();
		_this.applyOrientation();
		_this.setContentView(_this.gameLayout);
	}
}
