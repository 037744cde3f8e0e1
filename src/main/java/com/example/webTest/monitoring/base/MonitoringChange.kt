/*
 * Holds one field's old and new values; status is the new metric's.
 */
package com.example.webTest.monitoring.base

data class MonitoringChange(
    val fieldType: MonitoredFieldType,
    val oldValue: String?,
    val newValue: String?,
    val status: MonitoringStatus,
    val changed: Boolean
)
