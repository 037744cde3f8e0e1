/*
 * Receives a MonitoringState from any thread and posts a VerificationStatusTask, built from that
 * state and the stored fields, to the fragment's activity UI thread. When the fragment has no
 * activity, the state is dropped.
 */
package app.monitoring

import androidx.fragment.app.Fragment
import app.monitoringserver.MonitoringState
import com.example.webTest.monitoring.base.MonitoringConfig

/** Hands a verification state to the monitor screen of [kind] on the UI thread (VerificationStatusTask). */
class VerificationCallback(
    private val fragment: Fragment,
    private val config: MonitoringConfig,
    private val notifyUser: Boolean,
    private val notifyVerified: Boolean,
    private val kind: Int
) : (MonitoringState) -> Unit {
    override fun invoke(state: MonitoringState) {
        fragment.activity?.runOnUiThread(VerificationStatusTask(fragment, state, config, notifyUser, notifyVerified, kind))
    }
}
