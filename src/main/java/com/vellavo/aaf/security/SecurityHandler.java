/*
 * Subclasses supply the preferences file name and the keys for the password and the
 * forgot-password question and answer, while this class only keeps the application they can use.
 */
package com.vellavo.aaf.security;

import com.vellavo.aaf.application.AAFApplication;

/**
 * Names where the application's password settings are kept.
 */
public abstract class SecurityHandler {

	protected AAFApplication application;

	public SecurityHandler(AAFApplication application) {
		this.application = application;
	}

	protected abstract String getSharedPreferencesName();

	protected abstract String getPasswordKey();

	protected abstract String getForgotPasswordQuestionKey();

	protected abstract String getForgotPasswordAnswerKey();
}
