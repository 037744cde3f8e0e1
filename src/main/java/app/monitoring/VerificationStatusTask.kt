/*
 * Applies one verification status result to a monitoring config and refreshes the matching monitor
 * fragment, picked by `kind`. Each branch checks the result in a fixed order: blocked, then
 * disabled, then verified, then anything else. It writes the new state through `MonitoringStorage`
 * and schedules or cancels the job through `DocumentParser`. Then it stops or restarts that
 * fragment's polling and redraws it from storage. `notifyUser` controls the blocked, disabled and
 * pending messages, while `notifyVerified` separately controls the success message. The four
 * branches differ only in the fragment type and the names of its UI, handler and poll members.
 */
package app.monitoring

import androidx.fragment.app.Fragment
import app.monitoringserver.MonitoringState
import app.scheduling.DocumentParser
import com.example.webTest.monitoring.base.MonitoringConfig
import com.example.webTest.monitoring.base.MonitoringStorage
import com.example.webTest.monitoring.content.ContentMonitorFragment
import com.example.webTest.monitoring.security.SecurityMonitorFragment
import com.example.webTest.monitoring.seo.SeoMonitorFragment
import com.example.webTest.monitoring.uptime.UptimeMonitorFragment

/**
 * `kind` uses the same mapping as `MonitoringMessageCallback`: 0 content, 1 security, 2 SEO,
 * anything else uptime. The fragment must be of that type or the cast throws.
 */
class VerificationStatusTask(
    private val fragment: Fragment,
    private val result: MonitoringState,
    private val config: MonitoringConfig,
    private val notifyUser: Boolean,
    private val notifyVerified: Boolean,
    private val kind: Int
) : Runnable {
    override fun run() {
        // The `when` order decides overlapping flags. A result with both `blocked` and `verified`
        // set is handled as blocked, and one with `disabled` and `verified` is handled as
        // disabled.
        when (kind) {
            0 -> {
                val f = fragment as ContentMonitorFragment
                // If the fragment was removed before this ran, `requireContext` would throw
                // `IllegalStateException`. Returning here leaves storage and scheduling untouched.
                if (!f.isAdded) return@run
                when {
                    result.blocked -> {
                        // Only the blocked case removes the target email from the verified-email
                        // store. It then clears the verification state with (false, null) and
                        // deactivates the config before cancelling its job.
                        MonitoringStorage.removeVerifiedEmail(f.requireContext(), config.target.email)
                        MonitoringStorage.updateMonitoringVerificationState(f.requireContext(), config.id, false, null)
                        MonitoringStorage.updateMonitoringActiveState(f.requireContext(), config.id, false)
                        DocumentParser.cancelMonitoring(f.requireContext(), config.id)
                        // Polling is stopped before the refresh, so no further status check is
                        // queued for a blocked address. The refresh follows the storage writes so
                        // the screen shows the new state.
                        f.cancelVerificationCheck()
                        f.refreshMonitoringState()
                        if (notifyUser) {
                            f.postMessage("This email address is blocked for monitoring emails.")
                        }
                    }
                    result.disabled -> {
                        // Disabled resets verification and active state and cancels the job, like
                        // blocked, but the email stays in the verified-email store.
                        MonitoringStorage.updateMonitoringVerificationState(f.requireContext(), config.id, false, null)
                        MonitoringStorage.updateMonitoringActiveState(f.requireContext(), config.id, false)
                        DocumentParser.cancelMonitoring(f.requireContext(), config.id)
                        f.cancelVerificationCheck()
                        f.refreshMonitoringState()
                        if (notifyUser) {
                            f.postMessage("Monitoring for this section was stopped or disabled from email action.")
                        }
                    }
                    result.verified -> {
                        // An existing verification time is kept; the current time is used only
                        // when the config has none. For example, a config verified at 1 000 stays
                        // at 1 000 even if this runs later.
                        val verifiedAt = config.emailVerifiedAtMillis ?: System.currentTimeMillis()
                        MonitoringStorage.markMonitoringEmailVerified(f.requireContext(), config.id, verifiedAt)
                        // The job is scheduled only after storage marks the config verified, so
                        // the config is already recorded as verified when the job is scheduled.
                        DocumentParser.scheduleMonitoring(f.requireContext(), config.id, false)
                        if (notifyVerified) {
                            f.postMessage("Email verified. Monitoring is now active.")
                        }
                        // On success, polling stops because no further check is needed, and the
                        // refresh shows the now active config.
                        f.cancelVerificationCheck()
                        f.refreshMonitoringState()
                    }
                    else -> {
                        // A not yet verified result also deactivates the config and cancels its
                        // job. Unlike blocked and disabled, it keeps polling afterwards.
                        MonitoringStorage.updateMonitoringVerificationState(f.requireContext(), config.id, false, null)
                        MonitoringStorage.updateMonitoringActiveState(f.requireContext(), config.id, false)
                        DocumentParser.cancelMonitoring(f.requireContext(), config.id)
                        f.refreshMonitoringState()
                        if (notifyUser) {
                            // A blank server message adds nothing; a message "pending" is appended
                            // as "\npending" on its own line.
                            val detail = result.message
                                .takeIf { it.isNotBlank() }
                                ?.let { "\n$it" }
                                .orEmpty()
                            f.postMessage("Email is not verified yet. Open the email link first, then tap Verify / Refresh Status again.$detail")
                        }
                        // Removing any queued check first keeps at most one pending poll on the
                        // handler. Without this, repeated pending results would stack callbacks.
                        // The next check runs after 10 000 ms, that is 10 seconds.
                        f.handler.removeCallbacks(f.verificationRunnable)
                        f.handler.postDelayed(f.verificationRunnable, 10_000L)
                    }
                }
            }
            // The security branch uses the same decision order and storage steps. It uses
            // `stopPolling`, `refreshUi`, `postToUi` and `uiHandler` with `pollRunnable` for the
            // same roles.
            1 -> {
                val f = fragment as SecurityMonitorFragment
                // Same detach guard: a removed fragment leaves this run with no effect.
                if (!f.isAdded) return@run
                when {
                    result.blocked -> {
                        MonitoringStorage.removeVerifiedEmail(f.requireContext(), config.target.email)
                        MonitoringStorage.updateMonitoringVerificationState(f.requireContext(), config.id, false, null)
                        MonitoringStorage.updateMonitoringActiveState(f.requireContext(), config.id, false)
                        DocumentParser.cancelMonitoring(f.requireContext(), config.id)
                        f.stopPolling()
                        f.refreshUi()
                        if (notifyUser) f.postToUi("This email address is blocked for monitoring emails.")
                    }
                    result.disabled -> {
                        MonitoringStorage.updateMonitoringVerificationState(f.requireContext(), config.id, false, null)
                        MonitoringStorage.updateMonitoringActiveState(f.requireContext(), config.id, false)
                        DocumentParser.cancelMonitoring(f.requireContext(), config.id)
                        f.stopPolling()
                        f.refreshUi()
                        if (notifyUser) f.postToUi("Monitoring for this section was stopped or disabled from email action.")
                    }
                    result.verified -> {
                        // Same timestamp rule: the stored verification time wins over the current
                        // time.
                        MonitoringStorage.markMonitoringEmailVerified(f.requireContext(), config.id, config.emailVerifiedAtMillis ?: System.currentTimeMillis())
                        DocumentParser.scheduleMonitoring(f.requireContext(), config.id, false)
                        if (notifyVerified) f.postToUi("Email verified. Monitoring is now active.")
                        f.stopPolling()
                        f.refreshUi()
                    }
                    else -> {
                        // Pending state: the config is deactivated and unscheduled, but polling is
                        // restarted below.
                        MonitoringStorage.updateMonitoringVerificationState(f.requireContext(), config.id, false, null)
                        MonitoringStorage.updateMonitoringActiveState(f.requireContext(), config.id, false)
                        DocumentParser.cancelMonitoring(f.requireContext(), config.id)
                        f.refreshUi()
                        if (notifyUser) {
                            val detail = result.message
                                .takeIf { it.isNotBlank() }
                                ?.let { "\n$it" }
                                .orEmpty()
                            f.postToUi("Email is not verified yet. Open the email link first, then tap Verify / Refresh Status again.$detail")
                        }
                        // This dequeues then re-posts, so one security poll is pending 10 seconds
                        // later.
                        f.uiHandler.removeCallbacks(f.pollRunnable)
                        f.uiHandler.postDelayed(f.pollRunnable, 10_000L)
                    }
                }
            }
            // The SEO branch mirrors the others. `populateFromStorage` redraws from the values
            // just written, and `verificationPollTask` is the queued check.
            2 -> {
                val f = fragment as SeoMonitorFragment
                // Same detach guard as the other branches.
                if (!f.isAdded) return@run
                when {
                    result.blocked -> {
                        MonitoringStorage.removeVerifiedEmail(f.requireContext(), config.target.email)
                        MonitoringStorage.updateMonitoringVerificationState(f.requireContext(), config.id, false, null)
                        MonitoringStorage.updateMonitoringActiveState(f.requireContext(), config.id, false)
                        DocumentParser.cancelMonitoring(f.requireContext(), config.id)
                        f.cancelVerificationCheck()
                        f.populateFromStorage()
                        if (notifyUser) f.showMessage("This email address is blocked for monitoring emails.")
                    }
                    result.disabled -> {
                        MonitoringStorage.updateMonitoringVerificationState(f.requireContext(), config.id, false, null)
                        MonitoringStorage.updateMonitoringActiveState(f.requireContext(), config.id, false)
                        DocumentParser.cancelMonitoring(f.requireContext(), config.id)
                        f.cancelVerificationCheck()
                        f.populateFromStorage()
                        if (notifyUser) f.showMessage("Monitoring for this section was stopped or disabled from email action.")
                    }
                    result.verified -> {
                        // Keeps an earlier verification time if the config has one; otherwise it
                        // uses now.
                        MonitoringStorage.markMonitoringEmailVerified(f.requireContext(), config.id, config.emailVerifiedAtMillis ?: System.currentTimeMillis())
                        DocumentParser.scheduleMonitoring(f.requireContext(), config.id, false)
                        if (notifyVerified) f.showMessage("Email verified. Monitoring is now active.")
                        f.cancelVerificationCheck()
                        f.populateFromStorage()
                    }
                    else -> {
                        MonitoringStorage.updateMonitoringVerificationState(f.requireContext(), config.id, false, null)
                        MonitoringStorage.updateMonitoringActiveState(f.requireContext(), config.id, false)
                        DocumentParser.cancelMonitoring(f.requireContext(), config.id)
                        // This redraw happens after all three storage and scheduling calls, so the
                        // screen shows the deactivated state.
                        f.populateFromStorage()
                        if (notifyUser) {
                            val detail = result.message
                                .takeIf { it.isNotBlank() }
                                ?.let { "\n$it" }
                                .orEmpty()
                            f.showMessage("Email is not verified yet. Open the email link first, then tap Verify / Refresh Status again.$detail")
                        }
                        // Removing before posting keeps a single queued SEO check, run after 10
                        // 000 ms.
                        f.handler.removeCallbacks(f.verificationPollTask)
                        f.handler.postDelayed(f.verificationPollTask, 10_000L)
                    }
                }
            }
            else -> {
                // This branch covers kind 3 and any other value outside 0..2, so the fragment must
                // be an `UptimeMonitorFragment`.
                val f = fragment as UptimeMonitorFragment
                if (!f.isAdded) return@run
                when {
                    result.blocked -> {
                        MonitoringStorage.removeVerifiedEmail(f.requireContext(), config.target.email)
                        MonitoringStorage.updateMonitoringVerificationState(f.requireContext(), config.id, false, null)
                        MonitoringStorage.updateMonitoringActiveState(f.requireContext(), config.id, false)
                        // The job is cancelled after the storage writes, matching the order used
                        // in the other three branches.
                        DocumentParser.cancelMonitoring(f.requireContext(), config.id)
                        f.stopPolling()
                        f.showStoredConfig()
                        if (notifyUser) f.showMessage("This email address is blocked for monitoring emails.")
                    }
                    result.disabled -> {
                        MonitoringStorage.updateMonitoringVerificationState(f.requireContext(), config.id, false, null)
                        MonitoringStorage.updateMonitoringActiveState(f.requireContext(), config.id, false)
                        DocumentParser.cancelMonitoring(f.requireContext(), config.id)
                        f.stopPolling()
                        f.showStoredConfig()
                        if (notifyUser) f.showMessage("Monitoring for this section was stopped or disabled from email action.")
                    }
                    result.verified -> {
                        // Same timestamp rule as the other branches.
                        MonitoringStorage.markMonitoringEmailVerified(f.requireContext(), config.id, config.emailVerifiedAtMillis ?: System.currentTimeMillis())
                        DocumentParser.scheduleMonitoring(f.requireContext(), config.id, false)
                        if (notifyVerified) f.showMessage("Email verified. Monitoring is now active.")
                        f.stopPolling()
                        f.showStoredConfig()
                    }
                    else -> {
                        MonitoringStorage.updateMonitoringVerificationState(f.requireContext(), config.id, false, null)
                        MonitoringStorage.updateMonitoringActiveState(f.requireContext(), config.id, false)
                        DocumentParser.cancelMonitoring(f.requireContext(), config.id)
                        // `showStoredConfig` redraws from storage after deactivation, before the
                        // optional pending message.
                        f.showStoredConfig()
                        if (notifyUser) {
                            val detail = result.message
                                .takeIf { it.isNotBlank() }
                                ?.let { "\n$it" }
                                .orEmpty()
                            f.showMessage("Email is not verified yet. Open the email link first, then tap Verify / Refresh Status again.$detail")
                        }
                        // Only one uptime poll stays queued; it fires 10 seconds later and can
                        // lead to this task running again.
                        f.handler.removeCallbacks(f.pollRunnable)
                        f.handler.postDelayed(f.pollRunnable, 10_000L)
                    }
                }
            }
        }
    }
}
