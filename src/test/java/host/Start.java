/*
 * Resolves this package's MAIN/LAUNCHER activity, builds it through setup() with that Intent, and
 * idles the main looper so work posted during startup runs. It then walks the view tree of a
 * showing dialog if there is one, otherwise the activity's window, and prints each visible
 * non-empty text.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: starts the manifest's launcher activity, as a launcher would, in Robolectric
 * with the real application, and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// Takes the first matching launcher activity. An empty result makes get(0) throw.
		ResolveInfo launcher = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(context, launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		// Runs work posted during startup, such as a dialog shown after onCreate, before the
		// screen is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("Application: " + activity.getApplication().getClass().getName());
		System.out.println("Activity: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A showing dialog sits above the activity, so its tree is printed instead.
		if (dialog != null && dialog.isShowing()) {
			print(dialog.getWindow().getDecorView(), "  ");
		} else {
			print(activity.getWindow().getDecorView(), "  ");
		}
	}

	// Prints the visible text of the screen, one view a line.
	private static void print(View view, String indent) {
		// A view that is not VISIBLE hides its whole subtree, so the walk stops here.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped. Buttons are marked because Button extends TextView and would
		// otherwise look like plain text.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String kind = view instanceof Button ? "[button] " : "";
			System.out.println(indent + kind + ((TextView) view).getText());
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
