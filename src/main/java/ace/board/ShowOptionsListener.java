/*
 * Shows guideScroll, building it through Ace.buildGuide only while it is still null and reusing it
 * after that.
 */
package ace.board;

import android.view.View;

final class ShowOptionsListener implements View.OnClickListener {
	private Ace _this;

	ShowOptionsListener(Ace activity) {
		_this = activity;
	}

	@Override
	public final void onClick(View view) {
		if (_this.guideScroll == null) {
			Ace.buildGuide(_this);
		}
		_this.setContentView(_this.guideScroll);
	}
}
