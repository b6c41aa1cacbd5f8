/*
 * Checks a first start of MainActivity with no device id stored. BackgroundService starts,
 * SettingsActivity opens at once, the player controls are mostly disabled, and the settings menu
 * item opens SettingsActivity again.
 */
package pl.fenbenex.mediasync.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.fenbenex.mediasync.R;
import pl.fenbenex.mediasync.background.BackgroundService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsStoppedPlayerAndOpensSettingsWithoutDeviceId() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // Robolectric queues started services and activities, and getNextStartedActivity removes
        // the entry it returns. The check after the menu tap therefore sees only the activity
        // opened by that tap.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        // With nothing loaded, only play is enabled: next and the seek bar stay disabled and the
        // title is empty.
        ImageButton play = activity.findViewById(R.id.button_play);
        assertTrue(play.isEnabled());
        assertFalse(activity.findViewById(R.id.button_next).isEnabled());
        assertFalse(activity.findViewById(R.id.seek_bar).isEnabled());
        assertEquals("", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        // With no playlist picked, the playlist button shows the playlist_favourite string.
        assertEquals(activity.getString(R.string.playlist_favourite),
                ((Button) activity.findViewById(R.id.button_change_playlist)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
