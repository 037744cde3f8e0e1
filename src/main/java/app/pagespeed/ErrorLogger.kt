/*
 * Writes the error's message and stack trace to the Android log under the tag "WebTest".
 */
package app.pagespeed

import android.util.Log

/** Logs a failure that the screen does not show. */
object ErrorLogger {
    @JvmStatic
    fun log(error: Throwable) {
        Log.e("WebTest", error.message, error)
    }
}
