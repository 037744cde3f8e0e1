package monitoringsupport

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

/** The monitoring host's state: "selected_item_id", the bar item whose monitor it shows (a destination argument). */
class MonitoringHostViewModel(val savedState: SavedStateHandle) : ViewModel()
