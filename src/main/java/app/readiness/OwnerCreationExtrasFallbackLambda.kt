/*
 * Yields the CreationExtras used to create a ViewModel. These are the lazily resolved owner's
 * default extras when it offers them, and CreationExtras.Empty otherwise.
 */
package app.readiness

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class OwnerCreationExtrasFallbackLambda(
    private val ownerProvider: Lazy<ViewModelStoreOwner>,
) : () -> CreationExtras {

    override fun invoke(): CreationExtras {
        val owner = ownerProvider.value
        val extras = (owner as? HasDefaultViewModelProviderFactory)
            ?.defaultViewModelCreationExtras

        return extras ?: CreationExtras.Empty
    }
}
