/*
 * Click listener whose action code picks the response: code 0 does nothing, and any other code
 * forwards the click to AppHelper.onSnackbarAction.
 */
package app.ui;

import android.view.View;

import app.util.AppHelper;

public final class ActionClickListener implements View.OnClickListener {
	public final int action;

	public ActionClickListener(int action) {
		this.action = action;
	}

	private final void handleClick(View view) {
	}

	@Override
	public final void onClick(View view) {
		switch (this.action) {
			case 0:
				break;
			default:
				AppHelper.onSnackbarAction();
				break;
		}
	}
}
