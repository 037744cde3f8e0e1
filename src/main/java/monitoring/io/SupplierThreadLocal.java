/*
 * Gives each thread its own lazily created container, picked by kind when that thread first reads
 * the value. Kind 0 makes a Stack, kind 1 an IdentityHashMap, and any other kind asks the stored
 * supplier for one.
 */
package monitoring.io;

import java.util.IdentityHashMap;
import java.util.Stack;
import java.util.function.Supplier;

public final class SupplierThreadLocal extends ThreadLocal<Object> {
    public final int kind;
    public final Supplier supplier;

    public SupplierThreadLocal(Supplier supplier, int kind) {
        this.kind = kind;
        this.supplier = supplier;
    }

    @Override // java.lang.ThreadLocal
    public final Object initialValue() {
        return switch (this.kind) {
            // Kind numbering differs from ContainerSupplier's, where 1 means ElementList. In these
            // two cases the cast only checks that the supplier is a ContainerSupplier and not
            // null, and it throws otherwise.
            case 0 -> {
                ((ContainerSupplier) this.supplier).getClass();
                yield new Stack();
            }

            case 1 -> {
                ((ContainerSupplier) this.supplier).getClass();
                yield new IdentityHashMap();
            }

            default -> ((ContainerSupplier) this.supplier).get();
        };
    }
}
