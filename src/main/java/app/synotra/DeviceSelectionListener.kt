/*
 * Saves each newly checked radio button id under selected_device_id in the report's saved state,
 * so the choice outlives view and process recreation.
 */
package app.synotra

import android.widget.RadioGroup
import com.example.webTest.SynoTraFragment

/** Keeps the chosen device (radio button id) where the full page report restores it from. */
class DeviceSelectionListener(private val fragment: SynoTraFragment) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        fragment.viewModel.savedState["selected_device_id"] = checkedId
    }
}
