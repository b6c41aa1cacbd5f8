/*
 * Checks that an update applies the server's time zone, sets the system clock from the server's
 * date, and reboots on a forced restart or after too long offline at night. Root commands are read
 * from the file named by the SU_LOG environment variable. setUp records that file's size, so
 * rootCommands() returns only the lines appended during the test. tearDown restores Joda's system
 * clock and default zone, because the tests change both.
 */
package pl.fenbenex.mediasync.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.fenbenex.mediasync.TestDevice;
import pl.fenbenex.mediasync.db.models.MediaLayerSQL;
import standin.Catalog;
import standin.StandInServer;

/** The server's time zone and date, and the root commands (su stand-in, $SU_LOG) that set the clock and reboot. */
@RunWith(RobolectricTestRunner.class)
public class ServerTimeTest {
    /**
     * SU_LOG must be set: getenv gives null otherwise, and Paths.get throws, which fails class
     * loading.
     */
    private static final Path SU_LOG = Paths.get(System.getenv("SU_LOG"));
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private ObjectNode settings;
    private DateTimeZone zone;
    private long suLogStart;

    @Before
    public void setUp() throws Exception {
        // The update changes the default zone, so it is saved here for tearDown.
        zone = DateTimeZone.getDefault();
        // A missing log counts as size 0, so every later line belongs to this test.
        suLogStart = Files.exists(SU_LOG) ? Files.size(SU_LOG) : 0;
        server = TestDevice.startServer(tmp.getRoot().toPath());
        settings = server.catalog.accounts.get(0).deviceSettings;
        TestDevice.storeAccount(TestDevice.LOGIN, TestDevice.PASSWORD, TestDevice.PIN);
        TestDevice.validUntil(DateTime.now().plusDays(30));
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
        DateTimeZone.setDefault(zone);
        TestDevice.stopServer(server);
    }

    /** Root commands run since the test began. */
    private List<String> rootCommands() throws IOException {
        byte[] log = Files.exists(SU_LOG) ? Files.readAllBytes(SU_LOG) : new byte[0];
        // Only the bytes after suLogStart are decoded; for example, 120 bytes at the start and 150
        // now give the last 30 bytes.
        String added = new String(log, (int) suLogStart, log.length - (int) suLogStart, StandardCharsets.UTF_8);
        // Empty text gives an empty list rather than [""].
        return added.isEmpty() ? List.of() : List.of(added.split("\n"));
    }

    @Test
    public void updateAppliesServerTimeZoneAndSetsClockFromServerDate() throws Exception {
        settings.put("timeZone", "America/New_York");
        // A layer in 2030 starting at 08:00 is read back to check how its dates convert into the
        // device's zone.
        server.catalog.schedule.set("mediaLayer", Catalog.MAPPER.readTree("[{\"fileId\":[1],\"startDate\":\"2030-01-01T08:00:00\","
                + "\"endDate\":\"2030-02-01T08:00:00\",\"startTime\":\"08:00:00\",\"endTime\":\"20:00:00\"}]"));
        // The server reports this fixed moment, given in Warsaw time.
        server.fixedNow = new DateTime(2024, 3, 10, 12, 34, 56, StandInServer.WARSAW);
        // A fresh UpdateService, built before the update, reports the zone the device started
        // with; the date command is written in that zone.
        DateTimeZone started = Robolectric.buildIntentService(UpdateService.class).create().get()
                .deviceTimeZone.getOriginalTimeZone();

        Updates.run();

        DateTimeZone newYork = DateTimeZone.forID("America/New_York");
        assertEquals(newYork, DateTimeZone.getDefault());
        assertEquals("America/New_York", TestDevice.prefs().getString("device_time_zone", ""));
        // layer dates keep their wall-clock time in the device's zone
        assertEquals(new DateTime(2030, 1, 1, 8, 0, newYork).getMillis(),
                MediaLayerSQL.listAll(MediaLayerSQL.class).get(0).startDate);
        // the system clock runs in the zone the device started with
        assertEquals(List.of("-c date -s " + server.fixedNow.withZone(started).toString("yyyyMMdd.HHmmss")), rootCommands());
    }

    @Test
    public void forcedRestartReboots() throws Exception {
        settings.put("forceRestart", true);
        Updates.run();
        // Index 1, because the update's first root command is the clock set, as the first test
        // shows.
        assertEquals("-c reboot", rootCommands().get(1));
    }

    @Test
    public void offlinePastRestartHoursRebootsAtNightOnly() throws Exception {
        settings.put("restartHours", 2);
        // A first online update stores restartHours of 2.
        Updates.run();
        SharedPreferences prefs = TestDevice.prefs();
        // A last connection three hours ago exceeds the two-hour limit.
        long lastConnection = System.currentTimeMillis() - 3 * 3600000L;
        prefs.edit().putLong(UpdateService.DEVICE_LAST_CONNECTION, lastConnection).commit();
        // With true the port argument is ignored, and the proxy points at a closed port, so later
        // updates run offline.
        Updates.serverDown(true, 0);

        DateTimeUtils.setCurrentMillisFixed(LocalDate.now().toDateTime(new LocalTime(12, 0)).getMillis());
        Updates.run();
        // The single command is the clock set from the online run; offline at noon adds no reboot.
        assertEquals(1, rootCommands().size());

        DateTimeUtils.setCurrentMillisFixed(LocalDate.now().toDateTime(new LocalTime(23, 30)).getMillis());
        Updates.run();
        // At 23:30 the offline update appends a reboot.
        assertEquals("-c reboot", rootCommands().get(1));
        // The reboot also moves DEVICE_LAST_CONNECTION forward past the stored value.
        assertTrue(prefs.getLong(UpdateService.DEVICE_LAST_CONNECTION, 0) > lastConnection);
    }
}
