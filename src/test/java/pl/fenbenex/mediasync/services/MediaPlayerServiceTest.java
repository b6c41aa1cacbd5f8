/*
 * Tests, through a PlayerHost, how MediaPlayerService refuses to play and how it builds its
 * playlist from favourites, schedule layers, history and filters. Each test stores rows in the
 * database and preferences, then starts the player with host.play(), which delivers the start
 * intent and advances the main looper by one second. It then reads the played file ids back from
 * the history table in start order. A track of N seconds is a file of N*16000 bytes that plays for
 * N seconds, and a track of 0 seconds has no file.
 */
package pl.fenbenex.mediasync.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.fenbenex.mediasync.R;
import pl.fenbenex.mediasync.TestDevice;
import pl.fenbenex.mediasync.db.MediaDbAdapter;
import pl.fenbenex.mediasync.models.History;
import pl.fenbenex.mediasync.models.Media;
import pl.fenbenex.mediasync.models.MediaLayer;

/** Rules of MediaPlayerService and PlaylistManager: refusals, building the playlist, filters. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
    /**
     * One host per test keeps the live service controller between deliveries, so play, run and
     * deliver must all go through this instance.
     */
    private final PlayerHost host = new PlayerHost();

    @Before
    public void validAccount() {
        // The account is valid for a day, so the validity check passes unless a test moves this
        // date into the past.
        TestDevice.validUntil(DateTime.now().plusDays(1));
    }

    private String refusal() {
        // A refused start leaves no running player after the second, so play() gives null; the
        // reason is read from the latest toast.
        assertNull(host.play());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void refusalsShowTheirMessageAndStopThePlayer() throws Exception {
        // Nothing has been stored yet, so the playlist is empty.
        assertEquals(TestDevice.app().getString(R.string.media_service_empty_playlist), refusal());

        // Track 1 has 0 seconds and so no file; as the only favourite it makes a playlist with
        // nothing playable.
        MediaDbAdapter.replaceMedia(new Media[]{PlayerHost.track(1, 0, false)});
        MediaDbAdapter.addToFavourites(1);
        assertEquals(TestDevice.app().getString(R.string.media_service_no_files), refusal());

        // Called only to write f1.mp3 of 10 seconds, which gives the stored track a file.
        PlayerHost.track(1, 10, false);
        TestDevice.validUntil(DateTime.now().minusMinutes(1));
        assertEquals(TestDevice.app().getString(R.string.media_service_invalid_acc), refusal());

        TestDevice.validUntil(DateTime.now().plusDays(1));
        // A last_date an hour ahead of now makes the clock look turned back.
        TestDevice.prefs().edit().putLong("last_date", DateTime.now().plusHours(1).getMillis()).commit();
        assertEquals(TestDevice.app().getString(R.string.time_backwards_error), refusal());
    }

    @Test
    public void playerStopsWhenTheRebuiltPlaylistHasNoLocalFile() throws Exception {
        PlayerHost.store(new Media[]{PlayerHost.track(1, 10, false)}, new Media[0], 1);
        MediaPlayerService.startMediaPlayer(TestDevice.app());
        // deliver() runs the start without advancing time, so the player is running with f1.
        host.deliver();
        TestDevice.app().deleteFile("f1.mp3");
        // With the file gone, the player finds nothing to play within the next second and stops
        // itself, so run gives null.
        assertNull(host.run(Duration.ofSeconds(1)));
    }

    /**
     * The layer covers every time of day between from and to, so only its dates decide whether it
     * is valid now.
     */
    private static MediaLayer layer(int fileId, DateTime from, DateTime to) {
        MediaLayer layer = new MediaLayer();
        layer.fileId = Arrays.asList(fileId);
        layer.howOftenMedia = 1;
        layer.startDate = from;
        layer.endDate = to;
        layer.startTime = LocalTime.MIDNIGHT;
        layer.endTime = new LocalTime(23, 59, 59, 999);
        return layer;
    }

    @Test
    public void favouritesWithoutMissingFilesMergedWithLayersValidNowRecentlyPlayedLast() throws Exception {
        Media[] music = new Media[5];
        for (int i = 0; i < 5; i++) {
            // Tracks 1 to 5 last 10 seconds each, except track 3, which has no file.
            music[i] = PlayerHost.track(i + 1, i == 2 ? 0 : 10, false);
        }
        MediaDbAdapter.replaceMedia(music);
        // Track 3 is a favourite but is dropped for its missing file.
        MediaDbAdapter.setAsFavourites(new int[]{1, 2, 3});
        DateTime now = DateTime.now();
        // Layer 4 spans now, but layer 5 ended yesterday, so only file 4 joins.
        PlayerHost.schedule(Arrays.asList(layer(4, now.minusDays(1), now.plusDays(1)),
                layer(5, now.minusDays(2), now.minusDays(1))), Arrays.asList());
        History played = new History();
        played.fileId = 1;
        // This row marks file 1 as recently played, and it is also the first entry of history().
        MediaDbAdapter.insertHistory(played, TestDevice.app());

        MediaPlayerService player = host.play();
        for (int i = 0; i < 3; i++) {
            player.nextTrack();
        }
        // After the inserted 1, the player starts 2, then 4, then 1 (moved last as recently
        // played), and the third skip starts 4 again.
        assertEquals(Arrays.asList(1, 2, 4, 1, 4), PlayerHost.history());
    }

    @Test
    public void climateAndTypeFiltersApplyUnlessThePlaylistBlocksFiltration() throws Exception {
        Media[] music = new Media[3];
        for (int i = 0; i < 3; i++) {
            music[i] = PlayerHost.track(i + 1, 10, false);
            music[i].musicType = i == 0 ? 1 : 2;
            // Track 1 is type 1 and climate 1, track 2 is type 2 and climate 1, and track 3 is
            // type 2 and climate 2.
            music[i].musicClimate = i == 2 ? 2 : 1;
        }
        PlayerHost.store(music, new Media[0], 1, 2, 3);
        TestDevice.prefs().edit().putBoolean(MediaPlayerService.PREF_FILTER, true)
                .putBoolean(MediaPlayerService.PREF_FILTER_TYPE, true)
                .putString(MediaPlayerService.PREF_FILTER_TYPE_LIST, "2")
                .putBoolean(MediaPlayerService.PREF_FILTER_CLIMATE, true)
                .putStringSet(MediaPlayerService.PREF_FILTER_CLIMATE_MULTI_LIST, new HashSet<>(Arrays.asList("1")))
                .commit();
        // Type "2" and climate {"1"} leave only track 2, so all three starts are track 2.
        assertEquals(Arrays.asList(2, 2, 2), threeTracks());

        // The same files with blockFiltration set ignore both filters; the order is not fixed, so
        // the result is compared as a set.
        PlayerHost.playlist(true, 1, 2, 3);
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3)), new HashSet<>(threeTracks()));
    }

    /** Starts the player, skips twice, stops it, and gives the three tracks played. */
    private List<Integer> threeTracks() {
        MediaPlayerService player = host.play();
        player.nextTrack();
        player.nextTrack();
        MediaPlayerService.stopMediaPlayer(TestDevice.app());
        // run(ZERO) delivers the stop without advancing time; null shows the service stopped
        // itself.
        assertNull(host.run(Duration.ZERO));
        List<Integer> history = PlayerHost.history();
        // Rows from earlier calls stay in the table, so only the last three are the start and its
        // two skips.
        return history.subList(history.size() - 3, history.size());
    }
}
