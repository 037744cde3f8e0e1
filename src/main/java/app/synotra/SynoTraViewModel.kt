package app.synotra

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

/** The full page report's inputs and results, kept across view and process recreation. */
class SynoTraViewModel(val savedState: SavedStateHandle) : ViewModel()
