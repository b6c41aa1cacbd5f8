/*
 * Runs one synchronisation pass with the server for each intent it receives. onHandleIntent calls
 * doWork, which authorizes and sets the device clock from the server, then pulls an Update and
 * writes its media, messages, schedule, playlists and device settings into the local database and
 * preferences. It then restarts, starts or stops the player as the data requires, downloads files
 * inside the allowed hours, posts history and sends broadcasts. An UpdateException ends the pass
 * early and is turned into a localized error broadcast; a connection failure also feeds a reboot
 * countdown measured from the last successful connection. Preferences are the state shared between
 * passes, and dependencies must be injected in onCreate before any intent is handled.
 */
package pl.fenbenex.mediasync.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Duration;
import org.joda.time.LocalTime;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.fenbenex.mediasync.MediaSyncApp;
import pl.fenbenex.mediasync.R;
import pl.fenbenex.mediasync.background.PeriodicTaskReceiver;
import pl.fenbenex.mediasync.date.DeviceTimeZone;
import pl.fenbenex.mediasync.db.MediaDbAdapter;
import pl.fenbenex.mediasync.db.models.HistorySQL;
import pl.fenbenex.mediasync.db.models.VolumeLayerSQL;
import pl.fenbenex.mediasync.exceptions.UpdateException;
import pl.fenbenex.mediasync.exceptions.UpdateExceptionCode;
import pl.fenbenex.mediasync.models.DevicePlayDay;
import pl.fenbenex.mediasync.models.Media;
import pl.fenbenex.mediasync.models.Playlist;
import pl.fenbenex.mediasync.models.PlaylistType;
import pl.fenbenex.mediasync.models.Update;
import pl.fenbenex.mediasync.net.NetPostService;
import pl.fenbenex.mediasync.net.NetService;
import pl.fenbenex.mediasync.utils.CommandLine;
import pl.fenbenex.mediasync.utils.DateSecurityValidator;

/**
 * IntentService handles intents one at a time on a single worker thread, so two update passes
 * never run at the same time.
 */
public class UpdateService extends IntentService {

    private Logger log = LoggerFactory.getLogger(UpdateService.class);

    /**
     * The injected fields are filled by inject(this) in onCreate and stay null until then.
     */
    @Inject
    NetService netService;

    @Inject
    NetPostService netPostService;

    @Inject
    MediaFileManager mediaFileManager;

    @Inject
    DeviceTimeZone deviceTimeZone;

    @Inject
    DateSecurityValidator dateSecurityValidator;

    @Inject
    CommandLine commandLine;

    /**
     * Used by checkIfRebootNeeded, durationToReboot and sendLogs; doWork instead reads the default
     * preferences through a local variable of the same name.
     */
    @Inject
    SharedPreferences sharedPreferences;

    // flag to send update messages to SettingsActivity rather
    // than MediaPlayerActivity
    public final static String SETTINGS_REQUEST = "SettingsActivity";
    /**
     * Local broadcast action for requests that need files (player screen); the settings variant
     * below serves DONT_DOWNLOAD requests.
     */
    public static final String UPDATE_BROADCAST = "pl.fenbenex.mediasync.UPDATE_BROADCAST";
    public static final String UPDATE_BROADCAST_SETTINGS = "pl.fenbenex.mediasync.UPDATE_BROADCAST_SETTINGS";
    /**
     * Extra key whose value is a user-facing error string, not a network token.
     */
    public static final String UPDATE_TOKEN = "pl.fenbenex.mediasync.TOKEN";
    public static final String UPDATE_FREQUENCY = "update_frequency";
    public static final String UPDATE_HISTORY = "update_history";
    public static final String BLOCK_PLAYLIST_CHANGE = "block_playlist_change";
    public static final String MEDIA_HASH = "media_hash";
    /**
     * Read only as the fallback in sendLogs when no token is passed in.
     */
    public static final String SAVED_TOKEN = "saved_token";
    public static final String DATE_VALIDATION = "date_validation";
    public static final String PLAYLIST_ID = "playlist_id";
    public static final String PLAYLIST_EDIT_DATE = "playlist_edit_date";
    public static final String GET_FAVORITES = "get_favorites";
    public static final String DEVICE_LAST_CONNECTION = "device_last_connection";
    // time in hours to restart device after not connecting after that time
    public static final String DEVICE_RESTART_HOURS = "device_restart_hours";
    // playing validity date
    public static final String DEVICE_VALIDITY_DATE = "validity_date";
    // time of last connection
    public static final String DEVICE_LAST_DATE = "last_date";

    /**
     * The two values expected in the SETTINGS_REQUEST extra; a missing extra reads as
     * DOWNLOAD_FILES.
     */
    public static final int DONT_DOWNLOAD = 1;
    public static final int DOWNLOAD_FILES = 0;

    public UpdateService() {
        super("UpdateService");
    }

    @Override
    public void onCreate() {
        // The base setup must run before injection, since getApplication is used to reach the
        // component.
        super.onCreate();
        ((MediaSyncApp)getApplication()).getNetComponent().inject(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // NOTE: when old data is being displayed in SettingsActivity and
        // there is no internet connection, it may give an error message
        int updateRequest = intent.getIntExtra(SETTINGS_REQUEST, DOWNLOAD_FILES);
        // Only DOWNLOAD_FILES, the default, downloads files.
        boolean filesToDownload = updateRequest == DOWNLOAD_FILES;

        // Any UpdateException thrown by doWork skips every later step of that pass, including
        // later preference commits.
        try {
            doWork(filesToDownload);
        } catch (UpdateException e) {
            Intent broadcastIntent;

            if (updateRequest == DONT_DOWNLOAD) {
                // update request from settings layout
                broadcastIntent = new Intent(UPDATE_BROADCAST_SETTINGS);
            } else {
                // update request from mediaplayer layout
                broadcastIntent = new Intent(UPDATE_BROADCAST);
            }

            // A code not listed here still sends the broadcast, but with no UPDATE_TOKEN message.
            switch (e.updateExceptionCode) {
                case CONNECTION:
                    String errorToDisplay;

                    // Null when restart hours are 0 or less, which selects the plain connection
                    // error instead of the countdown text.
                    Duration duration = durationToReboot();

                    // time before reboot can be displayed
                    if (duration != null) {
                        // prevent negative value of duration
                        if (duration.getMillis() < 0) {
                            // Once the limit has passed, the countdown is shown as zero rather
                            // than negative.
                            duration = new Duration(0);
                        }

                        // Minutes and seconds always print, while hours print only when nonzero;
                        // for example, 5,430,000 ms gives "1h 30m 30s" and 90,000 ms gives "1m
                        // 30s".
                        PeriodFormatter formatter = new PeriodFormatterBuilder()
                                .appendHours().appendSeparator("h ")
                                .printZeroAlways()
                                .appendMinutes().appendSeparator("m ")
                                .appendSeconds().appendLiteral("s")
                                .toFormatter();

                        String durationString = formatter.print(duration.toPeriod());
                        errorToDisplay = getString(R.string.conn_reboot_error, durationString);
                    } else {
                        errorToDisplay = getString(R.string.conn_error);
                    }

                    broadcastIntent.putExtra(UPDATE_TOKEN, errorToDisplay);
                    // Called after the countdown text is built, so the message reflects the time
                    // before any reboot this call may trigger.
                    checkIfRebootNeeded();
                    break;
                case AUTHORIZATION:
                    broadcastIntent.putExtra(UpdateService.UPDATE_TOKEN, getString(R.string.auth_error));
                    break;
                case NO_CREDENTIALS:
                    broadcastIntent.putExtra(UpdateService.UPDATE_TOKEN, getString(R.string.no_credential_error));
                    break;
                case NOT_ACTIVE:
                    broadcastIntent.putExtra(UpdateService.UPDATE_TOKEN, getString(R.string.not_active_error));
                    break;
            }

            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

            // A deactivated device loses its validity date at once; commit writes it synchronously
            // before the player is stopped.
            if (e.updateExceptionCode == UpdateExceptionCode.NOT_ACTIVE) {

                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putLong(DEVICE_VALIDITY_DATE, 0)
                        .commit();
                if (MediaPlayerService.isMediaPlayerServiceRunning(this)) {
                    MediaPlayerService.stopMediaPlayer(this);
                }

            }

            String errorMsg = e.getMessage();
            log.debug("onHandleIntent: error: " + (errorMsg != null ? errorMsg : "no message"));
        }

        // release the wake lock provided by the BroadcastReceiver
        PeriodicTaskReceiver.completeWakefulIntent(intent);
    }

    /**
     * Values staged in prefEditor are written only at its commits, so a failure before the first
     * commit leaves DEVICE_LAST_CONNECTION at its previous value, which the reboot countdown
     * measures from.
     */
    private void doWork(boolean downloadFiles) throws UpdateException {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();

        // authorize and get token
        String token = netService.authorize();
        log.debug("doWork(): token received = " + (token != null));

        // Captured before the clock is changed from the server date, unlike DEVICE_LAST_DATE
        // below.
        prefEditor.putLong(DEVICE_LAST_CONNECTION, System.currentTimeMillis());

        // set device date from server time
        DateTime serverDate = netService.getServerDate();
        if (serverDate != null) {
            commandLine.setDate(serverDate);
        }

        // post queued likes (offline mode)
        netPostService.postQueuedLikes(token);

        // get data from server
        Update update = netService.getUpdate(token);

        // recalculate dates if need be
        if (update.deviceSettings != null && update.deviceSettings.timeZone != null) {
            deviceTimeZone.setDeviceTimeZone(update.deviceSettings.timeZone);
            deviceTimeZone.convertUpdateWithDeviceTimeZone(update);
        }

        // write last date
        prefEditor.putLong(DEVICE_LAST_DATE, System.currentTimeMillis());


        // The upgrade message is kept only when the server build is newer; for example, mobileApk
        // 42 against installed 40 stores it, while 40 or lower deletes it.
        if (update.newVersion) {
            try {
                int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

                if (update.mobileApk > versionCode) {
                    MediaDbAdapter.newApkMessage(update.mobileApk, update.mobileApkName);
                } else {
                    MediaDbAdapter.deleteApkMessage();
                }
            } catch (PackageManager.NameNotFoundException e) {
                String errorMsg = e.getMessage();
                log.debug("getUpdate version: " + (errorMsg != null ? errorMsg : "no message"));
            }
        } else {
            MediaDbAdapter.deleteApkMessage();
        }

        // save any new data from server into preferences
        prefEditor.commit();

        // flag to indicate if player should restart
        boolean shouldRestart = false;

        // media data has hash number to indicate if it has changed from
        // the last update
        prefEditor.putLong(MEDIA_HASH, update.hashCode);

        // A null media list means unchanged, so the stored list is loaded; later playlist lookup
        // and downloading then always work on an array, and only fresh media forces a restart.
        if (update.media != null) {
            MediaDbAdapter.replaceMedia(update.media);
            shouldRestart = true;
        } else {
            update.media = MediaDbAdapter.getMedia();
        }

        // Same pattern for messages: new ones replace the stored set and force a restart,
        // otherwise the stored ones are used.
        if (update.message != null) {
            MediaDbAdapter.replaceMessage(update.message);
            shouldRestart = true;
        } else {
            update.message = MediaDbAdapter.getMessage();
        }

        if (update.favoriteMedia != null) {
            MediaDbAdapter.setAsFavourites(update.favoriteMedia);
            // clear up the don't send favorites preference
            prefEditor.putBoolean(GET_FAVORITES, false);
        }

        if (update.schedule != null) {
            // When the locally edited default playlist is newer than the server's edit, the local
            // choice wins: for example, a server edit at 10:00 and a local edit at 10:05 send the
            // local id to the server and put it into the schedule.
            if (update.schedule.editDefaultPlaylistDate.getMillis() < sharedPreferences.getLong(PLAYLIST_EDIT_DATE, 0)) {
                int defaultPlaylist = sharedPreferences.getInt(PLAYLIST_ID, 0);
                log.debug("doWork: server date: " + update.schedule.editDefaultPlaylistDate + ", our date: " + new DateTime(sharedPreferences.getLong(PLAYLIST_EDIT_DATE, 0)));
                log.debug("doWork: sending playlist (id = " + defaultPlaylist + ") with update");
                update.schedule.defaultPlaylist = defaultPlaylist;
                netPostService.postDevicePlaylist(defaultPlaylist);
            }

            // check if schedules changed
            if (shouldRestart || !MediaDbAdapter.checkSchedule(update.schedule, this)) {
                MediaDbAdapter.replaceSchedule(update.schedule);
                shouldRestart = true;

                // if we have changed playlist we shouldn't restart if we block
                // the change because of missing files
                int curPlaylistId = sharedPreferences.getInt(PLAYLIST_ID, -1);

                if (curPlaylistId != update.schedule.defaultPlaylist) {

                    Playlist newPlaylist = null;
                    for (Playlist p : update.playlists) {
                        if (p.id == update.schedule.defaultPlaylist) {
                            newPlaylist = p;
                            break;
                        }
                    }

                    if (newPlaylist != null) {

                        // find all files for the new playlist
                        List<String> files = new ArrayList<String>();

                        Comparator<Media> comp = new Comparator<Media>() {
                            @Override
                            public int compare(Media lhs, Media rhs) {
                                return lhs.fileId - rhs.fileId;
                            }
                        };

                        // Sorting is in place and is required by the binary search below; it also
                        // changes the order of update.media used later for downloading.
                        Arrays.sort(update.media, comp);

                        for (int fileId : newPlaylist.fileIds) {
                            Media current = new Media();
                            current.fileId = fileId;

                            // find appropriate file id in 'media' array
                            int idx = Arrays.binarySearch(update.media, current, comp);
                            if (idx >= 0) {
                                files.add(update.media[idx].fileName);
                            } else {
                                log.warn("doWork: unknown media id!");
                            }
                        }

                        // if playlist is not empty and no file from this playlist is downloaded
                        // block changing the playlist
                        if (newPlaylist.properties != PlaylistType.EMPTY && MediaPlayerService.isMediaPlayerServiceRunning(this) && !MediaFileManager.existsAnyFile(this, files)) {
                            log.debug("playlist change blocked!");
                        } else {
                            prefEditor.putInt(PLAYLIST_ID, update.schedule.defaultPlaylist);
                            prefEditor.putBoolean("pref_filter", false);
                            prefEditor.putBoolean("pref_filter_type_check", false);
                            prefEditor.putBoolean("pref_filter_climate_check", false);
                        }
                    }
                }
            }

            // check if default playlist has changed
            if (!shouldRestart) {
                List<Integer> currentIds = MediaDbAdapter.getPlaylistFileIds(update.schedule.defaultPlaylist);
                Collections.sort(currentIds);

                for (Playlist p : update.playlists) {
                    if (p.id == update.schedule.defaultPlaylist) {
                        // Sorts the server playlist's own list in place before it is stored below.
                        Collections.sort(p.fileIds);
                        // check if two arrays are unequal
                        if (!currentIds.equals(p.fileIds)) {
                            shouldRestart = true;
                        }
                        break;
                    }
                }
            }

            // check layers
            if (update.schedule.volumeLayer != null) {
                List<VolumeLayerSQL> layers = update.schedule.GetVolumeLayerEntity();

                if (MediaDbAdapter.didVolumeLayersChanged(layers)) {
                    log.debug("volumeLayers changed");
                    MediaDbAdapter.replaceVolumeLayers(layers);
                }
            }
        }

        // Committed first, so the playlist id chosen above is the one read below.
        prefEditor.commit();

        // Stays null when there are no playlists or none matches the stored id; updateMediaFiles
        // then receives null.
        Playlist devicePlaylist = null;
        if (update.playlists != null) {
            MediaDbAdapter.replaceDevicePlaylists(update.playlists);

            // setup new device playlist
            int scheduledPlaylist = PreferenceManager.getDefaultSharedPreferences(this).getInt(PLAYLIST_ID, 0);

            for (Playlist playlist : update.playlists) {
                if (playlist.id == scheduledPlaylist) {
                    devicePlaylist = playlist;
                    break;
                }
            }
        }

        // Special-layer and tutorial messages are replaced on every pass, not only when the server
        // sends changes.
        MediaDbAdapter.replaceSpecialLayerMessages(update.specialLayers);
        MediaDbAdapter.replaceTutorialMessages(update.tutorialMessages);

        Intent broadcastIntent;

        // This success broadcast goes out before device settings are applied and files are
        // downloaded, and carries no UPDATE_TOKEN.
        if (downloadFiles) {
            // update request from mediaplayer layout
            broadcastIntent = new Intent(UPDATE_BROADCAST);
        } else {
            // update request from settings layout
            broadcastIntent = new Intent(UPDATE_BROADCAST_SETTINGS);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        // musicClimates
        if (update.musicClimates != null) {
            MediaDbAdapter.replaceMusicClimates(update.musicClimates);
        }

        // deviceSettings section
        if (update.deviceSettings != null) {
            // The reboot is requested before the remaining settings below are staged or committed.
            if (update.deviceSettings.forceRestart) {
                commandLine.reboot();
            }

            // main update layout preferences
            prefEditor.putInt(UPDATE_FREQUENCY, update.deviceSettings.frequencyUpdate);
            prefEditor.putBoolean(UPDATE_HISTORY, update.deviceSettings.updateHistory);
            prefEditor.putBoolean(DATE_VALIDATION, update.deviceSettings.validationDate);

            // hours without connection before device restart
            prefEditor.putInt(DEVICE_RESTART_HOURS, update.deviceSettings.restartHours != null ? update.deviceSettings.restartHours : 0);

            if (update.deviceSettings.sendLogs) {
                // The token may be null here; sendLogs then falls back to SAVED_TOKEN.
                sendLogs(token);
            }

            // check which devicePlayDays entry
            DevicePlayDay[] devicePlayDays = null;
            // Without start/stop support an empty array is stored, so the comparison below sees a
            // change whenever any play days were stored before.
            if (update.deviceSettings.haveStartStop) {
                devicePlayDays = update.deviceSettings.deviceDaysPlay;
            } else {
                devicePlayDays = new DevicePlayDay[0];
            }

            //check devicePlayDays changes
            if (MediaDbAdapter.didDevicePlayDaysChanged(devicePlayDays)) {
                log.debug("startStopDays changed");
                MediaDbAdapter.replaceDevicePlayDay(devicePlayDays);

                //check if should restart player
                if (MediaDbAdapter.shouldPlayNow()) {
                    log.debug("should play");
                    MediaPlayerService.startMediaPlayer(this);
                } else {
                    log.debug("shouldn't play");
                    MediaPlayerService.stopMediaPlayer(this);
                }

            }


            // Only the first entry is used, and it can only switch downloading off. For a normal
            // window such as 08:00–20:00, 21:00 is blocked. For a window crossing midnight such as
            // 22:00–06:00, only times between the end and the start are blocked, so 12:00 is
            // blocked and 23:00 is allowed.
            if (update.deviceSettings.downloadHours != null) {
                DevicePlayDay downloadHours = update.deviceSettings.downloadHours[0];
                LocalTime currentDate = LocalTime.now();

                if (downloadHours.startTime.isBefore(downloadHours.endTime)) {

                    if (currentDate.isBefore(downloadHours.startTime) || currentDate.isAfter(downloadHours.endTime)) {
                        downloadFiles = false;
                    }
                } else {
                    if (currentDate.isBefore(downloadHours.startTime) && currentDate.isAfter(downloadHours.endTime)) {
                        downloadFiles = false;
                    }
                }

            }
        }


        if (update.expirationDate != null) {
            prefEditor.putLong(DEVICE_VALIDITY_DATE, update.expirationDate.getMillis());
        }

        //check if device is not active
        if (update.IsActive == false) {
            // validity date is reset
            prefEditor.putLong(DEVICE_VALIDITY_DATE, 0);
            shouldRestart = true;
            log.debug("change inacitve");
        }

        prefEditor.putBoolean(BLOCK_PLAYLIST_CHANGE, update.blockOtherPlaylist);
        // Last commit of the pass, persisting device settings, validity and the playlist-block
        // flag.
        prefEditor.commit();

        // The player is refreshed only if it is already running; it is not started here.
        if (shouldRestart && MediaPlayerService.isMediaPlayerServiceRunning(this)) {
            MediaPlayerService.updateMediaPlayer(this);
        }

        UpdateException lastException = null;
        Media[] mediaObj = update.media;
        Media[] messageObj = update.message;

        // clean up full directories
        MediaFileManager.cleanFullDirectories(this);
        if (downloadFiles) {
            // update request from layout where files are needed

            int downloadedMedia = 0, downloadedMessage = 0;
            try {
                // Messages are fetched without a playlist or token; if the media call throws, the
                // message call is skipped and its count stays 0.
                downloadedMedia = mediaFileManager.updateMediaFiles(mediaObj, devicePlaylist, token);
                downloadedMessage = mediaFileManager.updateMediaFiles(messageObj, null, null);
            } catch (UpdateException e) {
                lastException = e;
            }

            if (lastException == null) {
                // Stats and the count are logged only after both calls succeed; for example, 3 of
                // 5 media and 1 of 2 messages log "4/7".
                netPostService.postFileStats(token, downloadedMedia);
                log.debug("UpdateTask: downloaded " + (downloadedMedia + downloadedMessage) + "/" + (mediaObj.length + messageObj.length));
            }

            // Cleanup runs even after a download failure.
            mediaFileManager.cleanFiles(mediaObj, messageObj);
        }

        // get not sent history
        List<HistorySQL> history = MediaDbAdapter.getNotSentHistroySQL();
        // History is posted only when enabled and non-empty, and old rows are removed only after
        // that post.
        if (update.deviceSettings != null && update.deviceSettings.updateHistory && history.size() > 0) {
            netPostService.postHistory(token, history);
            MediaDbAdapter.removeOldHistorySQL();
        }

        log.debug("UpdateTask: done");


        // intent to discover if media player should start
        broadcastIntent = new Intent("pl.fenbenex.mediasync.AFTER_UPDATE");
        sendBroadcast(broadcastIntent);

        // Checked after all work is done; a failure raises NOT_ACTIVE, which onHandleIntent
        // handles by clearing validity and stopping the player, and the storage message below is
        // then skipped.
        if(!dateSecurityValidator.checkValidity()) {
            log.debug("checkValidity: no longer valid");
            throw new UpdateException("device is not active", UpdateExceptionCode.NOT_ACTIVE);
        }

        // Every download failure is reported with the no-space message, whatever its code.
        if (lastException != null) {
            String errorToDisplay = getString(R.string.no_space_left_error);

            if (downloadFiles) {
                // update request from layout where files are needed
                broadcastIntent = new Intent(UPDATE_BROADCAST);
            } else {
                // update request from settings layout
                broadcastIntent = new Intent(UPDATE_BROADCAST_SETTINGS);
            }

            broadcastIntent.putExtra(UpdateService.UPDATE_TOKEN, errorToDisplay);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }

    }

    /**
     * Reboots only when restart hours are set, at least that many whole hours have passed since
     * the last successful connection, and local time is after 22:00 or before 06:00. For example,
     * with 12 hours and a connection 13 hours ago, 23:30 reboots and 14:00 does not.
     */
    private void checkIfRebootNeeded() {

        int restartHours = sharedPreferences.getInt(DEVICE_RESTART_HOURS, 0);

        if (restartHours > 0) {

            // check last connection date
            long lastConnection = sharedPreferences.getLong(DEVICE_LAST_CONNECTION, 0);

            //if there was no connection yet then set reboot after this time if none will succeed
            if (lastConnection == 0) {
                lastConnection = System.currentTimeMillis();
                sharedPreferences.edit().putLong(DEVICE_LAST_CONNECTION, lastConnection).apply();
            }

            // check time
            LocalTime currentTime = new LocalTime();

            // check hours from last date and now
            long hours = (System.currentTimeMillis() - lastConnection) / DateTimeConstants.MILLIS_PER_HOUR;

            // check hour and if device should restart
            if (hours >= restartHours && (currentTime.isAfter(new LocalTime(22, 0, 0)) || currentTime.isBefore(new LocalTime(6, 0, 0)))) {
                // Resetting the connection time before rebooting starts a fresh countdown, so a
                // device still offline reboots at most once per period.
                sharedPreferences.edit().putLong(DEVICE_LAST_CONNECTION, System.currentTimeMillis()).apply();
                commandLine.reboot();
            }

        }

    }

    /**
     * Returns the time left as the limit minus the time since the last connection, or null when
     * restart is disabled; for example, 2 restart hours and a connection 30 minutes ago give 1 h
     * 30 min, and a result can be negative once the limit has passed.
     */
    private Duration durationToReboot() {
        Duration durationToReboot = null;
        int restartHours = sharedPreferences.getInt(UpdateService.DEVICE_RESTART_HOURS, 0);

        // check if restart is enabled
        if (restartHours > 0) {

            long lastConnection = sharedPreferences.getLong(UpdateService.DEVICE_LAST_CONNECTION, 0);

            // if never connected, start counting from now
            if (lastConnection == 0) {
                lastConnection = System.currentTimeMillis();
                sharedPreferences.edit().putLong(DEVICE_LAST_CONNECTION, lastConnection).apply();
            }

            DateTime lastDate = new DateTime(lastConnection);
            DateTime nowDate = new DateTime();

            Duration timePassed = new Duration(lastDate, nowDate);
            Duration timeLimit = new Duration(restartHours * 60 * 60 * 1000);

            durationToReboot = timeLimit.minus(timePassed);
        }
        return durationToReboot;
    }

    /**
     * Post log file to webservice
     */
    public void sendLogs(String token) {

        // Only a null token uses the saved fallback; a non-null token is used as given, even if
        // empty.
        if (token == null) {
            token = sharedPreferences.getString(SAVED_TOKEN, "");
            if (token.isEmpty()) {
                log.error("sendLogs: couldn't send logs, there is no valid token");
                return;
            }
        }

        File logFile = MediaFileManager.getLogFile(this);

        // The log file is posted only when getLogFile returns one. A failed post keeps the file and
        // does not end the update pass.
        if (logFile != null) {
            try {
                netPostService.postLogs(token, logFile);
            } catch (Exception ex) {
                String msg = ex.getMessage();
                log.error("sendLogs: " + (msg == null ? "no message" : msg), ex);
            }
        }
    }
}
