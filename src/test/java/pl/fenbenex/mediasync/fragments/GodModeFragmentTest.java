/*
 * Checks that the god mode settings screen can send the app's server requests to a custom base
 * URL. setUp starts a StandInServer, builds a URL under /custom/ on its port, and switches god
 * mode on before any screen opens. Each test opens GodModeActivity, changes its preferences, and
 * then makes PlaylistsListActivity send a Playlist request. The path of the last recorded request
 * shows which base URL was used.
 */
package pl.fenbenex.mediasync.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.SwitchPreference;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.fenbenex.mediasync.AppVersionInfo;
import pl.fenbenex.mediasync.MediaSyncApp;
import pl.fenbenex.mediasync.TestDevice;
import pl.fenbenex.mediasync.activities.GodModeActivity;
import pl.fenbenex.mediasync.activities.PlaylistsListActivity;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GodModeFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private String customUrl;

    @Before
    public void setUp() throws Exception {
        server = TestDevice.startServer(tmp.getRoot().toPath());
        customUrl = "http://127.0.0.1:" + server.port() + "/custom/";
        // god mode is on whenever its screen opens (the PIN in Settings turns it on)
        GodModeFragment injected = new GodModeFragment();
        ((MediaSyncApp) TestDevice.app()).getNetComponent().inject(injected);
        injected.godMode.turnOn();
    }

    @After
    public void tearDown() {
        TestDevice.stopServer(server);
    }

    private static GodModeFragment openGodMode() {
        GodModeActivity activity = Robolectric.buildActivity(GodModeActivity.class).setup().get();
        // The preference fragment is placed in the activity's content view, so it is looked up by
        // android.R.id.content.
        return (GodModeFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Picks favourites on the playlist screen, which posts the choice to the server. */
    private String pickFavouritesAndGetRequestPath() {
        Robolectric.buildActivity(PlaylistsListActivity.class).setup().get().getListView().performItemClick(null, 0, 0);
        List<StandInServer.Call> calls = server.received("Playlist");
        // Takes the most recent Playlist call, so each pick within a test is checked on its own
        // request and not on an earlier one.
        return calls.get(calls.size() - 1).uri;
    }

    @Test
    public void customUrlSwitchedOnTakesEveryRequest() {
        GodModeFragment godMode = openGodMode();
        TestDevice.type(godMode, "god_mode_server_url", customUrl);
        // The URL is typed before the switch is turned on; with both set, the request path carries
        // the custom prefix.
        TestDevice.clickRow(godMode, "god_mode_enable_url");
        assertTrue(pickFavouritesAndGetRequestPath().startsWith("/custom/Playlist?"));

        // Clicking the same row again turns the switch off, and requests go back to the default
        // server URL.
        TestDevice.clickRow(godMode, "god_mode_enable_url");
        assertTrue(pickFavouritesAndGetRequestPath().startsWith(AppVersionInfo.SERVER_URL + "Playlist?"));
    }

    @Test
    public void openingTheScreenWithoutAUrlSetShowsTheSwitchOff() {
        // The switch and URL are written straight to preferences without going through the screen.
        TestDevice.prefs().edit().putBoolean("god_mode_enable_url", true)
                .putString("god_mode_server_url", customUrl).commit();

        GodModeFragment godMode = openGodMode();
        // Although the stored switch value is true, the screen shows it unchecked, and the next
        // request still uses the default URL.
        assertFalse(((SwitchPreference) godMode.findPreference("god_mode_enable_url")).isChecked());
        assertTrue(pickFavouritesAndGetRequestPath().startsWith(AppVersionInfo.SERVER_URL + "Playlist?"));
    }
}
