/*
 * Supplies a new, empty container on each get call, chosen by a fixed integer kind. Kinds 0, 1 and
 * 2 give a Stack, an ElementList and an IdentityHashMap, and any other value gives a node
 * iterator.
 */
package monitoring.io;

import nodes.ElementNode;
import nodes.NodeIterator;

import parser.ParseSettings;
import parser.Tag;

import java.util.IdentityHashMap;
import java.util.Stack;
import java.util.function.Supplier;

public final class ContainerSupplier implements Supplier {
    public final int kind;

    public ContainerSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        return switch (this.kind) {
            case 0 -> new Stack();
            case 1 -> new elements.ElementList();
            case 2 -> new IdentityHashMap();

            // Any kind outside 0 to 2, for example 7, falls through to here: a NodeIterator over a
            // new html element in the XHTML namespace with an empty base URI, limited to
            // ElementNode instances.
            default -> new NodeIterator(new ElementNode(
                    Tag.valueOf("html", "http://www.w3.org/1999/xhtml", ParseSettings.htmlDefault), "", null),
                    ElementNode.class);
        };
    }
}
