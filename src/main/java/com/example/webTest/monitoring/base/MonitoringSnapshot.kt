/*
 * One check result: time, section, overall status, metric results and summary text.
 */
package com.example.webTest.monitoring.base

data class MonitoringSnapshot(
    val checkedAtMillis: Long,
    val section: MonitoringSection,
    val overallStatus: MonitoringStatus,
    val metrics: List<MetricResult>,
    val summary: String
)
