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
