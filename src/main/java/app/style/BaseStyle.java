package app.style;

import document.DocumentParser;

/**
 * Abstract base for the style variants.
 */
public abstract class BaseStyle extends DocumentParser {

    /**
     * Passes nodeId straight to DocumentParser; this class adds no state.
     */
    public BaseStyle(int nodeId) {
        super(nodeId);
    }
}
