// Stand-in for Spring for Android 2.0's REST client (not served): only what net/ calls.
package org.springframework.web.client;

import org.springframework.http.HttpStatus;

/** The server answered with a 4xx or 5xx status. */
public abstract class HttpStatusCodeException extends RuntimeException {

    private final int rawStatusCode;
    private final HttpStatus statusCode;

    /** statusCode may be null when the code is not listed in HttpStatus. */
    protected HttpStatusCodeException(int rawStatusCode, HttpStatus statusCode, String statusText) {
        super(statusText == null || statusText.isEmpty() ? String.valueOf(rawStatusCode) : rawStatusCode + " " + statusText);
        this.rawStatusCode = rawStatusCode;
        this.statusCode = statusCode;
    }

    public HttpStatus getStatusCode() {
        return statusCode;
    }

    public int getRawStatusCode() {
        return rawStatusCode;
    }
}
