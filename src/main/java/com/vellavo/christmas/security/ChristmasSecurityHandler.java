/*
 * Gives the inherited security handling a preferences file name plus the keys for the password and
 * the forgot-password question and answer.
 */
package com.vellavo.christmas.security;

import com.vellavo.aaf.application.AAFApplication;
import com.vellavo.aaf.security.SecurityHandler;

public class ChristmasSecurityHandler extends SecurityHandler {

	public ChristmasSecurityHandler(AAFApplication application) {
		super(application);
	}

	@Override
	protected String getSharedPreferencesName() {
		// Same name as the one ChristmasSettingsHandler returns.
		return "budget.sp";
	}

	@Override
	protected String getPasswordKey() {
		return "password";
	}
	
	@Override
	protected String getForgotPasswordQuestionKey() {
		return "forgotPasswordQuestion";
	}

	@Override
	protected String getForgotPasswordAnswerKey() {
		return "forgotPasswordAnswer";
	}
}
