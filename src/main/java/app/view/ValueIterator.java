/*
 * Same tag access and change test as KeyIterator: reads and writes the view tag at key index, and
 * updates only when Objects.equals finds the old and new values different.
 */
package app.view;

import android.view.View;

import java.util.Objects;

public final class ValueIterator extends MapIterator {
    @Override
    public final Object getTagValue(View view) {
        Object tag;
        tag = view.getTag(this.index);
        return tag;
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
