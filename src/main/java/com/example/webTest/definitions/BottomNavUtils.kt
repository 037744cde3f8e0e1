/*
 * Swaps the current page of a nav host for another without growing the back stack.
 */
package com.example.webTest.definitions

import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment

/** Navigation helpers for screens that drive a bottom bar themselves. */
object BottomNavUtils {
    /**
     * Navigates the NavHostFragment [hostId] (a child of [fragment], else the activity's) to
     * [destId], replacing the current page instead of stacking it; failures are ignored.
     */
    @JvmStatic
    fun navigateWithoutStackSafely(hostId: Int, destId: Int, fragment: Fragment) {
        runCatching {
            // A host that is missing or is not a NavHostFragment throws, and runCatching swallows
            // that, as it also does failures of navigate.
            val host = (fragment.childFragmentManager.findFragmentById(hostId)
                ?: fragment.requireActivity().supportFragmentManager.findFragmentById(hostId)) as NavHostFragment
            val controller = host.navController
            // This return leaves the whole function, so re-selecting the page already shown does
            // nothing.
            if (controller.currentDestination?.id == destId) return
            val options = NavOptions.Builder()
                .setLaunchSingleTop(true)
                .setPopUpTo(controller.currentDestination?.id ?: -1, true)
                .build()
            controller.navigate(destId, null, options)
        }
    }
}
