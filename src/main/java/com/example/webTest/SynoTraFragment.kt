/*
 * Fragment for a full report, with a URL field, a device radio group, four report text views, a
 * spinner and an analyze button. Its state lives in a SynoTraViewModel's savedState. onCreateView
 * refills the input, device, four texts and loading flag from it, and the listeners it installs
 * handle later changes. saveToHistory hands a finished report to ReportSender. job, if set, is
 * cancelled when the view goes.
 */
package com.example.webTest

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelLazy
import report.ReportSender
import app.synotra.ClickDispatcher
import app.synotra.DeviceSelectionListener
import app.synotra.ViewModelCreationExtrasProvider
import app.synotra.ViewModelFactoryProvider
import app.synotra.SynoTraViewModel
import audit.AuditType
import app.owner.OwnerProducer
import app.store.StoreProducer
import kotlinx.coroutines.Job

class SynoTraFragment : Fragment() {
    lateinit var inputUrl: EditText
    lateinit var btnAnalyze: Button
    lateinit var deviceTypeGroup: RadioGroup
    lateinit var tvMeasurements: TextView
    lateinit var tvSeoAdvanced: TextView
    lateinit var tvTraffic: TextView
    lateinit var tvAi: TextView
    lateinit var loading: ProgressBar
    /**
     * Cancelled in onDestroyView when set.
     */
    var job: Job? = null

    // ViewModel scoped to this fragment
    val viewModel: SynoTraViewModel by run {
        // ViewModelLazy resolves the model on first access from the owner, store, factory and
        // extras given here. The owner lazy uses no locking, so it must only be touched from one
        // thread.
        val ownerProducer = OwnerProducer(13, this)
        val owner = lazy(LazyThreadSafetyMode.NONE, OwnerProducer(14, ownerProducer))
        ViewModelLazy(
            SynoTraViewModel::class,
            StoreProducer(2, owner),
            ViewModelFactoryProvider(this, owner),
            ViewModelCreationExtrasProvider(owner)
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_full_page_report, container, false)
        inputUrl = v.findViewById(R.id.inputUrlFull)
        btnAnalyze = v.findViewById(R.id.btnAnalyze)
        deviceTypeGroup = v.findViewById(R.id.deviceTypeGroupFull)
        tvMeasurements = v.findViewById(R.id.tvMeasurements)
        tvSeoAdvanced = v.findViewById(R.id.tvSeoAdvanced)
        tvTraffic = v.findViewById(R.id.tvTraffic)
        tvAi = v.findViewById(R.id.tvAi)
        loading = v.findViewById(R.id.loading)

        // Restore previously entered text
        inputUrl.setText(viewModel.savedState.get<String>("input_url") ?: "")
        // Restore device selection
        viewModel.savedState.get<Int>("selected_device_id")?.let { deviceTypeGroup.check(it) }
        // Restore rendered content if present
        val m = viewModel.savedState.get<String>("measurements_text")
        // Each key is read on its own; any that is absent leaves its view blank.
        val s = viewModel.savedState.get<String>("seo_advanced_text")
        val t = viewModel.savedState.get<String>("traffic_text")
        val a = viewModel.savedState.get<String>("ai_text")
        tvMeasurements.text = m ?: ""
        tvSeoAdvanced.text = s ?: ""
        tvTraffic.text = t ?: ""
        tvAi.text = a ?: ""
        // Restore loading state
        setLoading(viewModel.savedState.get<Boolean>("is_loading") == true)

        // Handle device selection changes
        deviceTypeGroup.setOnCheckedChangeListener(DeviceSelectionListener(this))

        // Analyze button
        btnAnalyze.setOnClickListener(ClickDispatcher(this, 2))

        return v
    }

    /**
     * Returns without sending when the fragment has no context. Errors get "Full Report (Error)"
     * as the title, and others name the strategy, e.g. "Full Report (mobile)" for strategy
     * "mobile".
     */
    fun saveToHistory(content: String, strategy: String, resultText: String, isError: Boolean) {
        val appContext = context?.applicationContext ?: return
        val title = if (isError) "Full Report (Error)" else "Full Report ($strategy)"
        // History is best effort
        try {
            // Any Exception from the send is dropped, so a failed history write never reaches the
            // caller.
            ReportSender.send(appContext, AuditType.MEASUREMENTS, title, content, resultText)
        } catch (_: Exception) { }
    }

    /**
     * Needs the views bound in onCreateView. While loading, the button is disabled, so another
     * analysis cannot be started from it.
     */
    fun setLoading(isLoading: Boolean) {
        loading.visibility = if (isLoading) View.VISIBLE else View.GONE
        btnAnalyze.isEnabled = !isLoading
    }

    override fun onDestroyView() {
        // Cancelling here ties the work's life to the view, not to the fragment.
        job?.cancel()
        super.onDestroyView()
    }
}
