package app.ui;

import android.view.View;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Mode 0 makes the status bar icons dark (a light status bar) and every other mode makes them light.
 */
public final class StatusBarStyleRunnable implements Runnable {
	public final int mode;
	public final Window window;

	public StatusBarStyleRunnable(Window window, int mode) {
		this.mode = mode;
		this.window = window;
	}

	@Override
	public final void run() {

		switch (this.mode) {
			default: {
				Window window = this.window;
				View decorView = this.window.getDecorView();
				new WindowInsetsControllerCompat(window, decorView).setAppearanceLightStatusBars(false);
				break;
			}
			case 0:
				Window window = this.window;
				View decorView = this.window.getDecorView();
				new WindowInsetsControllerCompat(window, decorView).setAppearanceLightStatusBars(true);
				break;
		}
	}
}
