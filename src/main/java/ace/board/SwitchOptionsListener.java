/*
 * When loadFailed is set, shows guideScroll and builds it first if it is still null; otherwise it
 * returns to loginLayout.
 */
package ace.board;

import android.view.View;

final class SwitchOptionsListener implements View.OnClickListener {
	private Ace _this;

	SwitchOptionsListener(Ace activity) {
		_this = activity;
	}

	@Override
	public final void onClick(View view) {
		if (_this.loadFailed) {
			if (_this.guideScroll == null) {
				Ace.buildGuide(_this);
			}
			_this.setContentView(_this.guideScroll);
		} else {
			_this.setContentView(_this.loginLayout);
		}
	}
}
