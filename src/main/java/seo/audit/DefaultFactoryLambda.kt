/*
 * Supplies a ViewModel factory on demand and resolves the lazy owner only when it is invoked.
 */
package seo.audit

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.example.webTest.traffic.TrafficCrawlerFragment

public class DefaultFactoryLambda(

    private val fragment: TrafficCrawlerFragment,
    private val lazyOwner: Lazy<ViewModelStoreOwner>

) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {

        // Uses the owner's default factory when the owner provides one, and any other owner falls
        // back to the fragment's own default factory.
        return (lazyOwner.value as? HasDefaultViewModelProviderFactory)
            ?.defaultViewModelProviderFactory
            ?: fragment.defaultViewModelProviderFactory

    }
}
