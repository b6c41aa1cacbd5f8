// Stand-in for Spring for Android 2.0's REST client (not served): only what net/ calls.
package org.springframework.http.converter.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.http.converter.HttpMessageConverter;

/** Reads and writes any type as JSON through its ObjectMapper. */
public class MappingJackson2HttpMessageConverter implements HttpMessageConverter<Object> {

    private final ObjectMapper objectMapper = new ObjectMapper();

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    @Override
    public boolean canRead(Type type) {
        return true;
    }

    @Override
    public boolean canWrite(Class<?> clazz) {
        return true;
    }

    @Override
    public String getContentType(Object body) {
        return "application/json;charset=UTF-8";
    }

    @Override
    public Object read(Type type, InputStream in) throws IOException {
        return objectMapper.readValue(in, objectMapper.getTypeFactory().constructType(type));
    }

    @Override
    public void write(Object body, String contentType, OutputStream out) throws IOException {
        objectMapper.writeValue(out, body);
    }
}
