/*
 * Supplies creation extras on demand, taking the owner's default extras when it offers them, else
 * empty extras.
 */
package app.synotra

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

@Suppress("DEPRECATION")
class ViewModelCreationExtrasProvider(private val owner: Lazy<ViewModelStoreOwner>): Function0<CreationExtras> {
    /**
     * The lazy owner is resolved only when extras are first asked for.
     */
    override fun invoke() = owner.value.let {
        if (it is HasDefaultViewModelProviderFactory) {
            it.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
    }
}
