/*
 * Tests choosing a playlist from the player screen. setUp starts a StandInServer on a temporary
 * copy of the catalog and stores an encrypted device id, a token from that server and two filter
 * switches that are on. It also puts three playlists in the database. Each test opens
 * PlaylistsListActivity from the intent MainActivity started for a result and picks a row. It then
 * hands the result back to MainActivity by hand. The checks cover the request posted to the
 * server, the stored preferences, the button text and toasts.
 */
package pl.fenbenex.mediasync.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.ListAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import pl.fenbenex.mediasync.R;
import pl.fenbenex.mediasync.TestDevice;
import pl.fenbenex.mediasync.db.MediaDbAdapter;
import pl.fenbenex.mediasync.models.Media;
import pl.fenbenex.mediasync.models.Playlist;
import pl.fenbenex.mediasync.models.PlaylistType;
import pl.fenbenex.mediasync.services.PlayerHost;
import pl.fenbenex.mediasync.utils.MyCipher;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsListActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private SharedPreferences prefs;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Context app = TestDevice.app();
        prefs = TestDevice.prefs();
        // A fresh temporary folder for each test keeps catalog changes made by one test out of the
        // next.
        server = TestDevice.startServer(tmp.getRoot().toPath());
        // The device id is stored the way the encrypted preference stores it, and the token is
        // issued by this server for that same id.
        prefs.edit().putString("menu_device_id", new MyCipher(app).encrypt(TestDevice.DEVICE_ID))
                .putString("saved_token", server.newToken(TestDevice.DEVICE_ID))
                .putBoolean("pref_filter", true).putBoolean("pref_filter_climate_check", true).commit();
        // The first test expects the rows Favourites, evening, Morning. Silence, of type EMPTY,
        // does not appear.
        MediaDbAdapter.replaceDevicePlaylists(new Playlist[]{
                playlist(2, "Morning", PlaylistType.NORMAL),
                playlist(3, "Silence", PlaylistType.EMPTY),
                playlist(1, "evening", PlaylistType.NORMAL)});
    }

    @After
    public void tearDown() {
        TestDevice.stopServer(server);
    }

    private static Playlist playlist(int id, String name, PlaylistType type) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.name = name;
        playlist.properties = type;
        playlist.fileIds = new ArrayList<>();
        return playlist;
    }

    /** Taps change playlist on the player screen and opens the playlist screen it asks for. */
    private PlaylistsListActivity openPlaylists() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_change_playlist).performClick();
        // peek leaves the request in the queue, so pick can take it later with
        // getNextStartedActivityForResult.
        return Robolectric.buildActivity(PlaylistsListActivity.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
    }

    /** Picks a row and hands the playlist screen's result back to the player screen. */
    private void pick(PlaylistsListActivity playlists, int position) {
        playlists.getListView().performItemClick(null, position, position);
        // Picking a row must finish the playlist screen with its result set.
        assertTrue(playlists.isFinishing());
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Robolectric does not pass one built activity's result to another, so the result code and
        // intent are delivered to MainActivity here.
        shadowOf(main).receiveResult(request.intent, shadowOf(playlists).getResultCode(),
                shadowOf(playlists).getResultIntent());
    }

    @Test
    public void pickedPlaylistIsPostedAndStoredByThePlayerScreen() {
        PlaylistsListActivity playlists = openPlaylists();
        ListAdapter rows = playlists.getListAdapter();
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            names.add(rows.getItem(i));
        }
        assertEquals(Arrays.asList("Favourites", "evening", "Morning"), names);

        // Position 2 is Morning, the playlist with id 2, after Favourites at 0 and evening at 1.
        pick(playlists, 2);
        // The first Playlist request the server received carries the chosen id.
        assertEquals("2", server.received("Playlist").get(0).param("playlistId"));
        assertEquals(2, prefs.getInt("playlist_id", 0));
        // Moving to a different playlist turns both filter switches off. In the test below,
        // choosing the current playlist keeps them on.
        assertFalse(prefs.getBoolean("pref_filter", true));
        assertFalse(prefs.getBoolean("pref_filter_climate_check", true));
        assertEquals("Morning", ((Button) main.findViewById(R.id.button_change_playlist)).getText().toString());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void pickedPlaylistNameStaysWhenThePlayerRedraws() throws Exception {
        // A validity date one day ahead and one track on Morning let play really start, so the
        // screen redraws with a track loaded.
        TestDevice.validUntil(DateTime.now().plusDays(1));
        MediaDbAdapter.replaceMedia(new Media[]{PlayerHost.track(1, 60, false)});
        Playlist morning = playlist(2, "Morning", PlaylistType.NORMAL);
        morning.fileIds.add(1);
        MediaDbAdapter.replaceDevicePlaylists(new Playlist[]{morning});
        // Position 1 is Morning here, because only Favourites and Morning are in the list.
        pick(openPlaylists(), 1);

        main.findViewById(R.id.button_play).performClick();
        // PlayerHost runs the player for one second, and the picked name must survive the redraws.
        new PlayerHost().run(Duration.ofSeconds(1));
        assertEquals("Morning", ((Button) main.findViewById(R.id.button_change_playlist)).getText().toString());
    }

    @Test
    public void theSamePlaylistKeepsTheFiltersAndOfflineAToastWarns() {
        // Playlist 2 is already current, so picking Morning again is not a change of playlist.
        prefs.edit().putInt("playlist_id", 2).commit();
        PlaylistsListActivity playlists = openPlaylists();
        // The network is removed after the list opens and before the pick, so only the pick
        // happens offline.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        pick(playlists, 2);
        assertTrue(prefs.getBoolean("pref_filter", false));
        assertTrue(prefs.getBoolean("pref_filter_climate_check", false));
        // Offline, the warning toast appears; the first test, online, expects no toast.
        assertEquals(main.getString(R.string.offline_playlist_change_warning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blockedPlaylistChangeDisablesThePlaylistAndFilterButtons() {
        // The flag is set before MainActivity is built, so the screen reads it while starting.
        prefs.edit().putBoolean("block_playlist_change", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.findViewById(R.id.button_change_playlist).isEnabled());
        assertFalse(main.findViewById(R.id.button_filter).isEnabled());
    }
}
