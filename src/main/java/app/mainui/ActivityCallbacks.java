/*
 * Dispatches MainActivity callbacks according to `mode`. As an activity-result callback, mode 0
 * passes file-chooser results to the page's pending `filePathCallback` and prefers a successful
 * camera capture. Any other mode writes the bytes held in `activity.pendingBytes` to the Uri it
 * receives. As a `Function1`, it opens a document URL through `UrlLauncher` on the UI thread. As
 * an insets listener, it resizes the WebView to fit above the keyboard. The shared state lives on
 * MainActivity: `cameraUri`, `cameraFile`, `filePathCallback` and `pendingBytes` are each read and
 * then cleared here, so one result is delivered at most once.
 */
package app.mainui;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import app.util.AppHelper;

import com.dorberix.w2a.MainActivity;

import java.io.File;
import java.io.OutputStream;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/** MainActivity 的回调：mode 0 处理文件选择结果，其他模式把待保存的图片写入所选 Uri；另负责打开文档和按键盘高度调整 WebView。 */
public final class ActivityCallbacks implements ActivityResultCallback, OnApplyWindowInsetsListener, Function1 {
    /**
     * Selects the `onActivityResult` branch only; `invoke` and `onApplyWindowInsets` behave the
     * same in every mode.
     */
    public final int mode;
    public final MainActivity activity;
    public ActivityCallbacks(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {
        switch (this.mode) {
            case 0: {
                activityResult((ActivityResult) result);
                return;
            }
            default: {
                // In non-zero mode the result is cast to a Uri and may be null.
                Uri uri = (Uri) result;
                byte[] pendingBytes = activity.pendingBytes;
                // The bytes are taken and cleared before the Uri is checked, so after a null Uri
                // the same bytes are not written by a later result.
                activity.pendingBytes = null;
                // With a null Uri or no pending bytes, the method returns without any toast.
                if (uri != null && pendingBytes != null) {
                    OutputStream outputStream = null;
                    try {
                        // A failure to open the Uri is swallowed; the null stream then leads to
                        // the failure toast below.
                        outputStream = activity.getContentResolver().openOutputStream(uri);
                    } catch (Exception unused) {
                    }
                    if (outputStream != null) {
                        try {
                            try {
                                outputStream.write(pendingBytes);
                            } catch (Throwable th) {
                                // The stream is closed with any close error attached to the write
                                // error, then the error is rethrown; the outer catch turns it into
                                // the failure toast.
                                CloseableKt.closeFinally(outputStream, th);
                                throw th;
                            }
                            // The success toast comes only after a clean close. An exception from
                            // close also lands in the catch and gives the failure toast.
                            CloseableKt.closeFinally(outputStream, null);
                            AppHelper.showToast("图片已保存");
                            return;
                        } catch (Exception unused2) {
                        }
                    }
                    AppHelper.showToast("图片保存失败");
                    return;
                }
                return;
            }
        }
    }

    /**
     * Builds the Uri array for the pending file callback. For example, `cameraUri` is set, the
     * result is RESULT_OK and the file holds 2048 bytes, so the array is `[cameraUri]`. Otherwise
     * `parseResult` decodes the chooser's result intent, which may yield null.
     */
    private final void activityResult(ActivityResult result) {
        Uri[] uris;
        MainActivity mainActivity = activity;
        Uri fileUri = mainActivity.cameraUri;
        File file = mainActivity.cameraFile;
        // 只有拍照成功且文件非空时才返回拍摄的 Uri
        if (fileUri == null || result.getResultCode() != Activity.RESULT_OK || file == null || file.length() <= 0) {
            fileUri = null;
        }
        if (fileUri != null) {
            uris = new Uri[]{fileUri};
        } else {
            uris = WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData());
        }

        // A camera file that was not used as the result (failed, cancelled or empty) is deleted.
        if (fileUri == null && file != null) {
            file.delete();
        }
        // The camera fields are cleared on every path, so the next chooser starts with no stale
        // capture.
        mainActivity.cameraFile = null;
        mainActivity.cameraUri = null;
        // The callback receives the array exactly once and is then dropped, so a later chooser can
        // register its own callback.
        ValueCallback callback = mainActivity.filePathCallback;
        if (callback != null) {
            callback.onReceiveValue(uris);
        }
        mainActivity.filePathCallback = null;
    }

    @Override
    public Object invoke(Object documentUrl) {
        String url = (String) documentUrl;
        MainActivity mainActivity = activity;
        mainActivity.runOnUiThread(new UrlLauncher(mainActivity, url));
        return Unit.INSTANCE;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // 键盘（IME）底部高度
        int imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        View rootView = activity.rootView;
        int height;
        if (rootView != null) {
            height = rootView.getHeight() - imeBottom;
            if (height > 0) {
                View webView = activity.webView;
                if (webView == null) {
                    // Throws if `webView` was never initialized; `throw null` is never reached.
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                layoutParams.height = height;
                View webView2 = activity.webView;
                if (webView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                webView2.setLayoutParams(layoutParams);
            }
        } else {
            // `rootView` must be initialized before insets arrive, or this throws.
            Intrinsics.throwUninitializedPropertyAccessException("rootView");
            throw null;
        }
        return WindowInsetsCompat.CONSUMED;
    }
}
