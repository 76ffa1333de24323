package app.ui;

import a1.d0_2;

import android.os.Build;
import android.view.View;
import android.view.Window;

import k0.r1_2;
import k0.t1_2;
import k0.u1_2;

/**
 * Mode 0 passes true to R and every other mode passes false. The controller class depends on API
 * level: 35 and up, 30 to 34, or below 30.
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
				d0_2 systemBarStyle = new d0_2(decorView);
				int sdkInt = Build.VERSION.SDK_INT;
				(sdkInt >= 35 ? new u1_2(window, systemBarStyle) : (sdkInt >= 30 ? new t1_2(window, systemBarStyle) : new r1_2(window, systemBarStyle))).R(false);
				break;
			}
			case 0:
				Window window = this.window;
				View decorView = this.window.getDecorView();
				d0_2 systemBarStyle = new d0_2(decorView);
				int sdkInt = Build.VERSION.SDK_INT;
				(sdkInt >= 35 ? new u1_2(window, systemBarStyle) : (sdkInt >= 30 ? new t1_2(window, systemBarStyle) : new r1_2(window, systemBarStyle))).R(true);
				break;
		}
	}
}
