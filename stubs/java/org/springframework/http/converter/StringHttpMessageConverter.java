// Stand-in for Spring for Android 2.0's REST client (not served): only what net/ calls.
package org.springframework.http.converter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/** Reads and writes text as UTF-8. */
public class StringHttpMessageConverter implements HttpMessageConverter<String> {

    @Override
    public boolean canRead(Type type) {
        return type == String.class;
    }

    @Override
    public boolean canWrite(Class<?> clazz) {
        return clazz == String.class;
    }

    @Override
    public String getContentType(String body) {
        return "text/plain;charset=UTF-8";
    }

    @Override
    public String read(Type type, InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Override
    public void write(String body, String contentType, OutputStream out) throws IOException {
        out.write(body.getBytes(StandardCharsets.UTF_8));
    }
}
