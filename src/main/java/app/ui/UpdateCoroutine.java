package app.ui;

import a1.u_2;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebView;

import h2.l_2;

import app.coroutine.r_2;

import z2.p_2;

/**
 * Coroutine block with two modes: 0 shows a snackbar on the host's WebView, 1 restarts the target
 * activity.
 */
public final class UpdateCoroutine extends t2.e_2 implements p_2 {
	public final int mode;
	public final Object target;

	public UpdateCoroutine(Object target, r2.c completion, int mode) {
		super(completion);
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final r2.c a(Object value, r2.c completion) {
		switch (this.mode) {
			case 0:
				return new UpdateCoroutine((u_2) this.target, completion, 0);
			default:
				return new UpdateCoroutine((Activity) this.target, completion, 1);
		}
	}

	@Override
	public final Object f(Object receiver, Object continuation) {
		int mode = this.mode;
		r_2 scope = (r_2) receiver;
		r2.c completion = (r2.c) continuation;
		UpdateCoroutine coroutine;
		switch (mode) {
			case 0:
				// Runs the body straight away on a new instance. Neither mode suspends, so the
				// result returns at once.
				coroutine = (UpdateCoroutine) this.a(scope, completion);
				coroutine.g(n2.e_2.c);
				return n2.e_2.c;
			default:
				coroutine = (UpdateCoroutine) this.a(scope, completion);
				coroutine.g(n2.e_2.c);
				return n2.e_2.c;
		}
	}

	@Override
	public final Object g(Object result) {
		switch (this.mode) {
			case 0:
				n0.d_2.h0(result);
				WebView webView = (WebView) ((u_2) this.target).i;
				l_2 snackbar = l_2.f(webView, "\u5df2\u5728\u540e\u53f0\u5f00\u59cb\u4e0b\u8f7d\u65b0\u7248\u672c", 0);
				String text = "\u597d\u7684";
				ActionClickListener listener = new ActionClickListener(0);
				snackbar.g(text, listener);
				snackbar.h();
				return n2.e_2.c;
			default:
				n0.d_2.h0(result);
				Activity activity = (Activity) this.target;
				// API 28 and up recreates directly. Older versions post mode 1 of
				// ActivityRestarter to the main looper, which tries a reflective relaunch first.
				if (android.os.Build.VERSION.SDK_INT >= 28) {
					activity.recreate();
				} else {
					new Handler(activity.getMainLooper()).post(new ActivityRestarter(activity, 1));
				}

				return n2.e_2.c;
		}
	}
}
