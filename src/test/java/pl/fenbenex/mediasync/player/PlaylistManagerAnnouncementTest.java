/*
 * Checks where scheduled message layers fall among music tracks: every n tracks, after the only
 * track is disliked, and once a day on selected weekdays. Each test stores music and message
 * tracks and schedules message layers through PlayerHost. It then plays for a stretch and compares
 * played(), which turns the play history into letters.
 */
package pl.fenbenex.mediasync.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.fenbenex.mediasync.TestDevice;
import pl.fenbenex.mediasync.models.Media;
import pl.fenbenex.mediasync.models.MessageLayer;
import pl.fenbenex.mediasync.services.PlayerHost;

/** Message layers counted in tracks (SequentialPlaylist) and played once a day. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerAnnouncementTest {
    private final PlayerHost host = new PlayerHost();

    @Before
    public void validAccount() {
        TestDevice.validUntil(DateTime.now().plusDays(1));
    }

    /** The history as letters: m for music, A for message 101, B for message 102. */
    private static String played() {
        StringBuilder s = new StringBuilder();
        for (int id : PlayerHost.history()) {
            s.append(id == 101 ? 'A' : id == 102 ? 'B' : 'm');
        }
        return s.toString();
    }

    @Test
    public void messageEveryTwoTracksPlaysBetweenThem() throws Exception {
        PlayerHost.store(new Media[]{PlayerHost.track(1, 10, false), PlayerHost.track(2, 10, false)},
                new Media[]{PlayerHost.track(101, 2, true)}, 1, 2);
        MessageLayer everyTwo = PlayerHost.message(101);
        everyTwo.howOftenMedia = 2;
        PlayerHost.schedule(new ArrayList<>(), Arrays.asList(everyTwo));

        host.play();
        // Each message follows two music tracks, twice in the run, giving mmAmmA.
        host.run(Duration.ofSeconds(39));
        assertEquals("mmAmmA", played());
    }

    @Test
    public void playerStopsWhenTheMessageAfterTheOnlyTrackDislikedEnds() throws Exception {
        PlayerHost.store(new Media[]{PlayerHost.track(1, 10, false)},
                new Media[]{PlayerHost.track(101, 2, true)}, 1);
        MessageLayer everyTrack = PlayerHost.message(101);
        everyTrack.howOftenMedia = 1;
        PlayerHost.schedule(new ArrayList<>(), Arrays.asList(everyTrack));

        // Disliking the only track removes it; the message due after each track still plays once,
        // and then the player stops, so run returns null.
        host.play().dislike();
        assertNull(host.run(Duration.ofSeconds(5)));
        assertEquals("mA", played());
    }

    @Test
    public void onceADayMessagePlaysOnceAndOnlyOnItsDays() throws Exception {
        PlayerHost.store(new Media[]{PlayerHost.track(1, 200, false)},
                new Media[]{PlayerHost.track(101, 2, true), PlayerHost.track(102, 2, true)}, 1);
        // Today's weekday bit: Joda numbers Monday 1 to Sunday 7, so Monday is 1 << 0 = 1 and
        // Sunday is 1 << 6 = 64.
        int today = 1 << (DateTime.now().getDayOfWeek() - 1);
        MessageLayer todayOnly = PlayerHost.message(101);
        todayOnly.oncePlay = true;
        todayOnly.startStopDays = today;
        MessageLayer otherDays = PlayerHost.message(102);
        otherDays.oncePlay = true;
        // 127 has all seven day bits set; clearing today's bit leaves every other day.
        otherDays.startStopDays = 127 & ~today;
        // otherDays is listed first, so 101 being picked does not come from its place in the list.
        PlayerHost.schedule(Collections.emptyList(), Arrays.asList(otherDays, todayOnly));

        host.play();
        // During 190 s of the 200-second track, today's message plays once and does not repeat,
        // and 102 never plays.
        host.run(Duration.ofSeconds(190));
        assertEquals("mA", played());
    }
}
