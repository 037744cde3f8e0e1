package app.readiness

import com.example.webTest.ai.AiSchemaFragment
import kotlin.jvm.internal.Ref

internal suspend fun kotlinx.coroutines.CoroutineScope.schemaFetchTask(
    fragment: AiSchemaFragment,
    url: Ref.ObjectRef<String>
): String {
    // Every failure becomes an error string; only a cancellation goes on to the caller.
    val raw = runCatching { fragment.analyzeUrl(url.element) }
        .getOrElse { if (it is kotlinx.coroutines.CancellationException) throw it else "❌ Error: ${it.localizedMessage ?: "Unknown error"}" }
    return raw
}
