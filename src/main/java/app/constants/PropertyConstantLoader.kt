/*
 * Looks up a PropertyKey in one of two maps held by a PropertyLoaders, the map chosen by kind.
 */
package app.constants

import callbacks.BiResumer
import kotlin.jvm.internal.Lambda

class PropertyConstantLoader(arity: Int, val kind: Int): Lambda<Any?>(arity),
    BiResumer {
    // kind 0 reads from the constant loaders, any other kind from the delegate loaders
    override fun invoke(
        type: Any,
        verbose: Any
    ): Any? =
        when (kind) {
            // Both arguments are cast unchecked, so other argument types throw ClassCastException.
            0 -> (type as PropertyLoaders).constantLoaders.get(verbose as PropertyKey)
            else -> (type as PropertyLoaders).delegateLoaders.get(verbose as PropertyKey)
        }

    companion object {
        /**
         * These shared instances are exposed to Java as static fields.
         */
        @JvmField
        val constantLoader = PropertyConstantLoader(2, 0)
        @JvmField
        val delegateLoader = PropertyConstantLoader(2, 1)
    }
}
