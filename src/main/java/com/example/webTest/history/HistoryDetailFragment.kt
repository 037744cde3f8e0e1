/*
 * Shows one saved history entry. It reads the entry id from the fragment arguments, finds that
 * entry in the history loaded through ReportSender, and fills four text views with its type, time,
 * title, note and body.
 */
package com.example.webTest.history

import report.ReportSender
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.example.webTest.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HistoryDetailFragment : Fragment(R.layout.fragment_history_detail) {

    private val dateFmt = SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tvType = view.findViewById<TextView>(R.id.tvType)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        val tvNote = view.findViewById<TextView>(R.id.tvNote)
        val tvBody = view.findViewById<TextView>(R.id.tvBody)

        // With no id, or with no entry matching it, the method returns early and the views keep
        // their layout text.
        val id = arguments?.getString("entryId") ?: return
        val entry = ReportSender.loadHistory(requireContext()).find { it.id == id } ?: return

        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        tvType.text = "${entry.type.name} • ${sdf.format(Date(entry.timestamp))}"
        tvTitle.text = entry.title
        tvNote.text = entry.note ?: ""
        tvBody.text = entry.body
    }
}
