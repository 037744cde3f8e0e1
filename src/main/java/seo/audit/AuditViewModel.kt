package seo.audit

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

/**
 * Audit results, errors and the loading flag are kept in the SavedStateHandle, so they survive
 * process recreation.
 */
class AuditViewModel(
    val state: SavedStateHandle
) : ViewModel() {
    /** The screen's name for [state]. */
    val savedState: SavedStateHandle get() = state
}
