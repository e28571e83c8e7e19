package xyz.bratedor.mp3recorder.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The recording quality, kept in the default preferences (Include.SETTINGS_PREFERENCES), which
 * RecorderService reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(xyz.bratedor.mp3recorder.R.xml.settings);
    }
}
