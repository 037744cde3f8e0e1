/*
 * Turns an OkHttp reply into the (success, text) callback. A transport failure reports false with
 * the exception's message, or "Unknown error" when it has none.
 */
package app.callbacks

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/**
 * The monitoring server's reply to a request (kind 11: create_monitor_request.php), handed to [callback] as
 * (success, text): success needs a 2xx reply whose JSON says "success": true; the text is the raw body (it may
 * say "already_verified_by_email"), or the failure's message.
 */
class MonitorRequestCallback(private val kind: Int, private val callback: (Boolean, String) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback(false, e.message ?: "Unknown error")
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response once the body is read, and a null body becomes the empty string.
        val body = response.use { it.body?.string().orEmpty() }
        // A body that is not a JSON object, or lacks "success", yields false instead of throwing.
        val success = response.isSuccessful && runCatching { JSONObject(body).optBoolean("success", false) }.getOrDefault(false)
        callback(success, body)
    }
}
