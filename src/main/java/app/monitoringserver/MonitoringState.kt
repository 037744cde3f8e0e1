/*
 * Immutable status value; its equality compares all five fields.
 */
package app.monitoringserver

data class MonitoringState(
    val verified: Boolean,
    val blocked: Boolean,
    val disabled: Boolean,
    val verificationCancelled: Boolean,
    val message: String
)
