// Stand-in for Spring for Android 2.0's REST client (not served): only what net/ calls.
package org.springframework.http;

import org.springframework.util.MultiValueMap;

public class ResponseEntity<T> extends HttpEntity<T> {

    private final HttpStatus statusCode;

    /** statusCode is null when the server sent a code HttpStatus does not list. */
    public ResponseEntity(T body, MultiValueMap<String, String> headers, HttpStatus statusCode) {
        super(body, headers);
        this.statusCode = statusCode;
    }

    public HttpStatus getStatusCode() {
        return statusCode;
    }
}
