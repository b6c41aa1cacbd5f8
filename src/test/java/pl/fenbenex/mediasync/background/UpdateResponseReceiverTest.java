/*
 * Checks the pop-ups shown on the main screen after an update (a new-version offer, a special
 * layer and a tutorial message) and the answers they post. setUp resets the receiver's static
 * dialogOpen flag, fills the catalog with an apk and one of each message, opens MainActivity and
 * drains the activities and services it started, so later checks see only what the update causes.
 * Answers are posted on other threads, so the tests poll the server with bounded waits. The apk
 * download runs on AsyncTask's serial executor and is awaited by queueing a latch behind it.
 */
package pl.fenbenex.mediasync.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import pl.fenbenex.mediasync.TestDevice;
import pl.fenbenex.mediasync.activities.MainActivity;
import pl.fenbenex.mediasync.services.UpdateService;
import pl.fenbenex.mediasync.services.Updates;
import standin.Catalog;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateResponseReceiverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private Application app;
    private ActivityController<MainActivity> screen;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // a new process starts with no version dialog open
        ReflectionHelpers.setStaticField(UpdateResponseReceiver.class, "dialogOpen", false);
        app = (Application) TestDevice.app();
        server = TestDevice.startServer(tmp.getRoot().toPath());
        TestDevice.storeAccount(TestDevice.LOGIN, TestDevice.PASSWORD, TestDevice.PIN);
        TestDevice.validUntil(DateTime.now().plusDays(30));
        Catalog c = server.catalog;
        c.apk = new Catalog.Apk();
        c.apk.fileName = "MediaSync-2.apk";
        c.apk.versionCode = 2;
        c.apk.versionName = "2.0";
        // Plain text never parses as a package, so by default the download is not offered for
        // install.
        Files.write(c.filesDir.resolve(c.apk.fileName), "not an apk of this package".getBytes());
        c.specialLayers.add((ObjectNode) Catalog.MAPPER.readTree("{\"id\":7,\"name\":\"Summer sale\",\"IsActive\":true}"));
        c.tutorialMessages.add((ObjectNode) Catalog.MAPPER.readTree("{\"id\":3,\"title\":\"Hello\",\"message\":\"Tap like\"}"));
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        TestDevice.stopServer(server);
    }

    private List<AlertDialog> shown(String title) {
        List<AlertDialog> dialogs = new ArrayList<>();
        // Only dialogs still showing with the given title count, so those dismissed in earlier
        // passes are left out.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof AlertDialog && title.equals(shadowOf((AlertDialog) d).getTitle().toString()))
                dialogs.add((AlertDialog) d);
        return dialogs;
    }

    private void click(String title, int button) {
        // The first matching dialog is clicked, and the looper is idled so that the handlers
        // posted by the click run.
        shown(title).get(0).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (bounded) for a call that an answer posts on its own thread. */
    private StandInServer.Call awaitCall(String endpoint) throws InterruptedException {
        // Up to 100 waits of 50 ms, about five seconds; get(0) then throws if the call never came.
        for (int i = 0; i < 100 && server.received(endpoint).isEmpty(); i++)
            Thread.sleep(50);
        return server.received(endpoint).get(0);
    }

    /** Says Yes to the new version and waits for the apk download to finish; returns the install offer. */
    private Intent downloadNewVersion() throws InterruptedException {
        click("New version", AlertDialog.BUTTON_POSITIVE);
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so the latch counts down only after the tasks
        // queued before it, including the download, have run.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // Null means no install offer was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void popupsAfterUpdatePostAnswersAndAreNotShownTwice() throws Exception {
        Updates.run();
        assertEquals(1, shown("New version").size());
        assertEquals(1, shown("Special layer").size());
        assertEquals(1, shown("Hello").size());

        click("Special layer", AlertDialog.BUTTON_POSITIVE);
        StandInServer.Call answer = awaitCall("SpecialLayer");
        // The layer id travels in the path and the choice travels as the accept parameter.
        assertEquals("7", answer.pathArg);
        assertEquals("true", answer.param("accept"));
        Intent started = null;
        // Accepting starts UpdateService from another thread, so this polls for up to about five
        // seconds.
        for (int i = 0; i < 100 && started == null; i++, Thread.sleep(50))
            started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
        click("Hello", AlertDialog.BUTTON_POSITIVE);
        assertEquals("3", awaitCall("TutorialMessage").pathArg);

        // The second update shows the version offer again but not the messages already answered.
        Updates.run();
        assertEquals(1, shown("New version").size());
        assertTrue(shown("Special layer").isEmpty());
        assertTrue(shown("Hello").isEmpty());

        // the downloaded file is not an apk of this package: it is not offered for install
        assertNull(downloadNewVersion());
        // One apk request, saved locally as MediaSync_2.apk rather than under the server's file
        // name.
        assertEquals(1, server.received("apk").size());
        assertTrue(new File(app.getFilesDir(), "MediaSync_2.apk").exists());
    }

    @Test
    public void popupsStillOpenAfterLeavingTheScreenAreNotShownTwice() {
        Updates.run();
        // The pop-ups stay open while the screen pauses and resumes, and the next update must not
        // show them again.
        screen.pause().resume();
        Updates.run();
        assertEquals(1, shown("Hello").size());
    }

    @Test
    public void specialLayerNoIsPostedWithoutUpdate() throws Exception {
        Updates.run();
        click("Special layer", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("false", awaitCall("SpecialLayer").param("accept"));
        // A fixed wait gives a wrongly started update time to appear before the check that none
        // did.
        Thread.sleep(200);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Robolectric reads no signatures from an apk (getPackageArchiveInfo with GET_SIGNATURES gives
     * null for any file), so the host's answer for the downloaded file is set in its archive table.
     */
    @Test
    public void newVersionIsOfferedOnlyWhenSignedLikeTheInstalledApp() throws Exception {
        String apk = new File(app.getFilesDir(), "MediaSync_2.apk").getAbsolutePath();
        // The installed app gets one signature and the downloaded archive gets another.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature("0c0d")};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk, archive);

        Updates.run();
        // With a different signature, no install is offered.
        assertNull(downloadNewVersion());

        // With the same signature but another package name, there is still no offer.
        archive.signatures = new Signature[]{new Signature("0a0b")};
        archive.packageName = "pl.other.app";
        Updates.run();
        assertNull(downloadNewVersion());

        // When both match, the offer is ACTION_VIEW with the apk MIME type and the downloaded
        // file's path.
        archive.packageName = app.getPackageName();
        Updates.run();
        Intent offer = downloadNewVersion();
        assertEquals(Intent.ACTION_VIEW, offer.getAction());
        assertEquals("application/vnd.android.package-archive", offer.getType());
        assertEquals(apk, offer.getData().getPath());
    }
}
