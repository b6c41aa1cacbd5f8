// Stand-in for Spring for Android 2.0's REST client (not served): only what net/ calls.
package org.springframework.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Unlike Spring's FileSystemResource, this stub has no exists, contentLength or createRelative
 * methods.
 */
public class FileSystemResource implements Resource {

    private final File file;

    public FileSystemResource(File file) {
        if (file == null) {
            throw new IllegalArgumentException("File must not be null");
        }
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public String getFilename() {
        return file.getName();
    }

    @Override
    public String toString() {
        return "file [" + file.getAbsolutePath() + "]";
    }
}
