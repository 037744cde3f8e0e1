/*
 * Handles bottom navigation for one of two host fragments. It stores the chosen menu item id in
 * the host view model's state under selected_item_id, then navigates there.
 */
package app.readiness

import android.view.MenuItem
import androidx.fragment.app.Fragment
import com.example.webTest.ai.AiFragment
import com.example.webTest.definitions.DefinitionsFragment
import com.google.android.material.navigation.NavigationBarView
import androidx.navigation.NavController

class BottomNavListener(
    private val fragment: Fragment,
    private val nav: NavController,
    private val itemId: Int,
) : NavigationBarView.OnItemSelectedListener {

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // itemId selects the host type, not a menu entry: 0 casts the fragment to AiFragment, any
        // other value casts it to DefinitionsFragment, and a mismatched host throws
        // ClassCastException.
        when (itemId) {
            0 -> {
                val vm = (fragment as AiFragment).viewModel
                vm.state["selected_item_id"] = item.itemId
                // The menu item id is used as the navigation destination id, so menu ids must
                // match destination ids.
                nav.navigate(item.itemId, null, null)
                return true
            }

            else -> {
                val vm = (fragment as DefinitionsFragment).viewModel
                vm.state["selected_item_id"] = item.itemId
                nav.navigate(item.itemId, null, null)
                return true
            }
        }
    }
}
