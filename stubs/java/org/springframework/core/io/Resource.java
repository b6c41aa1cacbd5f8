// Stand-in for Spring for Android 2.0's REST client (not served): only what net/ calls.
package org.springframework.core.io;

import java.io.IOException;
import java.io.InputStream;

public interface Resource {

    /** A new stream over the content on every call. */
    InputStream getInputStream() throws IOException;

    /** The file name, or null when the resource has none. */
    String getFilename();
}
