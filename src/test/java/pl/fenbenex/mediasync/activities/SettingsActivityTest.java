package pl.fenbenex.mediasync.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;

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
import pl.fenbenex.mediasync.TestDevice;
import pl.fenbenex.mediasync.net.NetPostService;
import pl.fenbenex.mediasync.net.NetService;
import pl.fenbenex.mediasync.utils.AppInfo;
import pl.fenbenex.mediasync.utils.GodMode;
import pl.fenbenex.mediasync.utils.MyCipher;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /** SHA-256 PINs of the seeds "DEMO-0001" and "12345678". */
    private static final String DEVICE_PIN = "82411493";
    private static final String CODE_PIN = "74195791";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = TestDevice.app();
        prefs = TestDevice.prefs();
        // The server keeps its files under the rule's folder, which JUnit deletes after each test.
        server = TestDevice.startServer(tmp.getRoot().toPath());
    }

    @After
    public void tearDown() {
        TestDevice.stopServer(server);
    }

    private SettingsActivity.SettingsFragment openSettings() {
        // setup() takes the activity through create, start and resume, so its fragment is attached
        // before the lookup below.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The fragment is expected in android.R.id.content; another fragment type there would fail
        // the cast.
        return (SettingsActivity.SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The log in UpdateService runs, with the services built as NetModule builds them. */
    private String logIn() throws Exception {
        AppInfo appInfo = new AppInfo(new GodMode(), new AppVersionInfo(), "1.00");
        // The tests read a non-null result from authorize as a successful log-in.
        return new NetService(new NetPostService(app, prefs, appInfo), prefs, new MyCipher(app), appInfo).authorize();
    }

    @Test
    public void typedAccountIsKeptAndUsedByTheLogIn() throws Exception {
        // A stale token is seeded so the test can see that typing the user name clears it.
        prefs.edit().putString("saved_token", "old").commit();
        SettingsActivity.SettingsFragment settings = openSettings();

        TestDevice.type(settings, "menu_user", TestDevice.LOGIN);
        // The token is blanked to an empty string rather than removed, so a later log-in cannot
        // reuse the old one.
        assertEquals("", prefs.getString("saved_token", null));
        TestDevice.type(settings, "menu_pass", TestDevice.PASSWORD);
        TestDevice.type(settings, "menu_pin", TestDevice.PIN);

        assertEquals(TestDevice.LOGIN, prefs.getString("menu_user", null));
        // The default equals the password, so a missing key fails this check just as a stored
        // plain-text password would.
        assertFalse(prefs.getString("menu_pass", TestDevice.PASSWORD).contains(TestDevice.PASSWORD));
        assertNotNull(logIn());
        // The server must receive the password exactly as typed, so the stored form is turned back
        // before sending.
        assertEquals(TestDevice.PASSWORD, server.received("deviceid").get(0).param("password"));
        // The device id handed out by the server during the log-in shows up as the summary of its
        // row.
        assertEquals(TestDevice.DEVICE_ID, settings.findPreference("menu_device_id").getSummary().toString());
    }

    @Test
    public void typedProxyCarriesTheRequests() throws Exception {
        TestDevice.storeAccount(TestDevice.LOGIN, TestDevice.PASSWORD, TestDevice.PIN);
        // These JVM-wide properties could be left over from another test; clearing them means only
        // the typed proxy can route the request.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        SettingsActivity.SettingsFragment settings = openSettings();

        TestDevice.type(settings, "proxy_host", "127.0.0.1");
        TestDevice.type(settings, "proxy_port", Integer.toString(server.port()));

        assertNotNull(logIn());
        assertEquals(1, server.received("deviceid").size());
    }

    @Test
    public void resetDeviceIdMakesTheNextLogInFetchANewIdWithThePin() throws Exception {
        TestDevice.storeAccount(TestDevice.LOGIN, TestDevice.PASSWORD, TestDevice.PIN);
        // The old id is stored encrypted, as the app keeps it, together with a stale token.
        prefs.edit().putString("menu_device_id", new MyCipher(app).encrypt("OLD-0001"))
                .putString("saved_token", "old").commit();
        SettingsActivity.SettingsFragment settings = openSettings();

        TestDevice.clickRow(settings, "reset_device_id");
        assertEquals("", settings.findPreference("menu_device_id").getSummary().toString());
        assertEquals("", prefs.getString("saved_token", null));

        logIn();
        List<StandInServer.Call> calls = server.received("deviceid");
        // Exactly one deviceid request carrying the account PIN shows that the log-in asked for a
        // new id rather than reusing the old one.
        assertEquals(1, calls.size());
        assertEquals(TestDevice.PIN, calls.get(0).param("pin"));
        assertEquals(TestDevice.DEVICE_ID, settings.findPreference("menu_device_id").getSummary().toString());
    }

    @Test
    public void rightPinOverTheDeviceIdTurnsGodModeOnAndAWrongOneDoesNot() {
        // With a device id stored, a typed PIN is checked against the code from that id, so
        // CODE_PIN is the wrong one here.
        prefs.edit().putString("menu_device_id", new MyCipher(app).encrypt(TestDevice.DEVICE_ID)).commit();
        SettingsActivity.SettingsFragment settings = openSettings();

        TestDevice.type(settings, "menu_pin", CODE_PIN);
        // A wrong PIN is kept as an ordinary PIN and starts nothing.
        assertEquals(CODE_PIN, prefs.getString("menu_pin", null));
        assertFalse(settings.godMode.isTurnedOn());
        assertNull(shadowOf(settings.getActivity()).getNextStartedActivity());

        TestDevice.type(settings, "menu_pin", DEVICE_PIN);
        // The right PIN is not kept: the preference is blanked, god mode turns on and
        // GodModeActivity is the next activity started.
        assertEquals("", prefs.getString("menu_pin", null));
        assertTrue(settings.godMode.isTurnedOn());
        Intent next = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertEquals(GodModeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withoutDeviceIdThePinIsCheckedAgainstTheGeneratedSecretCode() {
        // With no device id stored, the seed comes from generated_secret_code instead, so CODE_PIN
        // now matches.
        prefs.edit().putString("generated_secret_code", "12345678").commit();
        SettingsActivity.SettingsFragment settings = openSettings();

        TestDevice.type(settings, "menu_pin", CODE_PIN);
        assertTrue(settings.godMode.isTurnedOn());
    }
}
