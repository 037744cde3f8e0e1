/*
 * Hands a success flag and message from a `BiResumer` callback to one of four monitor fragments,
 * on that fragment's activity UI thread. The stored `kind` picks which fragment type the generic
 * `Fragment` is cast to. Each branch posts a `MonitoringResultTask` that carries the same config,
 * frequency, mechanism and a fixed kind code.
 */
package app.monitoring

import androidx.fragment.app.Fragment
import app.callbacks.BiResumer
import com.example.webTest.monitoring.base.MonitoringConfig
import com.example.webTest.monitoring.base.MonitoringFrequency
import com.example.webTest.monitoring.content.ContentMonitorFragment
import com.example.webTest.monitoring.security.SecurityMonitorFragment
import com.example.webTest.monitoring.seo.SeoMonitorFragment
import com.example.webTest.monitoring.uptime.UptimeMonitorFragment

/**
 * The fragment passed in must match `kind`: 0 content, 1 security, 2 SEO, any other value uptime.
 * A mismatch makes the cast in `invoke` throw `ClassCastException`.
 */
class MonitoringMessageCallback(
    private val fragment: Fragment,
    private val config: MonitoringConfig,
    private val frequency: MonitoringFrequency,
    private val mechanism: String,
    private val kind: Int
) : BiResumer {
    override fun invoke(success: Boolean, message: String) {
        when (kind) {
            0 -> {
                val f = fragment as ContentMonitorFragment
                // If the fragment is detached, `activity` is null and the safe call posts nothing,
                // so the result is dropped without any error.
                f.activity?.runOnUiThread(
                    MonitoringResultTask(f, success, config, message, frequency, mechanism, 0)
                )
            }
            1 -> {
                val f = fragment as SecurityMonitorFragment
                f.activity?.runOnUiThread(
                    MonitoringResultTask(f, success, config, message, frequency, mechanism, 1)
                )
            }
            2 -> {
                val f = fragment as SeoMonitorFragment
                f.activity?.runOnUiThread(
                    MonitoringResultTask(f, success, config, message, frequency, mechanism, 2)
                )
            }
            else -> {
                // Any `kind` outside 0..2 lands here and is always forwarded as 3; for example,
                // kind 7 reaches the task as 3.
                val f = fragment as UptimeMonitorFragment
                f.activity?.runOnUiThread(
                    MonitoringResultTask(f, success, config, message, frequency, mechanism, 3)
                )
            }
        }
    }
}
