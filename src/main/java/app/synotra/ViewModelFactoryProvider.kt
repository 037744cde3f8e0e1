/*
 * Supplies a view-model factory on demand from the lazily resolved owner, taking the owner's
 * default factory when it has one and otherwise the fragment's own default factory.
 */
package app.synotra

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.fragment.app.Fragment

@Suppress("DEPRECATION")
class ViewModelFactoryProvider(
    private val fragment: Fragment,
    private val owner: Lazy<ViewModelStoreOwner>
): Function0<ViewModelProvider.Factory> {
    override fun invoke() = owner.value.let {
        if (it is HasDefaultViewModelProviderFactory) it.defaultViewModelProviderFactory
        else fragment.defaultViewModelProviderFactory
    }
}
