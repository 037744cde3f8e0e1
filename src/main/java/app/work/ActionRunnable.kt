package app.work

import android.graphics.Typeface
import android.widget.Toast
import androidx.work.impl.workers.ConstraintTrackingWorker
import app.compat.FontCallback
import app.concurrent.FutureResult
import app.constraints.EmptyValue
import app.constraints.SuccessValue
import app.controllers.ItemHolder
import app.core.StopException
import app.dispatch.ExecutorWrapper
import app.dispatch.ResultHolder
import app.futures.CancelledMarker
import app.futures.ListenableFutureLike
import app.monitoring2.MonitoringState
import app.monitoring2.backgroundLazy
import app.pagespeed.PageSpeedResult
import app.scheduling.SyncDelegate
import app.trackers.TrackerHolder
import app.worker.WorkerTags
import com.example.webTest.AboutFragment
import com.example.webTest.monitoring.content.ContentMonitorFragment
import com.example.webTest.monitoring.security.SecurityMonitorFragment
import com.example.webTest.monitoring.seo.SeoMonitorFragment
import com.example.webTest.monitoring.uptime.UptimeMonitorFragment
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/**
 * The tag selects the action, and target and argument are cast to whatever that tag expects. A
 * mismatched pair fails with ClassCastException at run time. Any tag not listed falls through to
 * the executor branch.
 */
class ActionRunnable(val tag: Int, val target: Any?, val argument: Any?) : Runnable {
    override fun run() {
        when (tag) {
            0 -> {
                val processor = target as Processor
                // Listeners are called while processor.lock is held, and each one receives false
                // as its second argument.
                synchronized(processor.lock) {
                    processor.executionListeners.forEach { listener ->
                        listener.onResult(argument as PageSpeedResult, false)
                    }
                }
            }
            1 -> {
                val runner = target as WorkRunner
                val future = argument as ListenableFutureLike<*>
                // Cancellation passes to the given future only when the runner's own future holds
                // CancelledMarker. cancel(true) allows the running task to be interrupted.
                val status = runner.future.value
                if (status is CancelledMarker) {
                    future.cancel(true)
                }
            }
            2 -> {
                val delegate = target as SyncDelegate
                val token = argument as TokenHolder
                delegate.launcher.stopWork(token, 3)
            }
            3 -> {
                (target as FontCallback).onFontRetrieved(argument as Typeface)
            }
            4 -> {
                @Suppress("UNCHECKED_CAST")
                (target as List<ItemHolder>).forEach { item ->
                    val value = argument as TrackerHolder
                    val controller = item.controller
                    // When the controller is constrained under the tracker's current state, the
                    // item gets SuccessValue with the controller's reason; otherwise it gets
                    // EmptyValue.
                    val result = if (controller.isConstrained(value.currentState)) {
                        SuccessValue(controller.reason())
                    } else {
                        EmptyValue
                    }
                    // trySend never suspends, so if the channel is full or closed this value is
                    // dropped and no exception is thrown.
                    item.scope.channel.trySend(result)
                }
            }
            5 -> {
                val holder = target as ResultHolder
                @Suppress("UNCHECKED_CAST")
                val listenableFuture = argument as ListenableFutureLike<Any?>
                val status = holder.future.value
                // The result is produced only when the holder's future was not cancelled;
                // otherwise the downstream future is cancelled and never gets a value.
                if (status !is CancelledMarker) {
                    listenableFuture.set(holder.task.resultAsync())
                } else {
                    listenableFuture.cancel(true)
                }
            }
            6 -> {
                val worker = target as ConstraintTrackingWorker
                val result = argument as FutureResult
                // The test of h and the completion of the future happen together under worker.g.
                // When h is true, the future fails with StopException and the result is discarded.
                synchronized(worker.g) {
                    if (worker.h) {
                        val future = worker.future
                        WorkerTags.TAG
                        future.setException(StopException())
                    } else {
                        worker.future.set(result)
                    }
                }
            }
            7 -> {
                val fragment = target as AboutFragment
                val url = argument as String
                AboutFragment.runSeoAnalysis(fragment, url)
            }
            8 -> {
                (target as ContentMonitorFragment).getContext()?.applicationContext?.let { appContext ->
                    Toast.makeText(appContext, argument as String, Toast.LENGTH_SHORT).show()
                }
            }
            9 -> {
                val monitoringId = target as String
                @Suppress("UNCHECKED_CAST")
                val callback = argument as (MonitoringState) -> Unit
                // execute() blocks the calling thread, so this branch must not run on the Android
                // main thread.
                try {
                    val apiUrl = "https://monitoring.example/monitoring/check_monitor_verified.php"
                    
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
                    // use closes the response even if parsing or the callback throws.
                    client.newCall(request).execute().use { response ->
                        val state = if (!response.isSuccessful) {
                            MonitoringState(
                                isVerified = false,
                                blocked = false,
                                disabled = false,
                                verificationCancelled = false,
                                message = "HTTP ${response.code}"
                            )
                        } else {
                            // A missing body becomes "", which JSONObject rejects; that exception
                            // lands in the catch below. Missing keys default to false or "".
                            val json = JSONObject(response.body?.string() ?: "")
                            MonitoringState(
                                isVerified = json.optBoolean("verified", false),
                                blocked = json.optBoolean("blocked", false),
                                disabled = json.optBoolean("disabled", false),
                                verificationCancelled = json.optBoolean("verification_cancelled", false),
                                message = json.optString("message", "")
                            )
                        }
                        callback(state)
                    }
                } catch (e: Exception) {
                    // Any failure (network, parsing, or a throw from the callback) reports an
                    // unverified state carrying the exception message.
                    callback(MonitoringState(
                        isVerified = false,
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
            else -> {
                // The finally block makes sure scheduleNext runs even when the command throws, so
                // the queue keeps draining. The exception still propagates.
                val command = argument as Runnable
                val executor = target as ExecutorWrapper
                try {
                    command.run()
                } finally {
                    executor.scheduleNext()
                }
            }
        }
    }
}
