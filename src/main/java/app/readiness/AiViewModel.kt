package app.readiness

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

/** Keeps the AI section's selected tab ("selected_item_id") across recreation. */
class AiViewModel(val state: SavedStateHandle) : ViewModel()
