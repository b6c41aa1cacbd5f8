/*
 * Stores and reads back the device's synced data through Sugar ORM record classes: media and
 * message files, schedule layers, playlists with their file links, play days, volume layers, play
 * history, likes and popup messages. Most data sets are replaced wholesale by a delete followed by
 * a batch save, and read by turning each row back into its app model with getBase. Playlist and
 * favourite lookups go from outside ids (file_id, playlist_id) to the rows' own database ids,
 * which link tables such as MediaToPlaylistSQL reference. Play-day and volume-layer rows also
 * drive the timing helpers, which walk forward day by day from a given moment to find the next
 * start, stop or volume change.
 */
package pl.fenbenex.mediasync.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.orm.SugarTransactionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.slf4j.LoggerFactory;

import pl.fenbenex.mediasync.background.PeriodicTaskReceiver;
import pl.fenbenex.mediasync.date.JodaTimeUtils;
import pl.fenbenex.mediasync.db.models.DevicePlayDaySQL;
import pl.fenbenex.mediasync.db.models.HistorySQL;
import pl.fenbenex.mediasync.db.models.LikeSQL;
import pl.fenbenex.mediasync.db.models.MediaLayerSQL;
import pl.fenbenex.mediasync.db.models.MediaSQL;
import pl.fenbenex.mediasync.db.models.MediaToMediaLayerSQL;
import pl.fenbenex.mediasync.db.models.MediaToPlaylistSQL;
import pl.fenbenex.mediasync.db.models.MessageLayerSQL;
import pl.fenbenex.mediasync.db.models.MusicClimateSQL;
import pl.fenbenex.mediasync.db.models.PlaylistSQL;
import pl.fenbenex.mediasync.db.models.PopupMessageSQL;
import pl.fenbenex.mediasync.db.models.VolumeLayerSQL;
import pl.fenbenex.mediasync.models.DevicePlayDay;
import pl.fenbenex.mediasync.models.History;
import pl.fenbenex.mediasync.models.Media;
import pl.fenbenex.mediasync.models.MediaLayer;
import pl.fenbenex.mediasync.models.MessageLayer;
import pl.fenbenex.mediasync.models.MusicClimate;
import pl.fenbenex.mediasync.models.Playlist;
import pl.fenbenex.mediasync.models.PlaylistType;
import pl.fenbenex.mediasync.models.Schedule;
import pl.fenbenex.mediasync.models.SpecialLayer;
import pl.fenbenex.mediasync.models.TutorialMessage;

public class MediaDbAdapter {
    /**
     * Every member is static; the private constructor blocks instances.
     */
    private MediaDbAdapter(){}

    /**
     * Wraps each model in a MediaSQL row tagged with the given kind, then writes all rows in one
     * Sugar transaction; an empty array saves nothing.
     */
    private static void insertData(final Media[] list, boolean isMessage){
        List<MediaSQL> mediaList = new ArrayList<>(list.length);
        MediaSQL sqlItem;
        for (Media cl : list){
            sqlItem = new MediaSQL(cl);
            sqlItem.isMessage = isMessage;
            mediaList.add(sqlItem);
        }
        MediaSQL.saveInTx(mediaList);
    }

    /**
     * Media and messages share the MediaSQL table; the is_message column, stored as 1 or 0, tells
     * them apart, so this returns only one kind.
     */
    private static Media[] getData(boolean isMessage){
        List<Media> list = new ArrayList<>();
        List<MediaSQL> res = MediaSQL.find(MediaSQL.class, "is_message = ?", isMessage ? "1" : "0");
        for (MediaSQL mediaSQL : res){
            list.add(mediaSQL.getBase());
        }
        return list.toArray(new Media[list.size()]);
    }

    /**
     * Favourites live on the rows themselves, so they are read before the delete and re-applied by
     * file id afterwards. A favourite whose file is not in the new list is lost, because
     * addToFavourites finds no row for it. Message rows are left untouched.
     */
    public static void replaceMedia(Media[] list){
        List<Integer> favoutites = getFavourites();
        MediaSQL.deleteAll(MediaSQL.class, "is_message = 0");
        MediaDbAdapter.insertData(list, false);
        for (int id : favoutites){
            addToFavourites(id);
        }
    }

    /**
     * Only message rows are dropped; media rows and their favourite flags stay.
     */
    public static void replaceMessage(Media[] list){
        MediaSQL.deleteAll(MediaSQL.class, "is_message = 1");
        MediaDbAdapter.insertData(list, true);
    }

    public static Media[] getMedia(){
        return getData(false);
    }

    public static Media[] getMessage(){
        return getData(true);
    }

    /**
     * Counts every MediaSQL row, so messages are included alongside media.
     */
    public static long getFilesCount(){
        return MediaSQL.count(MediaSQL.class,null,null);
    }

    /**
     * Ids with no matching file row are skipped by addToFavourites without any error.
     */
    public static void setAsFavourites(int[] ids){
        for (int id : ids){
            addToFavourites(id);
        }
    }


    /**
     * Returns the database id Sugar assigns on save.
     */
    private static long insertMediaLayer(MediaLayer mLayer){
        MediaLayerSQL mLayerSQL = new MediaLayerSQL(mLayer);
        mLayerSQL.save();
        return mLayerSQL.getId();
    }

    private static List<MediaLayer> getMediaLayer(){
        List<MediaLayer> list = new ArrayList<>();
        // A null where clause reads every row of the table.
        List<MediaLayerSQL> sqlList = MediaLayerSQL.find(MediaLayerSQL.class,null);
        for (MediaLayerSQL sql : sqlList){
            list.add(sql.getBase());
        }
        return list;
    }

    private static long insertMessageLayer(MessageLayer mLayer){
        MessageLayerSQL mLayerSQL = new MessageLayerSQL(mLayer);
        mLayerSQL.save();
        return mLayerSQL.getId();
    }

    /**
     * getBase yields an Optional here; empty results are dropped by flattening, so the list may be
     * shorter than the table.
     */
    private static List<MessageLayer> getMessageLayer(){
        List<MessageLayerSQL> result = MessageLayerSQL.find(MessageLayerSQL.class, null);

        return StreamSupport.stream(result)
                .map(messageLayerSQL -> messageLayerSQL.getBase())
                .flatMap(opt -> opt.stream())
                .collect(Collectors.toList());
    }

    /**
     * Clears both layer tables and the media-to-layer link table, then writes the new media and
     * message layers, each kind in its own transaction. No link rows are written here.
     */
    public static void replaceSchedule(Schedule schedule){
        MediaLayerSQL.deleteAll(MediaLayerSQL.class);
        MessageLayerSQL.deleteAll(MessageLayerSQL.class);
        MediaToMediaLayerSQL.deleteAll(MediaToMediaLayerSQL.class);

        List<MediaLayerSQL> mlList = new ArrayList<>();
        for (MediaLayer ml : schedule.mediaLayer){
            mlList.add(new MediaLayerSQL(ml));
        }
        MediaLayerSQL.saveInTx(mlList);
        List<MessageLayerSQL> mlList2 = new ArrayList<>();
        for (MessageLayer ml : schedule.messageLayer){
            mlList2.add(new MessageLayerSQL(ml));
        }
        MessageLayerSQL.saveInTx(mlList2);
    }

    public static Schedule getSchedule(Context context){
        Schedule schedule = new Schedule();
        schedule.mediaLayer = getMediaLayer();
        schedule.messageLayer = getMessageLayer();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to 0 when the preference is unset, the same id getPlaylistFileIds treats as
        // favourites.
        schedule.defaultPlaylist = sharedPref.getInt("playlist_id", 0);
        return schedule;
    }

    /**
     * Compares the given schedule with the one rebuilt from the database and preferences via
     * Schedule.equals; any exception during the read is logged and reported as false, that is, as
     * different.
     */
    public static boolean checkSchedule(Schedule schedule, Context context){
        boolean result = false;
        try {
            Schedule schedule2 = getSchedule(context);
            result = schedule.equals(schedule2);
        }catch (Exception e){
            LoggerFactory.getLogger(MediaDbAdapter.class).error("checkSchedule: " + (e.getMessage() != null ? e.getMessage() : "no message"));
        }
        return result;
    }

    public static long insertHistory(History history, Context context){
        HistorySQL hsql = new HistorySQL(history);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // With the update_history preference off (the default), the row is stored as already sent,
        // so getNotSentHistroySQL never returns it and removeOldHistorySQL may later delete it.
        hsql.sent = !sharedPref.getBoolean("update_history", false);
        hsql.save();
        return hsql.getId();
    }

    /**
     * Reading is destructive: all history rows, sent or not, are returned and then deleted.
     */
    @Deprecated
    public static List<History> getHistroy(){
        List<History> list = new ArrayList<>();
        List<HistorySQL> sqlList = HistorySQL.find(HistorySQL.class, null);
        for (HistorySQL sql : sqlList){
            list.add(sql.getBase());
        }
        HistorySQL.deleteAll(HistorySQL.class);
        return list;
    }

    /**
     * Orders by the auto-increment id, newest first, and keeps at most count rows; for example,
     * count 3 with ten rows returns the file ids of the last three inserts. The same file id can
     * appear more than once.
     */
    public static List<Integer> getLatelyPlayedIds(int count){
        List<HistorySQL> sqlList = HistorySQL.findWithQuery(HistorySQL.class, "SELECT * FROM HISTORY_SQL ORDER BY Id DESC LIMIT " + Integer.toString(count));
        List<Integer> list = new ArrayList<>(sqlList.size());
        for (HistorySQL sql : sqlList){
            list.add(sql.fileId);
        }
        return list;
    }

    /**
     * Returns rows written with sent false, that is, while update_history was on; pass them to
     * markAsSentHistorySQL once delivered.
     */
    public static List<HistorySQL> getNotSentHistroySQL(){
        return HistorySQL.find(HistorySQL.class, "sent = 0");
    }

    /**
     * Deletes only sent rows whose date in millis is more than seven days before now; unsent rows
     * are kept whatever their age.
     */
    public static void removeOldHistorySQL(){
        DateTime removeDate = DateTime.now().minusDays(7);
        HistorySQL.deleteAll(HistorySQL.class, "date < ? and sent = 1",Long.toString(removeDate.getMillis()));
    }

    /**
     * Sets the flag on the given objects and saves them all in one transaction.
     */
    public static void markAsSentHistorySQL(List<HistorySQL> list){
        for (HistorySQL h : list){
            h.sent = true;
        }
        HistorySQL.saveInTx(list);
    }


    public static List<Integer> getPlaylistFileIds(int playlistId){
        if (playlistId == 0){ // for playlistId == 0 it means favourites
            return getFavourites();
        }

        // playlist_id is the outside playlist id; the row's own database id is what
        // MediaToPlaylistSQL.playlist refers to, hence the second lookup.
        Stream<PlaylistSQL> resList = StreamSupport.stream(PlaylistSQL.find(PlaylistSQL.class, "playlist_id = ?", Integer.toString(playlistId)));

        // Only the first matching playlist row is used. Each link row's getMedia returns an
        // Optional, so links whose media row is gone are dropped in the next step.
        Stream<Optional<MediaSQL>> mediaList = resList
                .limit(1)
                .flatMap(p -> StreamSupport.stream(MediaToPlaylistSQL.find(MediaToPlaylistSQL.class,"playlist = ?", p.getId().toString())))
                .map(p -> p.getMedia());

        Stream<MediaSQL> mediaStream = mediaList.flatMap(op -> op.stream());

        // Yields outside file ids in the order the link query returns them; an unknown playlist
        // gives an empty list.
        return mediaStream.map(p -> p.fileId).collect(Collectors.toList());
    }

    /**
     * Returns outside file ids, not database ids, in query order.
     */
    public static List<Integer> getFavourites(){

        List<Integer> list = new ArrayList<>();
        List<MediaSQL> resultList = MediaSQL.find(MediaSQL.class, "is_favourite = 1");
        for (MediaSQL mediaSQL : resultList){
            list.add(mediaSQL.fileId);
        }
        return list;
    }

    /**
     * Links the first media row with this file id to the first playlist row with this playlist id.
     * Returns the new link row's database id, or 0 when either lookup finds nothing. No check is
     * made for an existing identical link.
     */
    private static long insertMediaToPlaylist(long playlistId, long fileId){

        List<MediaSQL> mediaList = MediaSQL.find(MediaSQL.class, "file_id = ?", Long.toString(fileId));
        List<PlaylistSQL> playlistList = PlaylistSQL.find(PlaylistSQL.class, "playlist_id = ?", Long.toString(playlistId));
        long result = 0;

        if (mediaList.size() > 0 && playlistList.size() > 0){
            MediaSQL mediaSQL = mediaList.get(0);
            PlaylistSQL playlistSQL = playlistList.get(0);

            MediaToPlaylistSQL mediaToPlaylistSQL = new MediaToPlaylistSQL(mediaSQL, playlistSQL);
            mediaToPlaylistSQL.save();
            result = mediaToPlaylistSQL.getId();
        }
        return result;
    }

    /**
     * For other ids, both outside ids are turned into database ids and every link row with that
     * pair is deleted; an unknown playlist or file does nothing.
     */
    public static void removeMediaFromPlaylist(int playlistId, int fileId) {
        if (playlistId == 0){ // for playlistId == 0 it means favourites
            removeFromFavourites(fileId);
            return;
        }

        List<PlaylistSQL> pSQL = PlaylistSQL.find(PlaylistSQL.class, "playlist_id = ?", Integer.toString(playlistId));
        List<MediaSQL> mSQL = MediaSQL.find(MediaSQL.class, "file_id = ?", Integer.toString(fileId));

        if (pSQL.size() > 0 && mSQL.size() > 0){
            MediaToPlaylistSQL.deleteAll(MediaToPlaylistSQL.class, "playlist = ? and media = ?"
                    , Long.toString(pSQL.get(0).getId()), Long.toString(mSQL.get(0).getId()));
        }
    }

    /**
     * Only the first row with this file id is flagged; an unknown id is ignored.
     */
    public static void addToFavourites(int id){
        List<MediaSQL> list = MediaSQL.find(MediaSQL.class, "file_id = ?", Integer.toString(id));
        if (list.size() > 0){
            MediaSQL sql = list.get(0);
            sql.isFavourite = true;
            sql.save();
        }
    }

    /**
     * Mirrors addToFavourites: only the first matching row is changed, and an unknown id is
     * ignored.
     */
    public static void removeFromFavourites(int id){
        List<MediaSQL> list = MediaSQL.find(MediaSQL.class, "file_id = ?", Integer.toString(id));
        if (list.size() > 0){
            MediaSQL sql = list.get(0);
            sql.isFavourite = false;
            sql.save();
        }
    }

    private static long insertDevicePlaylist(Playlist playlist){
        PlaylistSQL playlistSQL = new PlaylistSQL(playlist);
        playlistSQL.save();
        return playlistSQL.getId();
    }

    public static void replaceDevicePlaylists(Playlist[] data){
        // The deletes and the batch save run inside one Sugar transaction. Link rows are cleared
        // as well, so the new playlists hold no files until insertMediaToPlaylist fills them.
        SugarTransactionHelper.doInTansaction(() -> {
            PlaylistSQL.deleteAll(PlaylistSQL.class);
            MediaToPlaylistSQL.deleteAll(MediaToPlaylistSQL.class);
            List<PlaylistSQL> plToInsert = new ArrayList<>();
            for (Playlist p : data){
                plToInsert.add(new PlaylistSQL(p));
            }
            PlaylistSQL.saveInTx(plToInsert);
        });
    }

    /**
     * Returns only rows whose typeCode matches PlaylistType.NORMAL; rows of other types stay in
     * the table but are filtered out here.
     */
    public static List<Playlist> getDevicePlaylists(){
        List<Playlist> playlists = new ArrayList<>();
        List<PlaylistSQL> res = PlaylistSQL.find(PlaylistSQL.class,null);
        for (PlaylistSQL r : res){
            if (r.typeCode == PlaylistType.NORMAL.getCode()){
                playlists.add(r.getBase());
            }
        }
        return playlists;
    }

    /**
     * Returns null for id 0 or below, which never reach the table, and for ids with no row.
     */
    public static Playlist getDevicePlaylist(int id){
        if (id > 0){
            List<PlaylistSQL> playlistSQLList = PlaylistSQL.find(PlaylistSQL.class, "playlist_id = ?", Integer.toString(id));
            if (playlistSQLList.size() > 0){
                return playlistSQLList.get(0).getBase();
            }
        }
        return null;
    }

    /**
     * Falls back to NORMAL for ids of 0 or below and for unknown ids, so callers always get a
     * type.
     */
    public static PlaylistType getPlaylistType(int id){
        PlaylistType type = PlaylistType.NORMAL;
        if (id > 0){
            List<PlaylistSQL> playlistSQLList = PlaylistSQL.find(PlaylistSQL.class, "playlist_id = ?", Integer.toString(id));
            if (playlistSQLList.size() > 0){
                type = PlaylistType.initFromCode(playlistSQLList.get(0).typeCode);
            }
        }
        return type;
    }

    private static long insertMusicClimate(MusicClimate musicClimate){
        MusicClimateSQL musicClimateSQL = new MusicClimateSQL(musicClimate);
        musicClimateSQL.save();
        return musicClimateSQL.getId();
    }
    /**
     * Deletes every climate, then saves the new ones in one transaction.
     */
    public static void replaceMusicClimates(MusicClimate[] musicClimates){
        MusicClimateSQL.deleteAll(MusicClimateSQL.class);
        List<MusicClimateSQL> musicClimateSQLs = new ArrayList<>(musicClimates.length);
        for (MusicClimate mc : musicClimates){
            musicClimateSQLs.add(new MusicClimateSQL(mc));
        }
        MusicClimateSQL.saveInTx(musicClimateSQLs);
    }

    public static List<MusicClimate> getMusicClimates(){
        List<MusicClimate> list = new ArrayList<>();
        List<MusicClimateSQL> musicClimateSQLList = MusicClimateSQL.find(MusicClimateSQL.class, null);
        for (MusicClimateSQL m : musicClimateSQLList){
            list.add(m.getBase());
        }
        return list;
    }

    private static long insertDevicePlayDay(DevicePlayDay devicePlayDay){
        DevicePlayDaySQL devicePlayDaySQL = new DevicePlayDaySQL(devicePlayDay);
        devicePlayDaySQL.save();
        return devicePlayDaySQL.getId();
    }

    /**
     * Rows are saved one by one through insertDevicePlayDay, not in a batch.
     */
    public static void replaceDevicePlayDay(DevicePlayDay[] devicePlayDays){
        removeDevicePlayDays();
        for (DevicePlayDay dd : devicePlayDays){
            insertDevicePlayDay(dd);
        }
    }

    private static List<DevicePlayDaySQL> getDevicePlayDays(){
        return DevicePlayDaySQL.listAll(DevicePlayDaySQL.class);
    }

    public static boolean didDevicePlayDaysChanged(DevicePlayDay[] newPlayDays){
        // return true if device play days (DevicePlayDaySQL) don't equal newPlayDays
        boolean result = true;
        List<DevicePlayDaySQL> oldPlayDays = getDevicePlayDays();

        // A size mismatch counts as a change at once. Otherwise both lists are sorted by day of
        // week and compared pair by pair with DevicePlayDaySQL.equals, so two empty sets give
        // false.
        if (oldPlayDays.size() == newPlayDays.length){
            List<DevicePlayDaySQL> newPlayDaysList = new ArrayList<>();
            for (DevicePlayDay dd : newPlayDays){
                newPlayDaysList.add(new DevicePlayDaySQL(dd));
            }
            // Sorting puts matching days at the same index, so the stored order of rows does not
            // matter.
            Collections.sort(oldPlayDays, DevicePlayDaySQL.Comparators.DAY_OF_WEEK);
            Collections.sort(newPlayDaysList, DevicePlayDaySQL.Comparators.DAY_OF_WEEK);

            result = false;
            for (int i = 0; i < oldPlayDays.size(); i++ ){
                DevicePlayDaySQL oldPlayDay = oldPlayDays.get(i);
                DevicePlayDaySQL newPlayDay = newPlayDaysList.get(i);
                if (!oldPlayDay.equals(newPlayDay)){
                    result = true;
                    break;
                }
            }
        }

        return result;

    }

    /**
     * Check DevicePlayDay list stored in db and returns
     * true if now device should play (DevicePLayDay list contains DevicePlayDay corresponding to current week day
     * and its time schedule includes current time)
     *, false in other case
     * @return true if device should now play, false in other case
     */
    public static boolean shouldPlayNow(){

        boolean result = false; // nie bedzie grania jesli wysatpi blad

        // Joda numbers days from 1 for Monday to 7 for Sunday, and that value is matched against
        // the day_of_week column.
        int day = DateTime.now().getDayOfWeek();

        List<DevicePlayDaySQL> resultList = DevicePlayDaySQL.find(DevicePlayDaySQL.class, "day_of_week = ?", Integer.toString(day));

        // Exactly one row for today is expected. None means no play today, and more than one is
        // logged and treated as no play.
        if (resultList.size() == 1){

            DevicePlayDaySQL daySQL = resultList.get(0);

            // play times are compared in the default zone, like the weekday and nextPlayEvent
            LocalTime nowTime = DateTime.now().toLocalTime();

            // The play window comes from the row's start and end times;
            // JodaTimeUtils.isLocalTimeBetween decides whether now falls inside it.
            result = JodaTimeUtils.isLocalTimeBetween(nowTime, daySQL.getStartTime(), daySQL.getEndTime());

        }else if (resultList.size() > 1){
            LoggerFactory.getLogger(MediaDbAdapter.class).error("shouldPlayNow: select error");
        }

        return result;
    }

    private static void removeDevicePlayDays(){
        DevicePlayDaySQL.deleteAll(DevicePlayDaySQL.class);
    }

    /**
     * Checks for next event (start playing/ stop playing).
     * If there is any event returns PeriodicPlayEvent
     * if there is no events returs null
     * @return PeriodicPlayEvent (time when even happens and play/stop playing) or null
     */
    public static PeriodicTaskReceiver.PeriodicPlayEvent nextPlayEvent(){
        // Searches from the current moment in the default time zone.
        return nextPlayEvent(DateTime.now());
    }

    /**
     * Checks for next event (play/stop playing).
     * If there is an event returns PeriodicPlayEvent
     * (time when even happens and play/stop playing) in other case returs null
     * @param dateTime time after which you search for event
     * @return PeriodicPlayEvent (time when even happens and play/stop playing) or null
     */
    public static PeriodicTaskReceiver.PeriodicPlayEvent nextPlayEvent(DateTime dateTime){


        // With no rows at all, the day-by-day search would never stop, so it returns null at once.
        // When a later day has exactly one row, reaching its midnight always yields a start event
        // through the == 0 clause, which ends the walk.
        if (DevicePlayDaySQL.count(DevicePlayDaySQL.class,null,null) == 0){
            return null;
        }

        PeriodicTaskReceiver.PeriodicPlayEvent result = null; // return null


        int dayOfWeek = dateTime.getDayOfWeek();

        List<DevicePlayDaySQL> resultList = DevicePlayDaySQL.find(DevicePlayDaySQL.class, "day_of_week = ?", Integer.toString(dayOfWeek));

        // Exactly one row for the day is expected; duplicates end the search with null.
        if (resultList.size() == 1){

            DevicePlayDaySQL daySQL = resultList.get(0);

            LocalTime givenTime = dateTime.toLocalTime();

            // startTime and endTime are millis since midnight. A time before the start gives a
            // start event and a time before the end gives a stop event. Otherwise the search moves
            // to the next day. For example, 08:30 is 30600000 ms; with startTime 36000000 the
            // result is a start event at 10:00 the same day. Searching from midnight, a start at
            // midnight counts.
            if (givenTime.getMillisOfDay() < daySQL.startTime || givenTime.getMillisOfDay() == 0){
                // withMillisOfDay keeps the date and zone of dateTime and only sets the time of
                // day.
                DateTime eventTime = dateTime.withMillisOfDay(daySQL.startTime);
                result = new PeriodicTaskReceiver.PeriodicPlayEvent(eventTime, true);

            }else if (givenTime.getMillisOfDay() < daySQL.endTime){
                // The time is already inside the window, so the next event is the stop at endTime
                // on the same day.
                DateTime eventTime = dateTime.withMillisOfDay(daySQL.endTime);
                result = new PeriodicTaskReceiver.PeriodicPlayEvent(eventTime, false);

            }else {
                // Past today's end, the search goes on from the next midnight; for example, 23:00
                // on Monday searches Tuesday from 00:00, where the midnight clause returns
                // Tuesday's start.
                DateTime newDateTime = dateTime.plusDays(1).withMillisOfDay(0);
                result = nextPlayEvent(newDateTime);
            }

        }else if (resultList.size() > 1){
            LoggerFactory.getLogger(MediaDbAdapter.class).error("nextEvent: select error");
            result = null;
        }else { // resultList size == 0
            // A weekday with no play day is skipped the same way, from the next midnight.
            DateTime newDateTime = dateTime.plusDays(1).withMillisOfDay(0);
            result = nextPlayEvent(newDateTime);
        }

        return result;
    }

    /**
     * Deletes all stored layers, then saves each passed object one at a time.
     */
    public static void replaceVolumeLayers(List<VolumeLayerSQL> volumeLayerSQLList){

        VolumeLayerSQL.deleteAll(VolumeLayerSQL.class);

        for (VolumeLayerSQL vL : volumeLayerSQLList){
            vL.save();
        }
    }

    public static boolean didVolumeLayersChanged(List<VolumeLayerSQL> volumeLayerSQLList){
        // return true if volume layer (VolumeLayerSQL) don't equals newVolumeLayer (VolumeLayerSQL)
        Comparator<VolumeLayerSQL> volumeLayerSQLComparator = (lhs, rhs) -> {
            // Orders by day of week, then by start time within a day.
            if (lhs.dayOfWeek == rhs.dayOfWeek){
                return Integer.valueOf(lhs.startTime).compareTo(rhs.startTime);
            }
            return Integer.valueOf(lhs.dayOfWeek).compareTo(rhs.dayOfWeek);
        };

        boolean result = true;

        // Stored layers are sorted by the same key, and a size mismatch counts as a change.
        List<VolumeLayerSQL> oldLayers = VolumeLayerSQL.listAll(VolumeLayerSQL.class);
        Collections.sort(oldLayers, volumeLayerSQLComparator);

        if (oldLayers.size() == volumeLayerSQLList.size()){

            // Sorts the caller's list in place, so its order changes as a side effect.
            Collections.sort(volumeLayerSQLList, volumeLayerSQLComparator);

            result = false;
            for (int i = 0; i < volumeLayerSQLList.size(); i++ ){
                VolumeLayerSQL vlSQl = volumeLayerSQLList.get(i);
                VolumeLayerSQL vlOld = oldLayers.get(i);
                // Only day, start time and volume are compared; any other fields of the rows are
                // ignored.
                if (vlSQl.dayOfWeek != vlOld.dayOfWeek || vlSQl.startTime != vlOld.startTime || vlSQl.volume != vlOld.volume){
                    result = true;
                    break;
                }
            }
        }

        return result;

    }

    public static List<VolumeLayerSQL> getVolumeLayers(){
        return VolumeLayerSQL.listAll(VolumeLayerSQL.class);
    }

    /**
     * Checks for next volume event
     * @return PeriodicVolumeEVent (time when even happens and new volume) or null
     */
    public static PeriodicTaskReceiver.PeriodicVolumeEvent nextVolumeEvent(){

        // Searches from the current moment in the default time zone.
        return nextVolumeEvent(DateTime.now());
    }

    /**
     * The day's layers are sorted by start, and the first one starting strictly after the given
     * time wins. With layers at 08:00 and 18:00, a call at 12:00 yields the 18:00 volume. After
     * 18:00 it searches the next day from midnight, where a layer starting at exactly 0 ms is
     * picked too.
     */
    private static PeriodicTaskReceiver.PeriodicVolumeEvent nextVolumeEvent(DateTime dateTime){

        // Without any layer, the day-by-day walk would not stop, so null is returned at once.
        if (VolumeLayerSQL.count(VolumeLayerSQL.class,null,null) == 0){
            return null;
        }

        PeriodicTaskReceiver.PeriodicVolumeEvent result = null; // return null

        int dayOfWeek = dateTime.getDayOfWeek();

        List<VolumeLayerSQL> resultList = VolumeLayerSQL.find(VolumeLayerSQL.class, "day_of_week = ?", Integer.toString(dayOfWeek));

        if (resultList.size() > 0){

            // Sorting by start lets the loop return the earliest layer still ahead of the given
            // time.
            Collections.sort(resultList,  (lhs, rhs) -> Integer.valueOf(lhs.startTime).compareTo(rhs.startTime));

            LocalTime givenTime = dateTime.toLocalTime();

            boolean foundEvent = false;

            for (VolumeLayerSQL volumeLayerSQL : resultList){
                if (givenTime.getMillisOfDay() < volumeLayerSQL.startTime || givenTime.getMillisOfDay() == 0) {
                    DateTime eventTime = dateTime.withMillisOfDay(volumeLayerSQL.startTime);
                    result = new PeriodicTaskReceiver.PeriodicVolumeEvent(eventTime, volumeLayerSQL.volume);
                    foundEvent = true;
                    break;
                }
            }
            if (!foundEvent){
                DateTime newDateTime = dateTime.plusDays(1).withMillisOfDay(0);
                result = nextVolumeEvent(newDateTime);
            }
        }else {// resultList size == 0
            // A weekday with no layers is skipped, and the search goes on from the next midnight.
            DateTime newDateTime = dateTime.plusDays(1).withMillisOfDay(0);
            result = nextVolumeEvent(newDateTime);
        }

        return result;
    }

    // message types: 0 = special layer, 1 = apk, 2 = tutorial
    public static void deleteApkMessage(){
        // Deletes every row of the new-version type, however many there are.
        PopupMessageSQL.deleteAll(PopupMessageSQL.class, "message_type = ?" , Integer.toString(PopupMessageSQL.NEW_VERSION_MESSAGE));
    }

    /**
     * Deleting first keeps at most one new-version row, which getNewApkMessage expects. The
     * version name goes into messageContent and the version code into messageId.
     */
    public static void newApkMessage(int versionCode, String versionName){

        deleteApkMessage();

        PopupMessageSQL popupMessageSQL = new PopupMessageSQL();
        popupMessageSQL.messageContent = versionName;
        popupMessageSQL.messageId = versionCode;
        popupMessageSQL.messageType = PopupMessageSQL.NEW_VERSION_MESSAGE;
        popupMessageSQL.save();
    }

    public static PopupMessageSQL getNewApkMessage(){

        List<PopupMessageSQL> messageList = PopupMessageSQL.find(PopupMessageSQL.class, "message_type = ?" , Integer.toString(PopupMessageSQL.NEW_VERSION_MESSAGE));

        PopupMessageSQL result = null; // return null

        // A single row is the answer. Several rows are logged and treated as none, and no row
        // gives null.
        if (messageList.size() == 1){
            result = messageList.get(0);

        }else if (messageList.size() > 1){
            LoggerFactory.getLogger(MediaDbAdapter.class).error("getNewApkMessage: found more than one apk message!");
            result = null;
        }else { // resultList size == 0
            result = null;
        }

        return result;
    }

    /**
     * Only rows of the special-layer type are replaced; new-version and tutorial rows stay.
     */
    public static void replaceSpecialLayerMessages(SpecialLayer[] data){
        PopupMessageSQL.deleteAll(PopupMessageSQL.class, "message_type = ?" , Integer.toString(PopupMessageSQL.SPECIAL_LAYER_MESSAGE));
        List<PopupMessageSQL> popupMessageSQLList = new ArrayList<>(data.length);

        for (SpecialLayer d : data){
            PopupMessageSQL popupMessageSQL = new PopupMessageSQL(d);
            popupMessageSQLList.add(popupMessageSQL);
        }
        PopupMessageSQL.saveInTx(popupMessageSQLList);
    }

    /**
     * Returns raw PopupMessageSQL rows, not SpecialLayer models.
     */
    public static List<PopupMessageSQL> getSpecialLayersMessages(){
        return PopupMessageSQL.find(PopupMessageSQL.class, "message_type = ?" , Integer.toString(PopupMessageSQL.SPECIAL_LAYER_MESSAGE));
    }

    /**
     * Same pattern as replaceSpecialLayerMessages, limited to tutorial rows.
     */
    public static void replaceTutorialMessages(TutorialMessage[] data){
        PopupMessageSQL.deleteAll(PopupMessageSQL.class, "message_type = ?" , Integer.toString(PopupMessageSQL.TUTORIAL_MESSAGE));
        List<PopupMessageSQL> popupMessageSQLList = new ArrayList<>(data.length);

        for (TutorialMessage d : data){
            PopupMessageSQL popupMessageSQL = new PopupMessageSQL(d);
            popupMessageSQLList.add(popupMessageSQL);
        }
        PopupMessageSQL.saveInTx(popupMessageSQLList);
    }

    public static List<PopupMessageSQL> getTutorialMessages(){
        return PopupMessageSQL.find(PopupMessageSQL.class, "message_type = ?" , Integer.toString(PopupMessageSQL.TUTORIAL_MESSAGE));
    }

    public static void insertLike(String fileName, boolean like){
        // The flag is stored as 1 for a like and 0 otherwise.
        LikeSQL likeSQL = new LikeSQL(like ? 1 : 0, fileName);
        likeSQL.save();
    }

    public static List<LikeSQL> getLikes(){
        // Sorted by id, so the last entry holds the highest id, ready to pass to removeLikes.
        return LikeSQL.find(LikeSQL.class, null, null, null, "id", null);
    }

    public static void removeLikes(long lastId){
        // Deletes rows up to and including lastId; likes inserted after the read have higher ids
        // and are kept.
        LikeSQL.deleteAll(LikeSQL.class, "id <= ?", Long.toString(lastId));
    }
}
