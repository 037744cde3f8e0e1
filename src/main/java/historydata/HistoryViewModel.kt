package historydata

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

/** Keeps the History screen's filter across recreation. */
class HistoryViewModel(val savedState: SavedStateHandle) : ViewModel()
