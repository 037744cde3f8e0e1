/*
 * What one monitoring watches: domain, optional page URL, section, and the email verified for it.
 */
package com.example.webTest.monitoring.base

data class MonitoringTarget(
    val domain: String,
    val pageUrl: String? = null,
    val email: String,
    val section: MonitoringSection
)
