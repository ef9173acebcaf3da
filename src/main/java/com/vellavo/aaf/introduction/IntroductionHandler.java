package com.vellavo.aaf.introduction;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.vellavo.aaf.R;
import com.vellavo.aaf.application.AAFApplication;
import com.vellavo.aaf.settings.SettingsHandler;

/**
 * Shows the application's introduction once, and records the introduction version last seen in
 * the settings.
 */
public class IntroductionHandler {

	private static final String LAST_SEEN_INTRODUCTION_VERSION_KEY = "lastSeenIntroductionVersion";
	private static final int INTRODUCTION_VERSION = 1;

	private SettingsHandler settingsHandler;

	public IntroductionHandler(AAFApplication application) {
		settingsHandler = application.getBeanRepository().getBean(SettingsHandler.class);
	}

	/**
	 * Returns -1 until an introduction was seen.
	 */
	public int getLastSeenIntroductionVersion() {
		return Integer.parseInt(settingsHandler.getStringSetting(LAST_SEEN_INTRODUCTION_VERSION_KEY, "-1"));
	}

	public void introductionSeen() {
		settingsHandler.setStringSetting(LAST_SEEN_INTRODUCTION_VERSION_KEY, Integer.toString(INTRODUCTION_VERSION));
	}

	/**
	 * Shows the introduction in a dialog unless this version was already seen.
	 */
	public void handleIntroduction(Activity activity) {

		if (getLastSeenIntroductionVersion() < INTRODUCTION_VERSION) {

			new AlertDialog.Builder(activity)
			.setTitle(R.string.introduction_title)
			.setMessage(R.string.introduction_message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
			introductionSeen();
		}
	}
}
