// Stand-in for Spring for Android 2.0's REST client (not served): only what net/ calls.
package org.springframework.http;

public enum HttpMethod {
    GET, POST
}
