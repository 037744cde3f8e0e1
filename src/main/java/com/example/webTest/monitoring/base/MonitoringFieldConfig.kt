package com.example.webTest.monitoring.base

/** One field a monitor watches. */
data class MonitoringFieldConfig(val fieldType: MonitoredFieldType)
