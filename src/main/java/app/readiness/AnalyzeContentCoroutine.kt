/*
 * Runs AiContentFragment.analyzeContent for the URL and returns any thrown error as an error
 * message string instead of rethrowing it.
 */
package app.readiness

import com.example.webTest.ai.AiContentFragment

suspend fun analyzeContentCoroutine(fragment: AiContentFragment, url: String): String =
    try {
        AiContentFragment.analyzeContent(fragment, url)
    } catch (t: Throwable) {
        "❌ Error: ${t.localizedMessage ?: "Unknown error"}"
    }
