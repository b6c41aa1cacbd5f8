/*
 * Opens the About dialog from MainActivity's menu under Robolectric and checks its version text
 * and what tapping its logo does. Each test starts from a freshly set-up MainActivity. openAbout
 * clicks the menu item and then finds the committed fragment by its tag. Logo taps are counted
 * within one dialog: six show nothing and the seventh shows a code in a toast. A stored device id
 * suppresses that code, and in god mode a single tap starts GodModeActivity instead.
 */
package pl.fenbenex.mediasync.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.fenbenex.mediasync.R;
import pl.fenbenex.mediasync.TestDevice;
import pl.fenbenex.mediasync.activities.GodModeActivity;
import pl.fenbenex.mediasync.activities.MainActivity;
import pl.fenbenex.mediasync.utils.MyCipher;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogFragmentTest {
    private Activity main;

    @Before
    public void setUp() {
        TestDevice.app();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops any activities started during setup, so the later getNextStartedActivity check
        // sees only the one started by the logo tap.
        shadowOf(main).clearNextStartedActivities();
    }

    /** Picks About in MainActivity's menu, as the user does. */
    private AboutDialogFragment openAbout() {
        shadowOf(main).clickMenuItem(R.id.action_about);
        // The menu click posts the fragment transaction to the main looper; without idling it,
        // findFragmentByTag would not yet find the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (AboutDialogFragment) main.getFragmentManager().findFragmentByTag("about");
    }

    private static String version(AboutDialogFragment about) {
        return ((TextView) about.getDialog().findViewById(R.id.about_content_text)).getText().toString();
    }

    private static void tapLogo(AboutDialogFragment about, int times) {
        Dialog dialog = about.getDialog();
        for (int i = 0; i < times; i++) {
            dialog.findViewById(R.id.about_logo).performClick();
        }
    }

    @Test
    public void aboutShowsTheVersionAndSevenLogoTapsTheSameSecretCode() {
        AboutDialogFragment about = openAbout();
        assertEquals("MediaSync version 1.00", version(about));

        tapLogo(about, 6);
        // Six taps stay below the threshold, so no toast has been shown yet.
        assertNull(ShadowToast.getLatestToast());
        tapLogo(about, 1);
        String code = ShadowToast.getTextOfLatestToast();
        // Eight digits with a non-zero first digit: 12345678 matches, 01234567 does not.
        assertTrue(code, code.matches("[1-9]\\d{7}"));

        about.dismiss();
        // The dialog is dismissed and the toast record cleared, so the next comparison reads only
        // a toast from a new dialog; getting the same code again shows it does not depend on the
        // dialog instance.
        ShadowToast.reset();
        tapLogo(openAbout(), 7);
        assertEquals(code, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoTapsShowNoCodeWhileADeviceIdIsStored() {
        // Stores the device id under menu_device_id, encrypted with MyCipher, which is the form
        // the update run writes it in.
        TestDevice.prefs().edit().putString("menu_device_id", new MyCipher(main).encrypt(TestDevice.DEVICE_ID)).commit();
        tapLogo(openAbout(), 7);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void inGodModeTheVersionHasASuffixAndTheLogoOpensTheGodModeScreen() {
        AboutDialogFragment about = openAbout();
        // Turns god mode on through the fragment's injected field; the dialog is then reopened so
        // its version text and logo reflect the new state.
        about.godMode.turnOn();
        about.dismiss();
        about = openAbout();
        assertEquals("MediaSync version 1.00_GodMode", version(about));

        tapLogo(about, 1);
        assertEquals(GodModeActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
