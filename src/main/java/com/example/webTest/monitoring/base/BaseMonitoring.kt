/*
 * Defines the shared check pipeline for one monitoring section. Subclasses supply the initial
 * analysis and the periodic check, and buildCheckResult turns a new snapshot plus the previous one
 * into a result. It first compares metrics by field type, then decides whether to alert, and
 * builds the title and body only when an alert is due. The comparison, the alert rule and both
 * texts are open for subclasses to override.
 */
package com.example.webTest.monitoring.base

abstract class BaseMonitoring {
    abstract val section: MonitoringSection

    abstract suspend fun runInitialAnalysis(target: MonitoringTarget): Any

    abstract suspend fun runCheck(target: MonitoringTarget, previousSnapshot: MonitoringSnapshot?): Any

    /**
     * With no previous snapshot, changes come back empty and shouldAlert is false, so a first
     * check never alerts.
     */
    fun buildCheckResult(newSnapshot: MonitoringSnapshot, previousSnapshot: MonitoringSnapshot?): MonitoringCheckResult {
        val changes = compareSnapshots(previousSnapshot, newSnapshot)
        val shouldAlert = shouldSendAlert(previousSnapshot, newSnapshot, changes)
        return MonitoringCheckResult(
            snapshot = newSnapshot,
            changes = changes,
            shouldAlert = shouldAlert,
            alertTitle = if (shouldAlert) buildAlertTitle(newSnapshot, changes) else null,
            alertBody = if (shouldAlert) buildAlertBody(newSnapshot, changes) else null
        )
    }

    open fun compareSnapshots(oldSnapshot: MonitoringSnapshot?, newSnapshot: MonitoringSnapshot): List<MonitoringChange> {
        if (oldSnapshot == null) return emptyList()
        // If two metrics share a field type, associateBy keeps the last one.
        val oldMap = oldSnapshot.metrics.associateBy { it.fieldType }
        val newMap = newSnapshot.metrics.associateBy { it.fieldType }
        // Only field types in the new snapshot produce changes, so removed fields are dropped. A
        // field new in this snapshot has a null oldValue and counts as changed.
        return newMap.map { (key, value) ->
            val oldValue = oldMap[key]
            MonitoringChange(
                fieldType = key,
                oldValue = oldValue?.value,
                newValue = value.value,
                status = value.status,
                changed = oldValue?.value != value.value || oldValue?.status != value.status
            )
        }
    }

    open fun shouldSendAlert(
        oldSnapshot: MonitoringSnapshot?,
        newSnapshot: MonitoringSnapshot,
        changes: List<MonitoringChange>
    ): Boolean {
        if (oldSnapshot == null) return false
        // Going down or recovering from DOWN alerts even if no metric qualifies. DOWN to WARNING
        // is not treated as a recovery here.
        if (oldSnapshot.overallStatus != MonitoringStatus.DOWN && newSnapshot.overallStatus == MonitoringStatus.DOWN) return true
        if (oldSnapshot.overallStatus == MonitoringStatus.DOWN && newSnapshot.overallStatus == MonitoringStatus.OK) return true
        // Otherwise alert only when a changed metric's new status is one of these four. For
        // example, OK to WARNING alerts, but WARNING to OK does not.
        return changes.any {
            it.changed && listOf(
                MonitoringStatus.WARNING,
                MonitoringStatus.ERROR,
                MonitoringStatus.DOWN,
                MonitoringStatus.CHANGED
            ).contains(it.status)
        }
    }

    /**
     * Uses only the overall status; changes are ignored.
     */
    open fun buildAlertTitle(snapshot: MonitoringSnapshot, changes: List<MonitoringChange>): String =
        when {
            snapshot.overallStatus == MonitoringStatus.DOWN -> "Website is down"
            snapshot.overallStatus == MonitoringStatus.OK -> "Website recovered"
            snapshot.overallStatus == MonitoringStatus.WARNING -> "Website warning detected"
            snapshot.overallStatus == MonitoringStatus.ERROR -> "Website error detected"
            snapshot.overallStatus == MonitoringStatus.CHANGED -> "Website change detected"
            else -> "Website status updated"
        }

    open fun buildAlertBody(snapshot: MonitoringSnapshot, changes: List<MonitoringChange>): String {
        val changedLines = changes
            .filter { it.changed }
            .take(5)
            .joinToString(separator = "\n") { "${it.fieldType.name}: ${it.oldValue ?: "-"} -> ${it.newValue ?: "-"}" }

        return if (changedLines.isBlank()) snapshot.summary else "${snapshot.summary}\n\n$changedLines".trim()
    }
}
