/*
 * Plays a playlist through a stack of MediaExoPlayer layers kept in a deque, with the newest,
 * audible layer at the front. A clock reposted on a handler watches the front layer. Near the end
 * of a music track it pushes the next track in front and fades the old one out, which gives a
 * crossfade; between the ends it forwards progress and clock ticks to the listener. An
 * announcement fades the music down, pauses it and pushes the message on top. When the message
 * completes it is removed and the music fades back in. A completed layer is dropped and released,
 * and the next track is fetched once no layer remains.
 */
package pl.fenbenex.mediasync.player;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.fenbenex.mediasync.file.FileUtils;
import pl.fenbenex.mediasync.models.Media;

public class FadingMediaPlayer implements MediaExoPlayer.OnCompletionListener, MediaExoPlayer.FadeListener {
    private Logger log = LoggerFactory.getLogger(FadingMediaPlayer.class);
    /**
     * IDLE until startPlaying(), PLAYLIST for normal playback, ANNOUNCING from announce() until
     * the message layer completes, and ENDED after stopPlaying(), which also stops the clock.
     */
    private enum FadingMediaPlayerState {IDLE, PLAYLIST, ANNOUNCING, ENDED}
    /**
     * Milliseconds cut from each end of a track before listener.clock() is called; for a 180000 ms
     * track the ticks arrive only between 3000 and 177000 ms.
     */
    private final int stopCountingInterval = 3000;
    private Context mContext;
    private FadingMediaPlayerState state;
    private OnFadingMediaPlayer listener;

    private Handler mHandler;
    /**
     * Reposts itself every PlaylistManager.clockDelay ms until the state is ENDED. It does nothing
     * in IDLE, while the front layer is not playing, or while its duration is still -1.
     */
    private Runnable mClock = new Runnable() {
        @Override
        public void run() {
            if (state == FadingMediaPlayerState.ENDED) return;
            if (state != FadingMediaPlayerState.IDLE) {
                if (layers.isEmpty()) {
                    log.error("mClock: empty layers!");
                }
                MediaExoPlayer frontPlayer = layers.getFirst();
                if (frontPlayer.isPlaying()) {
                    Media media = frontPlayer.getCurrentMedia();
                    int currentPosition = frontPlayer.getCurrentPosition();
                    int trackLength = frontPlayer.getDuration();
                    if (trackLength != -1) {
                        // With endTrackMargin at 0 this fires once the position reaches the
                        // duration without the layer having ended by itself; stopping it runs
                        // onCompletion at once.
                        if (currentPosition >= trackLength + MediaExoPlayer.endTrackMargin && !frontPlayer.isFinished()) {
                            log.debug("Reached nearly end, skipping...");
                            skipTrack();
                        } else if (!media.isMessage) {
                            Media nextMedia = listener.getNextTrack(true);
                            // Passing true only looks ahead; playNext() takes the track. The
                            // window is fadeTimeStep * maxVolume = 2000 ms, the length of a full
                            // fade-out, so a 180000 ms track starts crossfading after 178000 ms.
                            // Messages are never crossfaded.
                            if (nextMedia != null && !nextMedia.isMessage
                                    && currentPosition > (trackLength -  MediaExoPlayer.fadeTimeStep * MediaExoPlayer.maxVolume)) {
                                // After this the new layer sits at the front, so later ticks watch
                                // it and the fading layer cannot trigger a second crossfade.
                                playNext(true);
                            }
                            if(currentPosition > stopCountingInterval && currentPosition < (trackLength - stopCountingInterval)) {
                                listener.clock();
                            }
                        }
                        listener.onProgress(media, currentPosition, trackLength);
                    }
                }
            }
            mHandler.postDelayed(mClock, PlaylistManager.clockDelay);
        }
    };

    /**
     * The front layer is the one heard. During a crossfade the fading layer is the last one, and
     * during an announcement the paused music sits right behind the message.
     */
    private Deque<MediaExoPlayer> layers;

    public FadingMediaPlayer(Context context, OnFadingMediaPlayer listener) {
        mContext = context;
        this.listener = listener;
        setup();
    }

    public void setup() {
        // new Handler() binds to the calling thread's Looper, so the clock runs on the thread that
        // built this player.
        mHandler = new Handler();
        layers = new ArrayDeque<>();
        mHandler.postDelayed(mClock, PlaylistManager.clockDelay);
        state = FadingMediaPlayerState.IDLE;
    }

    @Override
    public void onCompletion(MediaExoPlayer completedPlayer) {
        if (layers.getFirst().getDuration() == -1) {
            log.error("First player is  not playing!");
        }
        // In ANNOUNCING the front layer is the message pushed by fadePauseCompleted(). Removing it
        // exposes the paused music, which fadeIn() restarts. The old layer of a crossfade, behind
        // them, ends as a playlist track.
        if (state == FadingMediaPlayerState.ANNOUNCING && completedPlayer == layers.peekFirst()) {
            log.debug("onCompletion: finishedAnnouncing " + completedPlayer.getCurrentMedia().fileName);
            MediaExoPlayer player = layers.removeFirst();
            // Music skipped while it fades down for the message leaves no layer; the next track
            // follows below.
            if (!layers.isEmpty()) {
                player = layers.getFirst();
                player.fadeIn();
            }
            state = FadingMediaPlayerState.PLAYLIST;
        } else {
            log.debug("onCompletion: finishedPlaylist " + completedPlayer.getCurrentMedia().fileName);
            // Outside an announcement the finished layer is normally the tail: the faded-out old
            // track of a crossfade, or the only layer.
            MediaExoPlayer player = layers.removeLast();
            if (completedPlayer != player) {
                log.error("onCompletion: Completed player is not the last one!");
                // Out of order: the tail goes back and the completed layer is removed from
                // wherever it sits.
                layers.addLast(player);
                layers.remove(completedPlayer);
            }
        }
        // add next track after completion of first one, if no layer; null means the listener has
        // no track and has stopped playback
        if (layers.isEmpty()) {
            Media media = listener.getNextTrack(false);
            if (media != null) {
                pushFrontMedia(media);
            }
        }
        // Released last, after a new layer may have been pushed; release() clears the layer's
        // listener, so it sends no more callbacks.
        completedPlayer.release();
    }

    @Override
    public void onPlayReady(MediaExoPlayer layer) {
        // Each new layer starts silent and ramps up once ExoPlayer first reports ready; fadeIn()
        // gives message layers no ramp.
        layer.fadeIn();
    }

    @Override
    public void fadePauseCompleted(Media message) {
        // Called once the music has faded to silence and paused. The message goes in front of it,
        // which lets onCompletion in ANNOUNCING tell the two apart.
        pushFrontMedia(message);
    }

    public void startPlaying() {
        log.debug("startPlaying");
        // The pushed layer sounds only after ExoPlayer is ready, through onPlayReady(); with no
        // track the state stays IDLE.
        Media media = listener.getNextTrack(false);
        if (media != null) {
            pushFrontMedia(media);
            state = FadingMediaPlayerState.PLAYLIST;
        } else {
            log.error("startPlaying: got null");
        }
    }

    public void stopPlaying() {
        state = FadingMediaPlayerState.ENDED;
        // release() clears each layer's listener first, so tearing the layers down here fires no
        // onCompletion.
        for (MediaExoPlayer layer : layers) {
            layer.release();
        }
        layers.clear();
        // A null token removes every pending post, including the next clock tick.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void announce(Media message) {
        log.debug("announce: " + message.fileName);
        File file = FileUtils.INSTANCE.getFile(mContext, message.fileName);
        if (file == null) {
            log.debug("announce: message not downloaded");
        } else {
            // The state changes at once while the music is still fading; the message starts only
            // when fadePauseCompleted() arrives about 2000 ms later.
            if (state == FadingMediaPlayerState.PLAYLIST) {
                MediaExoPlayer player = layers.getFirst();
                player.fadePause(this, message);
                state = FadingMediaPlayerState.ANNOUNCING;
            } else {
                log.error("announce: state error!");
            }
        }
    }

    private void pushFrontMedia(Media media) {
        log.debug("pushMedia: " + media.fileName);
        MediaExoPlayer mediaPlayer =  new MediaExoPlayer(mContext, media, this);
        layers.addFirst(mediaPlayer);
        listener.startedPlaying(media);
    }

    private void playNext(boolean fade) {
        // Without a fade the front layer stops now and onCompletion fetches the next track. With a
        // fade the next track is pushed first and the old layer, now second, fades out over 2000
        // ms. If the next item is a message or there is none, only the fade-out happens, and its
        // completion fetches the next item.
        MediaExoPlayer layer = layers.getFirst();
        if (fade) {
            Media media = listener.getNextTrack(true);
            if (media != null && !media.isMessage) {
                media = listener.getNextTrack(false);
                pushFrontMedia(media);
            }
            layer.fadeOut();
        } else {
            layer.stop();
        }
    }

    public void skipTrack() {
        playNext(false);
    }

    public void seekTo(int time) {
        MediaExoPlayer layer = layers.getFirst();
        int maxTime = layer.getDuration();
        log.debug("seekTo: " + time + "/" + maxTime);
        // Keeps at least 6000 ms before the end. For a 200000 ms track a seek to 199000 becomes
        // 194000; a track shorter than 6000 ms, or one of unknown length (-1), clamps to 0.
        int seekMaxTime = maxTime - 6000;
        seekMaxTime = Math.max(seekMaxTime, 0);
        time = Math.min(time, seekMaxTime);
        layer.seekTo(time);
    }

    public Media getPlayingMedia() {
        // null in IDLE and ENDED, when there may be no layer.
        if (state == FadingMediaPlayerState.PLAYLIST || state == FadingMediaPlayerState.ANNOUNCING) {
            MediaExoPlayer layer = layers.getFirst();
            return layer.getCurrentMedia();
        }
        return null;
    }

    public int getCurrentPosition() {
        // Needs a layer: ArrayDeque.getFirst() throws NoSuchElementException on an empty deque, as
        // after stopPlaying().
        MediaExoPlayer layer = layers.getFirst();
        return layer.getCurrentPosition();
    }

    public int getDuration() {
        MediaExoPlayer layer = layers.getFirst();
        return layer.getDuration();
    }

    public boolean isPlaying() {
        return (state == FadingMediaPlayerState.ANNOUNCING || state == FadingMediaPlayerState.PLAYLIST);
    }

    /**
     * This class calls getNextTrack(true) only to look ahead and getNextTrack(false) to take the
     * track it will play. startedPlaying fires for every pushed layer, messages included.
     */
    public interface OnFadingMediaPlayer {
        void clock();

        Media getNextTrack(boolean nextOnly);

        void startedPlaying(Media media);

        void onProgress(Media playingMedia, int currentPosition, int trackLength);
    }
}
