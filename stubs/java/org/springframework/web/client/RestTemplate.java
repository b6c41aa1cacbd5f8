// Stand-in for Spring for Android 2.0's REST client (not served): only what net/ calls.
package org.springframework.web.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;

/**
 * Sends requests over HttpURLConnection. Request bodies are written by the first converter that
 * can write them, response bodies read by the first converter that can read the target type.
 * 4xx and 5xx answers throw HttpClientErrorException / HttpServerErrorException; I/O failures
 * throw ResourceAccessException.
 */
public class RestTemplate {

    private static final String DEFAULT_ACCEPT = "application/json, */*";
    private static final String LEGAL_URI_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=%";
    private static final String HEX = "0123456789ABCDEF";
    private static final String UNRESERVED_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";

    private final List<HttpMessageConverter<?>> messageConverters;
    private final SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();

    public RestTemplate(List<HttpMessageConverter<?>> messageConverters) {
        this.messageConverters = new ArrayList<>(messageConverters);
    }

    public SimpleClientHttpRequestFactory getRequestFactory() {
        return requestFactory;
    }

    /** {name} placeholders in url are filled in order from uriVariables. requestEntity may be null. */
    public <T> ResponseEntity<T> exchange(String url, HttpMethod method, HttpEntity<?> requestEntity,
                                          ParameterizedTypeReference<T> responseType, Object... uriVariables) {
        return execute(url, method, requestEntity, responseType.getType(), uriVariables);
    }

    /** request may be an HttpEntity, a plain body, or null. */
    public <T> T postForObject(String url, Object request, Class<T> responseType, Object... uriVariables) {
        HttpEntity<?> entity = request instanceof HttpEntity<?> e ? e : new HttpEntity<>(request);
        ResponseEntity<T> response = execute(url, HttpMethod.POST, entity, responseType, uriVariables);
        return response.getBody();
    }

    private <T> ResponseEntity<T> execute(String url, HttpMethod method, HttpEntity<?> entity, Type responseType,
                                          Object[] uriVariables) {
        URL target = toUrl(expand(url, uriVariables));
        try {
            HttpURLConnection conn = requestFactory.openConnection(target, method);
            boolean acceptSet = false;
            if (entity != null) {
                for (Map.Entry<String, List<String>> header : entity.getHeaders().entrySet()) {
                    acceptSet |= header.getKey().equalsIgnoreCase("Accept");
                    for (String value : header.getValue()) {
                        conn.addRequestProperty(header.getKey(), value);
                    }
                }
            }
            if (!acceptSet) {
                // A fixed Accept is sent here, whereas Spring's RestTemplate builds Accept from
                // the media types of the converters that can read the response type.
                conn.setRequestProperty("Accept", DEFAULT_ACCEPT);
            }
            Object body = entity != null ? entity.getBody() : null;
            if (body != null) {
                HttpMessageConverter<Object> converter = writerFor(body.getClass());
                String contentType = converter.getContentType(body);
                conn.setRequestProperty("Content-Type", contentType);
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    converter.write(body, contentType, out);
                }
            } else if (method == HttpMethod.POST) {
                conn.setDoOutput(true);
                conn.getOutputStream().close();
            }
            return readResponse(conn, responseType);
        } catch (IOException ex) {
            String where = target.toString();
            int query = where.indexOf('?');
            throw new ResourceAccessException("I/O error on " + method + " request for \""
                    + (query < 0 ? where : where.substring(0, query)) + "\": " + ex.getMessage(), ex);
        }
    }

    private <T> ResponseEntity<T> readResponse(HttpURLConnection conn, Type responseType) throws IOException {
        int code = conn.getResponseCode();
        HttpStatus status;
        try {
            // Spring's HttpStatus lists every standard code, but only the codes listed here map,
            // so a 201 or 204 answer leaves status null.
            status = HttpStatus.valueOf(code);
        } catch (IllegalArgumentException ex) {
            status = null;
        }
        if (code >= 400) {
            InputStream err = conn.getErrorStream();
            if (err != null) {
                try (err) {
                    // The error body is drained and dropped, so these exceptions carry none,
                    // unlike Spring's, whose getResponseBodyAsString returns it.
                    err.transferTo(OutputStream.nullOutputStream());
                }
            }
            String text = conn.getResponseMessage();
            if ((text == null || text.isEmpty()) && status != null) {
                text = status.getReasonPhrase();
            }
            text = text == null ? "" : text;
            if (code < 500) {
                throw new HttpClientErrorException(code, status, text);
            }
            throw new HttpServerErrorException(code, status, text);
        }

        HttpHeaders headers = new HttpHeaders();
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            if (header.getKey() != null) {
                headers.put(header.getKey(), new ArrayList<>(header.getValue()));
            }
        }
        T body = null;
        try (PushbackInputStream in = new PushbackInputStream(conn.getInputStream())) {
            int first = in.read();
            if (first != -1) {
                in.unread(first);
                InputStream content = "gzip".equalsIgnoreCase(conn.getContentEncoding()) ? new GZIPInputStream(in) : in;
                HttpMessageConverter<T> reader = readerFor(responseType);
                body = reader.read(responseType, content);
            }
        }
        return new ResponseEntity<>(body, headers, status);
    }

    @SuppressWarnings("unchecked")
    private HttpMessageConverter<Object> writerFor(Class<?> clazz) {
        for (HttpMessageConverter<?> converter : messageConverters) {
            if (converter.canWrite(clazz)) {
                return (HttpMessageConverter<Object>) converter;
            }
        }
        throw new IllegalArgumentException("No HttpMessageConverter can write " + clazz.getName());
    }

    @SuppressWarnings("unchecked")
    private <T> HttpMessageConverter<T> readerFor(Type type) {
        for (HttpMessageConverter<?> converter : messageConverters) {
            // Converters are matched by Java type alone here, whereas Spring also checks the
            // Content-Type against each converter's supported media types.
            if (converter.canRead(type)) {
                return (HttpMessageConverter<T>) converter;
            }
        }
        throw new IllegalArgumentException("No HttpMessageConverter can read " + type.getTypeName());
    }

    private static URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("Not an absolute URL: " + url, ex);
        }
    }

    /** Fills {name} placeholders by position, encoding each value strictly and the rest only where needed. */
    static String expand(String template, Object[] variables) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < template.length()) {
            int open = template.indexOf('{', i);
            int close = open < 0 ? -1 : template.indexOf('}', open);
            if (close < 0) {
                out.append(encode(template.substring(i), LEGAL_URI_CHARS));
                break;
            }
            out.append(encode(template.substring(i, open), LEGAL_URI_CHARS));
            String name = template.substring(open + 1, close);
            if (variables == null || next >= variables.length) {
                throw new IllegalArgumentException("Not enough values to expand '" + name + "'");
            }
            Object value = variables[next++];
            // Spring's default expansion encodes a value only as far as its URI component
            // requires, so a '/' in a path variable stays. Here every character outside the
            // unreserved set is encoded, so 'a/b c' becomes 'a%2Fb%20c'.
            out.append(encode(value == null ? "" : value.toString(), UNRESERVED_CHARS));
            i = close + 1;
        }
        return out.toString();
    }

    /** Percent-encodes, as UTF-8, every character of s that is not in kept. */
    private static String encode(String s, String kept) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (cp < 128 && kept.indexOf(cp) >= 0) {
                out.append((char) cp);
                continue;
            }
            for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8)) {
                out.append('%').append(HEX.charAt((b >> 4) & 0xF)).append(HEX.charAt(b & 0xF));
            }
        }
        return out.toString();
    }
}
