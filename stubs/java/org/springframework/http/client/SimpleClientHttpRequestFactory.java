// Stand-in for Spring for Android 2.0's REST client (not served): only what net/ calls.
package org.springframework.http.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.springframework.http.HttpMethod;

/** Opens HttpURLConnections with the configured timeouts and proxy. */
public class SimpleClientHttpRequestFactory {

    private int connectTimeout = -1;
    private int readTimeout = -1;
    private Proxy proxy;

    /** In milliseconds; 0 means no limit, negative keeps the JVM default. */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /** In milliseconds; 0 means no limit, negative keeps the JVM default. */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /** Without one, the JVM's proxy settings (http.proxyHost, ...) apply. */
    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public HttpURLConnection openConnection(URL url, HttpMethod method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) (proxy != null ? url.openConnection(proxy) : url.openConnection());
        if (connectTimeout >= 0) {
            conn.setConnectTimeout(connectTimeout);
        }
        if (readTimeout >= 0) {
            conn.setReadTimeout(readTimeout);
        }
        conn.setDoInput(true);
        conn.setRequestMethod(method.name());
        return conn;
    }
}
