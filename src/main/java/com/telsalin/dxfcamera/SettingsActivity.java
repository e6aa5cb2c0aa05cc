/*
 * Hosts SettingsFragment as the whole content view; using replace rather than add keeps a single
 * fragment when onCreate runs again after a recreation.
 */
package com.telsalin.dxfcamera;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows SettingsFragment, the export settings.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
