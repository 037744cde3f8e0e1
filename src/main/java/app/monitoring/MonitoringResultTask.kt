/*
 * Applies a verification e-mail request's result to the monitor screen chosen by type, with all
 * the work done in run. A failed send deletes the pending config and its snapshot. A successful
 * send either activates the monitor at once, when the response text flags the address as already
 * verified, or waits for e-mail confirmation by starting that screen's own check or polling.
 * Storage changes go through MonitoringStorage and DocumentParser before the screen is refreshed,
 * so the refreshed view reflects the stored state.
 */
package app.monitoring

import androidx.fragment.app.Fragment

import app.scheduling.DocumentParser

import com.example.webTest.monitoring.base.MonitoringConfig
import com.example.webTest.monitoring.base.MonitoringFrequency
import com.example.webTest.monitoring.base.MonitoringStorage
import com.example.webTest.monitoring.content.ContentMonitorFragment
import com.example.webTest.monitoring.security.SecurityMonitorFragment
import com.example.webTest.monitoring.seo.SeoMonitorFragment
import com.example.webTest.monitoring.uptime.UptimeMonitorFragment

import java.util.concurrent.TimeUnit

/**
 * Applies the outcome of a verification e-mail request to one of the monitor fragments,
 * selected by [type].
 */
class MonitoringResultTask(
    val fragment: Fragment,
    val sendResult: Boolean,
    val config: MonitoringConfig,
    val responseText: String,
    val frequency: MonitoringFrequency,
    val targetId: String,
    val type: Int
) : Runnable {

    /**
     * The four branches take the same steps under each fragment's own method names, so a change to
     * one rule must be repeated in all four.
     */
    override fun run() {
        // The type picks the fragment class: 0 content, 1 security, 2 SEO, and any other value
        // uptime. The cast throws if the fragment does not match the type.
        when (type) {
            0 -> {
                val f = fragment as ContentMonitorFragment
                // When the fragment is no longer added, requireContext would throw, so nothing
                // runs at all. Even a failed send then leaves the stored config in place.
                if (f.isAdded) {
                    // On failure the response text is only shown. On success it is searched,
                    // case-sensitively, for the already-verified flag with either no space or one
                    // space after the colon: {"already_verified_by_email": true} activates, while
                    // false, other spacing or a missing flag takes the pending path.
                    if (!sendResult) {
                        // A failed send removes the pending config and its snapshot, so no
                        // unverified entry is left behind. The view refresh below then shows it
                        // gone.
                        MonitoringStorage.deleteMonitoringConfig(f.requireContext(), config.id)
                        MonitoringStorage.clearSnapshot(f.requireContext(), config.id)
                        // responseText is shown as is, so the user sees whatever text the request
                        // produced.
                        f.postMessage("Failed to send verification email: $responseText")
                        f.refreshMonitoringState()
                        // Also stops any verification check started for the config that was just
                        // deleted.
                        f.cancelVerificationCheck()
                    } else {
                        // The server reports the address as already verified: activate right away.
                        if (responseText.contains("\"already_verified_by_email\":true", false) ||
                            responseText.contains("\"already_verified_by_email\": true", false)
                        ) {
                            // The same instant is used for lastRunAt and as the base of nextRunAt.
                            // For example, with repeatMinutes 15 and now = T, nextRunAt = T +
                            // 900000 ms.
                            val now = System.currentTimeMillis()
                            // The interval comes from the frequency argument, not
                            // config.frequency. DocumentParser builds the worker's period from
                            // config.frequency, so the two must agree for nextCheckAtMillis to
                            // match the real schedule.
                            val updated = config.copy(
                                isActive = true,
                                isEmailVerified = true,
                                nextCheckAtMillis = now + TimeUnit.MINUTES.toMillis(
                                    frequency.repeatMinutes
                                ),
                                lastCheckedAtMillis = now
                            )
                            // Scheduling below is passed updated, not config, so the run uses the
                            // activated, verified values saved here.
                            MonitoringStorage.saveMonitoringConfig(f.requireContext(), updated)
                            // targetId is recorded as a verified email, so later requests for it
                            // can take this path.
                            MonitoringStorage.addVerifiedEmail(f.requireContext(), targetId)
                            DocumentParser.scheduleMonitoring(f.requireContext(), updated)
                            f.postMessage("Monitoring activated immediately. This email is already verified.")
                            // Activation is already complete, so any pending verification check is
                            // cancelled.
                            f.cancelVerificationCheck()
                        } else {
                            // Storage is left untouched on this path, so the config stays pending
                            // until the check confirms it.
                            f.postMessage("Verification email sent. Tap Verify / Refresh Status after confirming by email.")
                            // The user must confirm by email first, so a check is scheduled
                            // instead of activating now.
                            f.scheduleVerificationCheck()
                        }
                        // Runs on both success paths, after storage has changed.
                        f.refreshMonitoringState()
                    }
                }
            }

            // Security screen: postToUi, refreshUi, stopPolling and schedulePoll take the roles of
            // type 0's postMessage, refreshMonitoringState, cancelVerificationCheck and
            // scheduleVerificationCheck.
            1 -> {
                val f = fragment as SecurityMonitorFragment
                if (f.isAdded) {
                    if (!sendResult) {
                        MonitoringStorage.deleteMonitoringConfig(f.requireContext(), config.id)
                        MonitoringStorage.clearSnapshot(f.requireContext(), config.id)
                        f.postToUi("Failed to send verification email: $responseText")
                        f.refreshUi()
                        // Polling stops after a failure because no config is left to verify.
                        f.stopPolling()
                    } else {
                        // Same rules as type 0, using this fragment's own message, refresh and
                        // polling calls.
                        if (responseText.contains("\"already_verified_by_email\":true", false) ||
                            responseText.contains("\"already_verified_by_email\": true", false)
                        ) {
                            val now = System.currentTimeMillis()
                            val updated = config.copy(
                                isActive = true,
                                isEmailVerified = true,
                                nextCheckAtMillis = now + TimeUnit.MINUTES.toMillis(
                                    frequency.repeatMinutes
                                ),
                                lastCheckedAtMillis = now
                            )
                            // The worker is given only the monitor id as input, so this saved,
                            // activated copy is what it will find.
                            MonitoringStorage.saveMonitoringConfig(f.requireContext(), updated)
                            MonitoringStorage.addVerifiedEmail(f.requireContext(), targetId)
                            DocumentParser.scheduleMonitoring(f.requireContext(), updated)
                            f.postToUi("Monitoring activated immediately. This email is already verified.")
                            // Polling is not needed once the monitor is already active.
                            f.stopPolling()
                        } else {
                            f.postToUi("Verification email sent. Tap Verify / Refresh Status after confirming by email.")
                            f.schedulePoll()
                        }
                        f.refreshUi()
                    }
                }
            }

            // SEO screen: showMessage and populateFromStorage stand in for postMessage and
            // refreshMonitoringState, while the verification check calls keep type 0's names.
            2 -> {
                val f = fragment as SeoMonitorFragment
                if (f.isAdded) {
                    if (!sendResult) {
                        MonitoringStorage.deleteMonitoringConfig(f.requireContext(), config.id)
                        MonitoringStorage.clearSnapshot(f.requireContext(), config.id)
                        f.showMessage("Failed to send verification email: $responseText")
                        // Reloads after the delete, so the removed monitor no longer appears on
                        // the screen.
                        f.populateFromStorage()
                        f.cancelVerificationCheck()
                    } else {
                        // Same rules as type 0, using this fragment's own message, refresh and
                        // check calls.
                        if (responseText.contains("\"already_verified_by_email\":true", false) ||
                            responseText.contains("\"already_verified_by_email\": true", false)
                        ) {
                            val now = System.currentTimeMillis()
                            val updated = config.copy(
                                isActive = true,
                                isEmailVerified = true,
                                nextCheckAtMillis = now + TimeUnit.MINUTES.toMillis(
                                    frequency.repeatMinutes
                                ),
                                lastCheckedAtMillis = now
                            )
                            MonitoringStorage.saveMonitoringConfig(f.requireContext(), updated)
                            MonitoringStorage.addVerifiedEmail(f.requireContext(), targetId)
                            DocumentParser.scheduleMonitoring(f.requireContext(), updated)
                            f.showMessage("Monitoring activated immediately. This email is already verified.")
                            f.cancelVerificationCheck()
                        } else {
                            f.showMessage("Verification email sent. Tap Verify / Refresh Status after confirming by email.")
                            f.scheduleVerificationCheck()
                        }
                        f.populateFromStorage()
                    }
                }
            }

            else -> {
                // Any type other than 0, 1 or 2 lands here, so a wrong type paired with a
                // non-uptime fragment fails this cast with ClassCastException. Uptime screen:
                // showMessage, showStoredConfig, stopPolling and schedulePoll are its counterparts
                // of type 0's calls.
                val f = fragment as UptimeMonitorFragment
                if (f.isAdded) {
                    if (!sendResult) {
                        MonitoringStorage.deleteMonitoringConfig(f.requireContext(), config.id)
                        MonitoringStorage.clearSnapshot(f.requireContext(), config.id)
                        f.showMessage("Failed to send verification email: $responseText")
                        f.showStoredConfig()
                        f.stopPolling()
                    } else {
                        // Same rules as type 0, using this fragment's own message, refresh and
                        // polling calls.
                        if (responseText.contains("\"already_verified_by_email\":true", false) ||
                            responseText.contains("\"already_verified_by_email\": true", false)
                        ) {
                            val now = System.currentTimeMillis()
                            val updated = config.copy(
                                isActive = true,
                                isEmailVerified = true,
                                nextCheckAtMillis = now + TimeUnit.MINUTES.toMillis(
                                    frequency.repeatMinutes
                                ),
                                lastCheckedAtMillis = now
                            )
                            MonitoringStorage.saveMonitoringConfig(f.requireContext(), updated)
                            MonitoringStorage.addVerifiedEmail(f.requireContext(), targetId)
                            DocumentParser.scheduleMonitoring(f.requireContext(), updated)
                            f.showMessage("Monitoring activated immediately. This email is already verified.")
                            f.stopPolling()
                        } else {
                            f.showMessage("Verification email sent. Tap Verify / Refresh Status after confirming by email.")
                            f.schedulePoll()
                        }
                        // Runs last on both success paths, after any save.
                        f.showStoredConfig()
                    }
                }
            }
        }
    }
}
