/*
 * Handles every click for the SEO monitoring screen, with the constructor's kind choosing one of
 * four actions on the fragment. The first action validates the domain and email fields, then runs
 * an initial analysis in the fragment's lifecycle coroutine scope and keeps the result as
 * lastSnapshot. The second action replaces the latest stored SEO config with a new unverified,
 * inactive one, stores that snapshot under the new config id, and sends a verification request.
 * The other two actions re-check the latest config, or tear down its schedule, config and snapshot
 * in that order.
 */
package app.seo.monitor

import android.view.View
import androidx.lifecycle.lifecycleScope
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
import com.example.webTest.monitoring.seo.SeoMonitorFragment
import kotlinx.coroutines.launch
import app.scheduling.DocumentParser

/**
 * kind is fixed at construction, so each instance performs the same action on every click.
 */
class SeoMonitorClickListener(
    private val f: SeoMonitorFragment,
    private val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {

        // 0: run initial analysis, 1: start monitoring, 2: check verification, else: cancel monitoring
        when (kind) {

            0 -> {
                // A null text becomes "" and surrounding spaces are removed, so "  example.com "
                // becomes "example.com" and whitespace-only input fails the blank checks below.
                val domain = f.etDomain.text?.toString()?.trim().orEmpty()
                val pageUrl = f.etPageUrl.text?.toString()?.trim().orEmpty()
                val email = f.etEmail.text?.toString()?.trim().orEmpty()

                // The domain is checked before the email, so when both are blank only the domain
                // message is shown.
                if (domain.isBlank()) {
                    f.showMessage("Enter a domain or URL.")
                    return
                }

                if (email.isBlank()) {
                    f.showMessage("Enter an email for monitoring.")
                    return
                }

                // This is called with true before the coroutine starts and with false in the
                // finally block, so the second call runs whether the analysis returns or throws.
                f.setActionsEnabled(true)

                // The work is bound to the fragment's lifecycleScope, so it is cancelled when that
                // lifecycle is destroyed.
                f.lifecycleScope.launch {
                    try {
                        // A blank page URL is passed as null through takeIf, so only the domain is
                        // given.
                        val snapshot = f.seoCheck.runInitialAnalysis(
                            MonitoringTarget(
                                domain = domain,
                                pageUrl = pageUrl.takeIf { it.isNotBlank() },
                                email = email,
                                section = MonitoringSection.SEO
                            )
                        )

                        // Keeping the snapshot here lets a later start-monitoring click save it
                        // under the new config id.
                        f.lastSnapshot = snapshot
                        f.showSnapshot(snapshot)
                        f.showMessage("Initial SEO analysis completed.")
                    } catch (e: Exception) {
                        // An exception without a message is shown as "Unknown error".
                        f.tvResults.text =
                            "Analysis failed.\n\n${e.message ?: "Unknown error"}"
                        f.showMessage("SEO analysis failed.")
                    } finally {
                        f.setActionsEnabled(false)
                    }
                }
            }

            1 -> {

                val domain = f.etDomain.text?.toString()?.trim().orEmpty()
                val pageUrl = f.etPageUrl.text?.toString()?.trim().orEmpty()
                val email = f.etEmail.text?.toString()?.trim().orEmpty()

                if (domain.isBlank()) {
                    f.showMessage("Enter a domain or URL.")
                    return
                }

                if (email.isBlank()) {
                    f.showMessage("Enter an email for monitoring.")
                    return
                }

                // Any earlier SEO config is removed first: its schedule is cancelled, then the
                // config is deleted, then its snapshot is cleared.
                val previousMonitoring =
                    MonitoringStorage.getLatestMonitoringConfigForSection(
                        f.requireContext(),
                        MonitoringSection.SEO
                    )

                if (previousMonitoring != null) {
                    DocumentParser.cancelMonitoring(
                        f.requireContext(),
                        previousMonitoring.id
                    )

                    MonitoringStorage.deleteMonitoringConfig(
                        f.requireContext(),
                        previousMonitoring.id
                    )

                    MonitoringStorage.clearSnapshot(
                        f.requireContext(),
                        previousMonitoring.id
                    )
                }

                // Any pending verification check on the fragment is stopped before the new request
                // is set up.
                f.cancelVerificationCheck()

                val target = MonitoringTarget(
                    domain = domain,
                    pageUrl = pageUrl.takeIf { it.isNotBlank() },
                    email = email,
                    section = MonitoringSection.SEO
                )

                // Spinner positions 0 to 6 map in order to the listed frequencies, so position 3
                // gives EVERY_6_HOURS. Any other position, including no selection, falls back to
                // EVERY_1_HOUR.
                val frequency = when (f.spinnerFrequency.selectedItemPosition) {
                    0 -> MonitoringFrequency.EVERY_30_MIN
                    1 -> MonitoringFrequency.EVERY_1_HOUR
                    2 -> MonitoringFrequency.EVERY_3_HOURS
                    3 -> MonitoringFrequency.EVERY_6_HOURS
                    4 -> MonitoringFrequency.EVERY_12_HOURS
                    5 -> MonitoringFrequency.EVERY_24_HOURS
                    6 -> MonitoringFrequency.EVERY_48_HOURS
                    else -> MonitoringFrequency.EVERY_1_HOUR
                }

                // The config gets a fresh id and a repeat interval equal to the chosen frequency's
                // repeatMinutes, and it watches eleven field types. It starts unverified and
                // inactive.
                val config = MonitoringConfig(
                    id = MonitoringUtils.generateMonitoringId(),
                    target = target,
                    frequency = frequency,
                    alertRepeatMode = AlertRepeatMode.REPEAT_UNTIL_RESOLVED,
                    repeatIntervalMinutes = frequency.repeatMinutes,
                    fields = listOf(
                        MonitoringFieldConfig(
                            fieldType = MonitoredFieldType.TITLE
                        ),
                        MonitoringFieldConfig(
                            fieldType = MonitoredFieldType.META_DESCRIPTION
                        ),
                        MonitoringFieldConfig(
                            fieldType = MonitoredFieldType.CANONICAL
                        ),
                        MonitoringFieldConfig(
                            fieldType = MonitoredFieldType.ROBOTS
                        ),
                        MonitoringFieldConfig(
                            fieldType = MonitoredFieldType.SITEMAP
                        ),
                        MonitoringFieldConfig(
                            fieldType = MonitoredFieldType.STRUCTURED_DATA
                        ),
                        MonitoringFieldConfig(
                            fieldType = MonitoredFieldType.H1
                        ),
                        MonitoringFieldConfig(
                            fieldType = MonitoredFieldType.H2
                        ),
                        MonitoringFieldConfig(
                            fieldType = MonitoredFieldType.INTERNAL_LINKS
                        ),
                        MonitoringFieldConfig(
                            fieldType = MonitoredFieldType.EXTERNAL_LINKS
                        ),
                        MonitoringFieldConfig(
                            fieldType = MonitoredFieldType.INDEXABILITY
                        )
                    ),
                    isEmailVerified = false,
                    isActive = false,
                    createdAtMillis = System.currentTimeMillis()
                )

                // The value is copied to a local so the null check holds for the save call. If no
                // analysis has run, no snapshot is stored for this config.
                val currentSnapshot = f.lastSnapshot
                if (currentSnapshot != null) {
                    MonitoringStorage.saveSnapshot(
                        f.requireContext(),
                        config.id,
                        currentSnapshot
                    )
                }

                // The snapshot is saved before the config, and both are stored before the
                // verification request is sent.
                MonitoringStorage.saveMonitoringConfig(
                    f.requireContext(),
                    config
                )

                // The screen is refreshed from storage so it shows the config just saved.
                f.populateFromStorage()

                // The callback receives the fragment, the new config, its frequency and the email,
                // so it can act on that monitoring when the request finishes.
                MonitoringVerificationSender.sendVerificationRequest(
                    config,
                    MonitoringMessageCallback(f, config, frequency, email, 2)
                )
            }

            2 -> {

                // Verification is checked against the latest stored SEO config only. Without one,
                // the user is asked to start monitoring first.
                val latestMonitoring =
                    MonitoringStorage.getLatestMonitoringConfigForSection(
                        f.requireContext(),
                        MonitoringSection.SEO
                    )

                if (latestMonitoring == null) {
                    f.showMessage(
                        "No monitoring request found. First tap Start Monitoring."
                    )
                    return
                }

                // The status text is set before the check runs, showing the stored email and the
                // frequency label.
                f.tvMonitoringState.text =
                    "Monitoring status: Checking verification\n" +
                            "Email: ${latestMonitoring.target.email}\n" +
                            "Frequency: ${f.frequencyToLabel(latestMonitoring.frequency)}"

                // The check is run with both auto and notify set to true.
                f.runCheck(
                    auto = true,
                    notify = true
                )
            }

            else -> {

                val monitoring =
                    MonitoringStorage.getLatestMonitoringConfigForSection(
                        f.requireContext(),
                        MonitoringSection.SEO
                    )

                if (monitoring == null) {
                    f.showMessage("No SEO monitoring found.")
                    return
                }

                // The verification check is stopped before the same three teardown steps used when
                // monitoring is replaced.
                f.cancelVerificationCheck()

                DocumentParser.cancelMonitoring(
                    f.requireContext(),
                    monitoring.id
                )

                MonitoringStorage.deleteMonitoringConfig(
                    f.requireContext(),
                    monitoring.id
                )

                MonitoringStorage.clearSnapshot(
                    f.requireContext(),
                    monitoring.id
                )

                f.showMessage(
                    "SEO monitoring cancelled."
                )

                // The screen is refreshed after the deletion so it no longer shows the removed
                // monitoring.
                f.populateFromStorage()
            }
        }
    }
}
