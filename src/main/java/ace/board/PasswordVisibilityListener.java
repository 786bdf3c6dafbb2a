/*
 * Checkbox handler that switches the password field between visible text and masked password
 * input, following the box's checked state.
 */
package ace.board;

import android.text.InputType;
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
			_this.passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			_this.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		// Redraws the clicked checkbox after the input type changes.
		view.invalidate();
	}
}
