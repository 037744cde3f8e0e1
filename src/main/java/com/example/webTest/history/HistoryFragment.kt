/*
 * Lists history entries filtered by type and opens the detail screen when a row is tapped. The
 * chosen filter is kept in the view model's saved state. onViewCreated sets the spinner position
 * from that state, and then applyFilter reloads the history, filters it, and swaps the adapter
 * items and the empty view.
 */
package com.example.webTest.history

import report.ReportSender
import app.synotra.ClickDispatcher
import audit.AuditType
import historydata.HistoryAdapter
import historydata.HistoryViewModel
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.os.Bundle
import com.example.webTest.R

class HistoryFragment : Fragment(R.layout.fragment_history) {

    lateinit var rv: RecyclerView
    lateinit var tvEmpty: TextView
    lateinit var sp: Spinner
    lateinit var btnClear: Button
    lateinit var adapter: HistoryAdapter
    val viewModel: HistoryViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rv = view.findViewById(R.id.historyRecyclerView)
        tvEmpty = view.findViewById(R.id.emptyView)
        sp = view.findViewById(R.id.filterSpinner)
        btnClear = view.findViewById(R.id.clearButton)

        // A row tap navigates to the detail screen with the entry id under the same key the detail
        // fragment reads.
        adapter = HistoryAdapter { entry ->
            findNavController().navigate(
                R.id.historyDetailFragment,
                bundleOf("entryId" to entry.id)
            )
        }
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter

        // Every option except ALL must match an AuditType name exactly, or applyFilter yields an
        // empty list for it.
        val options = listOf("ALL", "MEASUREMENTS", "AI", "TRAFFIC", "EXTRACTOR")
        sp.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, options)

        btnClear.setOnClickListener(ClickDispatcher(this, 7))

        sp.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                applyFilter()
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }

        // Restore the persisted filter selection
        val restored = (viewModel.savedState["selected_filter"] as String?)
        // A missing or unknown saved value gives index -1, which falls back to 0, which is ALL.
        val idx = options.indexOf(restored).takeIf { it >= 0 } ?: 0
        sp.setSelection(idx)

        applyFilter()
    }

    fun applyFilter() {
        // Falls back to the saved filter and then to ALL when the spinner has no selection. It
        // writes the result back so the filter survives recreation.
        val selected = sp.selectedItem?.toString() 
            ?: (viewModel.savedState["selected_filter"] as String?) 
            ?: "ALL"
        viewModel.savedState["selected_filter"] = selected
        val filtered = if (selected == "ALL") {
            ReportSender.loadHistory(requireContext())
        } else {
            val type = AuditType.values().find { t -> t.name == selected }
            if (type != null) ReportSender.loadHistory(requireContext()).filter { it.type == type } else emptyList()
        }
        adapter.items = filtered
        // The whole list is replaced, so the full data set is redrawn. The empty view and the list
        // swap visibility on the same check.
        adapter.notifyDataSetChanged()
        tvEmpty.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        rv.visibility = if (filtered.isEmpty()) View.GONE else View.VISIBLE
    }
}
