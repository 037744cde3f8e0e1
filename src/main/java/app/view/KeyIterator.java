/*
 * Reads and writes the view tag keyed by index, and reports an update whenever Objects.equals
 * finds the old and new values different, nulls included.
 */
package app.view;

import android.view.View;

import java.util.Objects;

public final class KeyIterator extends MapIterator {
    @Override
    public final Object getTagValue(View view) {
        return view.getTag(this.index);
    }

    @Override
    public final void setTagValue(View view, Object obj) {
        view.setTag(this.index, obj);
    }

    @Override
    public final boolean shouldUpdateTag(Object obj, Object obj2) {
        return !Objects.equals(obj, obj2);
    }
}
