/*
 * buildCheckResult fills the title and body only when shouldAlert is true.
 */
package com.example.webTest.monitoring.base

data class MonitoringCheckResult(
    val snapshot: MonitoringSnapshot,
    val changes: List<MonitoringChange>,
    val shouldAlert: Boolean,
    val alertTitle: String? = null,
    val alertBody: String? = null
)
