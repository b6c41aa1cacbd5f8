// Stand-in for Spring for Android 2.0's REST client (not served): only what net/ calls.
package org.springframework.http.converter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;

public class ByteArrayHttpMessageConverter implements HttpMessageConverter<byte[]> {

    @Override
    public boolean canRead(Type type) {
        return type == byte[].class;
    }

    @Override
    public boolean canWrite(Class<?> clazz) {
        return clazz == byte[].class;
    }

    @Override
    public String getContentType(byte[] body) {
        return "application/octet-stream";
    }

    @Override
    public byte[] read(Type type, InputStream in) throws IOException {
        return in.readAllBytes();
    }

    @Override
    public void write(byte[] body, String contentType, OutputStream out) throws IOException {
        out.write(body);
    }
}
