/*
 * Registers the notification channel that monitoring alerts use, under CHANNEL_ID.
 */
package com.example.webTest.monitoring.base

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/** The notification channel of the monitoring alerts. */
object MonitoringNotificationManager {
    const val CHANNEL_ID = "monitoring_alerts"

    @JvmStatic
    fun createChannel(context: Context) {
        // Channels exist only from API 26, so older versions need nothing here.
        if (Build.VERSION.SDK_INT < 26) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Repeated calls with the same id create no second channel.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Monitoring alerts", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }
}
