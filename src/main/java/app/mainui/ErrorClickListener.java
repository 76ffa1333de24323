/*
 * Handles clicks on the error page's buttons according to `mode`. Mode 0 opens a fixed mobile-site
 * URL through whichever app handles ACTION_VIEW; any other mode finishes the current task. Both
 * first play haptic feedback on the ErrorRedirect's `rootView`. They require `rootView`, `app` and
 * `AppHelper.currentActivity` to be initialized and throw otherwise. If the referenced activity is
 * already gone, the click simply ends.
 */
package app.mainui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.view.View;

import app.util.AppHelper;

import com.dorberix.w2a.ErrorRedirect;
import com.dorberix.w2a.R;

import java.lang.ref.Reference;

import kotlin.jvm.internal.Intrinsics;

/** 错误页按钮的点击监听：mode 0 用默认浏览器打开官网，其他模式关闭当前任务。 */
public final class ErrorClickListener implements View.OnClickListener {
    public final int mode;
    public final ErrorRedirect redirect;

    public ErrorClickListener(ErrorRedirect redirect, int mode) {
        this.mode = mode;
        this.redirect = redirect;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                ErrorRedirect errorRedirect = this.redirect;
                View view2 = errorRedirect.rootView;
                if (view2 != null) {
                    view2.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                    // `app` must be initialized before this button is usable, or the click throws.
                    if (errorRedirect.app == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("app");
                        throw null;
                    }
                    Reference<Activity> reference = AppHelper.currentActivity;
                    if (reference != null) {
                        Activity activity2 = reference.get();
                        if (activity2 != null) {
                            // The toast is shown before resolution, so it appears even when no app
                            // can open the link.
                            AppHelper.showToast(activity2.getText(R.string.open_with_default_browser).toString());
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://m.mainsite.example"));
                            // Checking resolution first avoids ActivityNotFoundException on a
                            // device with no browser; in that case nothing starts.
                            if (intent.resolveActivity(activity2.getPackageManager()) != null) {
                                activity2.startActivity(intent);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    // A null reference means `currentActivity` was never set, which is treated as
                    // a programming error.
                    Intrinsics.throwUninitializedPropertyAccessException("currentActivity");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("rootView");
                throw null;
            default:
                ErrorRedirect errorRedirect2 = this.redirect;
                View view3 = errorRedirect2.rootView;
                if (view3 != null) {
                    view3.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                    if (errorRedirect2.app != null) {
                        Reference<Activity> reference2 = AppHelper.currentActivity;
                        if (reference2 != null) {
                            Activity activity3 = reference2.get();
                            if (activity3 != null) {
                                // Finishes the activity and removes its task from the recents
                                // list. The process itself keeps running.
                                activity3.finishAndRemoveTask();
                                return;
                            }
                            return;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("currentActivity");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("app");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("rootView");
                throw null;
        }
    }
}
