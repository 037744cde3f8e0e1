/*
 * Checks that the definitions screen's inner bottom bar switches between its four pages, and that
 * it keeps the chosen page when the screen's view is torn down and rebuilt. Pages are found by
 * walking three fragment managers: the activity's nav host, the definitions screen inside it, and
 * that screen's own nav host, whose last fragment is the page on show. After every switch the main
 * looper is drained, because navigation commits run as posted work and the shown page would
 * otherwise be stale.
 */
package com.example.webTest.definitions

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.example.webTest.MainActivity
import com.example.webTest.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DefinitionsTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun shownText(activity: MainActivity): String {
        // The first child of the activity's host is the definitions screen, which holds its own
        // nav host; the page just navigated to is the last fragment there.
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_placeholder) as NavHostFragment
        val pages = host.childFragmentManager.fragments.first()
            .childFragmentManager.findFragmentById(R.id.nav_host_definitions)!!.childFragmentManager
        return pages.fragments.last().requireView().findViewById<TextView>(R.id.definitionsHeading).text.toString()
    }

    @Test
    fun eachTabShowsItsPageAndTheChoiceSurvivesRecreation() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.menu_definitions)
        idle()
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottomNav)
        assertEquals("Measurements", shownText(activity))
        // Measurements is the default page, and the loop below selects the other three tabs in
        // turn.
        assertEquals(4, bar.menu.size())

        for ((item, heading) in listOf(R.id.definitionsTrafficFragment to "Traffic",
            R.id.definitionsAiFragment to "AI", R.id.definitionsAboutFragment to "About")) {
            bar.selectedItemId = item
            idle()
            assertEquals(heading, shownText(activity))
            assertTrue(bar.menu.findItem(item).isChecked)
        }

        // The screen's view is recreated (detached and attached again): the About page stays chosen.
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_placeholder) as NavHostFragment
        val definitions = host.childFragmentManager.fragments.first()
        host.childFragmentManager.beginTransaction().detach(definitions).commitNow()
        host.childFragmentManager.beginTransaction().attach(definitions).commitNow()
        idle()
        assertEquals("About", shownText(activity))
        assertEquals(View.VISIBLE, bar.visibility)
    }
}
