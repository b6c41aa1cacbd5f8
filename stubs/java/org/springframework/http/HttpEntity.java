// Stand-in for Spring for Android 2.0's REST client (not served): only what net/ calls.
package org.springframework.http;

import java.util.List;
import java.util.Map;

import org.springframework.util.MultiValueMap;

/** A request or response: headers and an optional body. */
public class HttpEntity<T> {

    private final HttpHeaders headers = new HttpHeaders();
    private final T body;

    public HttpEntity(T body) {
        this(body, null);
    }

    public HttpEntity(MultiValueMap<String, String> headers) {
        this(null, headers);
    }

    public HttpEntity(T body, MultiValueMap<String, String> headers) {
        this.body = body;
        if (headers != null) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                for (String value : e.getValue()) {
                    this.headers.add(e.getKey(), value);
                }
            }
        }
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    public T getBody() {
        return body;
    }

    public boolean hasBody() {
        return body != null;
    }
}
