/*
 * A screen where the user enters a domain, page URL, email and check frequency for uptime
 * monitoring, and sees the saved uptime config and its latest stored snapshot. onViewCreated binds
 * the views, fills the frequency spinner, gives each of the four buttons an UptimeButtonListener,
 * then renders the stored config and arms polling. Each refresh asks MonitoringLauncher.sync for a
 * result, then on the UI thread re-renders from MonitoringStorage, may show the result message,
 * and re-arms the poll. Polling repeats every 10 seconds only while the stored config exists and
 * its email is unverified. onPause and onDestroyView cancel it.
 */
package com.example.webTest.monitoring.uptime

import com.example.webTest.R
import app.monitoringserver.MonitoringLauncher
import app.monitoring.SiteCheckMonitoring
import app.uptime.UptimeButtonListener

import androidx.fragment.app.Fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import com.example.webTest.monitoring.base.MonitoredFieldType
import com.example.webTest.monitoring.base.MonitoringConfig
import com.example.webTest.monitoring.base.MonitoringFrequency
import com.example.webTest.monitoring.base.MonitoringSection
import com.example.webTest.monitoring.base.MonitoringSnapshot
import com.example.webTest.monitoring.base.MonitoringStatus
import com.example.webTest.monitoring.base.MonitoringStorage
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import java.util.Date

class UptimeMonitorFragment : Fragment(R.layout.fragment_uptime_monitor) {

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

    /**
     * Assigned by a sync callback and then possibly overwritten by showStoredConfig when storage
     * holds a snapshot for the config id.
     */
    var lastSnapshot: MonitoringSnapshot? = null

    val uptimeCheck = SiteCheckMonitoring(3)
    /**
     * Bound to the main looper, so the poll runnable runs on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Runs without forcing a check, so the sync message appears only if the result reports a
     * just-confirmed email or expired monitoring. refreshMonitoring ends in schedulePoll, which
     * re-posts this runnable and so forms the polling loop.
     */
    val pollRunnable = Runnable {
        refreshMonitoring(showProgress = false, forceCheckNow = false)
    }

    /**
     * The order must match the spinner positions chosen in showStoredConfig and the strings in
     * frequencyLabel. For example, position 3 is EVERY_6_HOURS and shows "Every 6 hours".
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

        etDomain = view.findViewById(R.id.input_uptime_domain)
        etPageUrl = view.findViewById(R.id.input_uptime_page_url)
        etEmail = view.findViewById(R.id.input_uptime_email)
        spinnerFrequency = view.findViewById(R.id.spinner_uptime_frequency)

        btnRunInitialAnalysis = view.findViewById(R.id.button_run_initial_analysis)
        btnStartMonitoring = view.findViewById(R.id.button_start_monitoring)
        btnCheckVerificationRefresh = view.findViewById(R.id.button_check_verification_status)
        btnCancelMonitoring = view.findViewById(R.id.button_cancel_monitoring)

        tvCurrentStatus = view.findViewById(R.id.text_current_status)
        tvCurrentCheckedAt = view.findViewById(R.id.text_current_checked_at)
        tvMonitoringState = view.findViewById(R.id.text_monitoring_state)
        tvNextMeasurement = view.findViewById(R.id.text_next_measurement)
        tvResults = view.findViewById(R.id.text_latest_results)

        spinnerFrequency.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            frequencyLabels
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        // Position 1, "Every 1 hour", is the default. showStoredConfig overrides it when a config
        // is saved.
        spinnerFrequency.setSelection(1)

        // Each button gets its own listener with this fragment and a distinct integer from 0 to 3.
        btnRunInitialAnalysis.setOnClickListener(UptimeButtonListener(this, 0))
        btnStartMonitoring.setOnClickListener(UptimeButtonListener(this, 1))
        btnCheckVerificationRefresh.setOnClickListener(UptimeButtonListener(this, 2))
        btnCancelMonitoring.setOnClickListener(UptimeButtonListener(this, 3))

        // Renders first, so the views show the saved state before any poll runs.
        showStoredConfig()
        schedulePoll()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on every resume. The sync callback's schedulePoll restarts the polling that
        // onPause stopped.
        refreshMonitoring(showProgress = false, forceCheckNow = false)
    }

    override fun onPause() {
        super.onPause()
        // Removes the pending poll, so no refresh runs while the fragment is paused.
        stopPolling()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops any pending poll, so the runnable cannot reach views from a destroyed view
        // hierarchy.
        stopPolling()
    }



    /**
     * way to inform the user if email is verified or not verified yet
     */
    fun showStoredConfig() {
        // The config is read fresh from storage on each call, so the screen always reflects the
        // latest saved uptime config.
        val stored = MonitoringStorage.getLatestMonitoringConfigForSection(
            requireContext(),
            MonitoringSection.UPTIME
        )

        // With no saved config, every text view is reset and only Start is shown.
        if (stored == null) {
            tvMonitoringState.text = "Monitoring status: Not started"
            tvNextMeasurement.text = "Next measurement: -"
            tvCurrentStatus.text = "No analysis yet."
            tvCurrentCheckedAt.text = "Last checked: -"
            tvResults.text = ""

            updateButtons(null)
            return
        }

        etDomain.setText(stored.target.domain)
        // A null page URL shows as an empty field.
        etPageUrl.setText(stored.target.pageUrl.orEmpty())
        etEmail.setText(stored.target.email)

        // The when is exhaustive over MonitoringFrequency, so adding a value forces a new position
        // here. That position must also exist in frequencyLabels.
        spinnerFrequency.setSelection(
            when (stored.frequency) {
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
            append(
                when {
                    // Verification is checked before isActive, so an unverified config shows the
                    // waiting text even if it is marked active.
                    !stored.isEmailVerified -> "Monitoring status: Waiting for email verification"
                    stored.isActive -> "Monitoring status: Active"
                    else -> "Monitoring status: Cancelled"
                }
            )
            append("\n").append("Email: ${stored.target.email}")
            append("\n").append("Frequency: ${frequencyLabel(stored.frequency)}")
        }
        tvMonitoringState.text = stateText

        // A null next-check time shows "-". Otherwise the value is formatted in the device's local
        // time.
        tvNextMeasurement.text = "Next measurement: ${
            stored.nextCheckAtMillis?.let {
                DateFormat.format("yyyy-MM-dd HH:mm:ss", Date(it)).toString()
            } ?: "-"
        }"

        updateButtons(stored)

        // When storage holds no snapshot for this id, the status, checked-at and results views
        // keep their earlier text.
        MonitoringStorage.getSnapshot(requireContext(), stored.id)?.let { snapshot ->
            lastSnapshot = snapshot
            showSnapshot(snapshot)
        }
    }

    fun showSnapshot(snapshot: MonitoringSnapshot) {
        // Maps each status to a label. The when is exhaustive, so a new status must be added here.
        val statusText = when (snapshot.overallStatus) {
            MonitoringStatus.OK -> "Live"
            MonitoringStatus.WARNING -> "Live with warnings"
            MonitoringStatus.ERROR -> "Live with errors"
            MonitoringStatus.DOWN -> "Down"
            MonitoringStatus.CHANGED -> "Changed"
            MonitoringStatus.UNKNOWN -> "Unknown"
        }

        tvCurrentStatus.text = statusText +
                "\n" + snapshot.summary
        tvCurrentCheckedAt.text = "Last checked: " + DateFormat.format("yyyy-MM-dd HH:mm:ss", Date(snapshot.checkedAtMillis)).toString()

        // The list joins the summary with one bullet per metric, formatted as label, value and
        // status name in brackets. trimEnd drops the final newline.
        tvResults.text = buildString {
            append("Summary\n")
            append(snapshot.summary)
            append("\n\nMetrics\n")
            snapshot.metrics.forEach { metric ->
                val metricValue = when (metric.fieldType) {

                    // For response time and page size, a non-null message replaces the value. A
                    // blank message still replaces it, because only null falls back. A metric with
                    // message "1.2 s" and status OK prints "• label: 1.2 s [OK]".
                    MonitoredFieldType.RESPONSE_TIME -> metric.message ?: metric.value

                    MonitoredFieldType.PAGE_SIZE -> metric.message ?: metric.value
                    else -> metric.value
                }
                append("\u2022 ${metric.label}: $metricValue [${metric.status.name}]")
                // The message goes on its own indented line only for other field types, so
                // response time and page size never show it twice.
                if (!metric.message.isNullOrBlank()&&(metric.fieldType != MonitoredFieldType.RESPONSE_TIME)&&(metric.fieldType != MonitoredFieldType.PAGE_SIZE)) {
                    append("\n  ${metric.message}")
                }

                append("\n")

            }
        }.trimEnd()

    }



    /**
     * Disables all four buttons together. Clearing busy does not restore the status or results
     * text, so the caller must re-render afterwards.
     */
    fun setBusy(isBusy: Boolean) {
        val enabled = !isBusy
        btnRunInitialAnalysis.isEnabled = enabled
        btnStartMonitoring.isEnabled = enabled
        btnCheckVerificationRefresh.isEnabled = enabled
        btnCancelMonitoring.isEnabled = enabled

        if (isBusy) {
            tvCurrentStatus.text = "Checking..."
            tvResults.text = "Running initial analysis..."
        }
    }

    // ---------------- polling helpers ----------------

    fun schedulePoll() {
        // A missing config or a verified email ends polling. Only a pending verification keeps the
        // loop alive.
        val storedConfig = MonitoringStorage.getLatestMonitoringConfigForSection(
            requireContext(),
            MonitoringSection.UPTIME
        )

        if (storedConfig == null) {
            stopPolling()
            return
        }

        // We poll only while email verification is still pending.
        if (storedConfig.isEmailVerified) {
            stopPolling()
            return
        }

        // Removing before posting keeps at most one pending poll, even though onViewCreated and
        // each sync callback both call this method.
        handler.removeCallbacks(pollRunnable)
        handler.postDelayed(pollRunnable, 10_000L)
    }

    fun stopPolling() {
        handler.removeCallbacks(pollRunnable)
    }

    /**
     * Neither flag is passed to sync here. Each flag only makes the result message visible.
     */
    fun refreshMonitoring(showProgress: Boolean, forceCheckNow: Boolean) {
        val stored = MonitoringStorage.getLatestMonitoringConfigForSection(
            requireContext(),
            MonitoringSection.UPTIME
        )

        // With nothing saved, polling stops and the empty state is rendered without calling sync.
        if (stored == null) {
            stopPolling()
            showStoredConfig()
            return
        }

        // The isAdded check drops results that arrive after the fragment has detached, where
        // requireActivity would throw.
        MonitoringLauncher.sync(requireContext(), stored.id) { result ->
            if (!isAdded) return@sync

            // View updates are moved onto the UI thread whatever thread delivers the callback.
            requireActivity().runOnUiThread {
                lastSnapshot = result.snapshot
                // Re-reads storage, so a stored snapshot for the id replaces the result snapshot
                // in lastSnapshot.
                showStoredConfig()

                if (showProgress || forceCheckNow || result.emailJustConfirmed || result.monitoringExpired) {
                    // Written after showStoredConfig, so the message replaces the status text set
                    // from the snapshot.
                    showMessage(result.message)
                }

                schedulePoll()
            }
        }
    }

    // ---------------- small UI helpers ----------------

    fun showMessage(message: String) {
        // Safe to call from any thread. It does nothing when detached, and activity may be null.
        if (isAdded) {
            activity?.runOnUiThread {
                tvCurrentStatus.text = message
            }
        }
    }

    /**
     * Start is shown when there is no config or monitoring was cancelled;
     * otherwise the verification check and cancel buttons are shown.
     */
    fun updateButtons(config: MonitoringConfig?) {
        if (config == null) {
            btnStartMonitoring.visibility = View.VISIBLE
            btnCheckVerificationRefresh.visibility = View.GONE
            btnCancelMonitoring.visibility = View.GONE
            return
        }

        // An unverified config and an active verified config show the same buttons. Start returns
        // only once a verified config is inactive.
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



    companion object {
        @JvmStatic
        fun frequencyLabel(frequency: MonitoringFrequency): String =
            when (frequency) {
                MonitoringFrequency.EVERY_30_MIN -> "Every 30 minutes"
                MonitoringFrequency.EVERY_1_HOUR -> "Every 1 hour"
                MonitoringFrequency.EVERY_3_HOURS -> "Every 3 hours"
                MonitoringFrequency.EVERY_6_HOURS -> "Every 6 hours"
                MonitoringFrequency.EVERY_12_HOURS -> "Every 12 hours"
                MonitoringFrequency.EVERY_24_HOURS -> "Every 24 hours"
                MonitoringFrequency.EVERY_48_HOURS -> "Every 48 hours"
            }
    }
}
