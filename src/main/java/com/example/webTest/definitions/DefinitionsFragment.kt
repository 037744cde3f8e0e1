/*
 * Connects the activity's bottom navigation bar to a nested NavHostFragment. After inflating, it
 * binds the bar to the child nav controller and restores the last selected item from the view
 * model's state. It then attaches a listener that stores each selection, pops back to
 * fragment_home and passes the item id to BottomNavUtils.
 */
package com.example.webTest.definitions

import viewmodel.NavigationViewModel
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import com.example.webTest.R
import com.google.android.material.bottomnavigation.BottomNavigationView

class DefinitionsFragment : Fragment() {

    /**
     * Scoped to this fragment by viewModels(), so the stored selection lasts as long as this
     * fragment's view model.
     */
    val viewModel: NavigationViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(
            R.layout.fragment_definitions,
            container,
            false
        )

        // Looked up in the hosting activity's views, not in the layout inflated above.
        val bottomNav =
            requireActivity().findViewById<BottomNavigationView>(
                R.id.bottomNav
            )

        // Runs after the inflate, because the nav host must already be in the child fragment
        // manager.
        val navHostFragment =
            childFragmentManager.findFragmentById(
                R.id.nav_host_definitions
            ) as NavHostFragment

        val navController =
            navHostFragment.navController

        bottomNav.setupWithNavController(
            navController
        )

        // Restore the bottom navigation selection kept in the view model
        val savedId =
            viewModel.state.get<Int>(
                "selected_item_id"
            )

        if (
            savedId != null &&
            bottomNav.menu.findItem(savedId) != null
        ) {
            // Set before the listener below is attached, so restoring does not store the id again
            // or pop the back stack.
            bottomNav.selectedItemId = savedId
        }

        bottomNav.setOnItemSelectedListener {

            viewModel.state.set(
                "selected_item_id",
                it.itemId
            )

            navController.popBackStack(
                R.id.fragment_home, false
            )

            BottomNavUtils.navigateWithoutStackSafely(
                R.id.nav_host_definitions,
                it.itemId,
                this
            )

            true
        }

        return view
    }
}
