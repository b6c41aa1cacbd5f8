// Stand-in for Spring for Android 2.0's REST client (not served): only what net/ calls.
package org.springframework.http.converter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;

/** Turns response bodies into objects and request objects into bodies. */
public interface HttpMessageConverter<T> {

    boolean canRead(Type type);

    boolean canWrite(Class<?> clazz);

    /** The Content-Type to send with this body; passed back to write. */
    String getContentType(T body);

    T read(Type type, InputStream in) throws IOException;

    void write(T body, String contentType, OutputStream out) throws IOException;
}
