/*
 * Suspend lambda with two bodies chosen by mode: mode 0 takes an UpdateManager and shows a long
 * snackbar over its WebView with an action whose listener does nothing, and any other mode takes
 * an Activity and recreates it. create copies mode and target into a fresh instance bound to the
 * completion, and invoke builds that instance and runs its body directly.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.webkit.WebView;

import com.google.android.material.snackbar.Snackbar;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import update.UpdateManager;

public final class UpdateCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
	public final int mode;
	public final Object target;

	public UpdateCoroutine(Object target, Continuation completion, int mode) {
		super(2, completion);
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final Continuation create(Object value, Continuation completion) {
		switch (this.mode) {
			case 0:
				// The target cast must match the mode, so a mode 0 instance built around anything
				// but an UpdateManager fails here with a ClassCastException.
				return new UpdateCoroutine((UpdateManager) this.target, completion, 0);
			default:
				return new UpdateCoroutine((Activity) this.target, completion, 1);
		}
	}

	@Override
	public final Object invoke(Object receiver, Object continuation) {
		int mode = this.mode;
		CoroutineScope scope = (CoroutineScope) receiver;
		Continuation completion = (Continuation) continuation;
		UpdateCoroutine coroutine;
		switch (mode) {
			case 0:
				coroutine = (UpdateCoroutine) this.create(scope, completion);
				coroutine.invokeSuspend(Unit.INSTANCE);
				return Unit.INSTANCE;
			default:
				coroutine = (UpdateCoroutine) this.create(scope, completion);
				coroutine.invokeSuspend(Unit.INSTANCE);
				return Unit.INSTANCE;
		}
	}

	@Override
	public final Object invokeSuspend(Object result) {
		switch (this.mode) {
			case 0:
				// throwOnFailure rethrows the exception when result carries a failure, so a failed
				// start never reaches the UI work.
				ResultKt.throwOnFailure(result);
				WebView webView = ((UpdateManager) this.target).webView;
				Snackbar snackbar = Snackbar.make(webView, "\u5df2\u5728\u540e\u53f0\u5f00\u59cb\u4e0b\u8f7d\u65b0\u7248\u672c", Snackbar.LENGTH_LONG);
				String text = "\u597d\u7684";
				ActionClickListener listener = new ActionClickListener(0);
				snackbar.setAction(text, listener);
				snackbar.show();
				return Unit.INSTANCE;
			default:
				ResultKt.throwOnFailure(result);
				Activity activity = (Activity) this.target;
				// Before API 28 the restart goes through ActivityRestarter mode 1 posted to the
				// main looper, which calls ActivityCompat.recreate there.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
					activity.recreate();
				} else {
					new Handler(activity.getMainLooper()).post(new ActivityRestarter(activity, 1));
				}

				return Unit.INSTANCE;
		}
	}
}
