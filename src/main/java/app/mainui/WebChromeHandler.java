/*
 * Connects the activity's WebView to three browser-side features and keeps all state in fields of
 * MainActivity. Console errors that mention an uncaught syntax error are reported through
 * MainActivity.reportVersionError. onShowCustomView takes full-screen custom views one at a time.
 * It records the callback, the requested orientation and the web view visibility, hides the web
 * view and loading screen, and places the view in a black container over the content;
 * onHideCustomView hands teardown to exitCustomView. onShowFileChooser stores the page's
 * filePathCallback, builds a document picker with an optional camera capture and launches it
 * through activity.fileLauncher, after first answering any earlier callback with null.
 */
package app.mainui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import kotlinx.coroutines.Job;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

import com.dorberix.w2a.MainActivity;
import com.dorberix.w2a.R;

import app.util.AppHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import kotlin.NoWhenBranchMatchedException;

import androidx.activity.result.ActivityResultLauncher;

import androidx.core.view.WindowInsetsControllerCompat;

import kotlin.text.StringsKt;

import androidx.core.view.ViewCompat;

public final class WebChromeHandler extends WebChromeClient {
    public final MainActivity activity;

    public WebChromeHandler(MainActivity activity) {
        this.activity = activity;
    }

    // Reports JavaScript syntax errors logged by the page
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Only ERROR-level messages whose text contains "Uncaught SyntaxError" (case-sensitive)
        // are reported; every message still goes to the superclass, and its result is returned.
        if (consoleMessage != null) {
            ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
            if (level == ConsoleMessage.MessageLevel.ERROR) {
                String text = consoleMessage.message();
                Intrinsics.checkNotNullExpressionValue(text, "message(...)");
                if (StringsKt.contains(text, "Uncaught SyntaxError", false)) {
                    MainActivity activity = this.activity;
                    MainActivity.reportVersionError(activity, activity.getText(R.string.webview_error_javascript_syntax).toString());
                }
            }
        }
        return super.onConsoleMessage(consoleMessage);
    }

    public void onHideCustomView() {
        int i = MainActivity.zero;
        this.activity.exitCustomView();
    }

    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
        // Nothing is shown without both a view and a callback, but a callback that did arrive is
        // still answered with onCustomViewHidden.
        if (view == null || customViewCallback == null) {
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                return;
            }
            return;
        }
        MainActivity mainActivity = this.activity;
        // Only one custom view can show at a time: while one is showing, a new request is
        // dismissed at once and the current view stays.
        if (mainActivity.customView != null) {
            customViewCallback.onCustomViewHidden();
            return;
        }
        mainActivity.customView = view;
        mainActivity.customViewCallback = customViewCallback;
        // The requested orientation and the web view visibility are recorded here because the code
        // below overwrites both.
        mainActivity.originalOrientation = mainActivity.getRequestedOrientation();
        View webView = mainActivity.webView;
        if (webView == null) {
            // throwUninitializedPropertyAccessException always throws, so the null assignment
            // after it never runs; webView must be initialised before a custom view is shown.
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            webView = null;
        }
        mainActivity.savedVisibility = webView.getVisibility();
        // A pending status bar job is cancelled and the loading screen is hidden so neither shows
        // through.
        Job job = mainActivity.statusBarJob;
        if (job != null) {
            job.cancel(null);
        }
        View loadingScreen = mainActivity.loadingScreen;
        if (loadingScreen == null) {
            Intrinsics.throwUninitializedPropertyAccessException("loadingScreen");
            loadingScreen = null;
        }
        loadingScreen.setVisibility(View.GONE);
        View hiddenWebView = mainActivity.webView;
        if (hiddenWebView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            hiddenWebView = null;
        }
        hiddenWebView.setVisibility(View.GONE);
        // Opaque black, 0xFF000000.
        view.setBackgroundColor(Color.BLACK);
        // loadStage is fixed to LOAD_CONTENT, so the first branch is the one that runs.
        LoadStage loadStage = LoadStage.LOAD_CONTENT;
        switch (loadStage) {
            case LOAD_CONTENT:
                MainActivity activity = this.activity;
                // Show the custom view full screen in a black container over the content
                ViewGroup content = activity.findViewById(android.R.id.content);
                FrameLayout container = new FrameLayout(activity);
                container.setBackgroundColor(Color.BLACK);
                // Because the container is clickable and focusable, it takes touches and focus
                // itself, and they do not reach the views underneath.
                container.setClickable(true);
                container.setFocusable(true);
                activity.customViewContainer = container;
                container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // The view fills the container and the container fills android.R.id.content;
                // addView appends it after the existing children, so it is drawn over them.
                content.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // SCREEN_ORIENTATION_SENSOR lets the device rotate freely while in
                // full screen.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                WindowInsetsControllerCompat controller = activity.windowInsetsController;
                if (controller == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("windowInsetsController");
                    throw null;
                }
                // System bars hidden below can be brought back briefly with a swipe and then hide
                // again.
                controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                WindowInsetsControllerCompat controller2 = activity.windowInsetsController;
                if (controller2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("windowInsetsController");
                    throw null;
                }
                controller2.hide(519);
                ViewCompat.requestApplyInsets(container);
                // The focus work is posted, so it runs on a later pass of the main thread, after
                // the container has been added and insets requested.
                container.post(new CustomViewFocusRunnable(activity, container, view));
                return;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        Collection mimeTypes;
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(filePathCallback, "filePathCallback");
        Intrinsics.checkNotNullParameter(fileChooserParams, "fileChooserParams");
        MainActivity activity = this.activity;
        ValueCallback previousCallback = activity.filePathCallback;
        // A request still pending from an earlier chooser is answered with null before the new
        // callback replaces it.
        if (previousCallback != null) {
            previousCallback.onReceiveValue(null);
        }
        activity.filePathCallback = filePathCallback;
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        Intrinsics.checkNotNullExpressionValue(acceptTypes, "getAcceptTypes(...)");
        ArrayList nonEmptyTypes = new ArrayList();
        for (String type : acceptTypes) {
            Intrinsics.checkNotNull(type);
            if (type.length() > 0) {
                nonEmptyTypes.add(type);
            }
        }
        Collection distinctTypes = CollectionsKt.distinct(new LinkedHashSet(nonEmptyTypes));
        // MODE_OPEN_MULTIPLE lets the page take several files.
        boolean allowMultiple = fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        if (!distinctTypes.isEmpty()) {
            mimeTypes = distinctTypes;
        } else {
            mimeTypes = CollectionsKt.listOf("*/*");
        }
        String[] types = (String[]) mimeTypes.toArray(new String[0]);

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(types.length == 1 ? types[0] : "*/*");
        if (types.length > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        Intent chooser = Intent.createChooser(intent, "选择图片");
        int length = types.length;
        // Offer a camera capture alongside the picker when images are accepted
        for (int i = 0; i < length; i++) {
            String type = types[i];
            if (Intrinsics.areEqual(type, "*/*") || StringsKt.startsWith(type, "image/", false)) {
                File photoFile;
                try {
                    // The temporary file is created in the cache directory; an IOException is
                    // rethrown unchecked and leaves the method before anything is launched.
                    photoFile = File.createTempFile("webview-camera-", ".jpg", activity.getCacheDir());
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
                // The FileProvider content URI for the file is set as both the camera's
                // EXTRA_OUTPUT and the intent's clip data.
                Uri photoUri = FileProvider.getUriForFile(activity, "com.dorberix.w2a.fileprovider", photoFile);
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                cameraIntent.setClipData(ClipData.newRawUri("camera-output", photoUri));
                cameraIntent.addFlags(3);
                // cameraFile and cameraUri are recorded only when some app can handle the capture;
                // otherwise the temporary file is deleted and the chooser stays a plain picker.
                if (cameraIntent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.cameraFile = photoFile;
                    activity.cameraUri = photoUri;
                    Intent cameraChooser = chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) new Intent[]{cameraIntent});
                    Intrinsics.checkNotNull(cameraChooser);
                    chooser = cameraChooser;
                } else {
                    photoFile.delete();
                }
                break;
            }
        }
        try {
            ActivityResultLauncher resultLauncher = activity.fileLauncher;
            Intrinsics.checkNotNull(chooser);
            // true is returned on success and on failure alike, so the WebView treats the request
            // as handled in both cases.
            resultLauncher.launch(chooser);
            return true;
        } catch (ActivityNotFoundException e) {
            // With no app to launch, the temporary camera file is deleted, the camera fields are
            // cleared and the page's callback is answered with null, and then a snackbar is shown.
            File file = activity.cameraFile;
            if (file != null) {
                file.delete();
            }
            activity.cameraFile = null;
            activity.cameraUri = null;
            ValueCallback pendingCallback = activity.filePathCallback;
            if (pendingCallback != null) {
                pendingCallback.onReceiveValue(null);
            }
            activity.filePathCallback = null;
            AppHelper.showSnackbar(14, "未找到可用的相机或图片应用", null);
            return true;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast a no-op, so the checked exception propagates undeclared; callers
        // write throw sneakyThrow(e) to satisfy the compiler's flow checks.
        throw (T) thrown;
    }
}
