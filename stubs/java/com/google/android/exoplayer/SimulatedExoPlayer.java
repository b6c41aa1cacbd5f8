// Stand-in for ExoPlayer r1 (not served): a simulated audio timeline, no sound.
package com.google.android.exoplayer;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Plays nothing. It keeps a timeline: the position runs with SystemClock while READY and
 * playWhenReady, and ENDED follows when it reaches the duration (file length at 128 kbit/s).
 * Callbacks are always posted to the Looper of the thread that created the player.
 */
final class SimulatedExoPlayer implements ExoPlayer {

    private final Handler handler;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endTask = this::onEndReached;
    private final Runnable readyTask = this::onReady;

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    private long durationMs = UNKNOWN_TIME;
    private long pendingDurationMs = UNKNOWN_TIME;
    /** Position at the last change (READY, play/pause, seek) and the clock at that moment. */
    private long basePositionMs;
    private long baseTimeMs;

    SimulatedExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        if (released) {
            return;
        }
        handler.removeCallbacks(readyTask);
        handler.removeCallbacks(endTask);
        state = STATE_IDLE;
        durationMs = UNKNOWN_TIME;
        File file = findFile(renderers);
        if (file == null || !file.isFile()) {
            String error = "Cannot open " + (file != null ? file : "source");
            notifyListeners(l -> l.onPlayerError(new ExoPlaybackException(error)));
            return;
        }
        // State goes straight from PREPARING to READY in this stub, while ExoPlayer can also
        // report BUFFERING while it loads.
        state = STATE_PREPARING;
        pendingDurationMs = file.length() * 8 / 128;
        handler.post(readyTask);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        rebase();
        this.playWhenReady = playWhenReady;
        scheduleEnd();
        // This stub only posts onPlayWhenReadyCommitted, and it does so even when the flag did not
        // change. ExoPlayer calls onPlayerStateChanged at once when the flag changes, and does
        // nothing when it stays the same.
        notifyListeners(Listener::onPlayWhenReadyCommitted);
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        long position = Math.max(0, positionMs);
        if (durationMs != UNKNOWN_TIME) {
            position = Math.min(position, durationMs);
        }
        basePositionMs = position;
        baseTimeMs = SystemClock.elapsedRealtime();
        if (state == STATE_ENDED && position < durationMs) {
            state = STATE_READY;
            boolean play = playWhenReady;
            notifyListeners(l -> l.onPlayerStateChanged(play, STATE_READY));
        }
        scheduleEnd();
    }

    @Override
    public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
        state = STATE_IDLE;
        durationMs = UNKNOWN_TIME;
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        try {
            // The message runs on the calling thread before this returns, unlike ExoPlayer, which
            // delivers it on its playback thread.
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            notifyListeners(l -> l.onPlayerError(e));
        }
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        if (state == STATE_IDLE || state == STATE_PREPARING) {
            return 0;
        }
        long position = basePositionMs;
        if (state == STATE_READY && playWhenReady) {
            position += SystemClock.elapsedRealtime() - baseTimeMs;
        }
        return Math.min(position, durationMs);
    }

    private static File findFile(TrackRenderer... renderers) {
        for (TrackRenderer renderer : renderers) {
            if (renderer instanceof MediaCodecAudioTrackRenderer audio
                    && audio.getSampleSource() instanceof ExtractorSampleSource source) {
                Uri uri = source.getUri();
                // Only file URIs work here, so any other source, such as http, fails prepare.
                // ExoPlayer reads those through the DataSource given to ExtractorSampleSource.
                if (uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null) {
                    return new File(uri.getPath());
                }
            }
        }
        return null;
    }

    /** Folds the time played since the last change into the base position. */
    private void rebase() {
        if (state == STATE_READY) {
            basePositionMs = getCurrentPosition();
        }
        baseTimeMs = SystemClock.elapsedRealtime();
    }

    private void onReady() {
        state = STATE_READY;
        durationMs = pendingDurationMs;
        basePositionMs = Math.min(basePositionMs, durationMs);
        baseTimeMs = SystemClock.elapsedRealtime();
        scheduleEnd();
        deliverState();
    }

    /** Cancels any pending end and, while READY and playing, posts it for the remaining time. */
    private void scheduleEnd() {
        handler.removeCallbacks(endTask);
        if (!released && state == STATE_READY && playWhenReady) {
            handler.postDelayed(endTask, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    private void onEndReached() {
        if (state != STATE_READY || !playWhenReady) {
            return;
        }
        if (getCurrentPosition() < durationMs) {
            scheduleEnd();
            return;
        }
        basePositionMs = durationMs;
        baseTimeMs = SystemClock.elapsedRealtime();
        state = STATE_ENDED;
        deliverState();
    }

    /** Delivers the current state now; only called from tasks that already run posted. */
    private void deliverState() {
        boolean play = playWhenReady;
        int playbackState = state;
        for (Listener listener : listeners) {
            if (released) {
                return;
            }
            listener.onPlayerStateChanged(play, playbackState);
        }
    }

    private void notifyListeners(Consumer<Listener> event) {
        if (released) {
            return;
        }
        handler.post(() -> {
            for (Listener listener : listeners) {
                if (released) {
                    return;
                }
                event.accept(listener);
            }
        });
    }
}
