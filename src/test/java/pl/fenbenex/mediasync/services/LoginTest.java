/*
 * Tests the login steps of an update run against a StandInServer. It covers getting a device id
 * with the PIN, checking and renewing the saved token, reporting credential and account errors,
 * and counting down to a reboot after the connection is lost. Each test stores an account, calls
 * Updates.run, and inspects the server's received calls and the preferences the run writes.
 * Updates.texts collects the texts sent with UPDATE_BROADCAST in order. tearDown restores Joda's
 * system clock, since one test fixes the current time.
 */
package pl.fenbenex.mediasync.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.fenbenex.mediasync.R;
import pl.fenbenex.mediasync.TestDevice;
import pl.fenbenex.mediasync.utils.MyCipher;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = TestDevice.app();
        prefs = TestDevice.prefs();
        server = TestDevice.startServer(tmp.getRoot().toPath());
        TestDevice.validUntil(DateTime.now().plusDays(30));
    }

    @After
    public void tearDown() {
        // Joda's current time is global, so a fixed time would otherwise carry into later tests.
        DateTimeUtils.setCurrentMillisSystem();
        TestDevice.stopServer(server);
    }

    @Test
    public void fetchesDeviceIdWithPinThenChecksAndRenewsTheSavedToken() {
        TestDevice.storeAccount(TestDevice.LOGIN, TestDevice.PASSWORD, TestDevice.PIN);
        Updates.run();

        // The first run has no stored device id, so it asks deviceid with the PIN.
        assertEquals(TestDevice.PIN, server.received("deviceid").get(0).param("pin"));
        String storedId = prefs.getString("menu_device_id", "");
        // The device id is stored encrypted and decrypts with MyCipher back to the real id.
        assertNotEquals(TestDevice.DEVICE_ID, storedId);
        assertEquals(TestDevice.DEVICE_ID, new MyCipher(app).decrypt(storedId));
        String token = prefs.getString(UpdateService.SAVED_TOKEN, "");
        // The saved token is one the server issued for this device.
        assertEquals(TestDevice.DEVICE_ID, server.tokens.get(token));

        // the saved token is checked and kept
        server.clearReceived();
        Updates.run();
        // With a device id and token stored, the run skips deviceid and sends a single token check
        // with the saved token, which is kept.
        assertTrue(server.received("deviceid").isEmpty());
        List<StandInServer.Call> calls = server.received("token");
        assertEquals(1, calls.size());
        assertEquals(token, calls.get(0).param("token"));
        assertEquals(token, prefs.getString(UpdateService.SAVED_TOKEN, ""));

        // a token the server no longer knows is replaced with the stored device id
        server.revokeTokens(TestDevice.DEVICE_ID);
        server.clearReceived();
        Updates.run();
        assertTrue(server.received("deviceid").isEmpty());
        // The renewal is the second token call, with the stored device id as its path argument;
        // the first call is the rejected check.
        assertEquals(TestDevice.DEVICE_ID, server.received("token").get(1).pathArg);
        String renewed = prefs.getString(UpdateService.SAVED_TOKEN, "");
        assertNotEquals(token, renewed);
        assertEquals(TestDevice.DEVICE_ID, server.tokens.get(renewed));
    }

    @Test
    public void credentialAuthorizationAndInactiveErrorsReachThePlayer() {
        List<String> texts = Updates.texts(UpdateService.UPDATE_BROADCAST);
        Updates.run();
        // An empty PIN gives the same no-credential error as having no account stored at all.
        TestDevice.storeAccount(TestDevice.LOGIN, TestDevice.PASSWORD, "");
        Updates.run();
        TestDevice.storeAccount(TestDevice.LOGIN, "wrong", TestDevice.PIN);
        Updates.run();
        // Correct credentials on an inactive account give the not-active error.
        server.catalog.accounts.get(0).active = false;
        TestDevice.storeAccount(TestDevice.LOGIN, TestDevice.PASSWORD, TestDevice.PIN);
        Updates.run();

        String noCredentials = app.getString(R.string.no_credential_error);
        assertEquals(List.of(noCredentials, noCredentials, app.getString(R.string.auth_error),
                app.getString(R.string.not_active_error)), texts);
        // The validity date set in setUp is cleared to 0 by the failed runs.
        assertEquals(0, prefs.getLong(UpdateService.DEVICE_VALIDITY_DATE, -1));
    }

    @Test
    public void connectionErrorCountsDownToRebootOnceRestartHoursAreSet() throws Exception {
        TestDevice.storeAccount(TestDevice.LOGIN, TestDevice.PASSWORD, TestDevice.PIN);
        List<String> texts = Updates.texts(UpdateService.UPDATE_BROADCAST);
        Updates.serverDown(true, 0);
        // While the server is down and no restartHours have been received, only conn_error is
        // sent, with no countdown.
        Updates.run();

        // restartHours arrives with the next successful run, which also records the last
        // connection time and sends an empty text.
        server.catalog.accounts.get(0).deviceSettings.put("restartHours", 24);
        Updates.serverDown(false, server.port());
        Updates.run();
        long connected = prefs.getLong(UpdateService.DEVICE_LAST_CONNECTION, 0);
        Updates.serverDown(true, 0);
        // Example: 150 minutes (2h 30m) after the last connection, with 24 restart hours, leaves
        // 21h 30m 0s before the reboot.
        DateTimeUtils.setCurrentMillisFixed(connected + 150 * 60000L);
        Updates.run();

        assertEquals(List.of(app.getString(R.string.conn_error), "",
                app.getString(R.string.conn_reboot_error, "21h 30m 0s")), texts);
    }
}
