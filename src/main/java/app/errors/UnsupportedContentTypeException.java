package app.errors;

import java.io.IOException;

public final class UnsupportedContentTypeException extends IOException {
    public final String mimeType;
    public final String url;

    public UnsupportedContentTypeException(String str, String str2) {
        super("Unhandled content type. Must be text/*, */xml, or */*+xml");
        this.mimeType = str;
        this.url = str2;
    }

    public final String toString() {
        // Appends the stored MIME type and URL after the standard class name and message.
        return super.toString() + ". Mimetype=" + this.mimeType + ", URL=" + this.url;
    }
}
