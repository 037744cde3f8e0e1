/*
 * Hosts one monitor screen in a child container and picks it from an id kept in the view model's
 * saved state. On a first creation it maps that id to one of four monitor fragments and commits a
 * replace tagged with the id. After recreation the fragment manager restores the child itself.
 */
package com.example.webTest.monitoring

import monitoringsupport.MonitoringHostViewModel
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.example.webTest.R
import com.example.webTest.monitoring.content.ContentMonitorFragment
import com.example.webTest.monitoring.security.SecurityMonitorFragment
import com.example.webTest.monitoring.seo.SeoMonitorFragment
import com.example.webTest.monitoring.uptime.UptimeMonitorFragment

class MonitoringHostFragment : Fragment(R.layout.fragment_monitoring_host) {

    private val viewModel: MonitoringHostViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Default to the uptime monitor upon first load if not restored
        if (savedInstanceState == null) {
            // With no saved id, the uptime monitor id is used. Any unknown id also ends in the
            // uptime monitor.
            val selectedId = (viewModel.savedState["selected_item_id"] as Int?) ?: R.id.menu_downdetector
            childFragmentManager.findFragmentById(R.id.monitoringFragmentContainer)?.let {
                if (it.tag == selectedId.toString()) return
            }
            val fragment = when (selectedId) {
                R.id.menu_downdetector -> UptimeMonitorFragment()
                R.id.menu_seo -> SeoMonitorFragment()
                R.id.menu_security -> SecurityMonitorFragment()
                R.id.menu_content -> ContentMonitorFragment()
                else -> UptimeMonitorFragment()
            }
            // Committing after state is saved would throw, so the transaction is skipped in that
            // case.
            if (isAdded && !childFragmentManager.isStateSaved) {
                childFragmentManager.beginTransaction()
                    .setReorderingAllowed(true)
                    .replace(R.id.monitoringFragmentContainer, fragment, selectedId.toString())
                    .commit()
            }
        }
    }
}
