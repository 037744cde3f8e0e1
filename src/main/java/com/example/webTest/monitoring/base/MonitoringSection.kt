package com.example.webTest.monitoring.base

/** The four monitors; the name is stored and sent to the monitoring server. */
enum class MonitoringSection { UPTIME, SECURITY, SEO, CONTENT }
