/*
 * Static state shared by all threads: currentActivity and appContext are set elsewhere and only
 * read here. Each UI call finds its target and then hands the work to the main thread, so callers
 * may be on any thread. When no activity is alive, snackbars and haptics are dropped silently.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Toast;

import app.ui.SnackbarRunnable;

import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.Reference;

/**
 * App-wide helpers: the activity on screen (kept by CurrentActivityTracker), the application
 * context, and snackbars, toasts and haptic feedback that may be asked for from any thread.
 */
public final class AppHelper {
	/**
	 * Because this is a Reference, get() may return null once the activity is gone, so every
	 * reader checks both the field and the referent.
	 */
	public static Reference<Activity> currentActivity;
	public static Context appContext;

	/**
	 * Shows message in a snackbar on the current activity, with a dismiss action when actionText is
	 * non-null. defaultsMask is the Kotlin default-argument mask that the callers pass.
	 */
	public static void showSnackbar(int defaultsMask, String message, String actionText) {
		Activity activity = currentActivity != null ? currentActivity.get() : null;
		if (activity != null) {
			activity.runOnUiThread(new SnackbarRunnable(activity, message, Snackbar.LENGTH_LONG, actionText));
		}
	}

	public static void showToast(String message) {
		// appContext must be set before the first call; the toast is built and shown on the main
		// looper.
		new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show());
	}

	public static void performHaptic() {
		Activity activity = currentActivity != null ? currentActivity.get() : null;
		if (activity != null) {
			View decorView = activity.getWindow().getDecorView();
			decorView.post(() -> decorView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY));
		}
	}

	/** The snackbar's action button: a tap is felt, and the snackbar closes. */
	public static void onSnackbarAction() {
		performHaptic();
	}
}
