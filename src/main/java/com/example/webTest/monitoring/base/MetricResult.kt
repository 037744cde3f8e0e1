/*
 * Holds one measured field's value and status, with an optional message.
 */
package com.example.webTest.monitoring.base

data class MetricResult(
    val fieldType: MonitoredFieldType,
    val label: String,
    val value: String,
    val status: MonitoringStatus,
    val message: String? = null
)
