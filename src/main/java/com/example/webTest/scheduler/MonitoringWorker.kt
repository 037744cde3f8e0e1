/*
 * Runs one scheduled website check for the stored monitoring entry named by the "monitoring_id"
 * input. doWork loads its config, asks MonitoringLauncher for the entry's state, and stops the
 * monitoring through DocumentParser when that state is blocked, disabled or unverified. Otherwise
 * it reloads the config, runs a SiteCheckMonitoring check against the stored snapshot, saves the
 * new snapshot and config, and emails the result. Missing data ends in failure, deliberate stops
 * end in success, and exceptions in the later stages end in retry.
 */
package com.example.webTest.scheduler

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.monitoring.SiteCheckMonitoring
import app.monitoringserver.MonitoringEmailSender
import app.monitoringserver.MonitoringLauncher
import app.monitoringserver.MonitoringState
import app.coroutine.ContinuationResumer
import app.scheduling.DocumentParser
import com.example.webTest.monitoring.base.MonitoringCheckResult
import com.example.webTest.monitoring.base.MonitoringSection
import com.example.webTest.monitoring.base.MonitoringStatus
import com.example.webTest.monitoring.base.MonitoringStorage
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class MonitoringWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Without an id nothing can be loaded, so failure is returned rather than retry, which
        // could not supply one.
        val monitoringId = inputData.getString("monitoring_id") ?: return Result.failure()

        val config = MonitoringStorage.getMonitoringConfig(applicationContext, monitoringId) ?: return Result.failure()
        if (!config.isActive) {
            return Result.success()
        }

        // Suspends until the launcher's callback resumes the continuation with the state.
        val state = suspendCoroutine<MonitoringState> { cont ->
            MonitoringLauncher.startMonitoring(applicationContext, monitoringId) { state ->
                cont.resume(state)
            }
        }

        // Blocked is tested before disabled, then unverified, so only the first matching flag is
        // passed on.
        if (state.blocked) {
            DocumentParser.stopMonitoring(applicationContext, monitoringId, config.target.email, notVerified = false, blocked = true, disabled = false)
            return Result.success()
        }

        if (state.disabled) {
            DocumentParser.stopMonitoring(applicationContext, monitoringId, config.target.email, notVerified = false, blocked = false, disabled = true)
            return Result.success()
        }

        if (!state.verified) {
            DocumentParser.stopMonitoring(applicationContext, monitoringId, config.target.email, notVerified = true, blocked = false, disabled = false)
            return Result.success()
        }

        // An unverified email is accepted only if it is recorded as verified locally; otherwise
        // the run ends as success with nothing checked or sent.
        if (!config.isEmailVerified) {
            val verified =
                MonitoringStorage.isEmailVerifiedLocally(applicationContext, config.target.email)
            if (!verified) {
                return Result.success()
            }
            val trustedAt = System.currentTimeMillis()
            MonitoringStorage.markMonitoringEmailVerified(applicationContext, monitoringId, trustedAt)
        }

        // Reloaded so that a verification time written just above is present in the copy used
        // below.
        val freshConfig = try {
            MonitoringStorage.getMonitoringConfig(applicationContext, monitoringId) ?: return Result.failure()
        } catch (e: Exception) {
            return Result.retry()
        }

        val result = try {
            // The check kind is passed as a number: 0 content, 1 security, 2 SEO, 3 uptime
            val monitoring = when (freshConfig.target.section) {
                MonitoringSection.CONTENT -> SiteCheckMonitoring(0)
                MonitoringSection.SECURITY -> SiteCheckMonitoring(1)
                MonitoringSection.SEO -> SiteCheckMonitoring(2)
                MonitoringSection.UPTIME -> SiteCheckMonitoring(3)
            }
            // runCheck receives the previously stored snapshot along with the target, and the
            // result's snapshot is saved in its place below.
            val previousSnapshot = MonitoringStorage.getSnapshot(applicationContext, freshConfig.id)
            monitoring.runCheck(freshConfig.target, previousSnapshot)
        } catch (e: Exception) {
            return Result.retry()
        }

        // An exception while saving, updating the config or sending the email returns retry, so
        // the whole of doWork runs again.
        try {
            MonitoringStorage.saveSnapshot(applicationContext, freshConfig.id, result.snapshot)

            val now = System.currentTimeMillis()
            // For example, repeatMinutes of 15 gives now + 900,000 ms.
            val nextCheckMillis = now + TimeUnit.MINUTES.toMillis(freshConfig.frequency.repeatMinutes.toLong())
            // An earlier verification time is kept; this run's time is used only when none is
            // stored.
            val trustedAt = freshConfig.emailVerifiedAtMillis ?: now

            val newConfig = freshConfig.copy(
                isActive = true,
                isEmailVerified = true,
                lastCheckedAtMillis = now,
                nextCheckAtMillis = nextCheckMillis,
                emailVerifiedAtMillis = trustedAt
            )
            MonitoringStorage.saveMonitoringConfig(applicationContext, newConfig)
            MonitoringStorage.addVerifiedEmail(applicationContext, newConfig.target.email)

            val subject = buildEmailSubject(newConfig.target.section, result)
            // The alert body is used only for an alert with a non-blank body, then a non-blank
            // summary, then a fixed line.
            val emailText = when {
                result.shouldAlert && !result.alertBody.isNullOrBlank() -> result.alertBody
                !result.snapshot.summary.isNullOrBlank() -> result.snapshot.summary
                else -> "Monitoring check completed successfully."
            }

            // The continuation is handed to the sender wrapped in ContinuationResumer; emailType
            // is "alert_or_change" whenever shouldAlert is true.
            suspendCoroutine<Unit> { cont ->
                MonitoringEmailSender.sendMonitoringEmail(
                    config = newConfig,
                    title = subject,
                    message = emailText,
                    snapshot = result.snapshot,
                    nextCheckAtMillis = nextCheckMillis,
                    emailType = if (result.shouldAlert) "alert_or_change" else "scheduled_report",
                    callback = ContinuationResumer(cont)
                )
            }
        } catch (e: Exception) {
            return Result.retry()
        }

        return Result.success()
    }

    companion object {
        /**
         * SECURITY becomes "Security". An alert with overall status DOWN yields "WebTest Security
         * Alert: Website is down", OK yields a recovery subject, any other alert a change subject,
         * and no alert a scheduled report; the status cases must precede the plain shouldAlert
         * case.
         */
        fun buildEmailSubject(section: MonitoringSection, result: MonitoringCheckResult): String {
            val sectionName = section.name.lowercase().replaceFirstChar { it.uppercase() }
            return when {
                result.shouldAlert && result.snapshot.overallStatus == MonitoringStatus.DOWN ->
                    "WebTest $sectionName Alert: Website is down"
                result.shouldAlert && result.snapshot.overallStatus == MonitoringStatus.OK ->
                    "WebTest $sectionName Recovery: Website is back online"
                result.shouldAlert -> "WebTest $sectionName Alert: Change detected"
                else -> "WebTest $sectionName Scheduled Report"
            }
        }
    }
}
