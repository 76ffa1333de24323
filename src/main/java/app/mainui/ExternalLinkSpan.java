/*
 * Clickable text span that opens its URL in another app with an ACTION_VIEW intent. It shows a
 * snackbar when no app can handle the intent and ignores taps while clickable is false.
 */
package app.mainui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import com.dorberix.w2a.MainActivity;

import app.util.AppHelper;

public final class ExternalLinkSpan extends ClickableSpan {
    public final MainActivity activity;
    public final String url;
    public boolean clickable = true;

    public ExternalLinkSpan(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(View widget) {
        Intrinsics.checkNotNullParameter(widget, "widget");
        // Ignore repeated taps until the delayed reset runs
        if (this.clickable) {
            this.clickable = false;
            MainActivity activity = this.activity;
            String url = this.url;
            int zero = MainActivity.zero;
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                AppHelper.showSnackbar(14, "未找到可用的浏览器，请安装浏览器后重试", null);
            }
            // The delayed runnable is posted 500 ms after every accepted tap, whether or not an
            // app was found.
            widget.postDelayed(new SpanResetRunnable(this), 500L);
        }
    }

    @Override
    public final void updateDrawState(TextPaint textPaint) {
        // ClickableSpan's default styling is replaced without calling super, so only the underline
        // is applied and no link colour is set.
        Intrinsics.checkNotNullParameter(textPaint, "ds");
        textPaint.setUnderlineText(true);
    }
}
