package com.telsalin.dxfcamera;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Fragment for inflating Application Settings screen {@code res/xml/dxf_prefs.xml}
 */
public class SettingsFragment extends PreferenceFragment {

    /**
     * Edits the default SharedPreferences, which is where ImageToDxf reads its export settings.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.dxf_prefs);
    }
}
