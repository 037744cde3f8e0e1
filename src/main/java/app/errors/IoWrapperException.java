/*
 * Wraps an IOException as an UncheckedIOException so it can propagate without a throws clause.
 */
package app.errors;

import java.io.IOException;
import java.io.UncheckedIOException;

public final class IoWrapperException extends UncheckedIOException {
    public IoWrapperException(IOException iOException) {
        super(iOException);
    }
}
