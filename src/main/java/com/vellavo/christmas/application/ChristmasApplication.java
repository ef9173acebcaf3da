package com.vellavo.christmas.application;

import com.vellavo.aaf.application.AAFApplication;
import com.vellavo.aaf.util.Logger;
import com.vellavo.christmas.security.ChristmasSecurityHandler;
import com.vellavo.christmas.settings.ChristmasSettingsHandler;

/**
 * The application: registers the beans that the activities and the tables look up.
 */
public class ChristmasApplication extends AAFApplication {

	@Override
	public void onCreate() {

		super.onCreate();

		getBeanRepository().registerBean(new Logger());
		getBeanRepository().registerBean(new ChristmasSettingsHandler(this));
		getBeanRepository().registerBean(new ChristmasSecurityHandler(this));
	}
}
