/*
 * Tests crossfades, skipping of missing files, and message timing in MediaPlayerService, driven in
 * steps through PlayerHost. Each test stores tracks, starts playback with host.play, advances with
 * host.run, and reads PlayerHost.history, the file ids in the order they started. It also reads
 * the player's progress and volume. The message tests share playWithAMessageEveryMinute, which
 * schedules message 101 every minute over a single music track.
 */
package pl.fenbenex.mediasync.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.fenbenex.mediasync.TestDevice;
import pl.fenbenex.mediasync.models.Media;
import pl.fenbenex.mediasync.models.MessageLayer;
import pl.fenbenex.mediasync.services.MediaPlayerService;
import pl.fenbenex.mediasync.services.PlayerHost;

@RunWith(RobolectricTestRunner.class)
public class FadingMediaPlayerTest {
    private final PlayerHost host = new PlayerHost();

    @Before
    public void validAccount() {
        TestDevice.validUntil(DateTime.now().plusDays(1));
    }

    @Test
    public void nextTrackStartsUnderTheEndingOne() throws Exception {
        PlayerHost.store(new Media[]{PlayerHost.track(1, 10, false), PlayerHost.track(2, 10, false)},
                new Media[0], 1, 2);
        MediaPlayerService player = host.play();
        // With 10-second tracks, the next one starts before the first ends: at 8 s the second is
        // already in the history, its progress is under a second and its volume is still fading
        // in.
        host.run(Duration.ofSeconds(8));

        int first = PlayerHost.history().get(0);
        assertEquals(2, PlayerHost.history().size());
        MediaPlayerService.Progress next = player.getProgress();
        assertTrue(next.media.fileId != first && next.progress < 1000);
        assertTrue(PlayerHost.volume(player) < 1);
    }

    @Test
    public void aTrackWhoseFileVanishedIsSkipped() throws Exception {
        PlayerHost.store(new Media[]{PlayerHost.track(1, 10, false), PlayerHost.track(2, 10, false)},
                new Media[0], 1, 2);
        MediaPlayerService player = host.play();
        int first = PlayerHost.history().get(0);
        // 3 - first picks the other track: if track 1 started, f2.mp3 is deleted.
        TestDevice.app().deleteFile("f" + (3 - first) + ".mp3");

        // The next track's file is gone, so it is skipped and the first track plays again.
        player.nextTrack();
        host.run(Duration.ofSeconds(1));
        assertEquals(first, player.getProgress().media.fileId);
    }

    /** Plays track 1 of the given seconds alone, with message 101 (2 s) due every minute. */
    private MediaPlayerService playWithAMessageEveryMinute(int seconds) throws Exception {
        PlayerHost.store(new Media[]{PlayerHost.track(1, seconds, false)}, new Media[]{PlayerHost.track(101, 2, true)}, 1);
        MessageLayer everyMinute = PlayerHost.message(101);
        everyMinute.howOftenMinutes = 1;
        PlayerHost.schedule(new ArrayList<>(), Arrays.asList(everyMinute));
        return host.play();
    }

    @Test
    public void messageDueDuringACrossfadePlaysOnceTheOldTrackEnds() throws Exception {
        MediaPlayerService player = playWithAMessageEveryMinute(65);
        // Runs until the 65-second track starts again, which begins the crossfade into its second
        // play.
        while (PlayerHost.history().size() < 2) {
            host.run(Duration.ofMillis(250));
        }
        // The new track is moved on while the old one fades out, so the minute comes in the fade.
        player.seekTo(30000);

        // Five seconds let the old playback end; the message plays only after that, giving 1, 1,
        // 101.
        host.run(Duration.ofSeconds(5));
        assertEquals(Arrays.asList(1, 1, 101), PlayerHost.history());
    }

    @Test
    public void nextWhileTheMusicFadesDownForAMessagePlaysTheNextTrack() throws Exception {
        MediaPlayerService player = playWithAMessageEveryMinute(90);
        host.run(Duration.ofSeconds(60));
        // Waits for the fade-down before the due message; full volume means it has not begun.
        while (PlayerHost.volume(player) == 1) {
            host.run(Duration.ofMillis(250));
        }

        // Next during the fade-down starts the track again, and within the following second no
        // message is played.
        player.nextTrack();
        host.run(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(1, 1), PlayerHost.history());
    }
}
