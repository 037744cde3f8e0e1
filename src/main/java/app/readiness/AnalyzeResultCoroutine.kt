package app.readiness

import com.example.webTest.ai.AiContentFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun analyzeResultCoroutine(fragment: AiContentFragment, url: String) {
    // Only the analysis runs on IO. The writes below resume on the caller's dispatcher, which must
    // allow view access.
    val result = withContext(Dispatchers.IO) {
        analyzeContentCoroutine(fragment, url)
    }

    // Fragment may be detached in some edge cases
    if (!fragment.isAdded) return

    // persist
    fragment.viewModel.state["last_result"] = result
    fragment.viewModel.state["is_loading"] = false

    // update UI only if still attached
    fragment.btnAnalyze.isEnabled = true
    fragment.txtResult.text = result
}
