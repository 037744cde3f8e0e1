package app.readiness

import com.example.webTest.ai.AiSchemaFragment
import kotlin.jvm.internal.Ref

internal suspend fun kotlinx.coroutines.CoroutineScope.schemaFetchTask(
    fragment: AiSchemaFragment,
    url: Ref.ObjectRef<String>
): String {
    // Every failure becomes an error string, so callers always get text and never an exception.
    val raw = runCatching { fragment.analyzeUrl(url.element) }
        .getOrElse { "❌ Error: ${it.localizedMessage ?: "Unknown error"}" }
    return raw
}
