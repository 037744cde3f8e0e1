/*
 * Starts a background task for a monitor id and turns the MonitoringState it reports into stored
 * and scheduled changes through applyState. Every entry point ends in startMonitoring, so results
 * come back later through a callback, never as a return value. checkVerification and sync apply
 * the state first and then read storage again to build their result. sync also reads the verified
 * flag before applying, to detect a fresh confirmation.
 */
package app.monitoringserver

import android.content.Context
import app.monitoring.SiteCheckMonitoring
import app.scheduling.DocumentParser
import com.example.webTest.monitoring.base.MonitoringConfig
import com.example.webTest.monitoring.base.MonitoringSnapshot
import com.example.webTest.monitoring.base.MonitoringStorage
import app.work.ActionRunnable
import okhttp3.OkHttpClient

object MonitoringLauncher {

    /**
     * The top-level backgroundLazy returns this same Lazy, so both names share one client.
     */
    val httpClient: Lazy<OkHttpClient> = lazy { OkHttpClient() }

    // The verification state, as the monitor screens ask for it.
    fun loadVerificationState(context: Context, monitoringId: String, onFinished: (MonitoringState) -> Unit) =
        startMonitoring(context, monitoringId, onFinished)

    /**
     * Stores what the server says of a monitor: blocked, disabled or not verified stop it; verified activates
     * and schedules it. Returns the stored config afterwards (null when the monitor is gone).
     */
    fun applyState(context: Context, monitoringId: String, state: MonitoringState): MonitoringConfig? {
        // An unknown id returns null before anything is stopped or scheduled.
        val config = MonitoringStorage.getMonitoringConfig(context, monitoringId) ?: return null
        // The order of the branches decides conflicts. A state with both blocked and verified set
        // stops the monitor, because blocked is tested first. Each stop call sets a different one
        // of its three flags.
        when {
            state.blocked -> DocumentParser.stopMonitoring(context, monitoringId, config.target.email, false, true, false)
            state.disabled -> DocumentParser.stopMonitoring(context, monitoringId, config.target.email, false, false, true)
            state.verified -> {
                // An existing verification time is kept. The current time is used only when none
                // is stored.
                MonitoringStorage.markMonitoringEmailVerified(context, monitoringId, config.emailVerifiedAtMillis ?: System.currentTimeMillis())
                // isActive comes from the config read before the verification was marked.
                DocumentParser.scheduleMonitoring(context, monitoringId, config.isActive)
            }
            else -> DocumentParser.stopMonitoring(context, monitoringId, config.target.email, true, false, false)
        }
        // The config is read again so the caller sees the effect of the calls above, not the stale
        // copy held in config.
        return MonitoringStorage.getMonitoringConfig(context, monitoringId)
    }

    /**
     * A missing config is reported as a failure. Otherwise the callback gets the refreshed config
     * and the server's verified flag.
     */
    fun checkVerification(context: Context, monitoringId: String, callback: SiteCheckMonitoring.Callback) =
        startMonitoring(context, monitoringId) { state ->
            val config = applyState(context, monitoringId, state)
            if (config == null) callback.onFailure("No monitoring request found.")
            else callback.onVerificationChecked(config, state.verified)
        }

    /** What the uptime screen's refresh reads after a verification check. */
    class SyncResult(val snapshot: MonitoringSnapshot?, val emailJustConfirmed: Boolean, val monitoringExpired: Boolean, val message: String)

    fun sync(context: Context, monitoringId: String, onFinished: (SyncResult) -> Unit) =
        startMonitoring(context, monitoringId) { state ->
            val wasVerified = MonitoringStorage.getMonitoringConfig(context, monitoringId)?.isEmailVerified == true
            applyState(context, monitoringId, state)
            /**
             * The message branches follow the same order as applyState. The trim means an empty
             * state.message gives "Email is not verified yet." with no trailing space.
             */
            val message = when {
                state.blocked -> "This email address is blocked for monitoring emails."
                state.disabled -> "Monitoring was stopped or disabled from email action."
                state.verified -> "Email verified. Monitoring is active."
                else -> "Email is not verified yet. ${state.message}".trim()
            }
            /**
             * For example, a stored flag of false with a verified state gives emailJustConfirmed
             * true, while a stored flag of true gives false. The snapshot is read after applyState
             * and can be null.
             */
            onFinished(SyncResult(MonitoringStorage.getSnapshot(context, monitoringId), state.verified && !wasVerified,
                state.blocked || state.disabled, message))
        }

    fun startBackgroundMonitoring(context: Context, monitoringId: String, onFinished: (MonitoringState) -> Unit) =
        startMonitoring(context, monitoringId, onFinished)

    fun startMonitoring(
        context: Context,
        monitoringId: String,
        onFinished: (MonitoringState) -> Unit
    ) {
        // Each call starts a new thread and returns without waiting for the task.
        Thread(ActionRunnable(9, monitoringId, onFinished)).start()
    }
}

/** The client of the verification check (ActionRunnable tag 9). */
val backgroundLazy: Lazy<OkHttpClient> get() = MonitoringLauncher.httpClient
