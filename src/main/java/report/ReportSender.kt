/*
 * Keeps every entry in one JSON string. send rewrites the whole array with the new entry first,
 * loadHistory parses it back in stored order, and clear removes the key. The three public methods
 * are synchronized on the object, so send's read and rewrite are not interleaved with another of
 * them.
 */
package report

import android.content.Context
import audit.AuditType
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The local history of reports, kept in the app's shared preferences as a JSON array, newest
 * first. Every analysis saves its report here; the History screen lists, opens and clears them.
 */
object ReportSender {
    private const val PREFS = "report_history"
    private const val KEY = "entries"

    /** One saved report; [note] is the analysed URL or a subtitle. */
    data class Entry(
        val id: String,
        val type: AuditType,
        val timestamp: Long,
        val title: String,
        val note: String?,
        val body: String
    )

    /** Saves a report: [subTitle] is kept as the entry's note. */
    @JvmStatic
    @Synchronized
    fun send(context: Context, type: AuditType, title: String, subTitle: String?, report: String) {
        /**
         * Each entry gets a random UUID and the current time in milliseconds; a null subtitle is
         * stored as JSON null.
         */
        val entry = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("type", type.name)
            .put("timestamp", System.currentTimeMillis())
            .put("title", title)
            .put("note", subTitle ?: JSONObject.NULL)
            .put("body", report)
        val entries = JSONArray().put(entry)
        val old = read(context)
        /**
         * Older entries are copied after the new one, keeping the array newest first; its length
         * has no cap.
         */
        for (i in 0 until old.length()) entries.put(old.get(i))
        /**
         * apply() updates the in-memory preferences at once, so a following loadHistory already
         * sees the entry.
         */
        prefs(context).edit().putString(KEY, entries.toString()).apply()
    }

    /** [send] under the argument names the domain tools pass. */
    fun sendReport(context: Context, auditType: AuditType, identifier: String, link: String?, resultText: String) =
        send(context, auditType, identifier, link, resultText)

    @JvmStatic
    @Synchronized
    fun loadHistory(context: Context): List<Entry> {
        val entries = read(context)
        return (0 until entries.length()).map { i ->
            val o = entries.getJSONObject(i)
            Entry(
                o.getString("id"),
                AuditType.valueOf(o.getString("type")),
                o.getLong("timestamp"),
                o.getString("title"),
                if (o.isNull("note")) null else o.getString("note"),
                o.getString("body")
            )
        }
    }

    @JvmStatic
    @Synchronized
    fun clear(context: Context) {
        prefs(context).edit().remove(KEY).apply()
    }

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing key, before any send or after clear, reads as an empty array.
     */
    private fun read(context: Context) = JSONArray(prefs(context).getString(KEY, null) ?: "[]")
}
