package pl.fenbenex.mediasync.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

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
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SendLogsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestDevice.startServer(tmp.getRoot().toPath());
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
        Files.write(new File(logs, "older.log").toPath(), "a line from yesterday\n".getBytes());
        LoggerFactory.getLogger(SendLogsTest.class).info("a line from today");

        Updates.run();

        String sent = new String(server.received("Log").get(0).file, StandardCharsets.UTF_8);
        assertTrue(sent, sent.contains("a line from today") && sent.contains("a line from yesterday"));
        String[] left = logs.list();
        Arrays.sort(left);
        assertArrayEquals(new String[]{"mediasync.log", "older.log"}, left);
    }
}
