/*
 * Each read and write fetches the preferences file again through the application, asking the
 * subclass for its name every time, and all values go in and out as strings.
 */
package com.vellavo.aaf.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.vellavo.aaf.application.AAFApplication;

/**
 * Reads and writes string settings in the SharedPreferences file that the subclass names.
 */
public abstract class SettingsHandler {

	protected AAFApplication application;

	public SettingsHandler(AAFApplication application) {
		this.application = application;
	}

	protected abstract String getSharedPreferencesName();

	public String getStringSetting(String key, String defaultValue) {
		return getSharedPreferences().getString(key, defaultValue);
	}

	public void setStringSetting(String key, String value) {
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a following getStringSetting already sees the new value.
		getSharedPreferences().edit().putString(key, value).apply();
	}

	private SharedPreferences getSharedPreferences() {
		return application.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
	}
}
