/*
 * Abstract base whose four public fields take different roles by mode. As a cursor over an f_2,
 * used by hasNext, skipRemovedEntries, remove and checkForComodification. As a short reader over a
 * ByteBuffer, used by getShortAt. As a view-tag helper, where collection is a Class, index the tag
 * key and lastIndex an SDK threshold. The caller must set the fields to fit the mode in use, since
 * each method casts collection directly.
 */
package app.view;

import android.os.Build;
import android.view.View;

import androidx.core.view.a0_2;
import androidx.core.view.a_2;
import androidx.core.view.b_2;

import g1.f_2;

import java.nio.ByteBuffer;
import java.util.ConcurrentModificationException;

public abstract class MapIterator {
    public Object collection;
    public int expectedModCount;
    public int index;
    public int lastIndex;

    public MapIterator() {
        // Creates the shared B0.b_2.c with argument 14 the first time it is null; the int
        // constructor skips this.
        if (B0.b_2.c == null) {
            B0.b_2.c = new B0.b_2(14);
        }
    }

    public abstract Object getTagValue(View view);

    public abstract void setTagValue(View view, Object obj);

    // Reads a short at the given offset in the buffer, or 0 when the offset is outside the table.
    public int getShortAt(int i) {
        // Offset i is relative to lastIndex and bounded by expectedModCount. With lastIndex 100
        // and expectedModCount 10, getShortAt(4) reads bytes 104 and 105, while getShortAt(10)
        // returns 0.
        return i < expectedModCount ? ((ByteBuffer) collection).getShort(lastIndex + i) : 0;
    }


    public void checkForComodification() {
        if (((f_2) collection).i != expectedModCount) {
            throw new ConcurrentModificationException();
        }
    }

    public void skipRemovedEntries() {
        while (true) {
            int i = this.index;
            f_2 sparseIntArray = (f_2) this.collection;
            // Moves index past slots whose d value is negative, stopping at g, so index may end
            // equal to g.
            if (i >= sparseIntArray.g || sparseIntArray.d[i] >= 0) {
                return;
            }
            this.index = i + 1;
        }
    }

    // Uses the framework setter on new enough SDKs, otherwise stores the value as a view tag
    // and notifies accessibility when it changed.
    public void setTagInternal(View view, Object obj) {
        Object tag;
        if (Build.VERSION.SDK_INT >= this.lastIndex) {
            setTagValue(view, obj);
            return;
        }
        if (Build.VERSION.SDK_INT >= this.lastIndex) {
            tag = getTagValue(view);
        } else {
            Object tag2 = view.getTag(this.index);
            if (!((Class) this.collection).isInstance(tag2)) {
                tag2 = null;
            }
            tag = tag2;
        }
        // Only a change reported by shouldUpdateTag gives the view a delegate, the new tag and the
        // a0_2.i call with expectedModCount.
        if (shouldUpdateTag(tag, obj)) {
            View.AccessibilityDelegate d = a0_2.d(view);
            b_2 viewPropertyAnimatorListenerAdapter = null;
            if (d != null) {
                // Reuses the b_2 held by an a_2 delegate, otherwise wraps the existing delegate in
                // a new b_2.
                viewPropertyAnimatorListenerAdapter = d instanceof a_2 ? ((a_2) d).a : new b_2(d);
            }
            if (viewPropertyAnimatorListenerAdapter == null) {
                viewPropertyAnimatorListenerAdapter = new b_2();
            }
            a0_2.n(view, viewPropertyAnimatorListenerAdapter);
            view.setTag(this.index, obj);
            a0_2.i(this.expectedModCount, view);
        }
    }

    public boolean hasNext() {
        return this.index < ((f_2) this.collection).g;
    }

    public void remove() {
        checkForComodification();
        // Resetting lastIndex to -1 makes a second remove() throw, and copying i into
        // expectedModCount stops this iterator's own removal from failing checkForComodification.
        if (this.lastIndex == -1) {
            throw new IllegalStateException("Call next() before removing element from the iterator.");
        }
        f_2 sparseArrayCompat = (f_2) this.collection;
        sparseArrayCompat.d();
        sparseArrayCompat.n(this.lastIndex);
        this.lastIndex = -1;
        this.expectedModCount = sparseArrayCompat.i;
    }


    public abstract boolean shouldUpdateTag(Object obj, Object obj2);

    public MapIterator(int i) {}
}
