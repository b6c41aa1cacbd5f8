/*
 * Checks that likes and a device playlist choice sent through NetPostService reach the
 * StandInServer's catalog, including ones made while the server is unreachable. setUp starts the
 * server, stores the test account with a 30-day validity, and runs one update before taking the
 * post service from Updates. Posts complete on their own thread, so tests poll with await instead
 * of reading results right after the call.
 */
package pl.fenbenex.mediasync.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.fenbenex.mediasync.TestDevice;
import pl.fenbenex.mediasync.db.MediaDbAdapter;
import pl.fenbenex.mediasync.services.UpdateService;
import pl.fenbenex.mediasync.services.Updates;
import standin.Catalog;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetPostServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private Catalog.Account account;
    private NetPostService posts;

    @Before
    public void setUp() throws Exception {
        server = TestDevice.startServer(tmp.getRoot().toPath());
        account = server.catalog.accounts.get(0);
        TestDevice.storeAccount(TestDevice.LOGIN, TestDevice.PASSWORD, TestDevice.PIN);
        TestDevice.validUntil(DateTime.now().plusDays(30));
        Updates.run();
        posts = Updates.netPostService();
    }

    @After
    public void tearDown() {
        TestDevice.stopServer(server);
    }

    /** Waits at most five seconds for what a post makes on its own thread. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private boolean favourite(int fileId) {
        // Reads favourites under the catalog's lock, because the server thread changes them while
        // the test polls.
        synchronized (server.catalog) {
            return account.favorites.contains(fileId);
        }
    }

    @Test
    public void likeAndDislikeReachTheServer() throws Exception {
        posts.postLikeAsync("night-lights.mp3", true);
        // night-lights.mp3 is file 3 in the server's catalog, so the like shows up as favourite 3.
        await(() -> favourite(3));
        posts.postLikeAsync("night-lights.mp3", false);
        await(() -> !favourite(3));
    }

    @Test
    public void aLikedNameWithAmpersandHashOrPlusReachesTheServerWhole() throws Exception {
        // Ampersand, hash and plus have special meanings in URLs; the server must receive them
        // unchanged, with only the .mp3 extension dropped.
        posts.postLikeAsync("rock & roll #1+.mp3", true);
        await(() -> !server.received("FavoriteMedia").isEmpty());
        assertEquals("rock & roll #1+", server.received("FavoriteMedia").get(0).param("fileName"));
    }

    @Test
    public void likeAndPlaylistChangeMadeOfflineAreSentWithTheNextUpdate() throws Exception {
        // With the server down, the like is kept in the local likes table instead of being lost.
        Updates.serverDown(true, 0);
        posts.postLikeAsync("city-walk.mp3", true);
        await(() -> MediaDbAdapter.getLikes().size() == 1);
        // The chosen playlist is saved locally and posted; the stored edit date marks the change
        // as not yet sent.
        TestDevice.prefs().edit().putInt(UpdateService.PLAYLIST_ID, 2).commit();
        posts.postDevicePlaylist(2);
        assertTrue(TestDevice.prefs().getLong(UpdateService.PLAYLIST_EDIT_DATE, 0) > 0);

        // Once the server is reachable on its port again, one update sends both queued changes:
        // the like is applied and cleared, and the edit date goes back to 0.
        Updates.serverDown(false, server.port());
        Updates.run();
        // city-walk.mp3 is file 2 in the catalog, so the favourites become {2}.
        assertEquals(Set.of(2), account.favorites);
        assertTrue(MediaDbAdapter.getLikes().isEmpty());
        assertEquals(Integer.valueOf(2), account.defaultPlaylist);
        assertEquals(2, MediaDbAdapter.getSchedule(TestDevice.app()).defaultPlaylist);
        assertEquals(0, TestDevice.prefs().getLong(UpdateService.PLAYLIST_EDIT_DATE, -1));
    }
}
