/*
 * The identity check at run time ties the focus request to the container captured when the task
 * was built. Any other value of customViewContainer, null included, skips the request.
 */
package app.mainui;

import android.view.View;
import android.widget.FrameLayout;

import com.dorberix.w2a.MainActivity;

/** Gives the full-screen view focus, unless full screen was left before this ran. */
public final class CustomViewFocusRunnable implements Runnable {
	public final MainActivity activity;
	public final FrameLayout container;
	public final View view;

	public CustomViewFocusRunnable(MainActivity activity, FrameLayout container, View view) {
		this.activity = activity;
		this.container = container;
		this.view = view;
	}

	@Override
	public final void run() {
		if (this.activity.customViewContainer == this.container) {
			this.view.requestFocus();
		}
	}
}
