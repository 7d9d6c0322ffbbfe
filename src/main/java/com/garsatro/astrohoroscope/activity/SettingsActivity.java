/*
 * Places a single SettingsFragment as the whole content; the savedInstanceState check keeps a
 * recreated activity from adding a second fragment over the one the fragment manager restores.
 */
package com.garsatro.astrohoroscope.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garsatro.astrohoroscope.fragment.SettingsFragment;

/**
 * Shows the settings under the action bar that SettingsFragment colours.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
