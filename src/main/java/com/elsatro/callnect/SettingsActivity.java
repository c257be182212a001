package com.elsatro.callnect;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// The module app's launcher screen: runs the setup check, then holds the settings that Main and
// LogHelper read from other processes.
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new SetupHelper().handleSetup(this);

        // The same world-readable file that SetupHelper opens, so XSharedPreferences can read it.
        getPreferenceManager().setSharedPreferencesMode(MODE_WORLD_READABLE);
        addPreferencesFromResource(R.xml.preferences);
    }
}
