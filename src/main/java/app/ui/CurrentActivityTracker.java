package app.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.AppHelper;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Keeps AppHelper.currentActivity on the most recently created or resumed activity. The reference
 * is weak, so the activity can still be collected.
 */
public final class CurrentActivityTracker implements Application.ActivityLifecycleCallbacks {
	@Override
	public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		a3.g.e(activity, "activity");
		AppHelper.currentActivity = new WeakReference<>(activity);
	}

	@Override
	public final void onActivityDestroyed(Activity activity) {
		a3.g.e(activity, "activity");
		Reference current = AppHelper.currentActivity;
		// A destroy event that arrives before any create or resume finds the field unset and
		// throws.
		if (current == null) {
			a3.g.h("currentActivity");
			throw null;
		} else if (a3.g.a((Activity) current.get(), activity)) {
			current = AppHelper.currentActivity;
			if (current == null) {
				a3.g.h("currentActivity");
				throw null;
			}

			current.clear();
		}

	}

	@Override
	public final void onActivityPaused(Activity activity) {
		a3.g.e(activity, "activity");
	}

	@Override
	public final void onActivityResumed(Activity activity) {
		a3.g.e(activity, "activity");
		AppHelper.currentActivity = new WeakReference<>(activity);
	}

	@Override
	public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		a3.g.e(activity, "activity");
		a3.g.e(outState, "outState");
	}

	@Override
	public final void onActivityStarted(Activity activity) {
		a3.g.e(activity, "activity");
	}

	@Override
	public final void onActivityStopped(Activity activity) {
		a3.g.e(activity, "activity");
	}
}
