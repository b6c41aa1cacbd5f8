// Stand-in for ExoPlayer r1 (not served): a simulated audio timeline, no sound.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

public final class ExtractorSampleSource implements SampleSource {

    private final Uri uri;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Extractor extractor,
            Allocator allocator, int requestedBufferSize) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
