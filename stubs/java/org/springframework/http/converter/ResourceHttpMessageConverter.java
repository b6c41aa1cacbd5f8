// Stand-in for Spring for Android 2.0's REST client (not served): only what net/ calls.
package org.springframework.http.converter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;

import org.springframework.core.io.Resource;

/** Sends a Resource's bytes; reads a body into an in-memory Resource. */
public class ResourceHttpMessageConverter implements HttpMessageConverter<Resource> {

    @Override
    public boolean canRead(Type type) {
        // Only the Resource type itself is readable here, whereas Spring's converter also accepts
        // Resource subtypes.
        return type == Resource.class;
    }

    @Override
    public boolean canWrite(Class<?> clazz) {
        return Resource.class.isAssignableFrom(clazz);
    }

    @Override
    public String getContentType(Resource body) {
        return "application/octet-stream";
    }

    @Override
    public Resource read(Type type, InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        return new Resource() {
            @Override
            public InputStream getInputStream() {
                return new ByteArrayInputStream(bytes);
            }

            @Override
            public String getFilename() {
                return null;
            }
        };
    }

    @Override
    public void write(Resource body, String contentType, OutputStream out) throws IOException {
        try (InputStream in = body.getInputStream()) {
            in.transferTo(out);
        }
    }
}
