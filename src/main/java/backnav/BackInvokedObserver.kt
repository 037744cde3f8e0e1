/*
 * Waits for the lifecycle to reach ON_CREATE. On API 33 or later it then gives the host's back
 * dispatcher an invoker from BackInvokedHelper, and re-registers the dispatcher's current callback
 * so that it goes through that invoker.
 */
package backnav

import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

public class BackInvokedObserver(private val owner: BackNavHost) : LifecycleEventObserver {
    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event,
    ) {
        if (event == Lifecycle.Event.ON_CREATE) {
            if (Build.VERSION.SDK_INT >= 33) {
                val dispatcher = owner.backDispatcher
                // Casts the event source, not the constructor's owner, so a source that is not a
                // BackNavHost throws ClassCastException.
                dispatcher.invoker = BackInvokedHelper.dispatcherOf(source as BackNavHost)
                dispatcher.updateCallback(dispatcher.callback)
            }
        }
    }
}
