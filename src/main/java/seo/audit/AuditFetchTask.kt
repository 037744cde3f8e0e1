/*
 * Turns one engine audit into a success or error outcome.
 */
package seo.audit

import com.example.webTest.traffic.TrafficCrawlerFragment
import kotlinx.coroutines.CancellationException

/** One audit of [url] by the screen's engine, as an [AuditOutcome]; cancellation is passed on. */
class AuditFetchTask(private val fragment: TrafficCrawlerFragment, private val url: String) {
    suspend fun invoke(): AuditOutcome = try {
        AuditSuccess(fragment.auditEngine.audit(url))
    } catch (e: CancellationException) {
        // Rethrown before the general catch, so a cancelled coroutine stops instead of showing an
        // error.
        throw e
    } catch (e: Exception) {
        AuditError("Error: ${e.message ?: "Unknown error"}")
    }
}
