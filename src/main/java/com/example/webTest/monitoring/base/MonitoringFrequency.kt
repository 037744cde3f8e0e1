/*
 * Pairs each check interval with its length in minutes, which MonitoringConfig takes as its
 * default repeat interval.
 */
package com.example.webTest.monitoring.base

/** How often a monitor checks its site; the name is stored and sent to the monitoring server. */
enum class MonitoringFrequency(val repeatMinutes: Long) {
    EVERY_30_MIN(30),
    EVERY_1_HOUR(60),
    EVERY_3_HOURS(180),
    EVERY_6_HOURS(360),
    EVERY_12_HOURS(720),
    EVERY_24_HOURS(1440),
    EVERY_48_HOURS(2880)
}
