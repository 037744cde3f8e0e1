/*
 * ParseFailure subtype built either from a message alone, passing 0 to the parent, or from a
 * message and cause.
 */
package app.parse;

public final class ParseException extends ParseFailure {

    public ParseException(String message) {
        super(message, 0);
    }


    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
