/*
 * Runtime exception whose constructors give a fixed missing-fields message, a custom message, a
 * cause, or a message and a cause.
 */
package app.errors;

public final class UninitializedMessageException extends RuntimeException {
    public UninitializedMessageException() {
        super("Message was missing required fields.  (Lite runtime could not determine which fields were missing).");
    }

    /**
     * The int argument is ignored, and the exception gets no message and no cause.
     */
    public UninitializedMessageException(int i) {}

    public UninitializedMessageException(String str) {
        super(str);
    }

    public UninitializedMessageException(String str, Throwable th) {
        super(str, th);
    }

    public UninitializedMessageException(Throwable th) {
        super(th);
    }
}
