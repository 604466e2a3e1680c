/*
 * Reads the stored weather region from the default shared preferences.
 */
package com.lanralor.android.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class PreferencesHelper {
	
	
	private SharedPreferences prefs;

	/* PREFERENCE strings */

	private String REGION_PREFERENCE = "WeatherRegion";
	private String BUDAPEST_REGION = "1";

	public PreferencesHelper(Context ctx) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	}
	
	
	/**
	 * Returns the WeatherRegion value, 1 when unset; non-numeric text throws
	 * NumberFormatException.
	 */
	public int WeatherRegion() {
		Log.v("link: ", prefs.getString(REGION_PREFERENCE, BUDAPEST_REGION));
		return Integer.parseInt(prefs.getString(REGION_PREFERENCE, BUDAPEST_REGION));
	}
	
	
	
}
