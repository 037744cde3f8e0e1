/*
 * IOException for failed HTTP fetches; the int constructor puts the status and URL into the
 * message.
 */
package app.errors;

import java.io.IOException;

public final class HttpErrorException extends IOException {
    public HttpErrorException(int i, String str) {
        super("HTTP error fetching URL. Status=" + i + ", URL=[" + str + "]");
    }

    public HttpErrorException(String str) {
        super(str);
    }
}
