/*
 * Produces a ViewModelProvider.Factory on demand. It resolves the lazy owner and uses that owner's
 * default factory when the owner offers one; otherwise it falls back to the given AiFragment's
 * default factory.
 */
package app.readiness

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.example.webTest.ai.AiFragment

class AiFragmentFactoryLambda(
    private val fragment: AiFragment,
    private val ownerProvider: Lazy<ViewModelStoreOwner>,
) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory {
        // Reading value forces the Lazy, so the owner is resolved on the first invoke and not at
        // construction.
        val owner = ownerProvider.value
        val factory = (owner as? HasDefaultViewModelProviderFactory)
            ?.defaultViewModelProviderFactory

        return factory ?: fragment.defaultViewModelProviderFactory
    }
}
