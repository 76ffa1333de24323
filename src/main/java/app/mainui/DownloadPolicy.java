/*
 * Holds static rules for document downloads: a MIME-to-extension table, a set of generic MIME
 * values, a host allowlist matched by exact name or subdomain, a same-site https check built on
 * that match, and a size limit. The tables are filled at class load and the methods only read
 * them, so they are pure lookups.
 */
package app.mainui;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

import okhttp3.HttpUrl;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

/** 文档下载策略：哪些 Host 信任、文件大小上限，以及用于判定的各种常量。 */
public abstract class DownloadPolicy {
    // 泛用的 MIME 值（空值或二进制流），同样当作可接受的文档类型。
    public static final Set<String> genericMimeTypes = SetsKt.setOf(new String[]{"", "application/octet-stream", "binary/octet-stream"});

    /**
     * 50 MiB, which is 52,428,800 bytes.
     */
    private static final long maxDocumentSize = 50L * 1024L * 1024L;
    /**
     * Keys are lowercase and are compared against `normalizeMimeType` output; LinkedHashMap keeps
     * the listed order.
     */
    public static final LinkedHashMap<String, String> mimeExtensions;

    static {
        Pair[] entries = {
                new Pair("application/pdf", "pdf"),
                new Pair("text/plain", "txt"),
                new Pair("application/msword", "doc"),
                new Pair("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx"),
                new Pair("application/vnd.ms-excel", "xls"),
                new Pair("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx"),
                new Pair("application/vnd.ms-powerpoint", "ppt"),
                new Pair("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx")
        };
        LinkedHashMap<String, String> map = new LinkedHashMap<>(MapsKt.mapCapacity(entries.length));
        // The bound follows entries.length: an extra pair is not skipped, and removing one
        // cannot throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < entries.length; i++) {
            Pair entry = entries[i];
            map.put((String) entry.getFirst(), (String) entry.getSecond());
        }
        mimeExtensions = map;
    }

    // 允许的官网域名（含其子域名）。
    public static final Set<String> allowedHosts = SetsKt.setOf(new String[]{"mainsite.example", "partnersite.example"});

    /**
     * Returns the allowlist entry, not the host passed in. For example, "docs.mainsite.example"
     * returns "mainsite.example", while "xmainsite.example" returns null because a suffix match
     * needs the leading dot. Returns null when nothing matches.
     */
    public static String matchAllowedHost(String host) {
        for (String allowedHost : allowedHosts) {
            if (Intrinsics.areEqual(host, allowedHost) || StringsKt.endsWith(host, "." + allowedHost, false)) {
                return allowedHost;
            }
        }
        return null;
    }

    /**
     * Drops parameters after ';', trims, and lowercases with Locale.ROOT. For example, "
     * Text/Plain ; charset=UTF-8" becomes "text/plain". A null input returns "", which
     * `genericMimeTypes` accepts.
     */
    public static String normalizeMimeType(String mimeType) {
        String lowerCase;
        if (mimeType != null) {
            int semicolon = StringsKt.indexOf(mimeType, ';', 0, false);
            if (semicolon != -1) {
                mimeType = mimeType.substring(0, semicolon);
            }
            String trimmed = StringsKt.trim(mimeType).toString();
            if (trimmed != null) {
                lowerCase = trimmed.toLowerCase(Locale.ROOT);
            } else {
                lowerCase = null;
            }
        } else {
            lowerCase = null;
        }
        return lowerCase == null ? "" : lowerCase;
    }

    public static boolean isSameHttpsHost(String url, String otherUrl) {
        HttpUrl parsed;
        HttpUrl otherParsed;
        String matchedHost;
        try {
            parsed = HttpUrl.get(url);
        } catch (IllegalArgumentException e) {
            parsed = null;
        }
        if (parsed != null && otherUrl != null) {
            try {
                otherParsed = HttpUrl.get(otherUrl);
            } catch (IllegalArgumentException e2) {
                otherParsed = null;
            }
            if (otherParsed != null && Intrinsics.areEqual(parsed.scheme(), "https") && Intrinsics.areEqual(otherParsed.scheme(), "https") && (matchedHost = matchAllowedHost(parsed.host())) != null) {
                String otherMatchedHost = matchAllowedHost(otherParsed.host());
                if (otherMatchedHost == null) {
                    return false;
                }
                return matchedHost.equals(otherMatchedHost);
            }
            return false;
        }
        return false;
    }

    public static boolean isWithinSizeLimit(long size) {
        // A negative size such as -1 passes; exactly 52,428,800 passes, and one byte more fails.
        return size < 0 || size <= maxDocumentSize;
    }
}
