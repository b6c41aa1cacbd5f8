// Stand-in for ExoPlayer r1 (not served): a simulated audio timeline, no sound.
package com.google.android.exoplayer.extractor.mp3;

import com.google.android.exoplayer.extractor.Extractor;

public final class Mp3Extractor implements Extractor {
}
