/*
 * Wraps a one-renderer ExoPlayer that plays a single local MP3 file and starts loading and playing
 * it as soon as it is constructed. Player events become two callbacks: onPlayReady the first time
 * the player is ready, and onCompletion when the track ends, the file is missing, the duration
 * stays unknown or stop() is called. Volume fades are runnables reposted on a handler every
 * fadeTimeStep ms across maxVolume levels. Only the runnable stored in mRunnable keeps stepping,
 * so a new fade or release() cancels the old one. After release() the instance sends no callbacks.
 */
package pl.fenbenex.mediasync.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.PlayerControl;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.fenbenex.mediasync.models.Media;
import pl.fenbenex.mediasync.services.MediaFileManager;

public class MediaExoPlayer implements ExoPlayer.Listener {
    private Logger log = LoggerFactory.getLogger(MediaExoPlayer.class);

    public interface OnCompletionListener {
        void onCompletion(MediaExoPlayer completedMediaPlayer);
        void onPlayReady(MediaExoPlayer readyMediaPlayer);
    }

    private OnCompletionListener listener = null;
    private Context mContext;
    private Media playingMedia;
    /**
     * Set on the first READY state; it keeps onPlayReady from repeating and gates seekTo().
     */
    private boolean started = false;
    /**
     * Milliseconds between fade steps; over maxVolume steps a full fade lasts 20 * 100 = 2000 ms.
     */
    public final static int fadeTimeStep = 100;
    /**
     * Added to the duration when the owner decides a track has reached its end.
     */
    public final static int endTrackMargin = 0;
    /**
     * Top fade level. Levels run from 0 to 20 and map to a volume through getVolume().
     */
    public final static int maxVolume = 20;
    /**
     * Set when the track ends or stop() is called, so the owner does not stop the same layer
     * again.
     */
    private boolean finished = false;

    private PlayerControl playerControl;
    private ExoPlayer exoPlayer;
    private Handler mHandler;
    /**
     * The current fade; a posted fade step does anything only while it is still this value.
     */
    private Runnable mRunnable;

    private MediaExoPlayer() {
        mHandler = new Handler();
        // One renderer slot, filled by the audio renderer in loadDataSource().
        exoPlayer = ExoPlayer.Factory.newInstance(1);
        exoPlayer.addListener(this);
        playerControl = new PlayerControl(exoPlayer);
    }

    public MediaExoPlayer(Context context, Media media, OnCompletionListener onCompletionListener) {
        this();

        mContext = context;
        playingMedia = media;
        listener = onCompletionListener;
        // Runs inside the constructor. A missing file reports completion on a later turn of the
        // looper, once the caller holds this layer.
        loadDataSource();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                break;

            case ExoPlayer.STATE_ENDED:
                finished = true;
                if (this.listener != null) {
                    this.listener.onCompletion(this);
                }
                break;

            case ExoPlayer.STATE_IDLE:
                break;

            case ExoPlayer.STATE_READY:
                // READY can come again after buffering or a seek; only the first one counts.
                if (this.listener != null && !started) {
                    listener.onPlayReady(this);
                    started = true;
                }
                break;

            case ExoPlayer.STATE_PREPARING:
                break;
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        // -1 means ExoPlayer does not know the length yet. A length still unknown after 250 ms
        // counts as a failed track and is reported as a completion. The check uses its own
        // Handler, so release() does not cancel it, but a released layer has no listener and stays
        // silent.
        if (getDuration() == -1) {
            log.warn(playingMedia.fileName + " duration is equal -1, waiting for confirmation...");
            (new Handler()).postDelayed(() -> {
                if (getDuration() == -1) {
                    log.error(playingMedia.fileName + " duration is equal -1");
                    if (listener != null) {
                        listener.onCompletion(MediaExoPlayer.this);
                    }
                }
            }, 250);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        log.error("onPlayerError: " +
                (e.getMessage() != null ? e.getMessage() : "no message"));
    }


    private MediaCodecAudioTrackRenderer audioRenderer;

    /**
     * Total buffer for the sample source: 60 segments of BUFFER_SEGMENT_SIZE, 60 * 65536 = 3932160
     * bytes.
     */
    private static final int BUFFER_SIZE = 3932160;
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;

    public void loadDataSource() {
        File file = MediaFileManager.getFile(mContext, playingMedia.fileName);
        if (file != null) {
            Uri uri = Uri.fromFile(file);
            DataSource dataSource = new DefaultUriDataSource(mContext, "MediaSync");

            // Only an MP3 extractor is given, so the file is parsed as MP3.
            Mp3Extractor extractor = new Mp3Extractor();
            Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
            ExtractorSampleSource sampleSource = new ExtractorSampleSource(
                    uri, dataSource, extractor, allocator, BUFFER_SIZE);
            audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);

            // Play-when-ready is set before prepare, so sound starts as soon as the renderer is
            // ready, with no call to start().
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.prepare(audioRenderer);
        } else {
            log.error("loadDataSource: Couldn't find file!");
            if (this.listener != null) {
                log.error("loadDataSource: Skipping track.");
                // Posted on mHandler, so release() removes it if the layer is dropped before it
                // runs.
                mHandler.post(() -> this.listener.onCompletion(this));
            } else {
                log.error("loadDataSource: No listener!");
            }
        }
    }

    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        listener = onCompletionListener;
    }


    public void removeOnCompletionListener() {
        listener = null;
    }

    public void release() {
        // The listener is cleared first, so nothing fired during teardown reaches the owner.
        removeOnCompletionListener();
        cleanThreads();
        exoPlayer.release();
    }

    private void cleanThreads() {
        mRunnable = null;
        mHandler.removeCallbacksAndMessages(null);
    }

    public boolean isPlaying() {
        return playerControl.isPlaying();
    }

    public void pause() {
        playerControl.pause();
    }

    public void stop() {
        // onCompletion must run before release(), which clears the listener. The call also needs a
        // listener, so stop() cannot follow release().
        finished = true;
        listener.onCompletion(this);
        release();
    }

    public void start() {
        if (!isPlaying()) {
            log.debug("start: playing " + playingMedia.fileName);
            // Only logged; playback is still started.
            if (exoPlayer.getPlaybackState() != ExoPlayer.STATE_READY) {
                log.error("start: not prepared!");
            }
            playerControl.start();
        }
    }

    public void setVolume(float level) {
        // MSG_SET_VOLUME goes through ExoPlayer's message queue to the renderer on the playback
        // thread.
        exoPlayer.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, level);
    }

    public void setVolume(int level) {
        setVolume(getVolume(level));
    }


    public int getDuration() {
        // ExoPlayer's long duration is cast to int; the owners treat -1 as unknown.
        return (int) exoPlayer.getDuration();
    }

    // maps a level 0..maxVolume to a logarithmic volume multiplier 0..1
    private float getVolume(int volume) {
        if (volume > maxVolume) {
            volume = maxVolume;
        }
        if (volume < 0) {
            volume = 0;
        }

        // The result is 1 - ln(20 - v)/ln(20): v = 0 gives 0, v = 10 gives 1 - ln10/ln20 ≈ 0.23, v
        // = 19 gives 1. At v = 20 the log of 0 is negative infinity, so the result is infinite and
        // the clamp below caps it at 1.
        final float decibels = (float) (Math.log(maxVolume - volume) / Math.log(maxVolume));

        float volumeMultiplier = 1.0f - decibels;
        if (volumeMultiplier < 0.0f) {
            volumeMultiplier = 0.0f;
        }
        if (volumeMultiplier > 1.0f) {
            volumeMultiplier = 1.0f;
        }
        return volumeMultiplier;
    }

    public interface FadeListener {
        void fadePauseCompleted(Media pauseOnCompletionMedia);
    }

    /**
     * Steps the volume down from maxVolume to 0, one level per fadeTimeStep. It then either stops
     * the track (stop true) or pauses it and reports fadePauseCompleted with the message.
     */
    private class DecreaseVolumeRunnable implements Runnable {
        private int mVolume = maxVolume;
        private boolean stop;
        private FadeListener listener;
        private Media message;

        public DecreaseVolumeRunnable(boolean stop, FadeListener listener, Media message) {
            this.stop = stop;
            // Starts from full volume, so a fade begun mid-fade-in first jumps up to it.
            setVolume(mVolume);
            this.listener = listener;
            this.message = message;
        }

        @Override
        public void run() {
            // A step left over from a replaced or cancelled fade does nothing.
            if (mRunnable == this) {
                try {
                    // The first run is synchronous and drops the level to 19 at once. The 20th
                    // step reaches 0 at 1900 ms, and the run at 2000 ms ends the fade.
                    if (mVolume > 0 && isPlaying()) {
                        setVolume(--mVolume);
                        mHandler.postDelayed(this, fadeTimeStep);
                    } else {
                        // If playback has stopped by itself in the meantime, neither stop() nor
                        // the callback runs.
                        if (isPlaying()) {
                            if (stop) {
                                MediaExoPlayer.this.stop();
                            } else {
                                pause();
                                if (listener != null) {
                                    listener.fadePauseCompleted(message);
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    log.error("DecreaseVolumeRunnable: " +
                            (e.getMessage() != null ? e.getMessage() : "run error"));
                }
            }
        }
    }

    /**
     * Starts playback at silence and climbs to maxVolume in 20 steps of fadeTimeStep. It also
     * resumes a layer paused by fadePause().
     */
    private class IncreaseVolumeRunnable implements  Runnable {
        private int mVolume = 0;

        public IncreaseVolumeRunnable() {
            setVolume(mVolume);
            start();
        }

        @Override
        public void run() {
            if (mRunnable == this) {
                try {
                    if (mVolume < maxVolume) {
                        setVolume(++mVolume);
                        mHandler.postDelayed(this, fadeTimeStep);
                    }
                }
                catch (Exception e) {
                    log.error("IncreaseVolumeRunnable: " +
                            (e.getMessage() != null ? e.getMessage() : "run error"));
                }
            }
        }
    }

    public void fadePause(FadeListener fadeListener, Media message) {
        if (!playingMedia.isMessage) {
            // Cancels any running fade, so only one runnable changes the volume.
            cleanThreads();
            mRunnable = new DecreaseVolumeRunnable(false, fadeListener, message);
            mRunnable.run();
        } else {
            // A message pauses at once and reports no fadePauseCompleted.
            pause();
        }
    }

    public void fadeOut() {
        if (!playingMedia.isMessage) {
            cleanThreads();
            mRunnable = new DecreaseVolumeRunnable(true, null, null);
            mRunnable.run();
        } else {
            // A message is not faded: it stops at once and fires onCompletion.
            stop();
        }
    }

    public void fadeIn() {
        // Messages get no ramp; loadDataSource() already started them playing.
        if (!playingMedia.isMessage) {
            cleanThreads();
            mRunnable = new IncreaseVolumeRunnable();
            mRunnable.run();
        }
    }

    public int  getCurrentPosition() {
        return (int) exoPlayer.getCurrentPosition();
    }

    public void seekTo(int time) {
        int playbackState = exoPlayer.getPlaybackState();
        // Seeks are silently dropped before the first READY, during preparation and while paused.
        if (started && playbackState != ExoPlayer.STATE_PREPARING) {
            if (playerControl.isPlaying()) {
                playerControl.seekTo(time);
            }
        }
    }

    public Media getCurrentMedia() {
        return playingMedia;
    }

    public boolean isFinished() {
        return finished;
    }
}
