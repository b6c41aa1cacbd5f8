/*
 * Shows a preference screen where the user picks music climates from a multi-select list filled
 * from the local media database, and keeps that list's summary showing the chosen names. The
 * activity adds the fragment only on a fresh start. The fragment loads climate names and ids in
 * onCreate, then listens for preference changes between onResume and onPause, so the summary is
 * rebuilt whenever the climate selection is saved.
 */
package pl.fenbenex.mediasync.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;

import java.util.List;

import pl.fenbenex.mediasync.R;
import pl.fenbenex.mediasync.db.MediaDbAdapter;
import pl.fenbenex.mediasync.models.MusicClimate;

public class FilterActivity extends Activity {
    private static final String CLIMATE_PREFERENCE = "pref_filter_climate_multi_list";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a duplicate on the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                .add(R.id.container, new PlaceholderFragment())
                .commit();
        }
    }


    public static class PlaceholderFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        private MultiSelectListPreference climatePreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.filter_preferences);

            // Entries and entry values are both built from this one list, so entry i and value i
            // always describe the same climate.
            List<MusicClimate> musicClimates = MediaDbAdapter.getMusicClimates();

            climatePreference = (MultiSelectListPreference) findPreference(CLIMATE_PREFERENCE);
            climatePreference.setEntries(entries(musicClimates));
            climatePreference.setEntryValues(entryValues(musicClimates));

            // Sets the summary once at start, since the listener only fires on later changes.
            updateClimateSharedPreference();
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals(CLIMATE_PREFERENCE)) {
                updateClimateSharedPreference();
            }
        }

        /**
         * Joins the display names of the selected values, comma separated, in the set's iteration
         * order; e.g. selected ids 3 and 7 with names Calm and Energetic give the summary Calm,
         * Energetic. Stored values that are no longer among the entries are skipped, and if
         * nothing remains the default string resource is shown.
         */
        private void updateClimateSharedPreference() {
            StringBuilder summaryBuilder = new StringBuilder();
            for (String value : climatePreference.getValues()) {
                int index = climatePreference.findIndexOfValue(value);
                if (index >= 0) {
                    CharSequence entry = climatePreference.getEntries()[index];
                    if (entry != null) {
                        if (summaryBuilder.length() > 0) {
                            summaryBuilder.append(", ");
                        }
                        summaryBuilder.append(entry);
                    }
                }
            }
            if (summaryBuilder.length() > 0) {
                climatePreference.setSummary(summaryBuilder.toString());
            } else {
                climatePreference.setSummary(getString(R.string.default_climate_list));
            }
        }

        private CharSequence[] entries(List<MusicClimate> musicClimates) {
            CharSequence[] entries = new CharSequence[musicClimates.size()];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = musicClimates.get(i).name;
            }
            return entries;
        }


        private CharSequence[] entryValues(List<MusicClimate> musicClimates) {
            CharSequence[] values = new CharSequence[musicClimates.size()];
            for (int i = 0; i < values.length; i++) {
                // Values are the numeric ids as strings, because the preference stores a string
                // set, so selected values come back as id text.
                values[i] = Integer.toString(musicClimates.get(i).id);
            }
            return values;
        }

    }
}
