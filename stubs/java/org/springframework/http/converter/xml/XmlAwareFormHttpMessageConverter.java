// Stand-in for Spring for Android 2.0's REST client (not served): only what net/ calls.
package org.springframework.http.converter.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.core.io.Resource;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.util.MultiValueMap;

/**
 * Writes a MultiValueMap as a form: multipart/form-data when any value is a Resource (sent as a
 * file part), application/x-www-form-urlencoded otherwise. Other values are sent as text
 * (String.valueOf; null as empty). XML parts and reading forms are not supported.
 */
public class XmlAwareFormHttpMessageConverter implements HttpMessageConverter<MultiValueMap<String, ?>> {

    private static final String MULTIPART = "multipart/form-data";

    @Override
    public boolean canRead(Type type) {
        return false;
    }

    @Override
    public boolean canWrite(Class<?> clazz) {
        return MultiValueMap.class.isAssignableFrom(clazz);
    }

    @Override
    public String getContentType(MultiValueMap<String, ?> body) {
        for (List<?> values : body.values()) {
            for (Object value : values) {
                if (value instanceof Resource) {
                    return MULTIPART + "; boundary=" + UUID.randomUUID().toString().replace("-", "");
                }
            }
        }
        return "application/x-www-form-urlencoded";
    }

    @Override
    public MultiValueMap<String, ?> read(Type type, InputStream in) {
        throw new UnsupportedOperationException("Reading forms is not supported");
    }

    @Override
    public void write(MultiValueMap<String, ?> body, String contentType, OutputStream out) throws IOException {
        if (contentType.startsWith(MULTIPART)) {
            writeMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), out);
        } else {
            writeUrlEncoded(body, out);
        }
    }

    private void writeUrlEncoded(MultiValueMap<String, ?> body, OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ? extends List<?>> e : body.entrySet()) {
            for (Object value : e.getValue()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8));
                if (value != null) {
                    sb.append('=').append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
                }
            }
        }
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void writeMultipart(MultiValueMap<String, ?> body, String boundary, OutputStream out) throws IOException {
        for (Map.Entry<String, ? extends List<?>> e : body.entrySet()) {
            for (Object value : e.getValue()) {
                StringBuilder head = new StringBuilder();
                head.append("--").append(boundary).append("\r\n");
                head.append("Content-Disposition: form-data; name=\"").append(quote(e.getKey())).append('"');
                if (value instanceof Resource resource) {
                    if (resource.getFilename() != null) {
                        head.append("; filename=\"").append(quote(resource.getFilename())).append('"');
                    }
                    head.append("\r\nContent-Type: application/octet-stream\r\n\r\n");
                    out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                    try (InputStream in = resource.getInputStream()) {
                        in.transferTo(out);
                    }
                } else {
                    head.append("\r\nContent-Type: text/plain;charset=UTF-8\r\n\r\n");
                    // Spring writes each part through its part converters (bytes, text, Resource)
                    // and fails on a value none of them can write. This stub sends any value as
                    // String.valueOf text, so a byte[] part goes out as its array toString, not
                    // its bytes.
                    head.append(value == null ? "" : String.valueOf(value));
                    out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                }
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            }
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    private static String quote(String s) {
        return s.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
    }
}
