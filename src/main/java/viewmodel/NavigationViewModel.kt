package viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

/** Keeps a screen's selected bottom-bar item ("selected_item_id") across recreation. */
class NavigationViewModel(val state: SavedStateHandle) : ViewModel()
