/*
 * Hosts a nested navigation graph under a bottom navigation bar. The bar is tied to the child
 * NavHostFragment's controller, and its selected tab is restored from the view model's saved
 * state, falling back to the checker tab. The tab must be restored before BottomNavListener is
 * attached, because setOnItemSelectedListener replaces the listener that setupWithNavController
 * installed.
 */
package com.example.webTest.ai

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.NavHostFragment
import com.example.webTest.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import androidx.navigation.ui.setupWithNavController
import app.readiness.AiViewModel
import app.readiness.BottomNavListener

class AiFragment : Fragment() {

    val viewModel: AiViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val v = inflater.inflate(R.layout.fragment_ai, container, false)

        // Bottom Navigation
        val bottomNav: BottomNavigationView = v.findViewById(R.id.bottomNav)
        val childNavHost = childFragmentManager
            .findFragmentById(R.id.ai_nav_host_fragment) as NavHostFragment
        val childNavController = childNavHost.navController
        bottomNav.setupWithNavController(childNavController)

        //  Restore selected bottom nav item from ViewModel
        val savedSelectedItemId = viewModel.state.get<Int>("selected_item_id")
            ?: R.id.NavToAiChecker // MUST MATCHES XML id

        // This runs while setupWithNavController's listener is still attached, so restoring a tab
        // moves the child controller to that destination.
        bottomNav.selectedItemId = savedSelectedItemId
        bottomNav.setOnItemSelectedListener(BottomNavListener(this, childNavController, 0))

        return v
    }
}
