/*
 * Runs one of several actions chosen by an integer tag. Tags 8, 10, 11 and 12 each show the
 * argument string as a short toast through the given fragment's application context. Tag 9 posts
 * an API key and a monitoring id as a form to a verification endpoint, turns the reply into a
 * MonitoringState and passes it to the callback. Because execute() blocks until the reply arrives,
 * tag 9 holds the calling thread for the whole request.
 */
package app.work

import android.widget.Toast
import app.monitoringserver.MonitoringState
import app.monitoringserver.backgroundLazy
import com.example.webTest.monitoring.content.ContentMonitorFragment
import com.example.webTest.monitoring.security.SecurityMonitorFragment
import com.example.webTest.monitoring.seo.SeoMonitorFragment
import com.example.webTest.monitoring.uptime.UptimeMonitorFragment
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/**
 * The tag selects the action, and target and argument are cast to whatever that tag expects. A
 * mismatched pair fails with ClassCastException at run time. A tag not listed does nothing.
 */
class ActionRunnable(val tag: Int, val target: Any?, val argument: Any?) : Runnable {
    override fun run() {
        when (tag) {
            // The toast uses the application context, not the fragment itself. getContext() is
            // null while the fragment is detached, and then no toast is shown.
            8 -> {
                (target as ContentMonitorFragment).getContext()?.applicationContext?.let { appContext ->
                    Toast.makeText(appContext, argument as String, Toast.LENGTH_SHORT).show()
                }
            }
            9 -> {
                // These two casts sit outside the try, so a wrong target or argument type throws
                // from run() instead of reaching the callback.
                val monitoringId = target as String
                @Suppress("UNCHECKED_CAST")
                val callback = argument as (MonitoringState) -> Unit
                try {
                    // A JVM system property overrides the endpoint; without it the built-in URL is
                    // used.
                    val apiUrl = System.getProperty("webtest.monitoring.verified_url") ?: "https://monitoring.example/monitoring/check_monitor_verified.php"
                    
                    val apiKey = "YOUR_API_KEY"
                    
                    val requestBody = FormBody.Builder()
                        .add("api_key", apiKey)
                        .add("monitoring_id", monitoringId)
                        .build()
                    
                    val request = Request.Builder()
                        .url(apiUrl)
                        .post(requestBody)
                        .build()
                    
                    val client = backgroundLazy.value
                    client.newCall(request).execute().use { response ->
                        val state = if (!response.isSuccessful) {
                            // Any non-2xx reply skips the body and reports every flag false; for
                            // example a 503 gives the message "HTTP 503".
                            MonitoringState(
                                verified = false,
                                blocked = false,
                                disabled = false,
                                verificationCancelled = false,
                                message = "HTTP ${response.code}"
                            )
                        } else {
                            // A null or empty body becomes "", which JSONObject rejects with
                            // JSONException, so it lands in the catch below like invalid JSON
                            // does. Keys missing from valid JSON default to false and an empty
                            // message.
                            val json = JSONObject(response.body?.string() ?: "")
                            MonitoringState(
                                verified = json.optBoolean("verified", false),
                                blocked = json.optBoolean("blocked", false),
                                disabled = json.optBoolean("disabled", false),
                                verificationCancelled = json.optBoolean("verification_cancelled", false),
                                message = json.optString("message", "")
                            )
                        }
                        // The callback runs on the thread that called run(), before the response
                        // is closed.
                        callback(state)
                    }
                } catch (e: Exception) {
                    // Network, URL and parse failures all become an all-false state carrying the
                    // exception message.
                    callback(MonitoringState(
                        verified = false,
                        blocked = false,
                        disabled = false,
                        verificationCancelled = false,
                        message = e.message ?: "Unknown error"
                    ))
                }
            }
            10 -> {
                val fragment = target as SecurityMonitorFragment
                fragment.getContext()?.applicationContext?.let { ctx ->
                    Toast.makeText(ctx, argument as String, Toast.LENGTH_SHORT).show()
                }
            }
            11 -> {
                val fragment = target as SeoMonitorFragment
                fragment.getContext()?.applicationContext?.let { ctx ->
                    Toast.makeText(ctx, argument as String, Toast.LENGTH_SHORT).show()
                }
            }
            12 -> {
                val fragment = target as UptimeMonitorFragment
                fragment.getContext()?.applicationContext?.let { ctx ->
                    Toast.makeText(ctx, argument as String, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
