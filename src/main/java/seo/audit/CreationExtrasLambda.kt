/*
 * Supplies CreationExtras on demand and resolves the lazy owner on each call. It returns the
 * owner's default extras when the owner has a default factory, and empty extras otherwise.
 */
package seo.audit

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

public class CreationExtrasLambda(
    private val lazyOwner: Lazy<ViewModelStoreOwner>

) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        val owner = lazyOwner.value
        return owner.let { if (it is HasDefaultViewModelProviderFactory) it.defaultViewModelCreationExtras else CreationExtras.Empty }
    }
}
