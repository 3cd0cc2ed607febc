/*
 * Shows the wallpaper's preference screen and stores its values in the "wallpapersettings" file
 * that the engine reads and listens to. The "allApps" preference and showContent each open a store
 * page with an ACTION_VIEW intent.
 */
package com.brineria.wallpaper.sleepypanda;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;

public class WallpaperSettings extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The name must be set before the XML is inflated, so the preferences bind to the file the
		// engine reads.
		getPreferenceManager().setSharedPreferencesName("wallpapersettings");
		addPreferencesFromResource(R.xml.wallpaper_settings);
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		Preference myPref = findPreference("allApps");
		myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Uri uri = Uri.parse("market://search?q=pub:\"Morgan Reed\"");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				return true;
			}
		});

	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}
	/**
	 * The public method with a single View parameter has the signature that an android:onClick
	 * layout attribute calls.
	 */
	public void showContent(View view){
		Uri uri = Uri.parse("market://details?id=com.brineria.wallpaper.starlight");
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(it);
	}
	
	
}
