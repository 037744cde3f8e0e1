/*
 * Drives the four buttons of the content monitoring screen, reading the domain, page URL and email
 * fields from the fragment and acting on the latest stored CONTENT-section monitoring config.
 * Analysis builds a target and hands it to the fragment's analyzeContent inside a coroutine.
 * Starting monitoring replaces any existing config with a new inactive, unverified one, stores the
 * fragment's last snapshot under it and sends a verification request whose callback updates the
 * status. Checking and cancelling both look up the stored config first and stop with a message
 * when there is none.
 */
package app.monitoring

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.example.webTest.monitoring.base.AlertRepeatMode
import com.example.webTest.monitoring.base.MonitoredFieldType
import com.example.webTest.monitoring.base.MonitoringConfig
import com.example.webTest.monitoring.base.MonitoringFieldConfig
import com.example.webTest.monitoring.base.MonitoringFrequency
import com.example.webTest.monitoring.base.MonitoringSection
import com.example.webTest.monitoring.base.MonitoringStorage
import com.example.webTest.monitoring.base.MonitoringTarget
import com.example.webTest.monitoring.base.MonitoringUtils
import com.example.webTest.monitoring.content.ContentMonitorFragment
import app.scheduling.DocumentParser
import app.monitoringserver.MonitoringVerificationSender
import kotlinx.coroutines.launch

// actionId selects the button: 0 analyze, 1 start monitoring, 2 check verification, else cancel monitoring.
class ContentMonitorClickListener(val fragment: ContentMonitorFragment, val actionId: Int) : View.OnClickListener {
    /**
     * The branch is fixed by actionId at construction, so each button needs its own listener
     * instance.
     */
    override fun onClick(view: View) {
        when (actionId) {
            0 -> {
                // Domain and email fall back to an empty string when the field text is null, so
                // the blank checks below also catch null; pageUrl can stay null.
                val domain = fragment.etDomain.text?.toString()?.trim().orEmpty()
                val pageUrl = fragment.etPageUrl.text?.toString()?.trim()
                val email = fragment.etEmail.text?.toString()?.trim().orEmpty()

                // Domain is checked before email, so when both are empty only the domain message
                // is posted.
                if (domain.isBlank()) {
                    fragment.postMessage("Enter a domain or URL.")
                    return
                }
                if (email.isBlank()) {
                    fragment.postMessage("Enter an email for monitoring.")
                    return
                }

                // The running flag is set before the coroutine is launched, and nothing in this
                // branch clears it again.
                fragment.setAnalysisRunning(true)
                // A page URL of only spaces trims to an empty string and is stored as null, so the
                // target then holds just the domain.
                val target = MonitoringTarget(
                    domain = domain,
                    pageUrl = pageUrl?.takeIf { it.isNotBlank() },
                    email = email,
                    section = MonitoringSection.CONTENT
                )
                // Launched in the fragment's lifecycleScope, so the analysis is cancelled along
                // with the fragment's lifecycle.
                fragment.lifecycleScope.launch {
                    fragment.analyzeContent(target)
                }
            }
            1 -> {
                val domain = fragment.etDomain.text?.toString()?.trim().orEmpty()
                // Unlike the analyze branch, pageUrl is made non-null here; the takeIf below still
                // turns a blank value into null, so both branches build the same target.
                val pageUrl = fragment.etPageUrl.text?.toString()?.trim().orEmpty()
                val email = fragment.etEmail.text?.toString()?.trim().orEmpty()

                if (domain.isBlank() || email.isBlank()) {
                    // With both fields empty, the domain message wins, matching the order of the
                    // analyze branch.
                    fragment.postMessage(if (domain.isBlank()) "Enter a domain or URL." else "Enter an email for monitoring.")
                    return
                }

                // Only one CONTENT config is kept: an existing one has its scheduled work
                // cancelled, its config deleted and its snapshot cleared before the new one is
                // created.
                MonitoringStorage.getLatestMonitoringConfigForSection(fragment.requireContext(), MonitoringSection.CONTENT).let { existing ->
                        if (existing != null) {
                            DocumentParser.cancelMonitoring(fragment.requireContext(), existing.id)
                            MonitoringStorage.deleteMonitoringConfig(fragment.requireContext(), existing.id)
                            MonitoringStorage.clearSnapshot(fragment.requireContext(), existing.id)
                        }
                        // Any pending verification check is stopped whether or not an old config
                        // existed.
                        fragment.cancelVerificationCheck()

                        val target = MonitoringTarget(
                            domain = domain,
                            pageUrl = pageUrl.takeIf { it.isNotBlank() },
                            email = email,
                            section = MonitoringSection.CONTENT
                        )
                        val frequencyPosition: Int = fragment.spinnerFrequency.getSelectedItemPosition()
                        // Spinner positions map in order, for example position 2 gives
                        // EVERY_3_HOURS; any other position, including -1 when nothing is
                        // selected, falls back to EVERY_1_HOUR.
                        val monitoringFrequency: MonitoringFrequency = when (frequencyPosition) {
                            0 -> MonitoringFrequency.EVERY_30_MIN
                            1 -> MonitoringFrequency.EVERY_1_HOUR
                            2 -> MonitoringFrequency.EVERY_3_HOURS
                            3 -> MonitoringFrequency.EVERY_6_HOURS
                            4 -> MonitoringFrequency.EVERY_12_HOURS
                            5 -> MonitoringFrequency.EVERY_24_HOURS
                            6 -> MonitoringFrequency.EVERY_48_HOURS
                            else -> MonitoringFrequency.EVERY_1_HOUR
                        }

                        // Every one of these eleven field types is monitored with
                        // MonitoringFieldConfig's defaults; the user cannot pick a subset here.
                        val fields: List<MonitoringFieldConfig> = listOf<MonitoringFieldConfig>(
                            MonitoringFieldConfig(MonitoredFieldType.DOM_SIZE),
                            MonitoringFieldConfig(MonitoredFieldType.PAGE_SIZE),
                            MonitoringFieldConfig(MonitoredFieldType.TEXT_LENGTH),
                            MonitoringFieldConfig(MonitoredFieldType.IMAGE_COUNT),
                            MonitoringFieldConfig(MonitoredFieldType.SCRIPT_COUNT),
                            MonitoringFieldConfig(MonitoredFieldType.CSS_COUNT),
                            MonitoringFieldConfig(MonitoredFieldType.HEADING_STRUCTURE),
                            MonitoringFieldConfig(MonitoredFieldType.INTERNAL_LINKS),
                            MonitoringFieldConfig(MonitoredFieldType.EXTERNAL_LINKS),
                            MonitoringFieldConfig(MonitoredFieldType.TITLE),
                            MonitoringFieldConfig(MonitoredFieldType.CONTENT_FINGERPRINT)
                        )

                        // The config starts inactive and unverified, with no check times, and its
                        // alert repeat interval is copied from the chosen frequency's
                        // repeatMinutes.
                        val config = MonitoringConfig(
                            id = MonitoringUtils.generateMonitoringId(),
                            target = target,
                            frequency = monitoringFrequency,
                            alertRepeatMode = AlertRepeatMode.REPEAT_UNTIL_RESOLVED,
                            repeatIntervalMinutes = monitoringFrequency.repeatMinutes,
                            fields = fields,
                            isActive = false,
                            isEmailVerified = false,
                            createdAtMillis = System.currentTimeMillis(),
                            lastCheckedAtMillis = null,
                            nextCheckAtMillis = null
                        )

                        // Copying the property to a local lets one null check cover both the test
                        // and the save; the snapshot is keyed by the new config id.
                        val lastSnapshot = fragment.lastSnapshot
                        if (lastSnapshot != null) {
                            MonitoringStorage.saveSnapshot(fragment.requireContext(), config.id, lastSnapshot)
                        }
                        // The config is saved before the email request, so it stays stored even
                        // when sending fails, as the failure message states.
                        MonitoringStorage.saveMonitoringConfig(fragment.requireContext(), config)

                        fragment.refreshMonitoringState()
                        // The callback reads email and monitoringFrequency captured from this
                        // click, not the current field values.
                        MonitoringVerificationSender.sendVerificationRequest(config, object : MonitoringVerificationSender.MonitorVerificationCallback() {
                                override fun onResult(success: Boolean, message: String) {
                                    val result = if (success) "Verification email sent. Waiting for confirmation..." else "Saved monitoring. Email send failed: $message. Click 'Check Verification' after clicking from email."
                                    fragment.postMessage(result)
                                    // On failure the status shown comes from storage and no
                                    // verification check starts; the user has to tap Check
                                    // Verification later.
                                    if (!success) {
                                        fragment.refreshMonitoringState()
                                        return
                                    }
                                    // On success the status text is written directly instead of
                                    // reloaded from storage.
                                    fragment.tvMonitoringState.setText(
                                        "Monitoring status: Awaiting verification\nEmail: $email\nFrequency: ${ContentMonitorFragment.frequencyLabel(monitoringFrequency)}"
                                    )
                                    fragment.checkVerification(true, true)
                                }
                            })
                    }
            }
            2 -> {
                // Only the latest CONTENT config is checked; its stored email and frequency are
                // shown, not the current field text.
                MonitoringStorage.getLatestMonitoringConfigForSection(fragment.requireContext(), MonitoringSection.CONTENT).let { existing ->
                    if (existing == null) {
                        fragment.postMessage("No monitoring request found. First tap Start Monitoring.")
                        return
                    }
                    fragment.tvMonitoringState.setText(
                        "Monitoring status: Checking verification\nEmail: ${existing.target.email}\nFrequency: ${ContentMonitorFragment.frequencyLabel(existing.frequency)}"
                    )
                    fragment.checkVerification(true, true)
                }
            }
            else -> {
                // Cancelling repeats the cleanup used when starting over, then reports and
                // refreshes the status from storage, which now holds no CONTENT config.
                MonitoringStorage.getLatestMonitoringConfigForSection(fragment.requireContext(), MonitoringSection.CONTENT).let { existing ->
                        if (existing == null) {
                            fragment.postMessage("No content monitoring found.")
                            return
                        }
                        // The verification check is stopped first so it is not left running for a
                        // config that is about to be deleted.
                        fragment.cancelVerificationCheck()
                        DocumentParser.cancelMonitoring(this.fragment.requireContext(), existing.id)
                        MonitoringStorage.deleteMonitoringConfig(this.fragment.requireContext(), existing.id)
                        MonitoringStorage.clearSnapshot(this.fragment.requireContext(), existing.id)
                        fragment.postMessage("Content monitoring cancelled.")
                        fragment.refreshMonitoringState()
                    }
            }
        }
    }
}
