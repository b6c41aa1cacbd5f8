/*
 * Drives MainActivity's player controls end to end. Button clicks start and control a
 * MediaPlayerService hosted by PlayerHost, and the tests read back the screen's texts, icons,
 * enabled states and the service's state. Before each test the account is made valid for a day and
 * two 60-second music tracks are stored. click presses a button and then advances the hosted
 * player one second through host.run, which is how the tests move the player forward. Likes reach
 * the StandInServer on another thread, so they are polled with real sleeps.
 */
package pl.fenbenex.mediasync.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import pl.fenbenex.mediasync.R;
import pl.fenbenex.mediasync.TestDevice;
import pl.fenbenex.mediasync.activities.MainActivity;
import pl.fenbenex.mediasync.db.MediaDbAdapter;
import pl.fenbenex.mediasync.models.Media;
import pl.fenbenex.mediasync.models.MessageLayer;
import pl.fenbenex.mediasync.services.MediaPlayerService;
import pl.fenbenex.mediasync.services.PlayerHost;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainFragmentPlayerTest.MutedStreamReadsZero.class)
public class MainFragmentPlayerTest {
    /** Android's convention (AudioService) that Robolectric's shadow lacks: a muted stream reads 0. The
     *  device's music volume is set per test, as Robolectric starts it at 0 (which the app reads as muted). */
    @Implements(AudioManager.class)
    public static class MutedStreamReadsZero extends ShadowAudioManager {
        @Implementation
        @Override
        protected int getStreamVolume(int stream) {
            // A muted stream reports 0, which is what the app's mute check reads; an unmuted
            // stream keeps the volume the shadow stores.
            return isStreamMute(stream) ? 0 : super.getStreamVolume(stream);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * One host per test instance; click and until both advance the player through it.
     */
    private final PlayerHost host = new PlayerHost();
    private ActivityController<MainActivity> shown;
    private Activity screen;

    @Before
    public void playableShop() throws Exception {
        TestDevice.validUntil(DateTime.now().plusDays(1));
        PlayerHost.store(new Media[]{PlayerHost.track(1, 60, false), PlayerHost.track(2, 60, false)},
                new Media[0], 1, 2);
        // setup() takes the activity to the resumed state; the controller is kept so a test can
        // pause and resume it.
        shown = Robolectric.buildActivity(MainActivity.class).setup();
        screen = shown.get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // Icons are compared by the drawable resource id Robolectric records, not by their pixels.
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private MediaPlayerService click(int id) {
        screen.findViewById(id).performClick();
        // The extra second lets the service's broadcasts reach the screen before assertions. The
        // result is null once the click has stopped the player, as the second play click shows.
        return host.run(Duration.ofSeconds(1));
    }

    @Test
    public void playShowsTheTrackWithFadeInAndStopReturnsToStoppedState() throws Exception {
        MediaPlayerService player = click(R.id.button_play);

        // The first track is read from the history because the test does not fix which of the two
        // starts first.
        int first = PlayerHost.history().get(0);
        assertEquals("Artist " + first, text(R.id.artist_text));
        assertEquals("Title " + first, text(R.id.title_text));
        assertEquals("Genre " + first, text(R.id.playlist_name_text));
        // 60 seconds is shown as 1:00.
        assertEquals("1:00", text(R.id.max_progress_text));
        assertEquals(R.mipmap.ic_pause_button, icon(R.id.button_play));
        // Volume read one second after play is still rising in the fade-in; two seconds later it
        // is full.
        float fading = PlayerHost.volume(player);
        host.run(Duration.ofSeconds(2));
        assertTrue(fading > 0 && fading < 1 && PlayerHost.volume(player) == 1);
        assertEquals("0:02", text(R.id.progress_text));

        // A second click on the same button stops playback: the texts clear, the icon returns to
        // play and next is disabled.
        assertNull(click(R.id.button_play));
        assertEquals("", text(R.id.title_text));
        assertEquals(R.mipmap.ic_play_button, icon(R.id.button_play));
        assertFalse(screen.findViewById(R.id.button_next).isEnabled());
    }

    @Test
    public void theScreenListensForThePlayerOnlyWhileInFront() {
        // While paused the screen has no receiver registered, so sendBroadcast finds no receiver
        // and returns false.
        shown.pause();
        Intent started = new Intent(MediaPlayerService.STARTED_BROADCAST);
        assertFalse(LocalBroadcastManager.getInstance(screen).sendBroadcast(started));
        // After resuming, the screen receives player broadcasts again and shows the title of the
        // started track.
        shown.resume();
        click(R.id.button_play);
        assertEquals("Title " + PlayerHost.history().get(0), text(R.id.title_text));
    }

    @Test
    public void nextSkipsSeekStaysSixSecondsBeforeTheEndMuteTogglesWithItsIcon() {
        MediaPlayerService player = click(R.id.button_play);
        click(R.id.button_next);
        assertEquals("Title " + PlayerHost.history().get(1), text(R.id.title_text));
        // Next moves to a different track, so the two history entries differ.
        assertNotEquals(PlayerHost.history().get(0), PlayerHost.history().get(1));

        MainFragment fragment = (MainFragment) screen.getFragmentManager().findFragmentById(R.id.main_fragment);
        SeekBar bar = screen.findViewById(R.id.seek_bar);
        // Seeking is capped at 54000 ms, six seconds before the 60-second end: 30000 is kept as
        // is, and 59000 becomes 54000.
        for (int to : new int[]{30000, 59000}) {
            // Start and stop tracking wrap setProgress the way a real drag does, and the player's
            // position is checked after tracking stops.
            fragment.onStartTrackingTouch(bar);
            bar.setProgress(to);
            fragment.onStopTrackingTouch(bar);
            assertEquals(Math.min(to, 54000), player.getProgress().progress);
        }

        ((AudioManager) player.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        click(R.id.button_mute);
        assertTrue(player.isMuted());
        // While muted the button shows the unmute icon; the second click restores the mute icon.
        assertEquals(R.mipmap.ic_unmute, icon(R.id.button_mute));
        click(R.id.button_mute);
        assertFalse(player.isMuted());
        assertEquals(R.mipmap.ic_mute, icon(R.id.button_mute));
    }

    /** Waits for the n-th like the server stand-in received; gives its file name and vote. */
    private static String posted(StandInServer server, int n) throws InterruptedException {
        // Polls for up to 100 × 50 ms = 5 s of real time because the like is posted on another
        // thread; if it never arrives, get(n - 1) throws.
        for (int i = 0; i < 100 && server.received("FavoriteMedia").size() < n; i++) {
            Thread.sleep(50);
        }
        StandInServer.Call like = server.received("FavoriteMedia").get(n - 1);
        // Example: a like of file 1 gives "f1 true".
        return like.param("fileName") + " " + like.param("like");
    }

    @Test
    public void likeMarksAndPostsFavouriteDislikeUnmarksItOrSkipsAndRemovesTheTrack() throws Exception {
        StandInServer server = TestDevice.startServer(tmp.getRoot().toPath());
        try {
            click(R.id.button_play);
            int first = PlayerHost.history().get(0);
            click(R.id.button_like);
            assertEquals("f" + first + " true", posted(server, 1));
            // A like shows the favourite mark, disables the like button and stores the track in
            // favourites.
            assertEquals(View.VISIBLE, screen.findViewById(R.id.favourite_view).getVisibility());
            assertFalse(screen.findViewById(R.id.button_like).isEnabled());
            assertEquals(Arrays.asList(first), MediaDbAdapter.getFavourites());

            // Disliking a favourite only removes the like: the history keeps one entry and the
            // track stays in playlist 1.
            click(R.id.button_dislike);
            assertEquals("f" + first + " false", posted(server, 2));
            assertEquals(Arrays.asList(), MediaDbAdapter.getFavourites());
            assertEquals(1, PlayerHost.history().size());
            assertTrue(MediaDbAdapter.getPlaylistFileIds(1).contains(first));

            // A second dislike both skips and removes: a new history entry appears and the track
            // leaves playlist 1.
            click(R.id.button_dislike);
            assertEquals("f" + first + " false", posted(server, 3));
            assertEquals(2, PlayerHost.history().size());
            assertFalse(MediaDbAdapter.getPlaylistFileIds(1).contains(first));
            click(R.id.button_next);
            assertNotEquals(first, (int) PlayerHost.history().get(2));
        } finally {
            TestDevice.stopServer(server);
        }
    }

    @Test
    public void likeAndDislikeAreIgnoredOnceTheOnlyTrackDislikedTwiceStoppedThePlayer() throws Exception {
        // Replaces the two-track store with a single track before play is clicked.
        PlayerHost.store(new Media[]{PlayerHost.track(1, 60, false)}, new Media[0], 1);
        StandInServer server = TestDevice.startServer(tmp.getRoot().toPath());
        try {
            click(R.id.button_play);
            View dislike = screen.findViewById(R.id.button_dislike);
            // Two dislikes remove the only track and stop the player; the like and the third
            // dislike after that must change nothing.
            dislike.performClick();
            dislike.performClick();
            screen.findViewById(R.id.button_like).performClick();
            dislike.performClick();
            assertEquals(Arrays.asList(), MediaDbAdapter.getFavourites());
            // The two dislikes are posted and, with no token, queued; nothing else is.
            for (int i = 0; i < 100 && MediaDbAdapter.getLikes().size() < 2; i++) {
                Thread.sleep(50);
            }
            // Exactly two posts reached the server, so the later like and dislike sent nothing.
            assertEquals(2, server.received("FavoriteMedia").size());
        } finally {
            TestDevice.stopServer(server);
        }
    }

    @Test
    public void messageEveryMinuteFadesMusicDownPlaysThenMusicFadesBackIn() throws Exception {
        // One 90-second music track with a 5-second message, 101, due every minute.
        PlayerHost.store(new Media[]{PlayerHost.track(1, 90, false)}, new Media[]{PlayerHost.track(101, 5, true)}, 1);
        MessageLayer message = PlayerHost.message(101);
        message.howOftenMinutes = 1;
        PlayerHost.schedule(new ArrayList<>(), Arrays.asList(message));
        MediaPlayerService player = click(R.id.button_play);
        // After 60 s the message is due, but the music is still the only history entry.
        host.run(Duration.ofSeconds(60));
        assertEquals(Arrays.asList(1), PlayerHost.history());
        // The music fades down before the message starts; the progress at that point is kept to
        // check where the music resumes.
        until(() -> PlayerHost.volume(player) < 1);
        int paused = player.getProgress().progress;
        assertFalse(player.isMessage());

        until(player::isMessage);
        assertEquals("Name 101", player.getProgress().playlistName);
        assertEquals("", text(R.id.title_text));
        // While the message plays, the playlist button shows Shop and both vote buttons are
        // disabled.
        assertEquals("Shop", text(R.id.button_change_playlist));
        assertFalse(screen.findViewById(R.id.button_like).isEnabled());
        assertFalse(screen.findViewById(R.id.button_dislike).isEnabled());

        until(() -> !player.isMessage());
        // The history is 1 and then 101 because the resumed music is the same playback, not a new
        // start.
        assertEquals(Arrays.asList(1, 101), PlayerHost.history());
        assertEquals("Title 1", text(R.id.title_text));
        // The music resumes within 3000 ms of where it paused and is still fading back in.
        assertTrue(player.getProgress().progress < paused + 3000 && PlayerHost.volume(player) < 1);
    }

    /** Runs the device in quarter seconds until the condition holds, for at most 20 s. */
    private void until(Callable<Boolean> condition) throws Exception {
        // If the condition is still false after the last step, the final assertion fails the test.
        for (int i = 0; i < 80 && !condition.call(); i++) {
            host.run(Duration.ofMillis(250));
        }
        assertTrue(condition.call());
    }
}
