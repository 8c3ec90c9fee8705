/*
 * Points the preference manager at the "wallpapersettings" file before inflating R.xml.settings,
 * so the preferences also load their initial values from that file.
 */
package com.brineria.wallpaper.nightfall.free;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen. It edits the "wallpapersettings" file that the engine listens
 * to.
 */
public class Settings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("wallpapersettings");
		addPreferencesFromResource(R.xml.settings);
	}
}
