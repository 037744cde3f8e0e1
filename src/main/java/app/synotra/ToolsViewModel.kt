package app.synotra

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

class ToolsViewModel(val savedState: SavedStateHandle) : ViewModel() {
    /**
     * Kept in SavedStateHandle so the input survives process recreation.
     */
    fun setLastInput(value: String) {
        savedState["last_input"] = value
    }
}

/** The input as ToolsFragment reads and writes it ("last_input"). */
var ToolsViewModel.lastInput: String?
    get() = savedState["last_input"]
    set(value) = setLastInput(value.orEmpty())
