package com.example.webTest.monitoring.base

/**
 * One monitor as MonitoringStorage keeps it (Moshi JSON): what is watched, how often, whether its e-mail is
 * verified and monitoring is active, and when it was last and will next be checked.
 */
data class MonitoringConfig(
    val id: String,
    val target: MonitoringTarget,
    val frequency: MonitoringFrequency,
    val alertRepeatMode: AlertRepeatMode = AlertRepeatMode.REPEAT_UNTIL_RESOLVED,
    val repeatIntervalMinutes: Long = frequency.repeatMinutes,
    val fields: List<MonitoringFieldConfig> = emptyList(),
    val isActive: Boolean = false,
    val isEmailVerified: Boolean = false,
    val createdAtMillis: Long = System.currentTimeMillis(),
    val emailVerifiedAtMillis: Long? = null,
    val lastCheckedAtMillis: Long? = null,
    val nextCheckAtMillis: Long? = null
)
