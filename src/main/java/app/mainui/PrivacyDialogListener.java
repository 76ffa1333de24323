/*
 * Handles the privacy dialog's buttons according to `mode`. Mode 0 stores "agree" under "dialog"
 * in the "privacy" preferences and loads MainActivity's `defaultUrl`. Any other mode finishes the
 * task and exits the process. `JsBridge.resetPrivacy` overwrites the same key with an empty
 * string.
 */
package app.mainui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.util.AppHelper;

import com.dorberix.w2a.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/** 隐私弹窗按钮：mode 0 记录同意并加载默认页，其他模式退出应用。 */
public final class PrivacyDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public PrivacyDialogListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String defaultUrl;
        switch (mode) {
            case 0:
                MainActivity host = activity;
                Context context = AppHelper.appContext;
                if (context == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("appContext");
                    throw null;
                }
                SharedPreferences preferences = context.getSharedPreferences("privacy", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("dialog", "agree");
                // `apply` writes asynchronously, so the page load below starts without waiting for
                // the write.
                editor.apply();
                defaultUrl = host.defaultUrl;
                if (defaultUrl != null) {
                    host.loadPage(defaultUrl);
                    return;
                } else {
                    // `defaultUrl` must be set before the dialog can be answered, or this throws.
                    Intrinsics.throwUninitializedPropertyAccessException("defaultUrl");
                    throw null;
                }
            default:
                MainActivity mainActivity = activity;
                mainActivity.finishAndRemoveTask();
                // Ends the process after finishing the task. The next line runs only if `exit`
                // returns.
                System.exit(0);
                throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
        }
    }
}
