/*
 * Runs BaseUrlCheckTask for the entered text on the IO dispatcher. Once back on the caller's
 * context, it pushes the returned string into the fragment's saved state, result view and loading
 * controls.
 */
package com.example.webTest

import android.view.View
import app.synotra.BaseUrlCheckTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * userInput - input from screen
 */
suspend fun AnalyzeCoroutine(
    pageInsightsFragment : AccessibilityFragment,
    userInput : String
) {
    val rendered: String = withContext(Dispatchers.IO, BaseUrlCheckTask(pageInsightsFragment, userInput))
    // The fragment may have lost its view while the task ran. Everything below needs an attached
    // fragment with a view, so all of it is skipped otherwise.
    if (pageInsightsFragment.isAdded && pageInsightsFragment.view != null) {
        pageInsightsFragment.viewModel.setLastInput(userInput)
        pageInsightsFragment.viewModel.savedState["last_result"] = rendered
        pageInsightsFragment.viewModel.savedState["is_loading"] = false

        pageInsightsFragment.renderResult(rendered)
        pageInsightsFragment.resultText.post {
            pageInsightsFragment.resultText.scrollTo(0, 0)
        }
        pageInsightsFragment.loadingIndicator.visibility = View.GONE
        pageInsightsFragment.analyzeButton.visibility = View.VISIBLE
        // A result starting with "Error:", in any letter case, is tracked as a failure.
        pageInsightsFragment.trackAnalysis(userInput, rendered, rendered.startsWith("Error:", ignoreCase = true))
    }
}
