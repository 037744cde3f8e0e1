/*
 * Possible overall outcomes of a check, as kept in MonitoringSnapshot.overallStatus.
 */
package com.example.webTest.monitoring.base

enum class MonitoringStatus {
    OK,
    WARNING,
    ERROR,
    DOWN,
    CHANGED,
    UNKNOWN
}
