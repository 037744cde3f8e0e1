/*
 * Drives a screen for setting up and watching security monitoring of one site. On view creation it
 * binds the form, the frequency spinner, four action buttons and the status texts, fills them from
 * the latest stored SECURITY config and its snapshot through refreshUi, then schedules a delayed
 * poll. The button listeners, the poll runnable and the verification callback each receive this
 * fragment, and its public methods such as refreshUi, updateButtons, showSnapshot, setBusy,
 * schedulePoll and postToUi are what they can reach. Config is re-read from MonitoringStorage on
 * each call rather than cached, while uiHandler and lastSnapshot are kept across calls. Views must
 * be bound before any of these methods run, and polling is cancelled on pause and when the view is
 * destroyed.
 */
package com.example.webTest.monitoring.security

import tasks.StatusRefreshRunnable
import app.work.ActionRunnable
import app.monitoring.SiteCheckMonitoring
import app.monitoring.VerificationCallback
import app.monitoringserver.MonitoringLauncher
import app.security.monitor.SecurityButtonListener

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

import java.util.Date

class SecurityMonitorFragment : Fragment(R.layout.activity_security_monitor) {

    /**
     * Bound in onViewCreated; because these are lateinit, any method that touches them before then
     * throws.
     */
    lateinit var etDomain: TextInputEditText
    lateinit var etPageUrl: TextInputEditText
    lateinit var etEmail: TextInputEditText
    lateinit var spinnerFrequency: Spinner

    lateinit var btnRunInitialAnalysis: MaterialButton
    lateinit var btnStartMonitoring: MaterialButton
    lateinit var btnCheckVerificationRefresh: MaterialButton
    lateinit var btnCancelMonitoring: MaterialButton

    lateinit var tvCurrentStatus: TextView
    lateinit var tvCurrentCheckedAt: TextView
    lateinit var tvMonitoringState: TextView
    lateinit var tvNextMeasurement: TextView
    lateinit var tvResults: TextView

    val securityCheck = SiteCheckMonitoring(1)
    val uiHandler = Handler(Looper.getMainLooper())

    /**
     * Updated only when refreshUi finds a stored snapshot, so it keeps the previous value when
     * none exists.
     */
    var lastSnapshot: MonitoringSnapshot? = null

    /**
     * The same instance is posted by schedulePoll and removed by stopPolling, which is why
     * removeCallbacks can cancel its pending post.
     */
    val pollRunnable = StatusRefreshRunnable(3, this)

    /**
     * Order must match the index mapping in refreshUi and the strings in frequencyToLabel:
     * position 0 is EVERY_30_MIN through position 6 for EVERY_48_HOURS.
     */
    val frequencyLabels = listOf(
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

        etDomain = view.findViewById(R.id.etDomain)
        etPageUrl = view.findViewById(R.id.etPageUrl)
        etEmail = view.findViewById(R.id.etEmail)
        spinnerFrequency = view.findViewById(R.id.spinnerFrequency)

        btnRunInitialAnalysis = view.findViewById(R.id.btnRunInitialAnalysis)
        btnStartMonitoring = view.findViewById(R.id.btnStartMonitoring)
        btnCheckVerificationRefresh = view.findViewById(R.id.btnCheckVerificationRefresh)
        btnCancelMonitoring = view.findViewById(R.id.btnCancelMonitoring)

        tvCurrentStatus = view.findViewById(R.id.tvCurrentStatus)
        tvCurrentCheckedAt = view.findViewById(R.id.tvCurrentCheckedAt)
        tvMonitoringState = view.findViewById(R.id.tvMonitoringState)
        tvNextMeasurement = view.findViewById(R.id.tvNextMeasurement)
        tvResults = view.findViewById(R.id.tvResults)

        spinnerFrequency.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            frequencyLabels
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        // Index 1 is the default, Every 1 hour; refreshUi below overwrites it when a stored config
        // exists.
        spinnerFrequency.setSelection(1)

        // All four buttons use the same listener type and differ only in the second argument, 0 to
        // 3.
        btnRunInitialAnalysis.setOnClickListener(SecurityButtonListener(this, 0))

        btnStartMonitoring.setOnClickListener(SecurityButtonListener(this, 1))

        btnCheckVerificationRefresh.setOnClickListener(SecurityButtonListener(this, 2))

        btnCancelMonitoring.setOnClickListener(SecurityButtonListener(this, 3))

        refreshUi()
        // Posts only when a stored config exists and its email is still unverified; otherwise it
        // just clears any pending poll.
        schedulePoll()
    }

    override fun onResume() {
        super.onResume()
        // Reloads verification state each time the fragment returns to the foreground, with both
        // retry and immediate start turned off.
        loadVerificationState(allowRetry = false, startImmediate = false)
    }

    override fun onPause() {
        super.onPause()
        // Clearing the pending poll keeps the runnable from firing while the fragment is paused or
        // after its views are gone.
        stopPolling()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        stopPolling()
    }

    /**
     * The when has no else branch and covers every MonitoringFrequency, so a new enum value fails
     * to compile here and in refreshUi until both get a branch.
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

    /**
     * With no config, all texts reset to placeholders but the input fields keep whatever the user
     * typed.
     */
    fun refreshUi() {
        val config = MonitoringStorage.getLatestMonitoringConfigForSection(
            requireContext(),
            MonitoringSection.SECURITY
        )

        if (config == null) {
            tvMonitoringState.text = "Monitoring status: Not started"
            tvNextMeasurement.text = "Next measurement: -"
            tvCurrentStatus.text = "No analysis yet."
            tvCurrentCheckedAt.text = "Last checked: -"
            tvResults.text = ""
            updateButtons(null)
            return
        }

        // Overwrites the user's input with the stored target; a null pageUrl becomes an empty
        // field.
        etDomain.setText(config.target.domain)
        etPageUrl.setText(config.target.pageUrl.orEmpty())
        etEmail.setText(config.target.email)

        spinnerFrequency.setSelection(
            when (config.frequency) {
                MonitoringFrequency.EVERY_30_MIN -> 0
                MonitoringFrequency.EVERY_1_HOUR -> 1
                MonitoringFrequency.EVERY_3_HOURS -> 2
                MonitoringFrequency.EVERY_6_HOURS -> 3
                MonitoringFrequency.EVERY_12_HOURS -> 4
                MonitoringFrequency.EVERY_24_HOURS -> 5
                MonitoringFrequency.EVERY_48_HOURS -> 6
            }
        )

        val stateText = buildString {
            when {
                // Verification is tested first, so an unverified config reads as waiting even when
                // isActive is true.
                !config.isEmailVerified -> append("Monitoring status: Waiting for email verification")
                config.isActive -> append("Monitoring status: Active")
                else -> append("Monitoring status: Cancelled")
            }

            append("\n")
            append("Email: ${config.target.email}")

            append("\n")
            append("Frequency: ${frequencyToLabel(config.frequency)}")
        }

        tvMonitoringState.text = stateText

        // A null nextCheckAtMillis shows "-". The pattern uses 24-hour HH, so a check due at half
        // past two in the afternoon shows as 14:30:00.
        val nextMeasurementText = config.nextCheckAtMillis?.let { nextAt ->
            android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", Date(nextAt)).toString()
        } ?: "-"

        tvNextMeasurement.text = "Next measurement: $nextMeasurementText"

        updateButtons(config)

        // When no snapshot exists, the status and results texts keep their earlier content and are
        // not reset.
        val snapshot = MonitoringStorage.getSnapshot(requireContext(), config.id)
        if (snapshot != null) {
            lastSnapshot = snapshot
            showSnapshot(snapshot)
        }
    }

    /**
     * Yields three layouts: no config or a verified inactive one shows only Start, while an
     * unverified or active config shows Refresh and Cancel instead. btnRunInitialAnalysis is never
     * hidden here.
     */
    fun updateButtons(config: MonitoringConfig?) {
        if (config == null) {
            btnStartMonitoring.visibility = View.VISIBLE
            btnCheckVerificationRefresh.visibility = View.GONE
            btnCancelMonitoring.visibility = View.GONE
            return
        }

        if (!config.isEmailVerified) {
            btnStartMonitoring.visibility = View.GONE
            btnCheckVerificationRefresh.visibility = View.VISIBLE
            btnCancelMonitoring.visibility = View.VISIBLE
            return
        }

        if (config.isActive) {
            btnStartMonitoring.visibility = View.GONE
            btnCheckVerificationRefresh.visibility = View.VISIBLE
            btnCancelMonitoring.visibility = View.VISIBLE
            return
        }

        btnStartMonitoring.visibility = View.VISIBLE
        btnCheckVerificationRefresh.visibility = View.GONE
        btnCancelMonitoring.visibility = View.GONE
    }

    /**
     * Without a stored config there is nothing to verify, so polling stops and the UI falls back
     * to its empty state. Otherwise the check goes to MonitoringLauncher with a
     * VerificationCallback that holds this fragment, the config and both flags.
     */
    fun loadVerificationState(allowRetry: Boolean, startImmediate: Boolean) {
        val config = MonitoringStorage.getLatestMonitoringConfigForSection(
            requireContext(),
            MonitoringSection.SECURITY
        )

        if (config == null) {
            stopPolling()
            refreshUi()
            return
        }

        MonitoringLauncher.loadVerificationState(
            requireContext(),
            config.id,
            VerificationCallback(this, config, startImmediate, allowRetry, 1)
        )
    }

    fun showSnapshot(snapshot: MonitoringSnapshot) {
        val statusText = when (snapshot.overallStatus) {
            MonitoringStatus.OK -> "Security looks good"
            MonitoringStatus.WARNING -> "Security has warnings"
            MonitoringStatus.ERROR -> "Security has errors"
            MonitoringStatus.DOWN -> "Security check unavailable"
            MonitoringStatus.CHANGED -> "Security changes detected"
            MonitoringStatus.UNKNOWN -> "Security status unknown"
        }

        // Puts the status phrase and the summary on two lines, for example "Security has warnings"
        // followed by the summary text.
        tvCurrentStatus.text = statusText + "\n" + snapshot.summary

        tvCurrentCheckedAt.text = "Last checked: " + android.text.format.DateFormat.format(
            "yyyy-MM-dd HH:mm:ss",
            Date(snapshot.checkedAtMillis)
        )

        // Each metric becomes one bullet: label TLS, value 1.2 and status WARNING give "• TLS: 1.2
        // [WARNING]". A non-blank message goes on an indented next line, and trim drops the
        // newline left by the last metric.
        tvResults.text = buildString {
            appendLine("Summary")
            appendLine(snapshot.summary)
            appendLine()
            appendLine("Metrics")

            snapshot.metrics.forEach { metric ->
                append("• ")
                append(metric.label)
                append(": ")
                append(metric.value)
                append(" [")
                append(metric.status.name)
                append("]")

                if (!metric.message.isNullOrBlank()) {
                    appendLine()
                    append("  ")
                    append(metric.message)
                }

                appendLine()
            }
        }.trim()
    }

    /**
     * Disables all four buttons while busy. Clearing busy re-enables them but leaves the
     * placeholder texts until something else, such as showSnapshot, replaces them.
     */
    fun setBusy(busy: Boolean) {
        btnRunInitialAnalysis.isEnabled = !busy
        btnStartMonitoring.isEnabled = !busy
        btnCheckVerificationRefresh.isEnabled = !busy
        btnCancelMonitoring.isEnabled = !busy

        if (busy) {
            tvCurrentStatus.text = "Checking..."
            tvResults.text = "Running security analysis..."
        }
    }

    // Re-checks every 10 seconds while the e-mail address is still unverified.
    fun schedulePoll() {
        val config = MonitoringStorage.getLatestMonitoringConfigForSection(
            requireContext(),
            MonitoringSection.SECURITY
        )

        if (config == null) {
            stopPolling()
            return
        }

        // Once the email is verified, polling ends and any pending post is cleared.
        if (config.isEmailVerified) {
            stopPolling()
            return
        }

        // Removing first keeps at most one pending post, so repeated calls restart the 10-second
        // wait instead of stacking polls.
        uiHandler.removeCallbacks(pollRunnable)
        uiHandler.postDelayed(pollRunnable, 10_000L)
    }

    fun stopPolling() {
        uiHandler.removeCallbacks(pollRunnable)
    }

    fun postToUi(action: String) {
        // Does nothing once the fragment is detached, and the action is dropped if activity is
        // null.
        if (!isAdded) return
        activity?.runOnUiThread(ActionRunnable(10, this, action))
    }
}
