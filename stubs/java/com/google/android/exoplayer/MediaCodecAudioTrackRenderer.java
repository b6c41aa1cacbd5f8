// Stand-in for ExoPlayer r1 (not served): a simulated audio timeline, no sound.
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer extends TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    public static final int MSG_SET_VOLUME = 1;

    private final SampleSource source;
    private float volume = 1.0f;

    public MediaCodecAudioTrackRenderer(SampleSource source) {
        this.source = source;
    }

    public SampleSource getSampleSource() {
        return source;
    }

    public float getVolume() {
        return volume;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        // Only records the volume, while the library applies it to its audio output.
        if (messageType == MSG_SET_VOLUME) {
            volume = ((Number) message).floatValue();
        }
    }
}
