/*
 * Runs full updates against a local server whose device settings ask for logs, and checks how log
 * files are posted. setUp starts the server under a temporary folder, turns on sendLogs for its
 * first account and stores a valid account, and tearDown stops the server. When the server can be
 * reached, an older log and today's logger output are posted as one file. When only the Log post
 * fails, the rest of the update still completes.
 */
package pl.fenbenex.mediasync.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.RobolectricTestRunner;
import org.slf4j.LoggerFactory;

import pl.fenbenex.mediasync.TestDevice;
import pl.fenbenex.mediasync.background.PeriodicTaskReceiver;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SendLogsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private SharedPreferences.OnSharedPreferenceChangeListener outage;

    @Before
    public void setUp() throws Exception {
        server = TestDevice.startServer(tmp.getRoot().toPath());
        // deviceSettings is a JSON object node that the server returns with the update, and this
        // entry asks the device for its logs.
        server.catalog.accounts.get(0).deviceSettings.put("sendLogs", true);
        TestDevice.storeAccount(TestDevice.LOGIN, TestDevice.PASSWORD, TestDevice.PIN);
        TestDevice.validUntil(DateTime.now().plusDays(30));
    }

    @After
    public void tearDown() {
        TestDevice.stopServer(server);
    }

    @Test
    public void updateAskingForLogsPostsTheLogFilesAsOneFile() throws Exception {
        File logs = new File(TestDevice.app().getFilesDir(), "logs");
        logs.mkdirs();
        // A file written straight into the logs folder stands for an earlier day's log.
        Files.write(new File(logs, "older.log").toPath(), "a line from yesterday\n".getBytes());
        // Logged through SLF4J, this line goes to mediasync.log in the same folder, as the listing
        // below shows.
        LoggerFactory.getLogger(SendLogsTest.class).info("a line from today");

        Updates.run();

        // This is the first post to the Log endpoint, with its body decoded as UTF-8.
        String sent = new String(server.received("Log").get(0).file, StandardCharsets.UTF_8);
        assertTrue(sent, sent.contains("a line from today") && sent.contains("a line from yesterday"));
        String[] left = logs.list();
        Arrays.sort(left);
        // After a successful post only the two source logs remain, so the combined file is not
        // kept.
        assertArrayEquals(new String[]{"mediasync.log", "older.log"}, left);
    }

    @Test
    public void logsThatCannotBeSentDoNotEndTheUpdate() throws Exception {
        // the server cannot be reached from the stored media hash until the stored settings: only the Log post fails
        outage = (prefs, key) -> {
            // The listener fires on every preference the update writes: storing MEDIA_HASH points
            // the proxy at a closed port, and storing UPDATE_FREQUENCY points it back at
            // server.port().
            if (UpdateService.MEDIA_HASH.equals(key) || UpdateService.UPDATE_FREQUENCY.equals(key)) {
                try {
                    Updates.serverDown(UpdateService.MEDIA_HASH.equals(key), server.port());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        // It is registered on the same preferences the update writes to, so the outage follows the
        // update's own steps.
        TestDevice.prefs().registerOnSharedPreferenceChangeListener(outage);

        Updates.run();

        assertTrue(server.received("Log").isEmpty());
        Application app = (Application) TestDevice.app();
        // The update still downloaded the media and sent the after-update broadcast, so the failed
        // post did not end it.
        assertNotNull(MediaFileManager.getFile(app, "morning-breeze.mp3"));
        List<String> actions = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            actions.add(sent.getAction());
        assertTrue(actions.toString(), actions.contains(PeriodicTaskReceiver.INTENT_AFTER_UPDATE));
        // the combined file is kept beside the log it was made from, to be sent next time
        assertEquals(2, new File(app.getFilesDir(), "logs").list().length);
    }
}
