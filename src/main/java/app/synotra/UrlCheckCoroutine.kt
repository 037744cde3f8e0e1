/*
 * Runs the domain check on the IO dispatcher, then stores input and result in saved state, shows
 * the result and restores the controls.
 */
package app.synotra

import android.view.View
import com.example.webTest.ToolsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ToolsFragment.UrlCheckCoroutine(url: String) {
    val result = withContext(Dispatchers.IO) { DomainCheckTask(this@UrlCheckCoroutine, url) }

    // Skipped if the fragment was detached or lost its view meanwhile.
    if (isAdded && view != null) {
        viewModel.setLastInput(url)
        viewModel.savedState["last_result"] = result
        viewModel.savedState["is_loading"] = false
        showResult(result)
        loadingIndicator.visibility = View.GONE
        analyzeButton.visibility = View.VISIBLE
        // An error is any result starting with "Error:", in any case.
        reportAnalytics(url, result, result.startsWith("Error:", true))
    }
}
