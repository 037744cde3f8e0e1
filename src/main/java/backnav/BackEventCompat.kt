/*
 * Carries the touch point, progress and swipe edge of one back gesture. Code inside the module
 * builds it from raw values, while public callers build it from a platform BackEvent whose fields
 * are read through BackEventApi.
 */
package backnav

import android.window.BackEvent

public class BackEventCompat internal constructor(
    public val touchX: Float,
    public val touchY: Float,
    public val progress: Float,
    swipeEdge: Int,
) {
    public val swipeEdge: Int = swipeEdge

    public constructor(backEvent: BackEvent) : this(
        touchX = BackEventApi.touchX(backEvent),
        touchY = BackEventApi.touchY(backEvent),
        progress = BackEventApi.progress(backEvent),
        swipeEdge = BackEventApi.swipeEdge(backEvent),
    ) {}

    final override fun toString(): String {
        return (("BackEventCompat{touchX=" + touchX + ", touchY=" + touchY + ", progress=" + progress
                ) + ", swipeEdge=" + this.swipeEdge + "}")
    }
}
