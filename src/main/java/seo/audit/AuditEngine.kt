/*
 * Normalises the input and calls the package's audit(client, url) on the IO dispatcher.
 */
package seo.audit

import app.synotra.ConfigDefaults
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Runs [audit] for the traffic screen off the main thread, with a client that does not follow
 * redirects (ConfigDefaults 14), so that the redirect chain and the 3xx link checks are seen.
 * A bare domain gets https://.
 */
class AuditEngine {
    /**
     * The client is built on the first audit and reused for the engine's lifetime.
     */
    private val client by lazy { ConfigDefaults(14).invoke() as OkHttpClient }

    suspend fun audit(input: String): AuditResult = withContext(Dispatchers.IO) {
        val url = input.trim().let {
            if (it.startsWith("http://", true) || it.startsWith("https://", true)) it else "https://$it"
        }
        audit(client, url)
    }
}
