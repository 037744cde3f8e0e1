package com.example.webTest.traffic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.commitNow
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI

import com.example.webTest.R

import com.google.android.material.bottomnavigation.BottomNavigationView

class TrafficFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_traffic, container, false)

        val bottomNav =
            requireActivity().findViewById<BottomNavigationView>(R.id.bottomNav)

        // A nav host restored with this fragment is kept with its back stack; otherwise a new one
        // is created.
        val restoredHost = childFragmentManager.findFragmentById(R.id.traffic_nav_host) as NavHostFragment?
        val navHostFragment =
            restoredHost ?: NavHostFragment.create(R.navigation.traffic_nav_graph)

        // commitNow attaches the host synchronously. Making it the primary navigation fragment
        // routes back presses to it.
        childFragmentManager.commitNow {
            replace(R.id.traffic_nav_host, navHostFragment)
            setPrimaryNavigationFragment(navHostFragment)
        }

        // The nav host is attached synchronously, so its controller is available here
        val navController = navHostFragment.navController

        NavigationUI.setupWithNavController(bottomNav, navController)

        // Force default tab on a new host
        if (restoredHost == null) bottomNav.selectedItemId = R.id.crawler_fragment

        return view
    }
}
