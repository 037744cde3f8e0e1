/*
 * Runs one silent refresh of a monitor screen, picked by kind.
 */
package tasks

import com.example.webTest.monitoring.security.SecurityMonitorFragment
import com.example.webTest.monitoring.seo.SeoMonitorFragment

/** The 10 s verification poll of a monitor screen (kind 3: security, 4: SEO): a silent check. */
class StatusRefreshRunnable(private val kind: Int, private val fragment: Any) : Runnable {
    override fun run() {
        // Every kind other than 3 is treated as SEO, so fragment must then be a SeoMonitorFragment
        // or the cast throws.
        when (kind) {
            3 -> (fragment as SecurityMonitorFragment).loadVerificationState(false, false)
            else -> (fragment as SeoMonitorFragment).runCheck(false, false)
        }
    }
}
