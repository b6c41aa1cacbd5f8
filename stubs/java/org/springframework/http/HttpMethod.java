// Stand-in for Spring for Android 2.0's REST client (not served): only what net/ calls.
package org.springframework.http;

/** The methods HttpURLConnection can send. */
public enum HttpMethod {
    GET, HEAD, POST, PUT, DELETE, OPTIONS, TRACE
}
