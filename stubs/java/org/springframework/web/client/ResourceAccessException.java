// Stand-in for Spring for Android 2.0's REST client (not served): only what net/ calls.
package org.springframework.web.client;

import java.io.IOException;

/** An I/O failure while talking to the server (refused connection, timeout, broken stream). */
public class ResourceAccessException extends RuntimeException {

    public ResourceAccessException(String message, IOException cause) {
        super(message, cause);
    }
}
