package ace.board;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {
	private Ace _this;

	RefreshClickListener(Ace activity) {
		_this = activity;
	}

	@Override
	public final void onClick(View view) {
		// Saves or clears the stored login through the static helper on Ace.
		Ace.saveLogin(_this);
	}
}
