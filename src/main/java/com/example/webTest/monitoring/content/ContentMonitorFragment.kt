/*
 * Lets the user enter a domain, an optional page URL, an email and a check frequency for content
 * monitoring, and shows the latest stored config and snapshot. Each button gets a
 * ContentMonitorClickListener built with its own index from 0 to 3, and analyzeContent runs
 * InitialAnalysisCoroutine; both read the inputs through the public accessors.
 * refreshMonitoringState fills the inputs, the status text and button visibility from
 * MonitoringStorage's latest CONTENT config. While the email is unverified, a main-looper Handler
 * polls MonitoringLauncher.checkVerification every 10 seconds; polling starts in onViewCreated, is
 * checked again on resume and is removed on pause and when the view is destroyed.
 */
package com.example.webTest.monitoring.content

import app.monitoring.ContentMonitorClickListener
import app.monitoring.InitialAnalysisCoroutine
import app.monitoring.SiteCheckMonitoring
import app.monitoringserver.MonitoringLauncher
import androidx.fragment.app.Fragment
import com.example.webTest.R
import com.example.webTest.monitoring.base.MonitoringConfig
import com.example.webTest.monitoring.base.MonitoringFrequency
import com.example.webTest.monitoring.base.MonitoringSection
import com.example.webTest.monitoring.base.MonitoringSnapshot
import com.example.webTest.monitoring.base.MonitoringStatus
import com.example.webTest.monitoring.base.MonitoringStorage
import com.example.webTest.monitoring.base.MonitoringTarget
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.util.Date

class ContentMonitorFragment : Fragment(R.layout.fragment_content_monitor) {

    private lateinit var domainInput: TextInputEditText
    private lateinit var pageUrlInput: TextInputEditText
    private lateinit var emailInput: TextInputEditText
    lateinit var spinnerFrequency: Spinner

    private lateinit var btnRunInitialAnalysis: MaterialButton
    private lateinit var btnStartMonitoring: MaterialButton
    private lateinit var btnCheckVerificationRefresh: MaterialButton
    private lateinit var btnCancelMonitoring: MaterialButton

    private lateinit var tvCurrentStatus: TextView
    private lateinit var tvCurrentCheckedAt: TextView
    lateinit var tvMonitoringState: TextView
    private lateinit var tvNextMeasurement: TextView
    lateinit var tvResults: TextView

    /**
     * The analysis goes through this holder, while the verification check goes through
     * MonitoringLauncher.
     */
    val contentCheck = SiteCheckMonitoring(0)
    /**
     * The snapshot on screen; refreshMonitoringState replaces it from storage, and the last
     * accessor reads and writes it.
     */
    var lastSnapshot: MonitoringSnapshot? = null

    val handler = Handler(Looper.getMainLooper())
    /**
     * A single shared instance, so removeCallbacks can find and drop the pending poll. Each run
     * checks with both toast flags off.
     */
    val verificationRunnable = Runnable { checkVerification(false, false) }

    /**
     * Spinner positions map to this list by index, both when the adapter is built and when
     * refreshMonitoringState restores the selection.
     */
    private val frequencyOptions = listOf(
        MonitoringFrequency.EVERY_30_MIN,
        MonitoringFrequency.EVERY_1_HOUR,
        MonitoringFrequency.EVERY_3_HOURS,
        MonitoringFrequency.EVERY_6_HOURS,
        MonitoringFrequency.EVERY_12_HOURS,
        MonitoringFrequency.EVERY_24_HOURS,
        MonitoringFrequency.EVERY_48_HOURS
    )

    // The names the click listener and the analysis coroutine use.
    val etDomain get() = domainInput
    val etPageUrl get() = pageUrlInput
    val etEmail get() = emailInput
    var last: MonitoringSnapshot?
        get() = lastSnapshot
        set(value) { lastSnapshot = value }

    /**
     * Builds a new InitialAnalysisCoroutine over this fragment and target and runs it; because it
     * is a suspend function, it must be called from a coroutine.
     */
    suspend fun analyzeContent(target: MonitoringTarget) = InitialAnalysisCoroutine(this, target).run()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        domainInput = view.findViewById(R.id.domain_input)
        pageUrlInput = view.findViewById(R.id.page_url_input)
        emailInput = view.findViewById(R.id.user_email_input)
        spinnerFrequency = view.findViewById(R.id.spinner_frequency_r)

        btnRunInitialAnalysis = view.findViewById(R.id.btn_run_initial_analysis)
        btnStartMonitoring = view.findViewById(R.id.btn_start_monitoring)
        btnCheckVerificationRefresh = view.findViewById(R.id.btn_check_verification_refresh)
        btnCancelMonitoring = view.findViewById(R.id.btn_cancel_monitoring)

        tvCurrentStatus = view.findViewById(R.id.tvCurrentStatus)
        tvCurrentCheckedAt = view.findViewById(R.id.tvCurrentCheckedAt)
        tvMonitoringState = view.findViewById(R.id.tvMonitoringState)
        tvNextMeasurement = view.findViewById(R.id.tvNextMeasurement)
        tvResults = view.findViewById(R.id.tvResults)

        // Labels come from frequencyLabel in list order, so spinner position i is
        // frequencyOptions[i].
        val adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            frequencyOptions.map(::frequencyLabel)
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerFrequency.adapter = adapter
        // The default position 1 is EVERY_1_HOUR; refreshMonitoringState overrides it when a
        // config exists.
        spinnerFrequency.setSelection(1)

        btnRunInitialAnalysis.setOnClickListener(ContentMonitorClickListener(this, 0))
        btnStartMonitoring.setOnClickListener(ContentMonitorClickListener(this, 1))
        btnCheckVerificationRefresh.setOnClickListener(ContentMonitorClickListener(this, 2))
        btnCancelMonitoring.setOnClickListener(ContentMonitorClickListener(this, 3))

        // Loads the state before polling is scheduled; scheduleVerificationCheck reads the same
        // stored config and posts only when that config exists and is unverified.
        refreshMonitoringState()
        scheduleVerificationCheck()
    }

    override fun onResume() {
        super.onResume()
        // Checks at once without toasts; while resumed, the callback reschedules the poll that
        // onPause removed.
        checkVerification()
    }

    override fun onPause() {
        super.onPause()
        // Stops polling so no check fires while the fragment is not in the foreground.
        cancelVerificationCheck()
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Removes any pending poll once the views are torn down.
        cancelVerificationCheck()
    }

    /**
     * With no CONTENT config, clears every status view and shows only the start button. Otherwise
     * it copies the target into the inputs, shows state, frequency and next time, and loads the
     * stored snapshot.
     */
    fun refreshMonitoringState() {
        val config = MonitoringStorage.getLatestMonitoringConfigForSection(requireContext(), MonitoringSection.CONTENT)

        if (config == null) {
            tvMonitoringState.text = "Monitoring status: Not started"
            tvNextMeasurement.text = "Next measurement: -"
            tvCurrentStatus.text = "No analysis yet."
            tvCurrentCheckedAt.text = "Last checked: -"
            tvResults.text = ""
            updateButtons(null)
            return
        }

        domainInput.setText(config.target.domain)
        pageUrlInput.setText(config.target.pageUrl.orEmpty())
        emailInput.setText(config.target.email)
        spinnerFrequency.setSelection(frequencyOptions.indexOf(config.frequency))

        // Verification is checked first, so an unverified config reads as waiting even when
        // isActive is true.
        val state = when {
            !config.isEmailVerified -> "Monitoring status: Waiting for email verification"
            config.isActive -> "Monitoring status: Active"
            else -> "Monitoring status: Cancelled"
        }
        tvMonitoringState.text =
            buildString {
                append(state)
                append("\nEmail: ${config.target.email}")
                append("\nFrequency: ${frequencyLabel(config.frequency)}")
            }

        // The epoch millis are formatted in the device's default time zone; null shows a dash.
        tvNextMeasurement.text =
            "Next measurement: ${
                config.nextCheckAtMillis?.let {
                    android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", Date(it))
                } ?: "-"
            }"

        updateButtons(config)

        val snapshot = MonitoringStorage.getSnapshot(requireContext(), config.id)
        // With no stored snapshot, lastSnapshot and the result views keep what they held before.
        if (snapshot != null) {
            lastSnapshot = snapshot
            showSnapshot(snapshot)
        }
    }

    fun showSnapshot(snapshot: MonitoringSnapshot) {
        // The when is exhaustive over MonitoringStatus, so a new status value must be given a
        // headline here.
        val label = when (snapshot.overallStatus) {
            MonitoringStatus.OK -> "Content looks stable"
            MonitoringStatus.WARNING -> "Content has warnings"
            MonitoringStatus.ERROR -> "Content has errors"
            MonitoringStatus.DOWN -> "Content check unavailable"
            MonitoringStatus.CHANGED -> "Content changes detected"
            MonitoringStatus.UNKNOWN -> "Content status unknown"
        }

        tvCurrentStatus.text = "$label\n${snapshot.summary}"
        tvCurrentCheckedAt.text =
            "Last checked: ${android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", Date(snapshot.checkedAtMillis))}"

        // Each metric becomes "label: value [STATUS]", with a non-blank message on an indented
        // second line; the final trim removes the newline left by the last appendLine.
        tvResults.text = buildString {
            appendLine("Summary")
            appendLine(snapshot.summary)
            appendLine()
            appendLine("Metrics")
            snapshot.metrics.forEach { metric ->
                append("• ${metric.label}: ${metric.value} [${metric.status.name}]")
                if (!metric.message.isNullOrBlank()) {
                    append("\n  ${metric.message}")
                }
                appendLine()
            }
        }.trim()
    }

    /**
     * Sets all four buttons to the opposite of isRunning. The placeholder texts are written only
     * when starting; passing false leaves the texts as they are.
     */
    fun setAnalysisRunning(isRunning: Boolean) {
        val enabled = !isRunning
        btnRunInitialAnalysis.isEnabled = enabled
        btnStartMonitoring.isEnabled = enabled
        btnCheckVerificationRefresh.isEnabled = enabled
        btnCancelMonitoring.isEnabled = enabled

        if (isRunning) {
            tvCurrentStatus.text = "Checking..."
            tvResults.text = "Running content analysis..."
        }
    }

    // Re-checks the verification state every 10 seconds until the email is verified.
    fun scheduleVerificationCheck() {
        // Having no config, or an already verified email, ends polling.
        val config = MonitoringStorage.getLatestMonitoringConfigForSection(requireContext(), MonitoringSection.CONTENT) ?: run {
            cancelVerificationCheck()
            return
        }

        if (config.isEmailVerified) {
            cancelVerificationCheck()
            return
        }

        // Removing first keeps at most one poll pending, even when callbacks call this again and
        // again.
        handler.removeCallbacks(verificationRunnable)
        handler.postDelayed(verificationRunnable, 10_000L)
    }

    fun cancelVerificationCheck() {
        handler.removeCallbacks(verificationRunnable)
    }

    /**
     * Asks MonitoringLauncher about the verification of the latest CONTENT config; the two flags
     * choose whether a pending or verified result is toasted. With no config, polling stops and
     * the view resets to the not-started state.
     */
    fun checkVerification(showIfPending: Boolean = false, showIfVerified: Boolean = false) {
        val config = MonitoringStorage.getLatestMonitoringConfigForSection(requireContext(), MonitoringSection.CONTENT) ?: run {
            cancelVerificationCheck()
            refreshMonitoringState()
            return
        }

        MonitoringLauncher.checkVerification(
            requireContext(),
            config.id,
            object : SiteCheckMonitoring.Callback {
                // Only verification results and failures are handled; the other events are left
                // empty.
                override fun onAnalysisStarted() = Unit

                override fun onAnalysisCompleted(snapshot: MonitoringSnapshot) {}

                override fun onEmailVerificationSent(
                    email: String,
                    config: MonitoringConfig
                ) {}

                override fun onEmailAlreadyVerified(config: MonitoringConfig) {}

                override fun onMonitoringStarted(config: MonitoringConfig) {}

                override fun onVerificationChecked(
                    config: MonitoringConfig,
                    isVerified: Boolean
                ) {
                    // Null is passed when the matching flag is off, and postMessage shows nothing
                    // for it; for example, verified with showIfVerified false stays silent.
                    postMessage(
                        when {
                            isVerified && showIfVerified ->
                                "Email verified. Monitoring is active."

                            !isVerified && showIfPending ->
                                "Still waiting for email verification."
                            else -> null
                        }
                    )

                    // While resumed, the refresh and reschedule run through the activity's UI
                    // thread. Otherwise the poll stays stopped; onResume checks again.
                    if (isResumed) {
                        activity?.runOnUiThread {
                            refreshMonitoringState()
                            scheduleVerificationCheck()
                        }
                    } else {
                        cancelVerificationCheck()
                    }

                    // Runs after the branch above; a verified result removes any pending poll.
                    if (isVerified) {
                        cancelVerificationCheck()
                    }
                }

                override fun onMonitoringCancelled(configId: String?) {}

                // The error text is toasted only when either flag asked for feedback, and polling
                // continues only while the fragment is resumed.
                override fun onFailure(message: String) {
                    postMessage(if (showIfPending || showIfVerified) message else null)
                    if (isResumed) activity?.runOnUiThread { scheduleVerificationCheck() }
                    else cancelVerificationCheck()
                }
            }
        )
    }

    /**
     * Returns at once when the fragment is detached; for null or blank messages the UI-thread post
     * still happens but shows nothing.
     */
    fun postMessage(message: String?) {
        if (!isAdded) return
        activity?.runOnUiThread {
            if (!message.isNullOrBlank()) {
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Unverified and active configs both show refresh and cancel; no config or a cancelled one
     * shows only start. The analysis button is not changed here.
     */
    private fun updateButtons(config: MonitoringConfig?) {
        when {
            config == null -> {
                btnStartMonitoring.visibility = View.VISIBLE
                btnCheckVerificationRefresh.visibility = View.GONE
                btnCancelMonitoring.visibility = View.GONE
            }

            !config.isEmailVerified -> {
                btnStartMonitoring.visibility = View.GONE
                btnCheckVerificationRefresh.visibility = View.VISIBLE
                btnCancelMonitoring.visibility = View.VISIBLE
            }

            config.isActive -> {
                btnStartMonitoring.visibility = View.GONE
                btnCheckVerificationRefresh.visibility = View.VISIBLE
                btnCancelMonitoring.visibility = View.VISIBLE
            }

            else -> {
                btnStartMonitoring.visibility = View.VISIBLE
                btnCheckVerificationRefresh.visibility = View.GONE
                btnCancelMonitoring.visibility = View.GONE
            }
        }
    }

    companion object {
        /**
         * An exhaustive when over the seven frequencies; its labels feed both the spinner adapter
         * and the monitoring state text.
         */
        fun frequencyLabel(frequency: MonitoringFrequency): String = when (frequency) {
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
