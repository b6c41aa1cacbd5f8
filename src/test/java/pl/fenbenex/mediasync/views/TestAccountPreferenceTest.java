/*
 * Checks the "Test account" row of SettingsActivity. Tapping it shows a static progress dialog and
 * starts UpdateService with DONT_DOWNLOAD. The test runs that update itself, and the result
 * replaces the dialog with an alert. A wrong password gives the auth error; the right one gives
 * the connection message, stores the media list and downloads no file.
 */
package pl.fenbenex.mediasync.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.fenbenex.mediasync.R;
import pl.fenbenex.mediasync.TestDevice;
import pl.fenbenex.mediasync.activities.SettingsActivity;
import pl.fenbenex.mediasync.db.MediaDbAdapter;
import pl.fenbenex.mediasync.services.MediaFileManager;
import pl.fenbenex.mediasync.services.UpdateService;
import pl.fenbenex.mediasync.services.Updates;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TestAccountPreferenceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;

    @After
    public void tearDown() {
        TestDevice.stopServer(server);
    }

    /** Taps "Test account", runs the update it started and returns the dialog's message. */
    private String testAccount(SettingsActivity activity) {
        // The settings fragment sits at android.R.id.content, and the row is found by its key.
        TestDevice.clickRow((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content),
                "test_account");
        assertTrue(SettingsActivity.mProgressDialog.isShowing());

        // Robolectric only records the started service, so the test takes the intent and runs the
        // update itself.
        Intent started = shadowOf((Application) TestDevice.app()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
        assertEquals(UpdateService.DONT_DOWNLOAD, started.getIntExtra(UpdateService.SETTINGS_REQUEST, 0));
        Updates.run(started);
        // Idling delivers the update's result to the activity, which closes the progress dialog
        // and shows the alert.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(SettingsActivity.mProgressDialog);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void testAccountRunsUpdateWithoutDownloadsAndShowsResult() throws Exception {
        server = TestDevice.startServer(tmp.getRoot().toPath());
        TestDevice.validUntil(DateTime.now().plusDays(30));
        // The wrong password is tried first, on the same activity the second tap uses.
        TestDevice.storeAccount(TestDevice.LOGIN, "wrong", TestDevice.PIN);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = settings.get();

        assertEquals(activity.getString(R.string.auth_error), testAccount(activity));

        TestDevice.storeAccount(TestDevice.LOGIN, TestDevice.PASSWORD, TestDevice.PIN);
        assertEquals(activity.getString(R.string.conn_message), testAccount(activity));
        // With the right password the three media entries are stored, but with DONT_DOWNLOAD their
        // files are not fetched.
        assertEquals(3, MediaDbAdapter.getMedia().length);
        assertNull(MediaFileManager.getFile(activity, "morning-breeze.mp3"));
        settings.pause().stop().destroy();
    }
}
