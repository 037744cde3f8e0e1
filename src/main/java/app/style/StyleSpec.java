/*
 * Read-only description of a style, plus withLevel, which returns another StyleSpec for a given
 * number.
 */
package app.style;

import document.DocumentParser;

public interface StyleSpec {

    boolean isEnabled();

    StyleSpec withLevel(int number);

    boolean hasFlag(int bit);

    /**
     * Name getter.
     */
    String getName();

    int getSize();

    DocumentParser getBase();

    String getString(int size);
}
