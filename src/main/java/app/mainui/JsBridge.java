/*
 * Exposes methods to page JavaScript. Most look up the foreground activity through
 * `AppHelper.currentActivity`: they throw if that reference was never set and quietly skip the
 * action when the activity is gone. JavascriptInterface calls arrive on a WebView background
 * thread, so UI work is posted to the decor view, run with `runOnUiThread`, or delegated to
 * `ActivityCallbacks.invoke`. `saveImage` has two paths. On Android 10 and later it inserts a JPEG
 * into MediaStore itself. Earlier versions place the bytes in `MainActivity.pendingBytes` and
 * launch `saveImageLauncher`, leaving the write to whatever handles that launch.
 */
package app.mainui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.JavascriptInterface;

import app.ui.ActivityRestarter;
import app.ui.StatusBarStyleRunnable;
import app.util.AppHelper;

import com.dorberix.w2a.MainActivity;
import com.dorberix.w2a.R;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.util.regex.Pattern;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/** 注入 WebView 的 JS 接口：状态栏样式、退出、触感反馈、分享、保存图片、打开文档等。 */
public final class JsBridge {
    /**
     * Used only by `openDocument`.
     */
    public final ActivityCallbacks host;

    public JsBridge(ActivityCallbacks webViewHost) {
        this.host = webViewHost;
    }

    @JavascriptInterface
    public final void backToHome() {
        Reference<Activity> reference = AppHelper.currentActivity;
        if (reference == null) {
            Intrinsics.throwUninitializedPropertyAccessException("currentActivity");
            throw null;
        }
        Activity currentActivity = reference.get();
        if (currentActivity != null) {
            // With `nonRoot` false, the task moves to the back only when this activity is the task
            // root.
            currentActivity.moveTaskToBack(false);
        }
    }

    @JavascriptInterface
    public final void black() {
        Reference<Activity> reference = AppHelper.currentActivity;
        if (reference == null) {
            Intrinsics.throwUninitializedPropertyAccessException("currentActivity");
            throw null;
        }
        Activity currentActivity = reference.get();
        if (currentActivity != null) {
            Window window = currentActivity.getWindow();
            // Posting to the decor view runs the status-bar change on the UI thread. `black` uses
            // style 0 and `white` uses style 1.
            window.getDecorView().post(new StatusBarStyleRunnable(window, 0));
        }
    }

    @JavascriptInterface
    public final String env() {
        try {
            Reference<Activity> reference = AppHelper.currentActivity;
            if (reference == null) {
                Intrinsics.throwUninitializedPropertyAccessException("currentActivity");
                throw null;
            }
            Activity currentActivity = reference.get();
            JSONObject json = new JSONObject();
            json.put("appName", currentActivity != null ? currentActivity.getString(R.string.app_name) : null);
            json.put("appVersion", "4.0.6");
            json.put("systemVersion", Build.VERSION.SDK_INT);
            String webViewVersionName = "0.0.0.0";
            if (currentActivity != null) {
                PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
                if (webViewPackage != null) {
                    String versionName = webViewPackage.versionName;
                    if (versionName != null) {
                        webViewVersionName = versionName;
                    }
                }
            }
            json.put("systemWebViewVersion", webViewVersionName);
            String result = json.toString();
            return result;
        } catch (Throwable thrown) {
            // Checked exceptions such as JSONException propagate to the caller unchanged; the
            // `throw` keyword only closes the method's flow.
            throw sneakyThrow(thrown);
        }
    }

    @JavascriptInterface
    public final void exitApp() {
        Reference<Activity> reference = AppHelper.currentActivity;
        if (reference == null) {
            Intrinsics.throwUninitializedPropertyAccessException("currentActivity");
            throw null;
        }
        Activity currentActivity = reference.get();
        if (currentActivity != null) {
            currentActivity.finishAndRemoveTask();
        }
        // Ends the process after finishing the task. The next line runs only if `exit` ever
        // returns.
        System.exit(0);
        throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
    }

    @JavascriptInterface
    public final void haptic() {
        AppHelper.performHaptic();
    }

    @JavascriptInterface
    public final void openDocument(String url) {
        // host.invoke moves the work onto the UI thread.
        host.invoke(url);
    }

    @JavascriptInterface
    public final void resetPrivacy() {
        // Throws if `appContext` was never set, before any preference is written.
        Context context = AppHelper.appContext;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appContext");
            throw null;
        }
        SharedPreferences preferences = context.getSharedPreferences("privacy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Overwrites the "dialog" key that `PrivacyDialogListener` sets to "agree". `apply` writes
        // asynchronously, and the restart below does not wait for it.
        editor.putString("dialog", "");
        editor.apply();
        Reference<Activity> reference = AppHelper.currentActivity;
        if (reference == null) {
            Intrinsics.throwUninitializedPropertyAccessException("currentActivity");
            throw null;
        }
        Activity currentActivity = reference.get();
        if (currentActivity != null) {
            // `ActivityRestarter` runs on the UI thread.
            currentActivity.runOnUiThread(new ActivityRestarter(currentActivity, 0));
        }
    }

    @JavascriptInterface
    public final void saveImage(String image, String filename) {
        Bitmap bitmap;
        Activity currentActivity;
        boolean saved = false;
        Reference<Activity> reference = AppHelper.currentActivity;
        MainActivity mainActivity = null;
        if (reference != null) {
            Activity activity = reference.get();
            if (activity != null) {
                Reference<Activity> reference2 = AppHelper.currentActivity;
                if (reference2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("currentActivity");
                    throw null;
                }
                currentActivity = reference2.get();
                if (currentActivity == null) {
                    AppHelper.showToast("图片保存失败");
                    return;
                }
                try {
                    byte[] decoded = Base64.decode(image, Base64.DEFAULT);
                    bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                } catch (Exception e) {
                    e.printStackTrace();
                    bitmap = null;
                }
                if (bitmap == null) {
                    AppHelper.showToast("图片保存失败");
                    return;
                }
                // Greater than P means API 29 or later.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    ContentResolver contentResolver = activity.getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename.concat(".jpg"));
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, so the same
                    // clock reading is divided by 1000 only for the first.
                    contentValues.put(MediaStore.MediaColumns.DATE_ADDED, Long.valueOf(System.currentTimeMillis() / 1000));
                    contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, Long.valueOf(System.currentTimeMillis()));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Places the image under the shared Pictures directory.
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                    }
                    try {
                        // Any exception from insert, open or compress is swallowed and reported by
                        // the failure toast.
                        Uri imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        if (imageUri != null) {
                            OutputStream outputStream = contentResolver.openOutputStream(imageUri);
                            if (outputStream != null) {
                                boolean compressed;
                                try {
                                    compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                } catch (Throwable th) {
                                    CloseableKt.closeFinally(outputStream, th);
                                    throw th;
                                }
                                // `saved` is set only after a clean close, so a close error leaves
                                // it false.
                                CloseableKt.closeFinally(outputStream, null);
                                saved = compressed;
                            }
                        }
                    } catch (Exception unused) {
                    }
                    if (saved) {
                        AppHelper.showToast("图片已保存至您的图库");
                        return;
                    } else {
                        AppHelper.showToast("图片保存失败");
                        return;
                    }
                }

                // On the pre-API-29 path, the image is encoded to memory so the bytes can wait for
                // a destination Uri.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)) {
                    AppHelper.showToast("图片保存失败");
                    return;
                }
                // Only a MainActivity can hold `pendingBytes` and the launcher; any other activity
                // gets the failure toast.
                if (currentActivity instanceof MainActivity) {
                    mainActivity = (MainActivity) currentActivity;
                }
                if (mainActivity != null) {
                    byte[] bytes = byteArrayOutputStream.toByteArray();
                    mainActivity.pendingBytes = bytes;
                    // 替换文件名中不允许的字符
                    Pattern forbiddenCharacters = Pattern.compile("[\\\\/:*?\"<>|]");
                    // For example, "a/b:c" becomes "a_b_c". A name that is blank after
                    // replacement, such as "   ", falls back to a fixed default.
                    String safeName = forbiddenCharacters.matcher(filename).replaceAll("_");
                    if (StringsKt.isBlank(safeName)) {
                        safeName = "星河图片";
                    }
                    // The launcher receives only the suggested file name; the bytes wait in
                    // `pendingBytes`.
                    mainActivity.saveImageLauncher.launch(safeName.concat(".jpg"));
                    return;
                }
                AppHelper.showToast("图片保存失败");
                return;
            } else {
                return;
            }
        }
        Intrinsics.throwUninitializedPropertyAccessException("currentActivity");
        throw null;
    }

    @JavascriptInterface
    public final void share(String content) {
        AppHelper.performHaptic();
        Reference<Activity> reference = AppHelper.currentActivity;
        if (reference == null) {
            Intrinsics.throwUninitializedPropertyAccessException("currentActivity");
            throw null;
        }
        Activity currentActivity = reference.get();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        if (currentActivity != null) {
            currentActivity.startActivity(Intent.createChooser(intent, currentActivity.getText(R.string.app_name)));
        }
    }

    @JavascriptInterface
    public final void toast(String content) {
        AppHelper.showToast(content);
    }

    @JavascriptInterface
    public final void white() {
        Reference<Activity> reference = AppHelper.currentActivity;
        if (reference == null) {
            Intrinsics.throwUninitializedPropertyAccessException("currentActivity");
            throw null;
        }
        Activity currentActivity = reference.get();
        if (currentActivity != null) {
            Window window = currentActivity.getWindow();
            window.getDecorView().post(new StatusBarStyleRunnable(window, 1));
        }
    }

    // 不声明受检异常，原样抛出 JSONException 等异常。
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
