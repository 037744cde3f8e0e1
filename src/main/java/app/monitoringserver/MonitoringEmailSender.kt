/*
 * Sends a monitoring report to an HTTP endpoint as a form POST and reports the outcome through a
 * callback. sendMonitoringEmail builds a plain-text and an HTML report from the config and
 * snapshot. It sends both alongside the raw fields, then judges success from the HTTP code and a
 * "success" flag in the reply. The report builders share escapeHtml and formatTimestamp, so every
 * timestamp in the form and both reports has the same format. The shared lazy client is created on
 * the first send and reused after that.
 */
package app.monitoringserver

import android.text.format.DateFormat
import android.util.Log
import com.example.webTest.monitoring.base.MonitoringConfig
import com.example.webTest.monitoring.base.MonitoringSnapshot
import java.util.Date
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Posts monitoring reports as form data and reports the outcome through a callback.
 */
object MonitoringEmailSender {

    /**
     * One client, built on first use and shared by every send.
     */
    val httpClient: Lazy<OkHttpClient> = lazy { OkHttpClient() }

    /**
     * The call blocks the calling thread for the whole exchange. The callback gets true with the
     * raw response body only on success. Otherwise it gets false with either the body or an error
     * message.
     */
    fun sendMonitoringEmail(
        config: MonitoringConfig,
        title: String,
        message: String,
        snapshot: MonitoringSnapshot,
        nextCheckAtMillis: Long?,
        emailType: String,
        callback: (Boolean, String) -> Unit
    ) {
        // Every failure, including the blank-email case, ends in callback(false, ...). A send
        // never throws to the caller.
        try {
            // The address is trimmed before the blank check and sent trimmed. "  " is rejected.
            val email = config.target.email.trim()
            // The check returns before any report is built or any request is made.
            if (email.isBlank()) {
                callback(false, "Email is blank")
                return
            }

            // Both reports are built before the form, and each goes into its own field, so the
            // receiver gets the same data in two renderings.
            val detailsText = buildTextReport(config, snapshot, nextCheckAtMillis)
            val detailsHtml = buildHtmlReport(config, snapshot, nextCheckAtMillis, title, message)

            // Nullable values become empty strings here, not "-" as in the reports, so a missing
            // page URL or next check arrives as an empty field.
            val body = FormBody.Builder()
                .add("api_key", "YOUR_API_KEY")
                .add("monitoring_id", config.id)
                .add("email", email)
                .add("domain", config.target.domain)
                .add("page_url", config.target.pageUrl ?: "")
                .add("section", config.target.section.name)
                .add("title", title)
                .add("message", message)
                .add("summary", snapshot.summary)
                .add("overall_status", snapshot.overallStatus.name)
                .add("checked_at", formatTimestamp(snapshot.checkedAtMillis))
                .add("next_check_at", nextCheckAtMillis?.let { formatTimestamp(it) } ?: "")
                .add("email_type", emailType)
                .add("details_text", detailsText)
                .add("details_html", detailsHtml)
                .build()

            // The system property is read on every send, so it can be changed at runtime. When it
            // is unset, the fixed default endpoint is used.
            val request = Request.Builder()
                .url(System.getProperty("webtest.monitoring.alert_url") ?: "https://alerts.example/monitoring/send_monitor_alert.php")
                .post(body)
                .build()

            // execute() blocks until the server answers, so on Android this must run off the main
            // thread. use closes the response on every path.
            httpClient.value.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()

                // The whole response body is logged at debug level, whatever its size.
                Log.d("MonitoringEmailSender", "sendMonitoringEmail code=${response.code}")
                Log.d("MonitoringEmailSender", "sendMonitoringEmail body=$responseBody")

                // Success needs a 2xx code and a true "success" flag. For example, {"success":
                // true} with 200 succeeds, but with 500 it fails.
                val success = try {
                    // JSONObject throws when the body is not a JSON object, for example an empty
                    // body or an HTML page, which sends control to the text fallback below.
                    val json = JSONObject(responseBody)
                    response.isSuccessful && json.optBoolean("success", false)
                } catch (_: Exception) {
                    // The fallback matches only the two exact spellings. For example, a 200 reply
                    // of <p>{"success":true}</p> succeeds, but {"success" : true} does not.
                    response.isSuccessful &&
                            (responseBody.contains("\"success\":true", ignoreCase = false) ||
                                    responseBody.contains("\"success\": true", ignoreCase = false))
                }

                // The callback runs on the sending thread, inside use, before the response is
                // closed.
                callback(success, responseBody)
            }
        } catch (e: Exception) {
            // Network errors, a bad URL and failures while building the reports all end here. An
            // exception with no message is reported as "Unknown error".
            Log.e("MonitoringEmailSender", "sendMonitoringEmail failed", e)
            callback(false, e.message ?: "Unknown error")
        }
    }

    /**
     * Metrics are numbered from 1. The final trim drops the trailing newline.
     */
    fun buildTextReport(
        config: MonitoringConfig,
        snapshot: MonitoringSnapshot,
        nextCheckAtMillis: Long?
    ): String = buildString {
        // The layout is a header, a blank line, seven labelled fields, a blank line and then the
        // metric list. A null page URL or next check is shown as "-".
        appendLine("WebTest Monitoring Report")
        appendLine()
        appendLine("Domain: ${config.target.domain}")
        appendLine("Page URL: ${config.target.pageUrl ?: "-"}")
        appendLine("Section: ${config.target.section.name}")
        appendLine("Overall status: ${snapshot.overallStatus.name}")
        appendLine("Checked at: ${formatTimestamp(snapshot.checkedAtMillis)}")
        appendLine("Next check: ${nextCheckAtMillis?.let { formatTimestamp(it) } ?: "-"}")
        appendLine("Summary: ${snapshot.summary}")
        appendLine()
        appendLine("Measured metrics")
        // For example, two metrics give the lines "1. Load | status=OK | value=120ms" and "2.
        // ...". With no metrics, the text ends at the "Measured metrics" heading.
        snapshot.metrics.forEachIndexed { index, metric ->
            append("${index + 1}. ${metric.label} | status=${metric.status.name} | value=${metric.value}")
            // The note is added only when the message has non-space text.
            if (!metric.message.isNullOrBlank()) {
                // The note is appended as stored, without trimming, so any surrounding spaces stay
                // in the text.
                append(" | note=${metric.message}")
            }
            appendLine()
        }
    }.trim()

    /**
     * Builds an inline-styled HTML page with a header, the escaped title and message, a fixed
     * summary table and one row per metric. A null page URL or next check shows "-", and a null
     * metric message leaves an empty cell. With no metrics, the table keeps its header row and has
     * an empty body.
     */
    fun buildHtmlReport(
        config: MonitoringConfig,
        snapshot: MonitoringSnapshot,
        nextCheckAtMillis: Long?,
        title: String,
        message: String
    ): String {
        // Every value is escaped before it goes into a cell, so rows is inserted below unescaped.
        val rows = snapshot.metrics.joinToString("") { metric ->
            """
            <tr>
                <td style="padding:10px 12px; border:1px solid #ddd;">${escapeHtml(metric.label)}</td>
                <td style="padding:10px 12px; border:1px solid #ddd;">${escapeHtml(metric.status.name)}</td>
                <td style="padding:10px 12px; border:1px solid #ddd;">${escapeHtml(metric.value)}</td>
                <td style="padding:10px 12px; border:1px solid #ddd;">${escapeHtml(metric.message ?: "")}</td>
            </tr>
            """.trimIndent()
        }

        // The lines of rows after the first start at column 0, so trimIndent can find no common
        // indent and the template keeps its whitespace. Browsers and mail clients ignore that
        // whitespace when rendering.
        return """
        <div style="font-family:Arial,Helvetica,sans-serif;background:#f4f6fb;padding:24px;">
            <div style="max-width:760px;margin:0 auto;background:#ffffff;border-radius:14px;overflow:hidden;border:1px solid #e3e7ef;">
                <div style="background:#6b1f3a;color:#ffffff;padding:24px 28px;">
                    <div style="font-size:24px;font-weight:800;">WebTest Monitoring</div>
                    <div style="margin-top:8px;font-size:14px;opacity:0.95;">Scheduled monitoring update</div>
                </div>

                <div style="padding:28px;">
                    <div style="font-size:22px;font-weight:800;color:#111827;margin-bottom:12px;">${escapeHtml(title)}</div>
                    <p style="margin:0 0 20px 0;font-size:15px;color:#1f2937;">${escapeHtml(message)}</p>

                    <table style="width:100%;border-collapse:collapse;margin-bottom:24px;">
                        <tr><td style="padding:8px 0;font-weight:700;width:180px;">Domain</td><td>${escapeHtml(config.target.domain)}</td></tr>
                        <tr><td style="padding:8px 0;font-weight:700;">Page URL</td><td>${escapeHtml(config.target.pageUrl ?: "-")}</td></tr>
                        <tr><td style="padding:8px 0;font-weight:700;">Section</td><td>${escapeHtml(config.target.section.name)}</td></tr>
                        <tr><td style="padding:8px 0;font-weight:700;">Overall status</td><td>${escapeHtml(snapshot.overallStatus.name)}</td></tr>
                        <tr><td style="padding:8px 0;font-weight:700;">Checked at</td><td>${escapeHtml(formatTimestamp(snapshot.checkedAtMillis))}</td></tr>
                        <tr><td style="padding:8px 0;font-weight:700;">Next check</td><td>${escapeHtml(nextCheckAtMillis?.let { formatTimestamp(it) } ?: "-")}</td></tr>
                        <tr><td style="padding:8px 0;font-weight:700;">Summary</td><td>${escapeHtml(snapshot.summary)}</td></tr>
                    </table>

                    <div style="font-size:18px;font-weight:800;color:#111827;margin-bottom:14px;">Measured metrics</div>

                    <table style="width:100%;border-collapse:collapse;font-size:14px;">
                        <thead>
                            <tr>
                                <th style="text-align:left;padding:10px;border:1px solid #d9dde7;background:#f9fafb;">Metric</th>
                                <th style="text-align:left;padding:10px;border:1px solid #d9dde7;background:#f9fafb;">Status</th>
                                <th style="text-align:left;padding:10px;border:1px solid #d9dde7;background:#f9fafb;">Value</th>
                                <th style="text-align:left;padding:10px;border:1px solid #d9dde7;background:#f9fafb;">Note</th>
                            </tr>
                        </thead>
                        <tbody>
                            $rows
                        </tbody>
                    </table>
                </div>
            </div>
        </div>
        """.trimIndent()
    }

    /**
     * & must be replaced first. Otherwise "<" would become "&lt;" and then "&amp;lt;".
     */
    fun escapeHtml(value: String): String {
        // For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The output is safe inside
        // element text and quoted attributes alike.
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    /**
     * HH gives a 24-hour clock. The time is shown in the device's default time zone.
     */
    fun formatTimestamp(millis: Long): String {
        // Android's DateFormat pads every field, so the result always has the fixed width of the
        // pattern, with 19 characters.
        return DateFormat.format("yyyy-MM-dd HH:mm:ss", Date(millis)).toString()
    }
}
