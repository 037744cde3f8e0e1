/*
 * Checks MainActivity's top menu and navigation under Robolectric. Each menu item must set the
 * title, bottom bar and root destination given by ConfigDefaults.bottomNavMap. navigateTo must
 * refuse ids that are not destinations and any navigation after state is saved.
 */
package com.example.webTest

import android.os.Looper
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.navOptions
import app.synotra.ConfigDefaults
import app.synotra.Feature
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Top menu item ids paired with their sections, clicked in this order.
     */
    private val sections = listOf(
        R.id.menu_measurements to Feature.MEASUREMENTS,
        R.id.menu_recommendations to Feature.RECOMMENDATIONS,
        R.id.menu_monitoring to Feature.MONITORING,
        R.id.menu_traffic to Feature.TRAFFIC,
        R.id.menu_extractor to Feature.EXTRACTOR,
        R.id.menu_definitions to Feature.DEFINITIONS,
        R.id.menu_ai to Feature.AI,
        R.id.menu_history to Feature.HISTORY,
    )

    /** The sections whose root screen is built; the others keep their title and bar. */
    private val builtRoots = setOf(Feature.MEASUREMENTS, Feature.HISTORY, Feature.DEFINITIONS, Feature.TRAFFIC, Feature.EXTRACTOR, Feature.AI, Feature.RECOMMENDATIONS, Feature.MONITORING)

    /**
     * setup() takes the activity through create, start and resume.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun destination(activity: MainActivity): Int? {
        // Runs pending main-thread work, so a navigation just requested has finished before the
        // destination is read.
        shadowOf(Looper.getMainLooper()).idle()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_placeholder) as NavHostFragment
        return host.navController.currentDestination?.id
    }

    @Test
    fun eachTopMenuItemShowsItsSectionTitleBarAndRoot() {
        val activity = start()
        val title = activity.findViewById<TextView>(R.id.tvTitle)
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottomNav)
        assertEquals(ConfigDefaults.bottomNavMap.getValue(Feature.MEASUREMENTS).title, title.text.toString())
        // The activity opens on the measurements section.
        assertEquals(R.id.measurementsFragment, destination(activity))

        for ((itemId, feature) in sections) {
            // Selects the top menu item as a tap would.
            shadowOf(activity).clickMenuItem(itemId)
            val cfg = ConfigDefaults.bottomNavMap.getValue(feature)
            assertEquals(cfg.title, title.text.toString())
            // A new bar inflated with the expected menu gives the item ids to compare in order.
            val expected = BottomNavigationView(activity).apply { inflateMenu(cfg.menuRes) }.menu
            assertEquals((0 until expected.size()).map { expected.getItem(it).itemId },
                (0 until bar.menu.size()).map { bar.menu.getItem(it).itemId })
            // The feature name is the failure message.
            if (feature in builtRoots) assertEquals(feature.name, cfg.rootDest, destination(activity))
        }
    }

    @Test
    fun navigationIsRefusedForUnknownIdsAndAfterStateIsSaved() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val nav = activity.navController!!
        val options = navOptions { launchSingleTop = true }
        // menu_history is a menu item id, not a destination, so navigation is refused.
        assertFalse(activity.navigateTo(nav, R.id.menu_history, options))
        assertTrue(activity.navigateTo(nav, R.id.measurementsFragment, options))

        controller.pause().stop()
        controller.saveInstanceState(android.os.Bundle())
        assertTrue(activity.supportFragmentManager.isStateSaved)
        // Once state has been saved, even a real destination is refused.
        assertFalse(activity.navigateTo(nav, R.id.historyFragment, options))
    }
}
