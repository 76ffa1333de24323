/*
 * Keeps AppHelper.currentActivity pointing at the most recently created or resumed activity
 * through a weak reference, so holding it does not keep a finished activity alive, and clears that
 * reference when the tracked activity is destroyed. These callbacks take effect only once
 * registered with the Application, and the other lifecycle events only check their arguments.
 */
package app.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.util.AppHelper;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

public final class CurrentActivityTracker implements Application.ActivityLifecycleCallbacks {
	@Override
	public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		Intrinsics.checkNotNullParameter(activity, "activity");
		AppHelper.currentActivity = new WeakReference<>(activity);
	}

	@Override
	public final void onActivityDestroyed(Activity activity) {
		Intrinsics.checkNotNullParameter(activity, "activity");
		Reference<Activity> current = AppHelper.currentActivity;
		// The reference is null only if no activity was created or resumed before this destroy,
		// which is reported as an uninitialized property.
		if (current == null) {
			Intrinsics.throwUninitializedPropertyAccessException("currentActivity");
			throw null;
		} else if (Intrinsics.areEqual(current.get(), activity)) {
			current = AppHelper.currentActivity;
			if (current == null) {
				Intrinsics.throwUninitializedPropertyAccessException("currentActivity");
				throw null;
			}

			current.clear();
		}

	}

	@Override
	public final void onActivityPaused(Activity activity) {
		Intrinsics.checkNotNullParameter(activity, "activity");
	}

	@Override
	public final void onActivityResumed(Activity activity) {
		Intrinsics.checkNotNullParameter(activity, "activity");
		AppHelper.currentActivity = new WeakReference<>(activity);
	}

	@Override
	public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		Intrinsics.checkNotNullParameter(activity, "activity");
		Intrinsics.checkNotNullParameter(outState, "outState");
	}

	@Override
	public final void onActivityStarted(Activity activity) {
		Intrinsics.checkNotNullParameter(activity, "activity");
	}

	@Override
	public final void onActivityStopped(Activity activity) {
		Intrinsics.checkNotNullParameter(activity, "activity");
	}
}
