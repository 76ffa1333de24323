package app.ui;

import android.app.Activity;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;

/**
 * Mode 0 runs the update coroutine to completion on the calling thread. Any other mode restarts
 * the activity, through ActivityCompat.recreate before API 28.
 */
public final class ActivityRestarter implements Runnable {
	public final Activity activity;
	public final int mode;

	public ActivityRestarter(Activity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void run() {
		try {
			switch (this.mode) {
				default: {
					Activity activity1 = this.activity;
					// An activity that is already finishing is not restarted.
					if (!activity1.isFinishing()) {
						int sdkInt = Build.VERSION.SDK_INT;
						if (sdkInt >= Build.VERSION_CODES.P) {
							activity1.recreate();
						} else {
							// Before API 28 ActivityCompat tries a relaunch that keeps the window first
							ActivityCompat.recreate(activity1);
						}
					}
					break;
				}
				// Blocks the current thread until the coroutine completes.
				case 0: {
					UpdateCoroutine block = new UpdateCoroutine(this.activity, null, 1);
					BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, block);
					break;
				}
			}
		} catch (Throwable undeclared) {
			// rethrow lets checked throwables escape run(), which declares none.
			throw rethrow(undeclared);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
