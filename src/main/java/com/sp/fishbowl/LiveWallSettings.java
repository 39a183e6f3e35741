/*
 * Setting the preference file name before addPreferencesFromResource matters: every preference
 * inflated afterwards reads and writes the service's file, so values chosen here are the ones the
 * engine sees. The click listener and onActivityResult are linked only by the PICK_IMAGE request
 * code.
 */
package com.sp.fishbowl;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen. It edits the preferences that LiveWallService reads, and the
 * custom background preference asks the system for an image whose URI it stores.
 */
public class LiveWallSettings extends PreferenceActivity {
	private static final int PICK_IMAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(LiveWallService.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.fishbowl_settings);
		
		// Needs fishbowl_settings to declare a preference with this key, since the listener is
		// attached directly to the lookup result.
		findPreference("fishbowl_custombkgnd").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_IMAGE);
				// Returning true marks the click as handled.
				return true;
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a result without a URI leaves any stored URI unchanged; commit
		// writes synchronously, so the new value is in place when this returns.
		if(requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			getPreferenceManager().getSharedPreferences().edit()
				.putString("fishbowl_background_uri", data.getData().toString()).commit();
		}
	}
}
