// Stand-in for Spring for Android 2.0's REST client (not served): only what net/ calls.
package org.springframework.http;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.LinkedMultiValueMap;

/** Header name to values. Names are stored as given; RestTemplate compares them ignoring case. */
public class HttpHeaders extends LinkedMultiValueMap<String, String> {

    public void setAcceptEncoding(ContentCodingType... codings) {
        List<String> names = new ArrayList<>();
        for (ContentCodingType coding : codings) {
            names.add(coding.toString());
        }
        List<String> values = new ArrayList<>();
        values.add(String.join(", ", names));
        put("Accept-Encoding", values);
    }
}
