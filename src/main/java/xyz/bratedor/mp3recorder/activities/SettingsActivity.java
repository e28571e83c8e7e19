/*
 * Shows the preference screen inflated from R.xml.settings. PreferenceActivity stores each change
 * itself, so no code here reads or writes the values.
 */
package xyz.bratedor.mp3recorder.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import xyz.bratedor.mp3recorder.R;

/**
 * The recording quality, kept in the default preferences (Include.SETTINGS_PREFERENCES), which
 * RecorderService reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
