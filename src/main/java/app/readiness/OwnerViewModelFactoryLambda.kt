/*
 * Produces a ViewModelProvider.Factory for an AiContentFragment. It uses the lazily resolved
 * owner's default factory when the owner exposes one, and the fragment's own default factory
 * otherwise.
 */
package app.readiness

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.example.webTest.ai.AiContentFragment

class OwnerViewModelFactoryLambda(
    private val fragment: AiContentFragment,
    private val ownerProvider: Lazy<ViewModelStoreOwner>,
) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory {
        val owner = ownerProvider.value
        val factory = (owner as? HasDefaultViewModelProviderFactory)
            ?.defaultViewModelProviderFactory

        return factory ?: fragment.defaultViewModelProviderFactory
    }
}
