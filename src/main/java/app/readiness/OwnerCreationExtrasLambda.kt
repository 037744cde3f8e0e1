/*
 * Returns the lazily resolved owner's default CreationExtras, or CreationExtras.Empty, by
 * delegating invoke to a lambda whose body runs on every call.
 */
package app.readiness

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class OwnerCreationExtrasLambda(
    private val ownerProvider: Lazy<ViewModelStoreOwner>,
) : () -> CreationExtras by {
    val owner = ownerProvider.value

    ((owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
        ?: CreationExtras.Empty)
}
