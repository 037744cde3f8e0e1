/*
 * Keeps one WorkManager periodic job per monitor, named "monitoring_" plus its id, so scheduling,
 * rescheduling and cancelling all reach the same job. The config overload builds and enqueues the
 * request. The id overload first loads the stored config, marks it active with a next check time,
 * saves it and then delegates. stopMonitoring clears the stored verification and active flags and
 * cancels the job by that same name.
 */
package app.scheduling

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.example.webTest.monitoring.base.MonitoringConfig
import com.example.webTest.monitoring.base.MonitoringStorage
import com.example.webTest.scheduler.MonitoringWorker
import java.util.concurrent.TimeUnit

/** The monitors' schedule: one unique periodic MonitoringWorker per monitor ("monitoring_id" input). */
object DocumentParser {
    /**
     * Scheduling and cancelling both use this name, so changing its format would leave jobs
     * enqueued under the old name uncancelled.
     */
    private fun workName(monitoringId: String) = "monitoring_$monitoringId"

    /** Enqueues (or replaces) the periodic check of [config]; the first run is one period away. */
    fun scheduleMonitoring(context: Context, config: MonitoringConfig) {
        val minutes = config.frequency.repeatMinutes
        val request = PeriodicWorkRequestBuilder<MonitoringWorker>(minutes, TimeUnit.MINUTES)
            .setInitialDelay(minutes, TimeUnit.MINUTES)
            .setInputData(Data.Builder().putString("monitoring_id", config.id).build())
            .build()
        // UPDATE changes an existing job of this name to the new period and input instead of
        // adding a second job.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(workName(config.id), ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    /** Activates the stored monitor, sets its next check and schedules it. */
    fun scheduleMonitoring(context: Context, monitoringId: String, keepNextCheck: Boolean) {
        // An id with no stored config does nothing: nothing is saved and no work is enqueued.
        val config = MonitoringStorage.getMonitoringConfig(context, monitoringId) ?: return
        // With keepNextCheck false, repeatMinutes 60 and now T, next is T + 3600000 ms; with it
        // true, the stored value is kept.
        val next = config.nextCheckAtMillis.takeIf { keepNextCheck }
            ?: (System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(config.frequency.repeatMinutes))
        val active = config.copy(isActive = true, nextCheckAtMillis = next)
        MonitoringStorage.saveMonitoringConfig(context, active)
        scheduleMonitoring(context, active)
    }

    fun cancelMonitoring(context: Context, monitoringId: String) {
        WorkManager.getInstance(context).cancelUniqueWork(workName(monitoringId))
    }

    /**
     * A stop that the monitoring server reported: not verified ([notVerified]), the address blocked
     * ([blocked], which also forgets the address) or disabled from the e-mail ([disabled]). The
     * monitor is left unverified and inactive, and its schedule is cancelled.
     */
    fun stopMonitoring(context: Context, id: String, email: String, notVerified: Boolean, blocked: Boolean, disabled: Boolean) {
        if (blocked) MonitoringStorage.removeVerifiedEmail(context, email)
        MonitoringStorage.updateMonitoringVerificationState(context, id, false, null)
        MonitoringStorage.updateMonitoringActiveState(context, id, false)
        cancelMonitoring(context, id)
    }
}
