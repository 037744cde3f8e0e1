package com.example.webTest

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import app.compat.CompatActivity
import app.compat.CompatDelegate
import app.compat.DecorCompatBar
import app.compat.DelegateContextListener
import app.compat.DelegateStateProvider
import app.compat.ToolbarCompatBar
import app.synotra.ConfigDefaults
import app.synotra.Feature
import app.synotra.ModeConfig
import app.synotra.NavListener
import app.navigation.NavigationController
import app.navigation.NavigationOptions
import app.resources.DrawableHelper
import app.support.ItemSelectionListener
import com.example.webTest.monitoring.base.MonitoringNotificationManager
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : CompatActivity() {

    /**
     * Registered at construction so the provider is in place before onCreate restores state.
     */
    init {
        stateController.registry.registerProvider("androidx:appcompat", DelegateStateProvider(this))
        addContextListener(DelegateContextListener(this))
    }

    private var navController: NavigationController? = null
    private var bottomNav: BottomNavigationView? = null
    private var titleView: TextView? = null
    private var selectedSection: Feature = Feature.MEASUREMENTS

    private val sectionMap: Map<Feature, ModeConfig> by lazy { ConfigDefaults.bottomNavMap }

    private val navListener = NavListener(this)


    override fun onCreate(savedInstanceState: Bundle?) {
        // Ensure the notification channel for monitoring alerts exists
        MonitoringNotificationManager.createChannel(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The section is reset on every create and is not restored from savedInstanceState.
        selectedSection = Feature.MEASUREMENTS
        // Configure toolbar overflow icon and install the toolbar as action bar
        findViewById<MaterialToolbar>(R.id.topAppBar)?.apply {
            overflowIcon = DrawableHelper.load(this@MainActivity, R.drawable.ic_nav_menu)

            val delegate = this@MainActivity.getDelegate() as CompatDelegate
            // The action bar is only swapped for the toolbar when the delegate is hosted by an
            // Activity.
            if (delegate.host is Activity) {
                delegate.initDecorBar()
                val previousBar = delegate.actionBar
                // A bar from the window decor cannot coexist with the toolbar; the theme must turn
                // windowActionBar off.
                if (previousBar is DecorCompatBar) {
                    throw IllegalStateException("This Activity already has an action bar supplied by the window decor. Do not request Window.FEATURE_SUPPORT_ACTION_BAR and set windowActionBar to false in your theme to use a Toolbar instead.")
                }
                // Drop the cached inflater and the old bar so neither outlives the switch to the
                // toolbar.
                delegate.menuInflater = null
                previousBar?.release()
                delegate.actionBar = null
                val host = delegate.host
                // The title comes from the host Activity when there is one, else from the
                // delegate.
                val toolbarBar = ToolbarCompatBar(
                    this,
                    if (host is Activity) host.title else delegate.title,
                    delegate.windowCallback
                )
                delegate.actionBar = toolbarBar
                // Menu callbacks now go through the toolbar bar instead of the old one.
                delegate.windowCallback.menuCallback = toolbarBar.menuCallback
                setBackInvokedCallbackEnabled(true)
                // Rebuild the options menu so it appears on the new toolbar.
                delegate.invalidateMenu()
            }
        }

        // Initialize views
        bottomNav = findViewById(R.id.bottomNav)
        titleView = findViewById(R.id.tvTitle)

        val fragmentManager = supportFragmentManager
        fragmentManager.z(true)
        fragmentManager.F()

        // Initialize NavController using NavHostFragment API
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_placeholder) as? NavHostFragment
        // Without a NavHostFragment this stays null and every navigation step below is skipped.
        navController = navHost?.navController

        // Attach NavController listener (with guards)
        navController?.removeListener(navListener)
        // The preceding removal keeps navListener from being registered twice.
        navController?.addListener(navListener)

        // Initialize with default section
        updateBottomNav(selectedSection)

        // Ensure a concrete mode destination is available even when the NavHostFragment is empty
        navController?.let { controller ->
            val backStack = controller.state
            // Falls back to the measurements screen when the section has no config.
            val defaultModeId = sectionMap[selectedSection]?.modeId ?: R.id.measurementsFragment
            // Pop back to the graph's start destination
            runCatching { backStack.popBackStack(backStack.getGraph().startEntry.destinationId, false) }
            // Navigate only when the current NavBackStackEntry is not already at the desired destination
            val currentEntry = backStack.getCurrentEntry()
            // A null current entry compares unequal, so navigation is attempted.
            val areDestinationsEqual = currentEntry?.destination?.id == defaultModeId
            // Only navigate when the fragment manager permits it
            if (!areDestinationsEqual && !supportFragmentManager.P()) {
                // A failed navigation is swallowed; the activity stays at the start destination.
                runCatching {
                    controller.navigate(defaultModeId, null, NavigationOptions(true, false, -1, false, false, -1, -1, -1, -1))
                }
            }
        }
    }

    /**
     * Returning true makes the inflated menu visible.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.top_nav_menu, menu)
        return true
    }

    @Suppress("DeprecatedCallableAddReplaceWith")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each menu item selects one Feature; unknown items go to super.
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

    /**
     * No-op when the section has no config or the bottom bar is not bound.
     */
    fun updateBottomNav(section: Feature) {
        val cfg = sectionMap[section] ?: return
        val nav = bottomNav ?: return
        titleView?.setText(cfg.title)
        // The listener is detached while the menu is rebuilt so clearing and inflating fire no
        // selection callbacks.
        nav.setOnItemSelectedListener(null)
        nav.menu.clear()
        nav.inflateMenu(cfg.menuId)
        nav.visibility = View.VISIBLE
        nav.setOnItemSelectedListener(ItemSelectionListener(1, this))
        // If modeId is not in the inflated menu, no item is checked.
        if (nav.menu.findItem(cfg.modeId) != null) {
            nav.menu.findItem(cfg.modeId)?.let { if (!it.isChecked) it.isChecked = true }
        }
    }

     /**
      * False when the fragment manager refuses, true when already at the target, else whether
      * navigate completed without throwing.
      */
     fun navigateTo(navController: NavigationController, targetFragmentId: Int, fepopt: NavigationOptions): Boolean {
         if (supportFragmentManager.P()) return false
         val current = navController.state.getCurrentEntry()
         if (current != null && current.destination.id == targetFragmentId) return true
         return runCatching { navController.navigate(targetFragmentId, null, fepopt) }.isSuccess
     }

    /**
     * The bottom bar and selectedSection change even when navigation is then refused.
     */
    fun selectSection(section: Feature) {
        val navController = navController ?: return
        val backStack = navController.state
        val cfg = sectionMap[section] ?: return
        selectedSection = section
        updateBottomNav(section)

        // Only navigate when the fragment manager permits it
        if (!supportFragmentManager.P()) {
            // Pop failures are ignored; the current entry is checked afterwards anyway.
            runCatching { backStack.popBackStack(backStack.getGraph().startEntry.destinationId, false) }
            val currentEntry = backStack.getCurrentEntry()
            val targetDestId = cfg.modeId
            // A null entry means nothing is shown yet, so navigate.
            if (currentEntry == null || currentEntry.destination.id != targetDestId) {
                navigateTo(navController, targetDestId, NavigationOptions(true, false, -1, false, false, -1, -1, -1, -1))
            }
        }
    }

    /**
     * Dropping the references stops the destroyed activity's views and controller from being held.
     */
    override fun onDestroy() {
        // Remove NavController listener
        navController?.removeListener(navListener)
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
