/*
 * Hosts a preference fragment, filled from the preferences XML resource, as the whole content of a
 * titled settings activity.
 */
package pl.lorriro.plant.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import pl.lorriro.plant.R;

/**
 * Settings screen. "preferences_background" chooses how ActivityPhoto sends photos.
 */
public class ActivityPreferences extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_settings);
        // Only on a first start: after re-creation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
