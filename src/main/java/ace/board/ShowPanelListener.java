/*
 * Shows agreementScroll, calling showAgreement only while it is still null and reusing it after
 * that.
 */
package ace.board;

import android.view.View;

final class ShowPanelListener implements View.OnClickListener {
	private Ace _this;

	ShowPanelListener(Ace activity) {
		_this = activity;
	}

	@Override
	public final void onClick(View view) {
		if (_this.agreementScroll == null) {
			_this.showAgreement();
		}
		_this.setContentView(_this.agreementScroll);
	}
}
