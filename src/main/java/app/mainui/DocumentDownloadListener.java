/*
 * Filters WebView download requests. A URL must parse as an okhttp `HttpUrl`, which accepts http
 * and https only. Its MIME type, once normalized, must be a listed document type or a generic one.
 * Accepted requests go to `MainActivity.downloadDocument`, and every other request shows a
 * snackbar.
 */
package app.mainui;

import android.webkit.DownloadListener;

import app.util.AppHelper;

import com.dorberix.w2a.MainActivity;

import okhttp3.HttpUrl;

/** 链接可解析且 MIME 属于支持的文档类型时交给 MainActivity.downloadDocument，否则提示不支持。 */
public final class DocumentDownloadListener implements DownloadListener {
    public final MainActivity activity;

    public DocumentDownloadListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        HttpUrl parsedUrl;
        if (url != null) {
            try {
                parsedUrl = HttpUrl.get(url);
            } catch (IllegalArgumentException e) {
                parsedUrl = null;
            }
        } else {
            parsedUrl = null;
        }
        // Matching uses the normalized type, for example "Application/PDF; charset=x" becomes
        // "application/pdf" and is accepted, while "image/png" is rejected. The raw `mimeType` is
        // still the value passed on.
        if (parsedUrl != null && (DownloadPolicy.mimeExtensions.containsKey(DownloadPolicy.normalizeMimeType(mimeType)) || DownloadPolicy.genericMimeTypes.contains(DownloadPolicy.normalizeMimeType(mimeType)))) {
            activity.downloadDocument(url, mimeType, contentLength, userAgent);
        } else {
            AppHelper.showSnackbar(14, "暂不支持打开这种文件，请使用 PDF、Word、Excel、PPT 或纯文本格式", null);
        }
    }
}
