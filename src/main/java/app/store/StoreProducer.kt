/*
 * Each invoke reads the lazy owner's store, so the owner is resolved only when a store is first
 * needed.
 */
package app.store

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/** The store lambda of viewModels(): the store of the lazily resolved [owner]. */
class StoreProducer(private val kind: Int, private val owner: Lazy<ViewModelStoreOwner>) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = owner.value.viewModelStore
}
