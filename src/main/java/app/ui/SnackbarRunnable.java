/*
 * Shows a snackbar on the activity's content view with the given message and duration, adding an
 * action only when actionText is non-null; the action uses ActionClickListener code 1, which calls
 * AppHelper.onSnackbarAction.
 */
package app.ui;

import android.app.Activity;

import com.google.android.material.snackbar.Snackbar;

public final class SnackbarRunnable implements Runnable {
	public final Activity activity;
	public final String actionText;
	public final int duration;
	public final String message;

	public SnackbarRunnable(Activity activity, String message, int duration, String actionText) {
		this.activity = activity;
		this.message = message;
		this.duration = duration;
		this.actionText = actionText;
	}

	@Override
	public final void run() {
		Activity activity = this.activity;
		// android.R.id.content is the root of the activity's own layout, so the bar anchors there.
		android.view.View contentView = activity.findViewById(android.R.id.content);
		String message = this.message;
		int duration = this.duration;
		String actionText = this.actionText;
		Snackbar snackbar = Snackbar.make(contentView, message, duration);
		if (actionText != null) {
			ActionClickListener listener = new ActionClickListener(1);
			snackbar.setAction(actionText, listener);
		}

		snackbar.show();
	}
}
