/*
 * Downloads one document over HTTP as a coroutine body and returns the DownloadedDocument that
 * DownloadClient.saveDocument builds from the response stream. The five inputs are fixed at
 * construction. create copies them into a fresh instance for each continuation, and invoke runs
 * that instance straight away. invokeSuspend builds a GET request, runs it synchronously on the
 * client's OkHttpClient and keeps the call in downloadClient.activeCall while it runs. Each
 * refused case (host check, redirect, error status, unsupported type, size) throws
 * DownloadException with a message for the user. Other failures are rethrown unchanged.
 */
package app.mainui;

import kotlinx.coroutines.CoroutineScope;

import okhttp3.Call;

import kotlin.jvm.internal.Intrinsics;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.MediaType;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlin.io.CloseableKt;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import okhttp3.Request;

import kotlin.text.StringsKt;

import okhttp3.HttpUrl;

import kotlin.ResultKt;

public final class DocumentFetcher extends SuspendLambda implements Function2<Object, Object, Object> {
    public final DownloadClient downloader;
    public final String referer;
    public final String documentUrl;
    public final String cookie;
    public final String userAgent;

    /**
     * super(2, ...) sets an arity of two, matching Function2's receiver and continuation
     * arguments.
     */
    public DocumentFetcher(DownloadClient downloader, String referer, String documentUrl, String cookie, String userAgent, Continuation continuation) {
        super(2, continuation);
        this.downloader = downloader;
        this.referer = referer;
        this.documentUrl = documentUrl;
        this.cookie = cookie;
        this.userAgent = userAgent;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new DocumentFetcher(this.downloader, this.referer, this.documentUrl, this.cookie, this.userAgent, continuation);
    }

    @Override
    public final Object invoke(Object receiver, Object continuation) {
        // The receiver is cast to CoroutineScope, but create ignores it; only the continuation
        // reaches the new instance.
        return ((DocumentFetcher) create((CoroutineScope) receiver, (Continuation) continuation)).invokeSuspend(CoroutineSingletons.COROUTINE_SUSPENDED);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            // A resumed value that carries a failure is thrown here, before any request is built.
            ResultKt.throwOnFailure(result);
            DownloadClient downloadClient = this.downloader;
            String referer = this.referer;
            String documentUrl = this.documentUrl;
            String cookie = this.cookie;
            String userAgent = this.userAgent;
            Intrinsics.checkNotNullParameter(documentUrl, "documentUrl");
            // The host check runs on documentUrl as given, before the scheme rewrite below and
            // before any network access.
            if (!DownloadPolicy.isSameHttpsHost(referer, documentUrl)) {
                throw new DownloadException("文档地址不安全，已停止打开");
            }
            Request.Builder requestBuilder = new Request.Builder();
            // Map WebSocket schemes to their HTTP equivalents
            if (StringsKt.startsWith(documentUrl, "ws:", true)) {
                documentUrl = "http:".concat(documentUrl.substring(3));
            } else if (StringsKt.startsWith(documentUrl, "wss:", true)) {
                documentUrl = "https:".concat(documentUrl.substring(4));
            }
            // HttpUrl.get throws IllegalArgumentException for an address it cannot parse, and the
            // outer catch passes it on unchanged.
            requestBuilder.url(HttpUrl.get(documentUrl));
            // Cookie and User-Agent are sent only when non-null and not blank, so a
            // whitespace-only value adds no header; Referer is always set.
            if (cookie != null && !StringsKt.isBlank(cookie)) {
                requestBuilder.header("Cookie", cookie);
            }
            if (userAgent != null && !StringsKt.isBlank(userAgent)) {
                requestBuilder.header("User-Agent", userAgent);
            }
            requestBuilder.header("Referer", referer);
            requestBuilder.get();
            Request request = requestBuilder.build();
            OkHttpClient client = downloadClient.client;
            Call call = client.newCall(request);
            // activeCall is set before execute blocks, so it refers to this call for the whole
            // request.
            downloadClient.activeCall = call;
            try {
                Response response = call.execute();
                DownloadedDocument document;
                try {
                    String mimeType;
                    // A response that followed a redirect is refused, so only an address that
                    // passed isSameHttpsHost is ever saved.
                    if (response.priorResponse() != null) {
                        throw new DownloadException("文档地址发生跳转，已停止打开");
                    }
                    if (!response.isSuccessful()) {
                        // Any non-2xx status is refused, and the message embeds the code, for
                        // example 404.
                        throw new DownloadException("文档下载失败（" + response.code() + "）");
                    }
                    String header = response.header("Content-Type");
                    // Fall back to the body's media type when the header is missing
                    if (header == null) {
                        MediaType contentType = response.body().contentType();
                        header = contentType != null ? contentType.toString() : null;
                    }
                    mimeType = DownloadPolicy.normalizeMimeType(header);
                    // mimeType is the normalized header, and the extension map is looked up with
                    // that value normalized once more; a type with no entry is refused.
                    String extension = DownloadPolicy.mimeExtensions.get(DownloadPolicy.normalizeMimeType(mimeType));
                    if (extension == null) {
                        throw new DownloadException("服务器返回的文件格式不受支持");
                    }
                    // The declared content length is checked before any of the body is read.
                    if (!DownloadPolicy.isWithinSizeLimit(response.body().contentLength())) {
                        throw new DownloadException("文件超过 50 MB，无法在 App 内打开");
                    }
                    // The body stream is read by saveDocument while the response is still open;
                    // the response is closed only after it returns.
                    document = downloadClient.saveDocument(response.body().byteStream(), mimeType, extension);
                } catch (Throwable th) {
                    // On any failure, closeFinally closes the response and keeps th as the primary
                    // exception if close also fails; th is then rethrown.
                    CloseableKt.closeFinally(response, th);
                    throw th;
                }
                response.close();
                return document;
            } finally {
                // Runs on success and failure alike, and clears activeCall only if it still holds
                // this call, so a call stored there later is left in place.
                if (downloadClient.activeCall == call) {
                    downloadClient.activeCall = null;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing at run time and the throwable propagates as it is;
        // the RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
