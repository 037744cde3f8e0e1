/*
 * DocumentParser subtype with two shared instances, SMALL and LARGE, both constructed with node id
 * 8.
 */
package app.style;

import document.DocumentParser;

public final class ColorStyle extends DocumentParser {

    public static final ColorStyle SMALL = new ColorStyle(8);
    public static final ColorStyle LARGE = new ColorStyle(8);

    public ColorStyle(int nodeId) {
        super(nodeId);
    }
}
