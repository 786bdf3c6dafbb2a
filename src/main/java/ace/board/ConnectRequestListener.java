/*
 * Click handler that blanks the account and password fields, then stores the current server id and
 * settings through writeFile under the name acecon.
 */
package ace.board;

import android.view.View;

final class ConnectRequestListener implements View.OnClickListener {
	private Ace _this;

	ConnectRequestListener(Ace activity) {
		_this = activity;
	}

	@Override
	public final void onClick(View view) {
		_this.accountField.setText("");
		_this.passwordField.setText("");
		// With serverId 3 and settings s, the bytes written are ",3,|s".
		_this.writeFile("acecon", ("," + _this.serverId + ",|" + _this.settings)
				.getBytes());
	}
}
