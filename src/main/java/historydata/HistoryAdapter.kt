/*
 * Binds saved report entries to History rows: the screen replaces items, each row shows the type
 * with local time, the title and the note, and a tap passes the entry to onClick.
 */
package historydata

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.webTest.R
import report.ReportSender
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The rows of the History screen: type and time, title and note; a tap opens the entry. */
class HistoryAdapter(private val onClick: (ReportSender.Entry) -> Unit) :
    RecyclerView.Adapter<HistoryAdapter.Row>() {

    /**
     * Assigning a new list does not notify the adapter, so the caller must trigger a refresh.
     */
    var items: List<ReportSender.Entry> = emptyList()

    class Row(view: View) : RecyclerView.ViewHolder(view) {
        val type: TextView = view.findViewById(R.id.tvRowType)
        val title: TextView = view.findViewById(R.id.tvRowTitle)
        val note: TextView = view.findViewById(R.id.tvRowNote)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Row, position: Int) {
        val entry = items[position]
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(entry.timestamp))
        holder.type.text = "${entry.type.name} • $time"
        holder.title.text = entry.title
        // A null note is shown as empty text, so a recycled row never keeps an earlier note.
        holder.note.text = entry.note ?: ""
        // The listener is set on every bind, so a recycled row opens its current entry.
        holder.itemView.setOnClickListener { onClick(entry) }
    }
}
