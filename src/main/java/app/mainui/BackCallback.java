/*
 * Back-press handler for MainActivity, registered with its dispatcher. Each press does exactly one
 * of three things, checked in order of priority.
 */
package app.mainui;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.dorberix.w2a.MainActivity;

/**
 * Back: leaves full screen first, then goes back in the WebView's history, and else does the
 * activity's usual back.
 */
public final class BackCallback extends OnBackPressedCallback {
	public final MainActivity activity;

	public BackCallback(MainActivity activity) {
		// Starts enabled, so it takes every back press until it is disabled.
		super(true);
		this.activity = activity;
	}

	@Override
	public final void handleOnBackPressed() {
		MainActivity activity = this.activity;
		// The WebView may be null, and then only the full-screen and fallback cases apply.
		WebView webView = activity.webView;
		if (activity.customView != null) {
			activity.exitCustomView();
		} else if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			// Disabled for one call, so the dispatcher falls through to the activity's own back.
			setEnabled(false);
			activity.getOnBackPressedDispatcher().onBackPressed();
			// The dispatcher runs callbacks synchronously, so the disable covers just that one
			// call, and the next press comes here again.
			setEnabled(true);
		}
	}
}
