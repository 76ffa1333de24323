/*
 * Pins down DownloadPolicy's pure checks without Android: host matching, MIME normalizing and the
 * size cap.
 */
package app.mainui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

// The rules each document download rests on.
class DownloadPolicyTest {
    @Test
    fun sameSiteMeansHttpsAndOneAllowedEntry() {
        // Ports and subdomain depth don't matter, only that both hosts share one allowed entry.
        assertTrue(DownloadPolicy.isSameHttpsHost("https://m.mainsite.example/a", "https://files.mainsite.example:8443/b.pdf"))
        assertTrue(DownloadPolicy.isSameHttpsHost("https://mainsite.example/", "https://cdn.mainsite.example/b.pdf"))
        assertFalse(DownloadPolicy.isSameHttpsHost("https://m.mainsite.example/", "https://partnersite.example/b.pdf"))
        // Plain http is refused even on the same host.
        assertFalse(DownloadPolicy.isSameHttpsHost("https://m.mainsite.example/", "http://m.mainsite.example/b.pdf"))
        assertFalse(DownloadPolicy.isSameHttpsHost("https://m.mainsite.example/", "https://evilmainsite.example/b.pdf"))
        // Equal hosts aren't enough: both URLs must fall under an allowed entry, and other.example
        // isn't one.
        assertFalse(DownloadPolicy.isSameHttpsHost("https://other.example/", "https://other.example/b.pdf"))
        assertFalse(DownloadPolicy.isSameHttpsHost("https://m.mainsite.example/", "not a url"))
        assertFalse(DownloadPolicy.isSameHttpsHost("https://m.mainsite.example/", null))
    }

    @Test
    fun mimeTypesAreComparedWithoutParametersOrCase() {
        // The value is trimmed, lowercased and cut at the first ";", so parameters such as charset
        // drop out; null gives an empty string.
        assertEquals("application/pdf", DownloadPolicy.normalizeMimeType(" Application/PDF ; charset=binary"))
        assertEquals("", DownloadPolicy.normalizeMimeType(null))
        assertEquals("docx", DownloadPolicy.mimeExtensions[DownloadPolicy.normalizeMimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.document")])
    }

    @Test
    fun sizeLimitIsFiftyMegabytesInclusive() {
        // 52,428,800 bytes is allowed and one byte more isn't; -1, an unknown length, passes.
        assertTrue(DownloadPolicy.isWithinSizeLimit(50L * 1024 * 1024))
        assertFalse(DownloadPolicy.isWithinSizeLimit(50L * 1024 * 1024 + 1))
        assertTrue(DownloadPolicy.isWithinSizeLimit(-1))
    }
}
