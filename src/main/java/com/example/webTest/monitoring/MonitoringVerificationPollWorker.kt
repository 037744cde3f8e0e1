/*
 * Runs one email verification check for a stored monitoring config in the background. It reads the
 * monitoring id from the input data and loads the config. If the config is already verified and
 * active, it skips the check. Otherwise it waits for one MonitoringState and acts on the first
 * flag that is set, in a fixed order.
 */
package com.example.webTest.monitoring

import app.monitoringserver.MonitoringLauncher
import app.monitoringserver.MonitoringState
import documents.DocumentParser
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.example.webTest.monitoring.base.MonitoringStorage
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class MonitoringVerificationPollWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        // A missing or non-string id, or no stored config, ends the work as a failure.
        val monitoringId = inputData.keyValueMap["monitoring_id"] as? String ?: return Result.failure()
        
        val config = MonitoringStorage.getMonitoringConfig(applicationContext, monitoringId) ?: return Result.failure()
        
        if (config.isEmailVerified && config.isActive) {
            return Result.success()
        }

        // Wait for one verification check to finish
        val result = suspendCoroutine<MonitoringState> { continuation ->
            MonitoringLauncher.startMonitoring(applicationContext, monitoringId) { state ->
                continuation.resume(state)
            }
        }

        // Each branch sends its own status email and returns, so blocked takes precedence over
        // disabled, cancelled and verified.
        if (result.blocked) {
            DocumentParser.sendStatusEmail(applicationContext, monitoringId, config.target.email, false, false, true)
            return Result.success()
        }

        if (result.disabled) {
            DocumentParser.sendStatusEmail(applicationContext, monitoringId, config.target.email, false, true, false)
            return Result.success()
        }

        if (result.verificationCancelled) {
            DocumentParser.sendStatusEmail(applicationContext, monitoringId, config.target.email, true, false, false)
            return Result.success()
        }

        if (result.verified) {
            MonitoringStorage.markMonitoringEmailVerified(applicationContext, monitoringId, System.currentTimeMillis())
            DocumentParser.updateStatus(applicationContext, monitoringId, false)
            return Result.success()
        }

        // A state with no flag set still reports success.
        return Result.success()
    }
}
