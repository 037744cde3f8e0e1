/*
 * Helpers for monitoring code: random ids, URL and domain normalization that returns a fallback
 * string instead of throwing, and readable byte, time and optional-value text.
 */
package com.example.webTest.monitoring.base

import java.net.URI
import java.util.Locale
import java.util.UUID

object MonitoringUtils {

    fun generateMonitoringId(): String = UUID.randomUUID().toString()

    fun normalizeUrl(input: String): String {
        val trimmed = input.trim()
        val withScheme = if (
            trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true)
        ) trimmed else "https://$trimmed"

        return try {
            val uri = URI(withScheme)
            val scheme = uri.scheme ?: "https"
            val host = uri.host ?: return withScheme
            val path = uri.rawPath ?: ""
            val query = uri.rawQuery?.let { "?$it" } ?: ""
            val port = if (uri.port != -1) ":${uri.port}" else ""
            "$scheme://$host$port$path$query"
        } catch (_: Exception) {
            withScheme
        }
    }

    fun normalizeDomain(input: String): String {
        val url = normalizeUrl(input)
        return try {
            URI(url).host?.lowercase(Locale.ROOT)?.removePrefix("www.") ?: ""
        } catch (_: Exception) {
            input.trim()
                .lowercase(Locale.ROOT)
                .removePrefix("https://")
                .removePrefix("http://")
                .removePrefix("www.")
                .removeSuffix("/")
        }
    }

    fun targetUrl(domain: String, pageUrl: String?): String =
        if (pageUrl.isNullOrBlank()) normalizeUrl(domain) else normalizeUrl(pageUrl)

    fun bytesToReadable(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> String.format(Locale.US, "%.2f KB", bytes / 1024.0)
        else -> String.format(Locale.US, "%.2f MB", bytes / (1024.0 * 1024.0))
    }

    fun millisToReadable(ms: Long): String = when {
        ms < 1_000 -> "$ms ms"
        else -> String.format(Locale.US, "%.2f s", ms / 1_000.0)
    }

    fun safeLong(value: String?): Long? = value?.trim()?.toLongOrNull()

    fun displayValue(value: String?): String = value?.takeIf { it.isNotBlank() } ?: "Not available"
}
