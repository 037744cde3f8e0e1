/*
 * Keeps analysis results in a SavedStateHandle. lastResult reads last_result and yields an empty
 * string when the entry is missing or is not a String.
 */
package app.readiness

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

class ResultViewModel(
    val state: SavedStateHandle
) : ViewModel() {

    /** The content tab's name for [state]. */
    val savedState: SavedStateHandle get() = state

    val lastResult: String
        get() = (state.get<Any?>("last_result") as? String).orEmpty()

}
