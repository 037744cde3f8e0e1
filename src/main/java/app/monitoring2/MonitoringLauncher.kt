package app.monitoring2

import android.content.Context
import background.BackgroundTask
import okhttp3.OkHttpClient

object MonitoringLauncher {

    val httpClient: Lazy<OkHttpClient> = lazy { OkHttpClient() }

    fun startMonitoring(
        context: Context,
        monitoringId: String,
        onFinished: (MonitoringState) -> Unit
    ) {
        // Each call starts a new thread and returns without waiting for the task.
        Thread(BackgroundTask(9, monitoringId, onFinished)).start()
    }
}
