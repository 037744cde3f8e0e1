/*
 * Handles the security monitor screen's buttons, with one listener class whose action code, fixed
 * when it is built, picks one of four flows. The flows are a one-off analysis, registering a
 * monitoring config and requesting email verification, re-checking verification, and cancelling.
 * Every flow works through the fragment's input fields and views, and all but the first act on the
 * latest SECURITY config in MonitoringStorage. Starting a new config first removes any existing
 * one. The fragment's lastSnapshot links the flows: the analysis sets it, and starting a config
 * saves it for the new monitoring id.
 */
package app.security.monitor

import android.view.View
import app.scheduling.DocumentParser
import app.monitoring.MonitoringMessageCallback
import app.monitoringserver.MonitoringVerificationSender
import com.example.webTest.monitoring.base.AlertRepeatMode
import com.example.webTest.monitoring.base.MonitoredFieldType
import com.example.webTest.monitoring.base.MonitoringConfig
import com.example.webTest.monitoring.base.MonitoringFieldConfig
import com.example.webTest.monitoring.base.MonitoringFrequency
import com.example.webTest.monitoring.base.MonitoringSection
import com.example.webTest.monitoring.base.MonitoringStorage
import com.example.webTest.monitoring.base.MonitoringTarget
import com.example.webTest.monitoring.base.MonitoringUtils
import com.example.webTest.monitoring.security.SecurityMonitorFragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

// action: 0 = run analysis, 1 = start monitoring, 2 = check verification, else = cancel monitoring
class SecurityButtonListener(
    private val fragment: SecurityMonitorFragment,
    private val action: Int
) : View.OnClickListener {
    /**
     * The clicked view is ignored, and the branch is chosen only by the action given to the
     * constructor, so each button needs its own listener instance.
     */
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                // Null field text becomes an empty string, so the blank checks below cover both
                // missing and whitespace-only input.
                val domain = fragment.etDomain.text?.toString()?.trim().orEmpty()
                val pageUrl = fragment.etPageUrl.text?.toString()?.trim().orEmpty()
                val email = fragment.etEmail.text?.toString()?.trim().orEmpty()

                // Validation runs before setBusy, so an early return never leaves the screen
                // marked busy.
                if (domain.isBlank()) {
                    fragment.postToUi("Enter a domain or URL.")
                    return
                }

                if (email.isBlank()) {
                    fragment.postToUi("Enter an email for monitoring.")
                    return
                }

                // Busy is set here, outside the coroutine, and cleared in the finally block, so it
                // resets after both success and failure.
                fragment.setBusy(true)

                // A blank page URL is passed as null rather than as an empty string.
                val target =
                    MonitoringTarget(
                        domain = domain,
                        pageUrl = pageUrl.ifBlank { null },
                        email = email,
                        section = MonitoringSection.SECURITY
                    )

                // The analysis runs in the fragment's lifecycleScope, so it is cancelled if the
                // fragment's lifecycle is destroyed.
                fragment.lifecycleScope.launch {
                    try {
                        val snapshot = fragment.securityCheck.runInitialAnalysis(target)
                        // The snapshot is kept on the fragment so a later Start Monitoring click
                        // can store it with the new config.
                        fragment.lastSnapshot = snapshot
                        fragment.showSnapshot(snapshot)
                        fragment.postToUi("Initial security analysis completed.")
                    } catch (e: Exception) {
                        // The exception message is shown in the results view, or "Unknown error"
                        // when the message is null.
                        fragment.tvResults.text =
                            "Analysis failed.\n\n${e.message ?: "Unknown error"}"
                        fragment.postToUi("Security analysis failed.")
                    } finally {
                        fragment.setBusy(false)
                    }
                }
            }

            1 -> {
                val domain = fragment.etDomain.text?.toString()?.trim().orEmpty()
                val pageUrl = fragment.etPageUrl.text?.toString()?.trim().orEmpty()
                val email = fragment.etEmail.text?.toString()?.trim().orEmpty()

                if (domain.isBlank()) {
                    fragment.postToUi("Enter a domain or URL.")
                    return
                }

                if (email.isBlank()) {
                    fragment.postToUi("Enter an email for monitoring.")
                    return
                }

                // Only one SECURITY config is kept. An existing one has its schedule cancelled,
                // then its config deleted and its snapshot cleared, before a replacement is built.
                val existing = MonitoringStorage.getLatestMonitoringConfigForSection(
                    context = fragment.requireContext(),
                    section = MonitoringSection.SECURITY
                )

                if (existing != null) {
                    DocumentParser.cancelMonitoring(fragment.requireContext(), existing.id)
                    MonitoringStorage.deleteMonitoringConfig(fragment.requireContext(), existing.id)
                    MonitoringStorage.clearSnapshot(fragment.requireContext(), existing.id)
                }

                // Polling for the old config is stopped before the new one exists.
                fragment.stopPolling()

                val target = MonitoringTarget(
                    domain = domain,
                    pageUrl = pageUrl.ifBlank { null },
                    email = email,
                    section = MonitoringSection.SECURITY
                )

                // The spinner position maps to a frequency, so position 2 gives EVERY_3_HOURS. Any
                // position outside 0 to 6, including -1 when nothing is selected, falls back to
                // EVERY_1_HOUR.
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

                // The new config starts inactive and unverified, with no check or verification
                // times. It uses the frequency's repeatMinutes as its repeat interval and watches
                // nine security fields.
                val config = MonitoringConfig(
                    id = MonitoringUtils.generateMonitoringId(),
                    target = target,
                    frequency = frequency,
                    alertRepeatMode = AlertRepeatMode.REPEAT_UNTIL_RESOLVED,
                    repeatIntervalMinutes = frequency.repeatMinutes,
                    fields = listOf(
                        MonitoringFieldConfig(MonitoredFieldType.SSL_VALID),
                        MonitoringFieldConfig(MonitoredFieldType.SSL_EXPIRY),
                        MonitoringFieldConfig(MonitoredFieldType.TLS_VERSION),
                        MonitoringFieldConfig(MonitoredFieldType.HSTS),
                        MonitoringFieldConfig(MonitoredFieldType.IP_ADDRESS),
                        MonitoringFieldConfig(MonitoredFieldType.DNS_STATUS),
                        MonitoringFieldConfig(MonitoredFieldType.CERT_ISSUER),
                        MonitoringFieldConfig(MonitoredFieldType.CERT_SUBJECT),
                        MonitoringFieldConfig(MonitoredFieldType.CERT_DAYS_LEFT)
                    ),
                    isActive = false,
                    isEmailVerified = false,
                    createdAtMillis = System.currentTimeMillis(),
                    emailVerifiedAtMillis = null,
                    lastCheckedAtMillis = null
                )

                // A snapshot is stored under the new id only if an analysis ran earlier; otherwise
                // the config is saved with no snapshot.
                fragment.lastSnapshot?.let { snapshot ->
                    MonitoringStorage.saveSnapshot(
                        context = fragment.requireContext(),
                        monitoringId = config.id,
                        snapshot = snapshot
                    )
                }

                // The config is saved before refreshUi and before the verification request, so
                // both see it in storage.
                MonitoringStorage.saveMonitoringConfig(fragment.requireContext(), config)
                fragment.refreshUi()

                    // The request result is handled by MonitoringMessageCallback, which receives
                    // the fragment, config, frequency and email.
                    MonitoringVerificationSender.sendVerificationRequest(
                        config,
                        MonitoringMessageCallback(
                            fragment,
                            config,
                            frequency,
                            email,
                            1
                        )
                    )
            }

            // Re-checks verification for whichever SECURITY config is latest in storage, not for
            // values currently typed in the fields.
            2 -> {
                val config = MonitoringStorage.getLatestMonitoringConfigForSection(
                    context = fragment.requireContext(),
                    section = MonitoringSection.SECURITY
                )

                // Without a stored config there is nothing to verify, so the user is told to start
                // monitoring first.
                if (config == null) {
                    fragment.postToUi("No monitoring request found. First tap Start Monitoring.")
                    return
                }

                // The status text is replaced at once with a checking message before the
                // verification state is loaded.
                fragment.tvMonitoringState.text =
                    buildString {
                        appendLine("Monitoring status: Checking verification")
                        appendLine("Email: ${config.target.email}")
                        append(
                            "Frequency: ${fragment.frequencyToLabel(config.frequency)}"
                        )
                    }

                // Both retry and immediate start are requested for this load.
                fragment.loadVerificationState(
                    allowRetry = true,
                    startImmediate = true
                )
            }

            else -> {
                // Cancellation acts only on the latest SECURITY config; older ones, if any, are
                // not touched here.
                val existing = MonitoringStorage.getLatestMonitoringConfigForSection(
                    context = fragment.requireContext(),
                    section = MonitoringSection.SECURITY
                )

                if (existing == null) {
                    fragment.postToUi("No security monitoring found.")
                    return
                }

                // Polling stops first, then the same cancel, delete and clear steps as in the
                // Start branch remove the schedule, config and snapshot.
                fragment.stopPolling()
                DocumentParser.cancelMonitoring(fragment.requireContext(), existing.id)
                MonitoringStorage.deleteMonitoringConfig(fragment.requireContext(), existing.id)
                MonitoringStorage.clearSnapshot(fragment.requireContext(), existing.id)

                fragment.postToUi("Security monitoring cancelled.")
                // The UI is refreshed after removal so it reflects that no config remains.
                fragment.refreshUi()
            }
        }
    }
}
