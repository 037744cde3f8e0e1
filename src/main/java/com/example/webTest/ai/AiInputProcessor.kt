/*
 * Turns raw AI tab input into a URL, or null.
 */
package com.example.webTest.ai

import java.net.URI

/** Input rules of the AI tabs. */
object AiInputProcessor {
    /** The trimmed input as an http(s) URL (https:// added when it has no scheme), or null without a host. */
    fun normalizeUrl(raw: String): String? {
        val input = raw.trim()
        if (input.isEmpty()) return null
        val url = if (input.startsWith("http://", true) || input.startsWith("https://", true)) input else "https://$input"
        // A URI that fails to parse counts as having no host, so it also yields null.
        val host = runCatching { URI(url).host }.getOrNull()
        return if (host.isNullOrBlank()) null else url
    }
}
