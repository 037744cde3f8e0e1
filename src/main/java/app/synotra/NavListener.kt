/*
 * Mirrors navigation in the bottom bar by checking the menu item whose id equals the new
 * destination's id.
 */
package app.synotra

import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import com.example.webTest.MainActivity
import com.example.webTest.R
import com.google.android.material.bottomnavigation.BottomNavigationView

/** Keeps the bottom bar's checked item on the destination the activity's controller shows. */
class NavListener(private val activity: MainActivity) : NavController.OnDestinationChangedListener {
    override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
        // Through the ?. chain, a missing bar or a destination with no matching item changes
        // nothing.
        activity.findViewById<BottomNavigationView>(R.id.bottomNav)?.menu?.findItem(destination.id)?.isChecked = true
    }
}
