/*
 * Tests the climate filter of FilterActivity. setUp stores two climates in the database before the
 * screen opens: Calm with id 1 and Lively with id 2. The tests check the multi-select list's
 * entries, the stored id set and the summary text.
 */
package pl.fenbenex.mediasync.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.fenbenex.mediasync.R;
import pl.fenbenex.mediasync.TestDevice;
import pl.fenbenex.mediasync.db.MediaDbAdapter;
import pl.fenbenex.mediasync.models.MusicClimate;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {
    private static final String CLIMATES = "pref_filter_climate_multi_list";

    @Before
    public void setUp() {
        // Sets ANDROID_ID on the application before the screen or MyCipher can read it.
        TestDevice.app();
        MediaDbAdapter.replaceMusicClimates(new MusicClimate[]{climate(1, "Calm"), climate(2, "Lively")});
    }

    private static MusicClimate climate(int id, String name) {
        MusicClimate climate = new MusicClimate();
        climate.id = id;
        climate.name = name;
        return climate;
    }

    private static PreferenceFragment openFilter() {
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class).setup().get();
        // The filter's preferences live in a PreferenceFragment placed in R.id.container.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void climatesComeFromTheDatabaseAndTheSummaryListsTheChosenOnes() {
        PreferenceFragment filter = openFilter();
        MultiSelectListPreference climates = (MultiSelectListPreference) filter.findPreference(CLIMATES);
        assertArrayEquals(new CharSequence[]{"Calm", "Lively"}, climates.getEntries());
        assertEquals("All climates", climates.getSummary());

        // Each clickRow idles the main looper, so one tap's effects settle before the next row is
        // looked up.
        TestDevice.clickRow(filter, "pref_filter");
        TestDevice.clickRow(filter, "pref_filter_climate_check");
        TestDevice.clickRow(filter, CLIMATES);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is Lively, so the stored set should hold its id "2", and the summary should
        // become its name.
        shadowOf(dialog.getListView()).performItemClick(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The preference stores ids as strings, not climate names.
        assertEquals(Collections.singleton("2"), TestDevice.prefs().getStringSet(CLIMATES, null));
        assertEquals("Lively", climates.getSummary());
    }

    @Test
    public void aChosenClimateNoLongerInTheDatabaseIsLeftOutOfTheSummary() {
        // Id 9 matches no climate in the database, so the summary falls back to "All climates", as
        // if nothing were chosen.
        TestDevice.prefs().edit().putStringSet(CLIMATES, Collections.singleton("9")).commit();
        PreferenceFragment filter = openFilter();
        assertEquals("All climates", filter.findPreference(CLIMATES).getSummary());
    }
}
