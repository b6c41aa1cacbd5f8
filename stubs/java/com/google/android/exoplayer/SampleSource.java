// Stand-in for ExoPlayer r1 (not served): a simulated audio timeline, no sound.
package com.google.android.exoplayer;

public interface SampleSource {
}
