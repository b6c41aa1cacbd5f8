package pl.fenbenex.mediasync.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import pl.fenbenex.mediasync.TestDevice;
import pl.fenbenex.mediasync.db.MediaDbAdapter;
import pl.fenbenex.mediasync.models.History;
import pl.fenbenex.mediasync.models.Schedule;
import pl.fenbenex.mediasync.services.MediaFileManager;
import pl.fenbenex.mediasync.services.UpdateService;
import pl.fenbenex.mediasync.services.Updates;
import standin.Catalog;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PeriodicUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private android.app.Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = (android.app.Application) TestDevice.app();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        server = TestDevice.startServer(tmp.getRoot().toPath());
        TestDevice.storeAccount(TestDevice.LOGIN, TestDevice.PASSWORD, TestDevice.PIN);
        TestDevice.validUntil(DateTime.now().plusDays(30));
        Catalog c = server.catalog;
        // Playlist 2 is the default, and its Days value of 127 with two volume entries is expected
        // to store 2 × 7 = 14 volume layers.
        c.schedule = (ObjectNode) Catalog.MAPPER.readTree("{\"defaultPlaylist\":2,"
                + "\"editDefaultPlaylistDate\":\"2024-01-01T08:00:00\","
                + "\"mediaLayer\":[{\"fileId\":[1,2],\"startTime\":\"08:00:00\",\"endTime\":\"20:00:00\",\"howOftenMedia\":2}],"
                + "\"messageLayer\":[{\"fileId\":101,\"startTime\":\"08:00:00\",\"endTime\":\"20:00:00\",\"howOftenMedia\":3}],"
                + "\"volumeLayer\":[{\"Days\":127,\"Volume\":[{\"StartTime\":\"00:00:01\",\"VolumeLevel\":3},"
                + "{\"StartTime\":\"23:59:59\",\"VolumeLevel\":7}]}]}");
        c.specialLayers.add((ObjectNode) Catalog.MAPPER.readTree("{\"id\":7,\"name\":\"Summer sale\",\"IsActive\":true}"));
        c.tutorialMessages.add((ObjectNode) Catalog.MAPPER.readTree("{\"id\":3,\"title\":\"Hello\",\"message\":\"Tap like\"}"));
        Catalog.Account a = c.accounts.get(0);
        a.favorites.add(1);
        // Read back as minutes: the update alarm interval becomes 10 × 60000 ms.
        a.deviceSettings.put("frequencyUpdate", 10);
        a.deviceSettings.put("haveStartStop", true);
        a.deviceSettings.set("DeviceDaysPlay", Catalog.MAPPER.readTree("[{\"Day\":{\"Id\":1},\"StartTime\":\"00:00:01\",\"EndTime\":\"23:59:59\"}]"));
    }

    @After
    public void tearDown() {
        TestDevice.stopServer(server);
    }

    /** The host fires the update alarm; the receiver starts UpdateService; returns its intent. */
    private Intent fireUpdateAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The update alarm must be an elapsed-realtime wakeup alarm.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Other services started along the way are skipped; only UpdateService's intent is
        // returned, and the loop fails if none was started.
        while ((started = shadowOf(app).getNextStartedService()) != null)
            if (started.getComponent().getClassName().equals(UpdateService.class.getName()))
                return started;
        throw new AssertionError("the alarm started no update");
    }

    @Test
    public void alarmRunsUpdateThatStoresAllAndSchedulesPlayAndVolume() {
        // Starting BackgroundService sets the first update alarm at five minutes, which holds
        // until the server sends a frequency.
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        assertEquals(5 * 60000, alarms.peekNextScheduledAlarm().getIntervalMs());

        // Running the intent that the alarm started covers the whole path from alarm through
        // receiver to update.
        Updates.run(fireUpdateAlarm());

        assertEquals(3, MediaDbAdapter.getMedia().length);
        assertEquals(1, MediaDbAdapter.getMessage().length);
        assertEquals(List.of(1), MediaDbAdapter.getFavourites());
        assertEquals(2, MediaDbAdapter.getDevicePlaylists().size());
        assertEquals(List.of(2, 3), MediaDbAdapter.getPlaylistFileIds(2));
        assertEquals(1, MediaDbAdapter.getSchedule(app).mediaLayer.size());
        assertEquals(1, MediaDbAdapter.getSchedule(app).messageLayer.size());
        assertEquals(2, MediaDbAdapter.getSchedule(app).defaultPlaylist);
        assertEquals(2 * 7, MediaDbAdapter.getVolumeLayers().size());
        assertEquals("Summer sale", MediaDbAdapter.getSpecialLayersMessages().get(0).messageContent);
        assertEquals("Tap like", MediaDbAdapter.getTutorialMessages().get(0).getTutorialMessage().message);
        assertEquals(2, MediaDbAdapter.getMusicClimates().size());
        SharedPreferences prefs = TestDevice.prefs();
        assertEquals(10, prefs.getInt(UpdateService.UPDATE_FREQUENCY, 0));
        assertEquals("Europe/Warsaw", prefs.getString("device_time_zone", ""));
        for (String name : List.of("morning-breeze.mp3", "city-walk.mp3", "night-lights.mp3", "welcome-message.mp3"))
            assertNotNull(name, MediaFileManager.getFile(app, name));
        // The wake lock taken for the update must be released once the update finishes.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // the new frequency re-set the update alarm; AFTER_UPDATE set the play/stop and volume alarms
        List<String> actions = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            actions.add(intent.getAction());
            // Only the update alarm is checked for its interval, which must now carry the
            // ten-minute frequency.
            if (intent.getAction().endsWith("PERIODIC_UPDATE"))
                assertEquals(10 * 60000, alarm.getIntervalMs());
        }
        assertTrue(actions.toString(), actions.containsAll(List.of("pl.fenbenex.mediasync.PERIODIC_UPDATE",
                "pl.fenbenex.mediasync.PERIODIC_PLAY", "pl.fenbenex.mediasync.PERIODIC_VOLUME")));
    }

    /** The update pass replaces the stored schedule only when checkSchedule sees a change. */
    @Test
    public void scheduleCheckSeesAChangeOfOnlyRandomPlayOncePlayOrPlayDays() {
        // After one pass the stored schedule is compared with itself, so checkSchedule returns
        // true when nothing changed.
        Updates.run();
        Schedule schedule = MediaDbAdapter.getSchedule(app);
        assertTrue(MediaDbAdapter.checkSchedule(schedule, app));

        // Each field is flipped alone and reset before the next one, so each false result comes
        // from that field only.
        schedule.mediaLayer.get(0).randomPlay = true;
        assertFalse(MediaDbAdapter.checkSchedule(schedule, app));
        schedule.mediaLayer.get(0).randomPlay = false;
        schedule.messageLayer.get(0).oncePlay = true;
        assertFalse(MediaDbAdapter.checkSchedule(schedule, app));
        schedule.messageLayer.get(0).oncePlay = false;
        schedule.messageLayer.get(0).startStopDays = 127;
        assertFalse(MediaDbAdapter.checkSchedule(schedule, app));
    }

    /**
     * Kept in a field so the listener stays strongly reachable, because SharedPreferences holds
     * its listeners weakly.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener corrupter;

    /**
     * Gives the file names of update calls that asked for a file, in request order; the other
     * update calls carry no filename.
     */
    private List<String> downloads() {
        List<String> names = new ArrayList<>();
        for (StandInServer.Call call : server.received("update"))
            if (call.param("filename") != null)
                names.add(call.param("filename"));
        return names;
    }

    /** night-lights.mp3 changes on the server once the update has listed it with its MD5. */
    private void corruptNightLightsOnceListed() {
        corrupter = (prefs, key) -> {
            if (UpdateService.MEDIA_HASH.equals(key)) {
                try {
                    // 400 zero bytes replace the file after its MD5 was listed, so the downloaded
                    // content fails the check.
                    Files.write(server.catalog.file("night-lights.mp3"), new byte[400]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        TestDevice.prefs().registerOnSharedPreferenceChangeListener(corrupter);
    }

    @Test
    public void downloadsDefaultPlaylistFirstDropsBadMd5AndRemovesUnlistedFiles() throws Exception {
        // The server does not list this file, so the update must delete it.
        File stray = new File(app.getFilesDir(), "old-song.mp3");
        Files.write(stray.toPath(), new byte[]{1, 2, 3});
        corruptNightLightsOnceListed();

        Updates.run();

        // playlist 2's files first; the file that failed its MD5 check is tried once more
        assertEquals(List.of("city-walk.mp3", "night-lights.mp3", "morning-breeze.mp3", "night-lights.mp3",
                "welcome-message.mp3"), downloads());
        // After failing its check a second time, night-lights.mp3 is not kept.
        assertNull(MediaFileManager.getFile(app, "night-lights.mp3"));
        assertNotNull(MediaFileManager.getFile(app, "city-walk.mp3"));
        assertFalse(stray.exists());
        // The first stats post reports 2, which leaves out the file that failed its check.
        assertEquals("2", server.received("FileStats").get(0).param("filesDownloaded"));
    }

    @Test
    public void filesThatFailTheirMd5CheckAreNotCountedInTheStats() throws Exception {
        // two more songs: counting the failed file twice would reach 5 and post stats on the way
        for (int id = 4; id <= 5; id++) {
            Catalog.MediaFile song = new Catalog.MediaFile();
            song.fileId = id;
            song.fileName = "song " + id + ".mp3";
            Files.write(server.catalog.filesDir.resolve(song.fileName), new byte[300]);
            server.catalog.media.add(song);
        }
        corruptNightLightsOnceListed();

        Updates.run();

        assertNotNull(MediaFileManager.getFile(app, "song 4.mp3"));
        List<String> posted = new ArrayList<>();
        for (StandInServer.Call call : server.received("FileStats"))
            posted.add(call.param("filesDownloaded"));
        // Exactly one stats post, reporting 4, is expected.
        assertEquals(List.of("4"), posted);
    }

    @Test
    public void aStorageDirectoryThatCannotBeListedDoesNotStopLaterUpdates() throws Exception {
        // root lists any directory; a plain file in the files directory's place gives a null listing
        File files = app.getFilesDir();
        File aside = new File(files.getParentFile(), "files-aside");
        // The directory is moved aside and an empty plain file takes its name for the first update
        // only.
        assertTrue(files.renameTo(aside) && files.createNewFile());
        Updates.run();
        // The directory is put back, and the second update must still download normally.
        assertTrue(files.delete() && aside.renameTo(files));

        Updates.run();

        assertNotNull(MediaFileManager.getFile(app, "city-walk.mp3"));
    }

    @Test
    public void secondUpdateWithSameHashKeepsMediaAndPostsUnsentHistory() throws Exception {
        // The first pass stores media and the hash; a played entry is then recorded as not yet
        // sent.
        Updates.run();
        History played = new History();
        played.fileId = 2;
        played.date = DateTime.now().getMillis();
        MediaDbAdapter.insertHistory(played, app);
        // Cleared so that only the second pass's calls are inspected.
        server.clearReceived();

        Updates.run();

        // The second update sends back the stored hash, and the server then lists nothing new to
        // download.
        assertEquals(String.valueOf(TestDevice.prefs().getLong(UpdateService.MEDIA_HASH, 0)),
                server.received("update").get(0).param("hashCode"));
        assertEquals(List.of(), downloads());
        assertEquals(3, MediaDbAdapter.getMedia().length);
        assertNotNull(MediaFileManager.getFile(app, "morning-breeze.mp3"));
        assertEquals(2, server.received("history").get(0).json().get(0).get("fileId").asInt());
        // Once posted, the history entry no longer counts as unsent.
        assertTrue(MediaDbAdapter.getNotSentHistroySQL().isEmpty());
    }
}
