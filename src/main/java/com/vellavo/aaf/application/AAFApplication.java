package com.vellavo.aaf.application;

import android.app.Application;

import com.vellavo.aaf.settings.SettingsHandler;

/**
 * Base application: owns the bean repository that the activities and the persistence layer look
 * their shared beans up in.
 */
public class AAFApplication extends Application {

	private static final String PREMIUM_SETTING_KEY = "premium";

	private BeanRepository beanRepository = new BeanRepository();

	public BeanRepository getBeanRepository() {
		return beanRepository;
	}

	/**
	 * The premium state is kept in the registered SettingsHandler's preferences.
	 */
	public void setPremium(boolean premium) {
		beanRepository.getBean(SettingsHandler.class).setStringSetting(PREMIUM_SETTING_KEY, Boolean.toString(premium));
	}
}
