// Stand-in for Spring for Android 2.0's REST client (not served): only what net/ calls.
package org.springframework.web.client;

import org.springframework.http.HttpStatus;

/** The server answered with a 5xx status. */
public class HttpServerErrorException extends HttpStatusCodeException {

    public HttpServerErrorException(int rawStatusCode, HttpStatus statusCode, String statusText) {
        super(rawStatusCode, statusCode, statusText);
    }
}
