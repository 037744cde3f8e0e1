/*
 * Handles bottom-bar taps by tag: for tag 1 the item id goes to MainActivity.navigateTo with
 * single-top options, and its Boolean is returned.
 */
package app.work

import android.view.MenuItem
import androidx.navigation.navOptions
import com.example.webTest.MainActivity
import com.google.android.material.navigation.NavigationBarView.OnItemSelectedListener

/**
 * The tag and receiver decide the behaviour: tag 1 is MainActivity's bottom-bar listener.
 */
class ItemSelectionListener(val tag: Int, val receiver: Any) : OnItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return when (tag) {
            1 -> {
                val activity = receiver as MainActivity
                // Safe call: Ako baš ovde pukne, vrati false
                val navController = activity.navController ?: return false

                // The bar selects the tapped item only on true. The activity test shows false for
                // ids that are not destinations and after state is saved.
                activity.navigateTo(
                    navController = navController,
                    id = item.itemId,
                    navOptions = navOptions { launchSingleTop = true }
                )
            }
            else -> false
        }
    }
}
