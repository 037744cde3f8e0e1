/*
 * Handles button taps on the uptime monitor screen, choosing one of four flows from an action code
 * fixed at construction. The analysis flow validates the form, runs the fragment's uptime check in
 * a coroutine and keeps the resulting snapshot on the fragment. The start flow replaces the latest
 * stored uptime config with a new inactive, unverified one, saves that kept snapshot under the new
 * id, and asks for email verification. The verify and cancel flows work only from the stored
 * config. All state is shared through fragment fields and MonitoringStorage entries keyed by
 * config id.
 */
package app.uptime

import android.view.View
import androidx.lifecycle.lifecycleScope
import app.monitoring.MonitoringMessageCallback
import app.monitoringserver.MonitoringVerificationSender
import app.scheduling.DocumentParser
import com.example.webTest.monitoring.base.AlertRepeatMode
import com.example.webTest.monitoring.base.MonitoredFieldType
import com.example.webTest.monitoring.base.MonitoringConfig
import com.example.webTest.monitoring.base.MonitoringFieldConfig
import com.example.webTest.monitoring.base.MonitoringFrequency
import com.example.webTest.monitoring.base.MonitoringSection
import com.example.webTest.monitoring.base.MonitoringStorage
import com.example.webTest.monitoring.base.MonitoringTarget
import com.example.webTest.monitoring.base.MonitoringUtils
import com.example.webTest.monitoring.uptime.UptimeMonitorFragment
import kotlinx.coroutines.launch

// action: 0 = initial analysis, 1 = start monitoring, 2 = check verification, otherwise cancel monitoring
class UptimeButtonListener(
    val fragment: UptimeMonitorFragment,
    val action: Int
) : View.OnClickListener {
    /**
     * The clicked view is ignored. Behaviour depends only on action, so each button needs its own
     * listener instance.
     */
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                // Null editable text becomes an empty string, and trimming keeps surrounding
                // spaces out of the stored target, so "  example.com " becomes "example.com".
                val domain = fragment.etDomain.text?.toString()?.trim() ?: ""
                val pageUrl = fragment.etPageUrl.text?.toString()?.trim() ?: ""
                val email = fragment.etEmail.text?.toString()?.trim() ?: ""

                // Domain is checked before email, so when both are empty only the domain message
                // appears.
                if (domain.isBlank()) {
                    fragment.showMessage("Enter a domain or URL.")
                    return
                }

                if (email.isBlank()) {
                    fragment.showMessage("Enter an email for monitoring.")
                    return
                }

                // Busy is set only after validation passes, so the early returns never leave the
                // screen busy. The finally block below always clears it.
                fragment.setBusy(true)

                // A blank page URL is stored as null rather than as an empty string.
                val target = MonitoringTarget(
                    domain = domain,
                    pageUrl = if (pageUrl.isBlank()) null else pageUrl,
                    email = email,
                    section = MonitoringSection.UPTIME
                )

                // The work runs in the fragment's lifecycleScope, so it is cancelled when the
                // fragment's lifecycle is destroyed.
                fragment.lifecycleScope.launch {
                    try {
                        val snapshot = fragment.uptimeCheck.runInitialAnalysis(target)
                        // The snapshot is kept on the fragment so the start-monitoring branch can
                        // persist it with the config it creates.
                        fragment.lastSnapshot = snapshot
                        fragment.showSnapshot(snapshot)
                        fragment.showMessage("Initial analysis completed.")
                    } catch (e: Exception) {
                        // An exception without a message is shown as "Unknown error".
                        fragment.tvResults.text = "Analysis failed.\n\n${e.message ?: "Unknown error"}"
                        fragment.showMessage("Analysis failed.")
                    } finally {
                        fragment.setBusy(false)
                    }
                }
            }
            1 -> {
                // Reading and validation match the analysis branch, but this branch never sets the
                // busy flag.
                val domain = fragment.etDomain.text?.toString()?.trim() ?: ""
                val pageUrl = fragment.etPageUrl.text?.toString()?.trim() ?: ""
                val email = fragment.etEmail.text?.toString()?.trim() ?: ""

                if (domain.isBlank()) {
                    fragment.showMessage("Enter a domain or URL.")
                    return
                }

                if (email.isBlank()) {
                    fragment.showMessage("Enter an email for monitoring.")
                    return
                }

                // Before a new config is made, the latest stored uptime config has its monitoring
                // cancelled and then its config and snapshot removed by its id.
                val oldConfig = MonitoringStorage.getLatestMonitoringConfigForSection(
                    fragment.requireContext(),
                    MonitoringSection.UPTIME
                )

                if (oldConfig != null) {
                    DocumentParser.cancelMonitoring(fragment.requireContext(), oldConfig.id)
                    MonitoringStorage.deleteMonitoringConfig(fragment.requireContext(), oldConfig.id)
                    MonitoringStorage.clearSnapshot(fragment.requireContext(), oldConfig.id)
                }

                // Polling is stopped even when no earlier config existed.
                fragment.stopPolling()

                val target = MonitoringTarget(
                    domain = domain,
                    pageUrl = if (pageUrl.isBlank()) null else pageUrl,
                    email = email,
                    section = MonitoringSection.UPTIME
                )

                // Spinner positions 0 to 6 map in order to increasing intervals. Any other
                // position, such as -1 when nothing is selected, falls back to hourly.
                val frequency = when (fragment.spinnerFrequency.selectedItemPosition) {
                    0 -> MonitoringFrequency.EVERY_30_MIN
                    1 -> MonitoringFrequency.EVERY_1_HOUR
                    2 -> MonitoringFrequency.EVERY_3_HOURS
                    3 -> MonitoringFrequency.EVERY_6_HOURS
                    4 -> MonitoringFrequency.EVERY_12_HOURS
                    5 -> MonitoringFrequency.EVERY_24_HOURS
                    6 -> MonitoringFrequency.EVERY_48_HOURS
                    else -> MonitoringFrequency.EVERY_1_HOUR
                }

                val now = System.currentTimeMillis()

                // The config starts inactive and unverified with a freshly generated id. Its
                // repeat interval is copied from the chosen frequency, and it monitors nine fixed
                // fields.
                val config = MonitoringConfig(
                    id = MonitoringUtils.generateMonitoringId(),
                    target = target,
                    frequency = frequency,
                    alertRepeatMode = AlertRepeatMode.REPEAT_UNTIL_RESOLVED,
                    repeatIntervalMinutes = frequency.repeatMinutes,
                    fields = listOf(
                        MonitoringFieldConfig(MonitoredFieldType.HTTP_STATUS),
                        MonitoringFieldConfig(MonitoredFieldType.RESPONSE_TIME),
                        MonitoringFieldConfig(MonitoredFieldType.FINAL_URL),
                        MonitoringFieldConfig(MonitoredFieldType.REDIRECT_CHAIN),
                        MonitoringFieldConfig(MonitoredFieldType.CONTENT_TYPE),
                        MonitoringFieldConfig(MonitoredFieldType.PAGE_SIZE),
                        MonitoringFieldConfig(MonitoredFieldType.SERVER_HEADER),
                        MonitoringFieldConfig(MonitoredFieldType.DNS_STATUS),
                        MonitoringFieldConfig(MonitoredFieldType.TIMEOUT_STATUS)
                    ),
                    isActive = false,
                    isEmailVerified = false,
                    createdAtMillis = now,
                    emailVerifiedAtMillis = null,
                    lastCheckedAtMillis = null
                )

                // The snapshot is saved only if an analysis has run, and it is stored under the
                // new id. The !! relies on the property not changing between the check and its
                // use.
                if (fragment.lastSnapshot != null) {
                    MonitoringStorage.saveSnapshot(fragment.requireContext(), config.id, fragment.lastSnapshot!!)
                }

                // The config is persisted before the verification request is sent, so the verify
                // and cancel branches can find it even if sending fails.
                MonitoringStorage.saveMonitoringConfig(fragment.requireContext(), config)

                // The stored config is shown right away, before the verification result arrives.
                fragment.showStoredConfig()

                MonitoringVerificationSender.sendVerificationRequest(
                    config,
                    object : MonitoringVerificationSender.MonitorVerificationCallback() {
                        // The result overwrites the monitoring state text. The email and frequency
                        // shown are the values captured from this click.
                        override fun onResult(success: Boolean, message: String) {
                            if (success) {
                                fragment.tvMonitoringState.text =
                                    "Verification email sent.\n" +
                                    "Please open your email and approve monitoring.\n\n" +
                                    "Monitoring will NOT start until you accept.\n" +
                                    "Email: $email\n" +
                                    "Frequency: ${UptimeMonitorFragment.frequencyLabel(frequency)}"

                                fragment.showMessage("Verification email sent.")
                            } else {
                                // On failure the saved config and snapshot are left in storage;
                                // only the message reports the error.
                                fragment.tvMonitoringState.text =
                                    "Failed to send verification email.\n$message"

                                fragment.showMessage("Failed to send verification email.")
                            }
                        }
                    }
                )
            }
            2 -> {
                // This branch reads only the stored config and ignores the current form fields.
                val config = MonitoringStorage.getLatestMonitoringConfigForSection(
                    fragment.requireContext(),
                    MonitoringSection.UPTIME
                )

                if (config == null) {
                    fragment.showMessage("No monitoring request found. First tap Start Monitoring.")
                    return
                }

                // The status text is set before the refresh starts, so it shows while the refresh
                // is in progress.
                fragment.tvMonitoringState.text =
                    "Monitoring status: Checking verification\n" +
                            "Email: ${config.target.email}\n" +
                            "Frequency: ${UptimeMonitorFragment.frequencyLabel(config.frequency)}"
                // The refresh is asked to check immediately and to show progress.
                fragment.refreshMonitoring(
                    forceCheckNow = true,
                    showProgress = true
                )
            }
            else -> {
                val config = MonitoringStorage.getLatestMonitoringConfigForSection(
                    fragment.requireContext(),
                    MonitoringSection.UPTIME
                )
                // With nothing stored, the branch returns without stopping polling.
                if (config == null) {
                    fragment.showMessage("No monitoring found.")
                    return
                }
                // Polling stops first, then the stored monitoring is cancelled and its config and
                // snapshot are removed by id. This is the same teardown the start branch applies
                // to an old config.
                fragment.stopPolling()
                DocumentParser.cancelMonitoring(fragment.requireContext(), config.id)
                MonitoringStorage.deleteMonitoringConfig(fragment.requireContext(), config.id)
                MonitoringStorage.clearSnapshot(fragment.requireContext(), config.id)
                fragment.showMessage("Monitoring cancelled.")
                // The stored config is redisplayed after deletion so the screen reflects the
                // removal.
                fragment.showStoredConfig()
            }
        }
    }
}
