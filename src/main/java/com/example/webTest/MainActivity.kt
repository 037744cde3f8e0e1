/*
 * Hosts a navigation host with a toolbar overflow menu and a bottom bar, both driven by the
 * section map from ConfigDefaults. A menu choice goes through selectSection, which rebuilds the
 * bottom bar with updateBottomNav, pops to the graph's start destination, then navigates to that
 * section's mode destination via navigateTo. onCreate does the same for MEASUREMENTS. Navigation
 * is skipped whenever the fragment manager has already saved its state. onDestroy detaches the
 * listeners and drops the view and controller references.
 */
package com.example.webTest

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.navOptions
import app.synotra.ConfigDefaults
import app.synotra.Feature
import app.synotra.ModeConfig
import app.synotra.menuId
import app.synotra.modeId
import app.synotra.NavListener
import app.work.ItemSelectionListener
import com.example.webTest.monitoring.base.MonitoringNotificationManager
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {

    var navController: NavController? = null
    private var bottomNav: BottomNavigationView? = null
    private var titleView: TextView? = null
    private var selectedSection: Feature = Feature.MEASUREMENTS

    /**
     * Read lazily. A section missing from this map makes updateBottomNav and selectSection return
     * without doing anything.
     */
    private val sectionMap: Map<Feature, ModeConfig> by lazy { ConfigDefaults.bottomNavMap }

    private val navListener = NavListener(this)


    override fun onCreate(savedInstanceState: Bundle?) {
        // Ensure the notification channel for monitoring alerts exists
        MonitoringNotificationManager.createChannel(this)
        // Creating the channel ahead of this call means it is in place before any fragments
        // restored here run.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Every creation, recreation included, starts at MEASUREMENTS; the previous selection is
        // not restored.
        selectedSection = Feature.MEASUREMENTS
        // Configure toolbar overflow icon and install the toolbar as action bar
        findViewById<MaterialToolbar>(R.id.topAppBar)?.apply {
            overflowIcon = AppCompatResources.getDrawable(this@MainActivity, R.drawable.ic_nav_menu)

            // A bar from the window decor cannot coexist with the toolbar (setSupportActionBar throws);
            // the theme turns windowActionBar off.
            setSupportActionBar(this)
        }

        // Initialize views
        bottomNav = findViewById(R.id.bottomNav)
        titleView = findViewById(R.id.tvTitle)

        // Forces the layout's fragment transactions to complete, so the NavHostFragment can be
        // found by id just below.
        supportFragmentManager.executePendingTransactions()

        // Initialize NavController using NavHostFragment API
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_placeholder) as? NavHostFragment
        // Stays null if the host is missing or of another type; every later use is null-safe.
        navController = navHost?.navController

        // Attach NavController listener (with guards)
        navController?.removeOnDestinationChangedListener(navListener)
        // Removing first means the listener is never registered twice on the same controller.
        navController?.addOnDestinationChangedListener(navListener)

        // Initialize with default section
        updateBottomNav(selectedSection)

        // Ensure a concrete mode destination is available even when the NavHostFragment is empty
        navController?.let { controller ->
            val defaultModeId = sectionMap[selectedSection]?.modeId ?: R.id.measurementsFragment
            // Pop back to the graph's start destination
            runCatching { controller.popBackStack(controller.graph.startDestinationId, false) }
            // Navigate only when the current NavBackStackEntry is not already at the desired destination
            val currentEntry = controller.currentBackStackEntry
            // If popping already landed on the default destination, no navigation follows.
            val areDestinationsEqual = currentEntry?.destination?.id == defaultModeId
            // Only navigate when the fragment manager permits it
            if (!areDestinationsEqual && !supportFragmentManager.isStateSaved) {
                runCatching {
                    // launchSingleTop avoids stacking a second copy, and runCatching swallows
                    // navigation errors such as an id that is not in the graph.
                    controller.navigate(defaultModeId, null, navOptions { launchSingleTop = true })
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.top_nav_menu, menu)
        return true
    }

    @Suppress("DeprecatedCallableAddReplaceWith")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each top-menu id maps to one Feature. All eight are reported as handled after
        // selectSection, whether or not it could switch.
        return when (item.itemId) {
            R.id.menu_measurements -> {
                selectSection(Feature.MEASUREMENTS)
                true
            }

            R.id.menu_recommendations -> {
                selectSection(Feature.RECOMMENDATIONS)
                true
            }

            R.id.menu_monitoring -> {
                selectSection(Feature.MONITORING)
                true
            }

            R.id.menu_traffic -> {
                selectSection(Feature.TRAFFIC)
                true
            }

            R.id.menu_extractor -> {
                selectSection(Feature.EXTRACTOR)
                true
            }

            R.id.menu_definitions -> {
                selectSection(Feature.DEFINITIONS)
                true
            }

            R.id.menu_ai -> {
                selectSection(Feature.AI)
                true
            }

            R.id.menu_history -> {
                selectSection(Feature.HISTORY)
                true
            }

            // Let super handle other items if needed
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun updateBottomNav(section: Feature) {
        // Returns without any change when the section has no config or the bottom bar is not
        // bound.
        val cfg = sectionMap[section] ?: return
        val nav = bottomNav ?: return
        titleView?.setText(cfg.title)
        // The listener is detached while the menu is cleared, re-inflated and checked, so no
        // selection callback runs during the rebuild. It is attached again afterwards.
        nav.setOnItemSelectedListener(null)
        nav.menu.clear()
        nav.inflateMenu(cfg.menuId)
        nav.visibility = View.VISIBLE
        nav.setOnItemSelectedListener(ItemSelectionListener(1, this))
        // Checks the item for the section's mode destination, if the inflated menu has one.
        if (nav.menu.findItem(cfg.modeId) != null) {
            nav.menu.findItem(cfg.modeId)?.let { if (!it.isChecked) it.isChecked = true }
        }
    }

     /**
      * Returns false when state is saved, and true without navigating when the current destination
      * already has this id. Otherwise it returns whether navigate finished without throwing.
      */
     fun navigateTo(navController: NavController, id: Int, navOptions: NavOptions): Boolean {
         if (supportFragmentManager.isStateSaved) return false
         val current = navController.currentBackStackEntry
         if (current != null && current.destination.id == id) return true
         return runCatching { navController.navigate(id, null, navOptions) }.isSuccess
     }

    /**
     * Does nothing unless a controller exists and the section is mapped. Past that, the selection
     * and bottom bar update even if navigation is then skipped for saved state.
     */
    fun selectSection(section: Feature) {
        val navController = navController ?: return
        val cfg = sectionMap[section] ?: return
        selectedSection = section
        updateBottomNav(section)

        // Only navigate when the fragment manager permits it
        if (!supportFragmentManager.isStateSaved) {
            // Popping with inclusive false keeps the start destination, so the new mode sits
            // directly above it rather than on top of the previous mode.
            runCatching { navController.popBackStack(navController.graph.startDestinationId, false) }
            val currentEntry = navController.currentBackStackEntry
            val targetDestId = cfg.modeId
            if (currentEntry == null || currentEntry.destination.id != targetDestId) {
                navigateTo(navController, targetDestId, navOptions { launchSingleTop = true })
            }
        }
    }

    /**
     * Cleared before super.onDestroy, so the controller no longer holds the listener, which was
     * built with this activity.
     */
    override fun onDestroy() {
        // Remove NavController listener
        navController?.removeOnDestinationChangedListener(navListener)
        bottomNav?.setOnItemSelectedListener(null)
        bottomNav = null
        titleView = null
        navController = null
        super.onDestroy()
    }

    companion object {
        @JvmField
        val INITIAL_VALUE = 0
    }
}
