/*
 * Supplies a ViewModelStoreOwner when asked: kind 13 returns source as a Fragment, and any other
 * kind calls source as an owner-producing function. A mismatched source fails the cast.
 */
package app.owner

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

/** The view model owner lambdas of a fragment's viewModels(): kind 13 gives the fragment, 14 the owner [source] produces. */
class OwnerProducer(private val kind: Int, private val source: Any) : () -> ViewModelStoreOwner {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): ViewModelStoreOwner = when (kind) {
        13 -> source as Fragment
        else -> (source as () -> ViewModelStoreOwner)()
    }
}
