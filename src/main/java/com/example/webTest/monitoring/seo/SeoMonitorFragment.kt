/*
 * Shows and drives SEO monitoring for the latest stored SEO config. It fills the inputs, status
 * texts and results from MonitoringStorage, and it shows or hides the action buttons by the
 * config's verification and active state. Button clicks go to SeoMonitorClickListener, each tagged
 * with an index. runCheck hands the config to MonitoringLauncher with a VerificationCallback.
 * While email verification is pending, a main-looper Handler schedules a poll task 10 seconds
 * ahead, and pausing or destroying the view removes that task. All view fields are lateinit and
 * bound in onViewCreated, so any method that touches them must run after it.
 */
package com.example.webTest.monitoring.seo

import app.work.ActionRunnable
import app.monitoring.VerificationCallback
import app.monitoring.SiteCheckMonitoring
import app.monitoringserver.MonitoringLauncher
import app.seo.monitor.SeoMonitorClickListener
import tasks.StatusRefreshRunnable

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.example.webTest.R
import com.example.webTest.monitoring.base.MonitoringConfig
import com.example.webTest.monitoring.base.MonitoringFrequency
import com.example.webTest.monitoring.base.MonitoringSection
import com.example.webTest.monitoring.base.MonitoringSnapshot
import com.example.webTest.monitoring.base.MonitoringStatus
import com.example.webTest.monitoring.base.MonitoringStorage
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

class SeoMonitorFragment : Fragment(R.layout.fragment_seo_monitor) {

    /**
     * Bound in onViewCreated; reading any of these earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var domainInput: TextInputEditText
    lateinit var pageUrlInput: TextInputEditText
    lateinit var emailInput: TextInputEditText
    lateinit var frequencySpinner: Spinner

    lateinit var runInitialAnalysisButton: MaterialButton
    lateinit var startMonitoringButton: MaterialButton
    lateinit var checkVerificationButton: MaterialButton
    lateinit var cancelMonitoringButton: MaterialButton

    lateinit var currentStatusView: TextView
    lateinit var currentCheckedAtView: TextView
    lateinit var monitoringStateView: TextView
    lateinit var nextMeasurementView: TextView
    lateinit var resultsView: TextView

    /**
     * Set only when populateFromStorage finds a stored snapshot; a missing config does not clear
     * it, so it can hold an older value.
     */
    var lastSnapshot: MonitoringSnapshot? = null

    val seoCheck = SiteCheckMonitoring(2)

    // The names the click listener uses.
    val etDomain get() = domainInput
    val etPageUrl get() = pageUrlInput
    val etEmail get() = emailInput
    val spinnerFrequency get() = frequencySpinner
    val tvResults get() = resultsView
    val tvMonitoringState get() = monitoringStateView

    /**
     * Built on the main looper, so the posted poll task runs on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * The same instance is posted and removed, which lets removeCallbacks find and drop the
     * pending post.
     */
    val verificationPollTask = StatusRefreshRunnable(4, this)

    /**
     * The index of each label must equal the spinner position from frequencyToPosition, for
     * example EVERY_6_HOURS gives position 3, which shows "Every 6 hours".
     */
    val frequencyLabels = arrayListOf(
        "Every 30 minutes",
        "Every 1 hour",
        "Every 3 hours",
        "Every 6 hours",
        "Every 12 hours",
        "Every 24 hours",
        "Every 48 hours"
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        domainInput = view.findViewById(R.id.domain_input)
        pageUrlInput = view.findViewById(R.id.page_url_input)
        emailInput = view.findViewById(R.id.email_input)
        frequencySpinner = view.findViewById(R.id.frequency_spinner)

        runInitialAnalysisButton = view.findViewById(R.id.run_initial_seo_button)
        startMonitoringButton = view.findViewById(R.id.start_seo_monitoring_button)
        checkVerificationButton = view.findViewById(R.id.check_verification_status_button)
        cancelMonitoringButton = view.findViewById(R.id.cancel_seo_monitoring_button)

        currentStatusView = view.findViewById(R.id.current_seo_status_text)
        currentCheckedAtView = view.findViewById(R.id.current_checked_at_text)
        monitoringStateView = view.findViewById(R.id.monitoring_state_text)
        nextMeasurementView = view.findViewById(R.id.next_measurement_text)
        resultsView = view.findViewById(R.id.seo_results_text)

        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, frequencyLabels)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        frequencySpinner.adapter = adapter
        // Position 1 ("Every 1 hour") is only the default; populateFromStorage overrides it when a
        // config exists.
        frequencySpinner.setSelection(1)

        // The second argument tells the shared listener class which of the four actions (0 to 3)
        // was clicked.
        runInitialAnalysisButton.setOnClickListener(SeoMonitorClickListener(this, 0))
        startMonitoringButton.setOnClickListener(SeoMonitorClickListener(this, 1))
        checkVerificationButton.setOnClickListener(SeoMonitorClickListener(this, 2))
        cancelMonitoringButton.setOnClickListener(SeoMonitorClickListener(this, 3))

        // Each of these two calls reads the latest config from storage on its own; the poll is
        // only scheduled when that config is unverified.
        populateFromStorage()
        scheduleVerificationCheck()
    }

    override fun onResume() {
        super.onResume()
        // Runs a non-automatic, non-notifying check on every resume; with no config stored, it
        // resets the screen instead.
        runCheck(false, false)
    }

    override fun onPause() {
        super.onPause()
        // Drops any pending poll; onResume does not reschedule it itself.
        cancelVerificationCheck()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Keeps the poll from running after the view hierarchy is gone.
        cancelVerificationCheck()
    }

    fun populateFromStorage() {
        val config = MonitoringStorage.getLatestMonitoringConfigForSection(requireContext(), MonitoringSection.SEO)

        // With no config, every status text is reset to its placeholder and only the start button
        // stays visible.
        if (config == null) {
            monitoringStateView.text = "Monitoring status: Not started"
            nextMeasurementView.text = "Next measurement: -"
            currentStatusView.text = "No analysis yet."
            currentCheckedAtView.text = "Last checked: -"
            resultsView.text = ""
            updateButtonVisibility(null)
            return
        }

        domainInput.setText(config.target.domain)
        pageUrlInput.setText(config.target.pageUrl ?: "")
        emailInput.setText(config.target.email)
        frequencySpinner.setSelection(frequencyToPosition(config.frequency))

        monitoringStateView.text = buildString {
            append(
                when {
                    // Order matters: an unverified config reads as waiting even if isActive is
                    // true; only verified configs are split into Active and Cancelled.
                    !config.isEmailVerified -> "Monitoring status: Waiting for email verification"
                    config.isActive -> "Monitoring status: Active"
                    else -> "Monitoring status: Cancelled"
                }
            )
            append("\n")
            append("Email: ${config.target.email}")
            append("\n")
            append("Frequency: ${frequencyToLabel(config.frequency)}")
        }

        // A null nextCheckAtMillis shows "-"; otherwise it is formatted in the device's local time
        // zone.
        nextMeasurementView.text =
            "Next measurement: ${config.nextCheckAtMillis?.let {
                android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", java.util.Date(it)).toString()
            } ?: "-"}"

        updateButtonVisibility(config)

        // The snapshot is looked up by config id; if none exists, the status texts keep whatever
        // they showed before.
        val snapshot = MonitoringStorage.getSnapshot(requireContext(), config.id)
        if (snapshot != null) {
            lastSnapshot = snapshot
            showSnapshot(snapshot)
        }
    }

    /**
     * Renders the overall status as a headline plus summary, the check time, and a per-metric list
     * in the results view.
     */
    fun showSnapshot(snapshot: MonitoringSnapshot) {
        currentStatusView.text = buildString {
            append(
                when (snapshot.overallStatus) {
                    MonitoringStatus.OK -> "SEO looks good"
                    MonitoringStatus.WARNING -> "SEO has warnings"
                    MonitoringStatus.ERROR -> "SEO has errors"
                    MonitoringStatus.CHANGED -> "SEO changes detected"
                    MonitoringStatus.DOWN -> "SEO check unavailable"
                    MonitoringStatus.UNKNOWN -> "SEO status unknown"
                }
            )
            append("\n")
            append(snapshot.summary)
        }

        currentCheckedAtView.text =
            "Last checked: ${android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", java.util.Date(snapshot.checkedAtMillis)).toString()}"

        // Each metric becomes one bullet with its status enum name. A non-blank message adds an
        // indented second line, and trim removes the trailing newline.
        resultsView.text = buildString {
            appendLine("Summary")
            appendLine(snapshot.summary)
            appendLine()
            appendLine("Metrics")
            snapshot.metrics.forEach {
                appendLine("• ${it.label}: ${it.value} [${it.status.name}]")
                if (!it.message.isNullOrBlank()) {
                    appendLine("  ${it.message}")
                }
            }
        }.trim()
    }

    // Disables the actions while a check is running and shows the progress texts.
    fun setActionsEnabled(loading: Boolean) {
        // Passing false only re-enables the buttons; the progress texts stay until showSnapshot or
        // populateFromStorage writes new ones.
        val enabled = !loading
        runInitialAnalysisButton.isEnabled = enabled
        startMonitoringButton.isEnabled = enabled
        checkVerificationButton.isEnabled = enabled
        cancelMonitoringButton.isEnabled = enabled

        if (loading) {
            currentStatusView.text = "Checking..."
            resultsView.text = "Running SEO analysis..."
        }
    }

    fun scheduleVerificationCheck() {
        val config = MonitoringStorage.getLatestMonitoringConfigForSection(requireContext(), MonitoringSection.SEO)
        // A verified config or no config leaves nothing to poll, so any pending post is removed.
        if (config == null || config.isEmailVerified) {
            cancelVerificationCheck()
            return
        }

        // Re-check the email verification after 10 seconds while it is pending.
        handler.removeCallbacks(verificationPollTask)
        // Removing first ensures at most one pending post even if this is called repeatedly.
        handler.postDelayed(verificationPollTask, 10_000L)
    }

    fun cancelVerificationCheck() {
        handler.removeCallbacks(verificationPollTask)
    }

    /**
     * The auto and notify flags are only forwarded to the callback; with no config, nothing is
     * launched and the screen is refreshed from storage.
     */
    fun runCheck(auto: Boolean, notify: Boolean) {
        val config = MonitoringStorage.getLatestMonitoringConfigForSection(requireContext(), MonitoringSection.SEO)
        if (config == null) {
            cancelVerificationCheck()
            populateFromStorage()
            return
        }

        MonitoringLauncher.startBackgroundMonitoring(requireContext(), config.id,
            VerificationCallback(this, config, notify, auto, 2))
    }

    fun showMessage(message: String) {
        // Skips the call if the fragment is detached; a null activity also drops the message.
        if (!isAdded) return
        activity?.runOnUiThread(ActionRunnable(11, this, message))
    }

    /**
     * There are three layouts: no config or a verified inactive config shows only Start; an
     * unverified config or a verified active one shows Check and Cancel.
     */
    fun updateButtonVisibility(config: MonitoringConfig?) {
        if (config == null) {
            startMonitoringButton.visibility = View.VISIBLE
            checkVerificationButton.visibility = View.GONE
            cancelMonitoringButton.visibility = View.GONE
            return
        }

        if (!config.isEmailVerified) {
            startMonitoringButton.visibility = View.GONE
            checkVerificationButton.visibility = View.VISIBLE
            cancelMonitoringButton.visibility = View.VISIBLE
            return
        }

        if (config.isActive) {
            startMonitoringButton.visibility = View.GONE
            checkVerificationButton.visibility = View.VISIBLE
            cancelMonitoringButton.visibility = View.VISIBLE
            return
        }

        startMonitoringButton.visibility = View.VISIBLE
        checkVerificationButton.visibility = View.GONE
        cancelMonitoringButton.visibility = View.GONE
    }

    /**
     * The when is exhaustive over the enum, so adding a frequency requires a new branch here, in
     * frequencyToPosition and in frequencyLabels.
     */
    fun frequencyToLabel(frequency: MonitoringFrequency): String {
        return when (frequency) {
            MonitoringFrequency.EVERY_30_MIN -> "Every 30 minutes"
            MonitoringFrequency.EVERY_1_HOUR -> "Every 1 hour"
            MonitoringFrequency.EVERY_3_HOURS -> "Every 3 hours"
            MonitoringFrequency.EVERY_6_HOURS -> "Every 6 hours"
            MonitoringFrequency.EVERY_12_HOURS -> "Every 12 hours"
            MonitoringFrequency.EVERY_24_HOURS -> "Every 24 hours"
            MonitoringFrequency.EVERY_48_HOURS -> "Every 48 hours"
        }
    }

    fun frequencyToPosition(frequency: MonitoringFrequency): Int {
        return when (frequency) {
            MonitoringFrequency.EVERY_30_MIN -> 0
            MonitoringFrequency.EVERY_1_HOUR -> 1
            MonitoringFrequency.EVERY_3_HOURS -> 2
            MonitoringFrequency.EVERY_6_HOURS -> 3
            MonitoringFrequency.EVERY_12_HOURS -> 4
            MonitoringFrequency.EVERY_24_HOURS -> 5
            MonitoringFrequency.EVERY_48_HOURS -> 6
        }
    }
}
