// Stand-in for ExoPlayer r1 (not served): a simulated audio timeline, no sound.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExoPlaybackException(String message) {
        super(message);
    }
}
