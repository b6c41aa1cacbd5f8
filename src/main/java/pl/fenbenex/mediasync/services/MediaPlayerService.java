/*
 * Runs media playback as an Android service. The static helpers send START, STOP or UPDATE actions
 * to onStartCommand. That method checks the date validator, builds a playlist from the database
 * and the filter preferences, then starts a foreground notification and the fading player. The
 * player calls back into the service through clock, getNextTrack, onProgress and startedPlaying,
 * which read the media map, favourites set and playlist manager that generatePlaylist rebuilds.
 * Errors go out as local broadcasts carrying a MESSAGE extra and end in stopService, while bound
 * clients get the service through the binder to read progress and act on the current track.
 */
package pl.fenbenex.mediasync.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.fenbenex.mediasync.MediaSyncApp;
import pl.fenbenex.mediasync.R;
import pl.fenbenex.mediasync.activities.MainActivity;
import pl.fenbenex.mediasync.background.PeriodicTaskReceiver;
import pl.fenbenex.mediasync.db.MediaDbAdapter;
import pl.fenbenex.mediasync.exceptions.UpdateException;
import pl.fenbenex.mediasync.models.History;
import pl.fenbenex.mediasync.models.Media;
import pl.fenbenex.mediasync.models.Playlist;
import pl.fenbenex.mediasync.models.Schedule;
import pl.fenbenex.mediasync.player.FadingMediaPlayer;
import pl.fenbenex.mediasync.player.PlaylistManager;
import pl.fenbenex.mediasync.utils.DateSecurityValidator;

public class MediaPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, FadingMediaPlayer.OnFadingMediaPlayer {

    /**
     * Local broadcast action for user-facing messages; the text travels in the MESSAGE extra.
     */
    public static final String MEDIA_PLAYER_SERVICE_MESSAGE = "pl.fenbenex.mediasync.MEDIA_PLAYER_SERVICE_MESSAGE";
    public static final String MESSAGE = "pl.fenbenex.mediasync.MESSAGE";

    /**
     * Sent locally once playback has started in the foreground.
     */
    public static final String STARTED_BROADCAST = "pl.fenbenex.mediasync.STARTED_BROADCAST";

    public static final String START_FOREGROUND_ACTION = "pl.fenbenex.mediasync.STARTFOREGROUND";
    public static final String STOP_FOREGROUND_ACTION = "pl.fenbenex.mediasync.STOPFOREGROUND";
    public static final String UPDATE_PLAYLIST = "pl.fenbenex.mediasync.UPDATEPLAYLIST";

    /**
     * Preference keys read by filterMainPlaylist; nothing is filtered unless the PREF_FILTER
     * switch is on.
     */
    public static final String PREF_FILTER = "pref_filter";
    public static final String PREF_FILTER_CLIMATE = "pref_filter_climate_check";
    public static final String PREF_FILTER_CLIMATE_MULTI_LIST = "pref_filter_climate_multi_list";
    public static final String PREF_FILTER_TYPE = "pref_filter_type_check";
    public static final String PREF_FILTER_TYPE_LIST = "pref_filter_type_list";

    private static final int NOTIFICATION_ID = 2;

    /**
     * Set by the injector in onCreate; checkValidity returning false or throwing UpdateException
     * stops playback.
     */
    @Inject
    DateSecurityValidator dateSecurityValidator;

    private Logger log = LoggerFactory.getLogger(MediaPlayerService.class);

    private OnProgress mProgressListener;

    private final IBinder mBinder = new MediaPlayerBinder();

    /**
     * Keyed by fileId and holding both music and message entries; generatePlaylist replaces the
     * whole map on every call.
     */
    private Map<Integer, Media> mMediaList;
    /**
     * FileIds marked as favourite; every change here is also written to the database.
     */
    private Set<Integer> mFavourites;
    private PlaylistManager mPlaylistManager;
    private FadingMediaPlayer mFadingMediaPlayer;
    private AudioManager mAudioManager;
    private String mPlaylistName;
    /**
     * The schedule's default playlist id, used by dislike to remove a file from that stored
     * playlist.
     */
    private int mPlaylistId;
    private Playlist mCurrentPlaylist;

    public static void startMediaPlayer(Context context) {
        sendIntentToMyself(context, START_FOREGROUND_ACTION);
    }

    public static void stopMediaPlayer(Context context) {
        sendIntentToMyself(context, STOP_FOREGROUND_ACTION);
    }

    public static void updateMediaPlayer(Context context) {
        sendIntentToMyself(context, UPDATE_PLAYLIST);
    }

    /**
     * Every control request goes through startService with an action, so onStartCommand handles it
     * whether or not the service is already running.
     */
    private static void sendIntentToMyself(Context context, String action) {
        Intent startIntent = new Intent(context, MediaPlayerService.class);
        startIntent.setAction(action);
        context.startService(startIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ((MediaSyncApp) getApplication()).getNetComponent().inject(this);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Audio focus is requested once per service instance and abandoned in onDestroy; focus
        // changes are only logged.
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        mFadingMediaPlayer = new FadingMediaPlayer(this, this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or action skips all handling and only returns START_STICKY.
        if (intent != null && intent.getAction() != null) {
            boolean hasError = false;
            boolean wasClockError = false;
            // Validity is checked for every action, so START or UPDATE_PLAYLIST also stops the
            // service when the check fails.
            try {
                hasError = !dateSecurityValidator.checkValidity();
            } catch (UpdateException e) {
                wasClockError = true;
            }

            if (intent.getAction().equals(STOP_FOREGROUND_ACTION) || hasError || wasClockError) {
                if (hasError || wasClockError) {
                    Intent broadcastProgress = new Intent(MEDIA_PLAYER_SERVICE_MESSAGE);
                    // An UpdateException leaves hasError false, so at most one flag is set and
                    // exactly one message is chosen.
                    broadcastProgress.putExtra(MESSAGE, wasClockError ? getString(R.string.time_backwards_error) : getString(R.string.media_service_invalid_acc));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastProgress);
                }
                stopService();
            } else if (intent.getAction().equals(START_FOREGROUND_ACTION)) {
                // A repeated START while playing is ignored, so the playlist is not rebuilt in the
                // middle of a track.
                if (!isPlaying()) {
                    // On failure generatePlaylist has already broadcast the reason and stopped the
                    // service, so only a log line is left to write here.
                    if (generatePlaylist()) {

                        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent;
                        // SINGLE_TOP brings an existing MainActivity forward instead of stacking a
                        // new one.
                        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle("MediaSync")
                                .setContentText(getString(R.string.playing_notification_message))
                                .setContentIntent(pendingIntent)
                                .setOngoing(true)
                                .build();

                        // The service goes foreground before playback starts; stopForeground in
                        // stopService removes this same notification.
                        startForeground(NOTIFICATION_ID, notification);

                        mFadingMediaPlayer.startPlaying();

                        Intent intentBroadcast = new Intent(STARTED_BROADCAST);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);
                    } else {
                        log.error("Generating playlist failed");
                    }
                }
            } else if (intent.getAction().equals(UPDATE_PLAYLIST)) {
                // Rebuilds the map, playlist and favourites while playback continues; if the
                // rebuild fails, the service stops.
                generatePlaylist();
            }
        }

        //Release the wake lock provided by the WakefulBroadcastReceiver, if intent is not null
        if (null != intent) {
            PeriodicTaskReceiver.completeWakefulIntent(intent);
        }
        // START_STICKY asks the system to recreate the service after it is killed, in which case
        // the intent may be null.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // A zero volume counts as muted, so the music stream is unmuted before the service ends
        // rather than left silent.
        if (isMuted()) {
            unMute();
        }
        mAudioManager.abandonAudioFocus(this);
        mFadingMediaPlayer.stopPlaying();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        log.warn("focusChange = " + focusChange);
    }

    @Override
    public void clock() {
        // Any value other than -1 is used as a fileId in mMediaList and passed to the player to
        // announce.
        int message = mPlaylistManager.clock();
        if (message != -1) {
            mFadingMediaPlayer.announce(mMediaList.get(message));
        }
    }

    @Override
    public void onProgress(Media media, int progress, int maxProgress) {
        Progress p;
        if (media.isMessage) {
            // Drops the last extension: "news.mp3" becomes "news" and "a.b.mp3" becomes "a.b"; a
            // name with no dot is unchanged. Message progress carries no Media and is never a
            // favourite.
            String originalName = media.originalName.replaceFirst("[.][^.]+$", "");
            p = new Progress(progress, maxProgress, null, originalName, false);
        } else {
            p = new Progress(progress, maxProgress, media, mPlaylistName, mFavourites.contains(media.fileId));
        }

        postProgress(p);
    }

    @Override
    public Media getNextTrack(boolean checkTrack) {
        if (mPlaylistManager == null) {
            if (!generatePlaylist()) {
                return null;
            }
        }

        int playlistSize = mPlaylistManager.getPlaylistSize();
        // Allows twice the playlist size in attempts, for example 10 for a 5-track list; if every
        // id lacks a media entry, the no-files message is sent and the service stops.
        for (int i = 0; i < playlistSize * 2; i++) {
            int trackId;
            if (checkTrack) {
                trackId = mPlaylistManager.checkNextTrack();
            } else {
                trackId = mPlaylistManager.nextTrack();
            }
            // -1 from the manager means nothing can be played, which is reported as an empty
            // playlist.
            if (trackId == -1) {
                Intent broadcastProgress = new Intent(MEDIA_PLAYER_SERVICE_MESSAGE);
                broadcastProgress.putExtra(MESSAGE, getString(R.string.media_service_empty_playlist));
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastProgress);
                stopService();
                return null;
            } else {
                if (mMediaList.containsKey(trackId)) {
                    return mMediaList.get(trackId);
                } else {
                    if (checkTrack) {
                        mPlaylistManager.nextTrack();
                    }
                    // An id without media is dropped from the favourites.
                    mFavourites.remove(trackId);
                    MediaDbAdapter.removeFromFavourites(trackId);
                }
            }
        }

        Intent broadcastProgress = new Intent(MEDIA_PLAYER_SERVICE_MESSAGE);
        broadcastProgress.putExtra(MESSAGE, getString(R.string.media_service_no_files));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastProgress);

        stopService();

        return null;
    }

    @Override
    public void startedPlaying(Media media) {
        // Each track that starts adds one History row stamped with the current time in epoch
        // milliseconds.
        History history = new History();
        history.fileId = media.fileId;
        history.date = DateTime.now().getMillis();
        MediaDbAdapter.insertHistory(history, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Only one listener is held, so binding another replaces it; null stops progress delivery.
     */
    public void bindListener(OnProgress listener) {
        mProgressListener = listener;
    }

    public static boolean isMediaPlayerServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on class name against every running service the system reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MediaPlayerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private boolean generatePlaylist() {
        log.debug("generuje nowa playliste...");
        // The schedule's defaultPlaylist selects both the playlist record and its file ids below.
        Schedule schedule = MediaDbAdapter.getSchedule(this);

        mMediaList = new HashMap<>();
        for (Media m : MediaDbAdapter.getMedia()) {
            mMediaList.put(m.fileId, m);
        }
        // Messages are added after media, so a message with the same fileId replaces the music
        // entry.
        for (Media m : MediaDbAdapter.getMessage()) {
            mMediaList.put(m.fileId, m);
        }

        mCurrentPlaylist = MediaDbAdapter.getDevicePlaylist(schedule.defaultPlaylist);
        // With no playlist record the favourites name is shown, and filterMainPlaylist leaves the
        // ids unfiltered.
        mPlaylistName = mCurrentPlaylist != null ? mCurrentPlaylist.name : getString(R.string.playlist_favourite);
        List<Integer> files = MediaDbAdapter.getPlaylistFileIds(schedule.defaultPlaylist);
        // Filtering reads mMediaList and mCurrentPlaylist, so both must be set before this call.
        files = filterMainPlaylist(files);
        mPlaylistManager = new PlaylistManager(schedule, files, this);
        mPlaylistId = schedule.defaultPlaylist;

        List<Integer> favourites = MediaDbAdapter.getFavourites();
        // Favourites are reloaded from the database on each rebuild, replacing the in-memory set.
        mFavourites = new HashSet<>(favourites);

        //checking if playlist is not empty
        boolean slaveServiceEmpty = mPlaylistManager.isEmpty();
        // For an empty playlist the file scan is skipped and fileExist is true, so the
        // empty-playlist message wins.
        boolean fileExist = slaveServiceEmpty || anyFileExists(mPlaylistManager.getmPlaylist());
        boolean hasError = false;
        boolean wasClockError = false;
        try {
            hasError = !dateSecurityValidator.checkValidity();
        } catch (UpdateException e) {
            wasClockError = true;
        }

        // Only the first matching reason is sent, in this order: empty playlist, no files, invalid
        // account, clock error.
        if (slaveServiceEmpty || !fileExist || hasError || wasClockError) {
            Intent broadcastProgress = new Intent(MEDIA_PLAYER_SERVICE_MESSAGE);
            if (slaveServiceEmpty) {
                broadcastProgress.putExtra(MESSAGE, getString(R.string.media_service_empty_playlist));
            } else if (!fileExist) {
                broadcastProgress.putExtra(MESSAGE, getString(R.string.media_service_no_files));
            } else if (hasError) {
                broadcastProgress.putExtra(MESSAGE, getString(R.string.media_service_invalid_acc));
            } else if (wasClockError) {
                broadcastProgress.putExtra(MESSAGE, getString(R.string.time_backwards_error));
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastProgress);
            stopService();
            return false;
        }

        return true;
    }

    /**
     * Returns a new list of ids that pass the type and climate filters. The input list comes back
     * unchanged when filtering is off, nothing is selected, the playlist blocks filtration or has
     * no record, or a preference fails to parse. When filtering applies, ids missing from
     * mMediaList are dropped.
     */
    List<Integer> filterMainPlaylist(List<Integer> mainPlaylist) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean doFilterClimate = false;
        int musicClimate = 0;
        boolean doFilterType = false;
        int musicType = 0;
        boolean doFilter;

        try {
            doFilter = prefs.getBoolean(PREF_FILTER, false);
            doFilterType = prefs.getBoolean(PREF_FILTER_TYPE, false);
            // Type "0" means no type is chosen, which turns the type filter off.
            musicType = Integer.parseInt(prefs.getString(PREF_FILTER_TYPE_LIST, "0"));
            if (musicType == 0) {
                doFilterType = false;
            }
            doFilterClimate = prefs.getBoolean(PREF_FILTER_CLIMATE, false);
            Set<String> musicClimateStrings = prefs.getStringSet(PREF_FILTER_CLIMATE_MULTI_LIST, new HashSet<String>());
            // each selected climate sets its own bit in the mask
            for (String s : musicClimateStrings) {
                int bitNumber = Integer.parseInt(s);
                // Each climate number n sets bit n-1; for example, selections "1" and "3" give 1 +
                // 4 = 5.
                musicClimate += (1 << (bitNumber - 1));
            }
            if (musicClimate == 0) {
                doFilterClimate = false;
            }
        } catch (NumberFormatException e) {
            log.error("filterMainPlaylist: " + e.getMessage(), e);
            return mainPlaylist;
        }

        if (doFilter && (doFilterClimate || doFilterType)) {
            // Filtering applies only when a playlist record exists and does not set
            // blockFiltration.
            if (mCurrentPlaylist != null && !mCurrentPlaylist.blockFiltration) {
                if (doFilterClimate)
                    log.debug("filterMainPlaylist: doFilterClimate = " + musicClimate);
                if (doFilterType)
                    log.debug("filterMainPlaylist: doFilterType = " + musicType);

                List<Integer> copy = new ArrayList<>();
                for (int fileId : mainPlaylist) {
                    Media media = mMediaList.get(fileId);
                    if (media != null) {
                        boolean chosen = true;
                        if (doFilterType) {
                            // The type must match exactly.
                            if (media.musicType != musicType) {
                                chosen = false;
                            }
                        }
                        if (doFilterClimate) {
                            // A file is kept if its climate mask shares at least one bit with the
                            // selection; mask 6 against selection 5 shares 4, so it is kept. A
                            // climate of -1 is always excluded.
                            if (media.musicClimate == -1 || (media.getMusicClimateMask() & musicClimate) == 0) {
                                chosen = false;
                            }
                        }
                        if (chosen) {
                            copy.add(fileId);
                        }
                    }
                }
                return copy;
            }
        }

        return mainPlaylist;
    }

    /**
     * The listener may be null until a client binds; stopService posts null to signal that
     * playback has ended.
     */
    private void postProgress(Progress progress) {
        if (mProgressListener != null) {
            mProgressListener.onProgress(progress);
        }
    }

    /**
     * Returns null when nothing is playing; otherwise position and duration are read from the
     * player at call time.
     */
    public Progress getProgress() {
        Progress p = null;
        Media media = mFadingMediaPlayer.getPlayingMedia();
        if (media != null) {
            if (media.isMessage) {
                String originalName = media.originalName.replaceFirst("[.][^.]+$", "");
                p = new Progress(mFadingMediaPlayer.getCurrentPosition(), mFadingMediaPlayer.getDuration(), null, originalName, false);
            } else {
                p = new Progress(mFadingMediaPlayer.getCurrentPosition(), mFadingMediaPlayer.getDuration(), media, mPlaylistName, mFavourites.contains(media.fileId));
            }
        }
        return p;
    }

    public void mute() {
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

    public void unMute() {
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    /**
     * A volume of 0 counts as muted, whether or not mute() set it.
     */
    public boolean isMuted() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    public boolean isMessage() {
        Media media = mFadingMediaPlayer.getPlayingMedia();
        return media != null ? media.isMessage : false;
    }

    /**
     * Messages are never added to favourites; the set and the database are updated together.
     */
    public void addToFavourites() {
        Media media = mFadingMediaPlayer.getPlayingMedia();
        if (!media.isMessage) {
            mFavourites.add(media.fileId);
            MediaDbAdapter.addToFavourites(media.fileId);
        }
    }

    public void removeFromFavourites() {
        Media media = mFadingMediaPlayer.getPlayingMedia();
        if (!media.isMessage) {
            mFavourites.remove(media.fileId);
            MediaDbAdapter.removeFromFavourites(media.fileId);
        }
    }

    /**
     * Skips the track, then removes the file from the manager and from the stored playlist so the
     * next rebuild does not bring it back.
     */
    public void dislike() {
        Media media = mFadingMediaPlayer.getPlayingMedia();
        if (!media.isMessage) {
            mFadingMediaPlayer.skipTrack();
            mPlaylistManager.dislike(media.fileId);
            MediaDbAdapter.removeMediaFromPlaylist(mPlaylistId, media.fileId);
        }
    }

    public void nextTrack() {
        mFadingMediaPlayer.skipTrack();
    }

    public void seekTo(int msec) {
        mFadingMediaPlayer.seekTo(msec);
    }

    /**
     * False for an unknown id, or when MediaFileManager finds no file for the name.
     */
    public boolean fileExists(int fileId) {
        Media media = mMediaList.get(fileId);
        return media != null && fileExists(media.fileName);
    }

    public boolean fileExists(String fileName) {
        return MediaFileManager.getFile(this, fileName) != null;
    }

    /**
     * Unknown ids are skipped; returns true at the first file found and false for an empty list.
     */
    private boolean anyFileExists(List<Integer> files) {
        for (int fileId : files) {
            Media media = mMediaList.get(fileId);
            if (media == null) {
                continue;
            }
            String fileName = media.fileName;
            if (fileExists(fileName)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPlaying() {
        return mFadingMediaPlayer != null && mFadingMediaPlayer.isPlaying();
    }

    /**
     * stopSelf does not stop the player, so playback is stopped here as well; the null progress
     * tells a bound listener there is nothing to show.
     */
    private void stopService() {
        stopForeground(true);
        stopSelf();
        postProgress(null);
        mFadingMediaPlayer.stopPlaying();
    }

    public interface OnProgress {
        void onProgress(Progress progress);
    }

    /**
     * Snapshot sent to listeners; isMuted and isMessage are read from the service when the
     * snapshot is built.
     */
    public class Progress {
        public int progress;
        public int maxProgress;
        public Media media;
        public String playlistName;
        public boolean isFavourite;
        public boolean isMuted;
        public boolean isMessage;

        public Progress(int progress, int maxProgress, Media media, String playlistName, boolean isFavourite) {
            this.progress = progress;
            this.maxProgress = maxProgress;
            this.media = media;
            this.playlistName = playlistName;
            this.isFavourite = isFavourite;
            this.isMuted = isMuted();
            this.isMessage = isMessage();
        }
    }

    /**
     * Returns the running service itself, so bound clients call its public methods directly.
     */
    public class MediaPlayerBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }
}
