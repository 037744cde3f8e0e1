/*
 * Runs the tab's check off the main thread and records its input, loading flag and result in saved
 * state.
 */
package viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The schema tab's input, loading flag and result ("last_input", "is_loading", "last_result"). */
class AiViewModel(val state: SavedStateHandle) : ViewModel() {
    /** The check that runCheck runs off the main thread; the tab sets it when its view is made. */
    var check: (suspend CoroutineScope.(String) -> String)? = null

    /** The last result, or "" when there is none. */
    fun result(): String = (state.get<Any?>("last_result") as? String).orEmpty()

    fun runCheck(input: String) {
        // Nothing happens, not even a state change, until the tab has set check.
        val run = check ?: return
        state["last_input"] = input
        state["is_loading"] = true
        // The previous result is cleared at the start, so no stale text shows while loading.
        state["last_result"] = ""
        // viewModelScope outlives the view, so a running check still stores its result.
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { run(input) }
            state["last_result"] = result
            state["is_loading"] = false
        }
    }
}
