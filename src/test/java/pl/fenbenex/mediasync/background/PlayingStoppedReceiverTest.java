/*
 * Checks how the player handles a refused start. With no media stored, play returns null and sets
 * no alarm. With a stored track built with 0 it also returns null, but schedules a retry about
 * three minutes later. Building the track again with 10 and firing that alarm starts playback and
 * records the track in history.
 */
package pl.fenbenex.mediasync.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import java.time.Duration;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import pl.fenbenex.mediasync.TestDevice;
import pl.fenbenex.mediasync.models.Media;
import pl.fenbenex.mediasync.services.PlayerHost;

@RunWith(RobolectricTestRunner.class)
public class PlayingStoppedReceiverTest {
    @Test
    public void noFilesRetriesThreeMinutesLaterOtherRefusalsDoNot() throws Exception {
        TestDevice.validUntil(DateTime.now().plusDays(1));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) TestDevice.app().getSystemService(Context.ALARM_SERVICE));
        PlayerHost host = new PlayerHost();
        assertNull(host.play());
        assertNull(alarms.peekNextScheduledAlarm());

        PlayerHost.store(new Media[]{PlayerHost.track(1, 0, false)}, new Media[0], 1);
        assertNull(host.play());
        ScheduledAlarm retry = alarms.peekNextScheduledAlarm();
        // Within five seconds of now plus three minutes, which allows for time spent during the
        // test.
        assertTrue(Math.abs(retry.triggerAtTime - DateTime.now().plusMinutes(3).getMillis()) < 5000);

        PlayerHost.track(1, 10, false);
        alarms.fireAlarm(retry);
        assertNotNull(host.run(Duration.ofSeconds(1)));
        assertEquals(Arrays.asList(1), PlayerHost.history());
    }
}
