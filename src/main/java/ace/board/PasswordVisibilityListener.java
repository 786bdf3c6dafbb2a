package ace.board;

import android.view.View;
import android.widget.CheckBox;

final class PasswordVisibilityListener implements View.OnClickListener {
	private Ace _this;

	PasswordVisibilityListener(Ace activity) {
		_this = activity;
	}

	@Override
	public final void onClick(View view) {
		if (((CheckBox) view).isChecked()) {
			// 144 is the visible-password variation. 129 is text class plus password variation,
			// which masks input.
			_this.passwordField.setInputType(144);
		} else {
			_this.passwordField.setInputType(129);
		}
		view.invalidate();
	}
}
