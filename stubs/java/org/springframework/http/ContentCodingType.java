// Stand-in for Spring for Android 2.0's REST client (not served): only what net/ calls.
package org.springframework.http;

/** A content coding for the Accept-Encoding header. */
public class ContentCodingType {

    public static final ContentCodingType GZIP = new ContentCodingType("gzip");

    private final String value;

    public ContentCodingType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
