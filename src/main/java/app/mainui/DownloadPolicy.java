package app.mainui;

import f2.a0_2;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

/** 文档下载策略：哪些 Host 信任、文件大小上限，以及用于判定的各种常量。 */
public abstract class DownloadPolicy {
    // 泛用的 MIME 值（空值或二进制流），同样当作可接受的文档类型。
    public static final Set<String> genericMimeTypes = n0.d_2.e0(new String[]{"", "application/octet-stream", "binary/octet-stream"});

    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes. A size exactly equal to this still passes.
     */
    private static final long maxDocumentSize = 50L * 1024L * 1024L;
    public static final LinkedHashMap<String, String> mimeExtensions;

    static {
        n2.a_2[] entries = {
                new n2.a_2("application/pdf", "pdf"),
                new n2.a_2("text/plain", "txt"),
                new n2.a_2("application/msword", "doc"),
                new n2.a_2("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx"),
                new n2.a_2("application/vnd.ms-excel", "xls"),
                new n2.a_2("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx"),
                new n2.a_2("application/vnd.ms-powerpoint", "ppt"),
                new n2.a_2("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx")
        };
        LinkedHashMap<String, String> map = new LinkedHashMap<>(o2.r_2.k0(8));
        // The bound 8 must equal entries.length. An extra pair would be skipped, and removing one
        // would throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 8; i++) {
            n2.a_2 entry = entries[i];
            // Keys must stay lowercase with no parameters, because lookups use the output of
            // normalizeMimeType. LinkedHashMap keeps the listed order.
            map.put((String) entry.g_2, (String) entry.h);
        }
        mimeExtensions = map;
    }

    // 允许的官网域名（含其子域名）。
    public static final Set<String> allowedHosts = n0.d_2.e0(new String[]{"mainsite.example", "partnersite.example"});

    /**
     * Returns the matching allowedHosts entry rather than host itself, so callers compare sites by
     * entry. Null means no entry matched.
     */
    public static String matchAllowedHost(String host) {
        for (String str : allowedHosts) {
            if (Intrinsics.areEqual(host, str) || h3.o_2.g0(host, "." + str)) {
                return str;
            }
        }
        return null;
    }

    public static String normalizeMimeType(String mimeType) {
        String lowerCase;
        if (mimeType != null) {
            int p0 = h3.h.p0(mimeType, ';', 0, 6);
            if (p0 != -1) {
                mimeType = mimeType.substring(0, p0);
            }
            String obj = h3.h.A0(mimeType).toString();
            if (obj != null) {
                // Locale.ROOT keeps the lowercasing independent of the device locale.
                lowerCase = obj.toLowerCase(Locale.ROOT);
            } else {
                lowerCase = null;
            }
        } else {
            lowerCase = null;
        }
        // A null input gives "", which genericMimeTypes accepts.
        return lowerCase == null ? "" : lowerCase;
    }

    /**
     * True only when both URLs parse, both pass the "https" check, and both hosts map to the same
     * allowedHosts entry. A null otherUrl or a parse failure (IllegalArgumentException) gives
     * false.
     */
    public static boolean isSameHttpsHost(String url, String otherUrl) {
        o3.n_2 parsed;
        o3.n_2 otherParsed;
        String matchAllowedHost;
        try {
            a0_2 builder = new a0_2(1);
            builder.e(null, url);
            parsed = builder.b();
        } catch (IllegalArgumentException e) {
            parsed = null;
        }
        if (parsed != null && otherUrl != null) {
            try {
                a0_2 otherBuilder = new a0_2(1);
                otherBuilder.e(null, otherUrl);
                otherParsed = otherBuilder.b();
            } catch (IllegalArgumentException e2) {
                otherParsed = null;
            }
            if (otherParsed != null && Intrinsics.areEqual(parsed.a, "https") && Intrinsics.areEqual(otherParsed.a, "https") && (matchAllowedHost = matchAllowedHost(parsed.d)) != null) {
                String matchAllowedHost2 = matchAllowedHost(otherParsed.d);
                if (matchAllowedHost2 == null) {
                    return false;
                }
                return matchAllowedHost.equals(matchAllowedHost2);
            }
            return false;
        }
        return false;
    }

    public static boolean isWithinSizeLimit(long size) {
        // Negative sizes always pass.
        return size < 0 || size <= maxDocumentSize;
    }
}
