/*
 * Checks the alarms that PeriodicTaskReceiver sets after an update. Play days and volume layers
 * are written straight into the database, AFTER_UPDATE is broadcast, and the alarm with the
 * expected trigger time is fired on the shadow AlarmManager. Firing it lets the test observe the
 * player through PlayerHost, or the music stream level through AudioManager. Fields are built once
 * per test instance, so inAnHour is fixed when the test object is created and every trigger time
 * is compared against it in exact milliseconds.
 */
package pl.fenbenex.mediasync.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import pl.fenbenex.mediasync.TestDevice;
import pl.fenbenex.mediasync.db.MediaDbAdapter;
import pl.fenbenex.mediasync.db.models.DevicePlayDaySQL;
import pl.fenbenex.mediasync.db.models.VolumeLayerSQL;
import pl.fenbenex.mediasync.models.Media;
import pl.fenbenex.mediasync.services.PlayerHost;

/** Scheduled play/stop and volume: AFTER_UPDATE sets the alarm, the alarm fires the receiver. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicTaskReceiverPlayTest {
    private final Context app = TestDevice.app();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * Computed once, because trigger times are matched to the exact millisecond.
     */
    private final DateTime inAnHour = DateTime.now().plusHours(1);

    /** Sends AFTER_UPDATE as UpdateService does; gives the alarm it set for the given time. */
    private ScheduledAlarm afterUpdate(DateTime at) {
        app.sendBroadcast(new Intent(PeriodicTaskReceiver.INTENT_AFTER_UPDATE));
        // Broadcasts are delivered on the main looper, so it is idled before the alarms are read.
        shadowOf(Looper.getMainLooper()).idle();
        ScheduledAlarm found = null;
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Matching is by exact millis; if several alarms share the time, the last one in the
            // list is returned.
            if (alarm.triggerAtTime == at.getMillis()) {
                found = alarm;
            }
        }
        assertNotNull(found);
        return found;
    }

    /** Every day plays from start to end (millis of the day). */
    private static void playDays(int start, int end) {
        DevicePlayDaySQL.deleteAll(DevicePlayDaySQL.class);
        // Weekdays 1 to 7, as Joda-Time numbers them, so every day of the week gets the same
        // window.
        for (int day = 1; day <= 7; day++) {
            DevicePlayDaySQL playDay = new DevicePlayDaySQL();
            playDay.dayOfWeek = day;
            playDay.startTime = start;
            playDay.endTime = end;
            playDay.save();
        }
    }

    /** The only volume layer: the level from the given time of its weekday on. */
    private static void volumeAt(DateTime at, int volume) {
        VolumeLayerSQL layer = new VolumeLayerSQL();
        layer.volume = volume;
        layer.dayOfWeek = at.getDayOfWeek();
        layer.startTime = at.getMillisOfDay();
        // The one-element list is expected to replace whatever layers were stored before.
        MediaDbAdapter.replaceVolumeLayers(Arrays.asList(layer));
    }

    @Test
    public void playDaysStartAndStopThePlayerAtTheirTimes() throws Exception {
        TestDevice.validUntil(DateTime.now().plusDays(1));
        // The test reads a non-null result from host.run as the player playing and null as
        // stopped.
        PlayerHost.store(new Media[]{PlayerHost.track(1, 600, false)}, new Media[0], 1);
        PlayerHost host = new PlayerHost();

        playDays(inAnHour.getMillisOfDay(), inAnHour.plusHours(1).getMillisOfDay());
        shadowOf(alarms).fireAlarm(afterUpdate(inAnHour));
        assertNotNull(host.run(Duration.ofSeconds(1)));

        DateTime inTwoHours = inAnHour.plusHours(1);
        // This window began at midnight and ends in two hours, so the next alarm is the stop at
        // its end.
        playDays(0, inTwoHours.getMillisOfDay());
        shadowOf(alarms).fireAlarm(afterUpdate(inTwoHours));
        assertNull(host.run(Duration.ofSeconds(1)));
    }

    /** A play day or volume layer starting at midnight once was missed (volume: endless recursion). */
    @Test
    public void playDaysAndVolumeLayersStartingAtMidnightStartTomorrowAtMidnight() {
        DateTime midnight = DateTime.now().plusDays(1).withTimeAtStartOfDay();
        // Play days start at millisecond 0 of every day, and the volume layer starts at tomorrow's
        // midnight.
        playDays(0, 1);
        volumeAt(midnight, 3);

        afterUpdate(midnight);
        // Counts alarms set exactly at tomorrow's midnight; the play alarm and the volume alarm
        // make two.
        int atMidnight = 0;
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            atMidnight += alarm.triggerAtTime == midnight.getMillis() ? 1 : 0;
        }
        assertEquals(2, atMidnight);
    }

    @Test
    public void volumeChangeSetsTheMusicStreamToTenthsOfItsMaximum() {
        volumeAt(inAnHour, 7);

        shadowOf(alarms).fireAlarm(afterUpdate(inAnHour));
        shadowOf(Looper.getMainLooper()).idle();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // With a maximum of 15, level 7 in tenths gives 15 × 7 / 10 = 10.5, and the expected 10 is
        // that value taken down to an integer.
        assertEquals(15, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void anUpdateThatLeavesNoEventsCancelsTheAlarmsSetBefore() {
        playDays(inAnHour.getMillisOfDay(), inAnHour.plusHours(1).getMillisOfDay());
        volumeAt(inAnHour, 7);
        afterUpdate(inAnHour);
        // One play alarm and one volume alarm are expected.
        List<ScheduledAlarm> playAndVolume = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, playAndVolume.size());

        DevicePlayDaySQL.deleteAll(DevicePlayDaySQL.class);
        VolumeLayerSQL.deleteAll(VolumeLayerSQL.class);
        // A device makes a new instance of a manifest receiver for each broadcast.
        new PeriodicTaskReceiver().onReceive(app, new Intent(PeriodicTaskReceiver.INTENT_AFTER_UPDATE));
        // The alarms from the first pass must be cancelled even though this receiver instance kept
        // no fields from that pass.
        for (ScheduledAlarm alarm : playAndVolume) {
            assertTrue(shadowOf(alarm.operation).isCanceled());
        }
    }
}
