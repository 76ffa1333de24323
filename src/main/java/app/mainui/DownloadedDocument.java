/*
 * Holds a downloaded file together with its MIME string, with equality based on both fields.
 */
package app.mainui;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

/** 已下载的文档：本地文件及其 MIME 类型。 */
public final class DownloadedDocument {
    public final File file;
    public final String mime;

    public DownloadedDocument(File file, String mime) {
        this.file = file;
        this.mime = mime;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DownloadedDocument)) {
            return false;
        }
        DownloadedDocument downloadedDocument = (DownloadedDocument) obj;
        if (!Intrinsics.areEqual(this.file, downloadedDocument.file) || !Intrinsics.areEqual(this.mime, downloadedDocument.mime)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Follows the `31 * a + b` pattern and agrees with `equals`. Both fields must be non-null
        // here, or `hashCode` throws.
        return this.mime.hashCode() + (this.file.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "DownloadedDocument(file=" + this.file + ", mime=" + this.mime + ")";
    }
}
