package app.readiness

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.example.webTest.ai.AiReadinessFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.URI
import kotlin.jvm.internal.Ref

class AnalyzeClickListener(
    private val urlInput: EditText,
    private val resultView: TextView,
    private val fragment: AiReadinessFragment,
) : View.OnClickListener {

    override fun onClick(v: View) {
        val input = urlInput.text.toString().trim()

        if (input.isEmpty()) {
            resultView.text = "Enter a valid URL first!"
            return
        }

        val candidate = if (!input.startsWith("http://", ignoreCase = true) &&
            !input.startsWith("https://", ignoreCase = true)
        ) {
            "https://$input"
        } else {
            input
        }

        // A parse exception and a blank or missing host both become an empty string, which the
        // check below rejects like empty input.
        val safeUrl = try {
            val host = URI(candidate).host
            if (host.isNullOrBlank()) "" else candidate
        } catch (e: Throwable) {
            ""
        }

        if (safeUrl.isBlank()) {
            resultView.text = "Enter a valid URL first!"
            return
        }

        resultView.text = "Analyzing $safeUrl ..."

        // Each click creates a new scope, so the launched job is not tied to the fragment's
        // lifecycle.
        CoroutineScope(Dispatchers.IO).launch { readinessReportJob(fragment, Ref.ObjectRef<String>().apply { element = safeUrl }, resultView) }
    }
}
