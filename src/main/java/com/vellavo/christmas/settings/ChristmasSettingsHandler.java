/*
 * Keeps the chosen currency code as a string setting in the budget.sp preferences and falls back
 * to the default locale's currency.
 */
package com.vellavo.christmas.settings;

import com.vellavo.aaf.application.AAFApplication;
import com.vellavo.aaf.settings.SettingsHandler;

import java.util.Currency;
import java.util.Locale;

public class ChristmasSettingsHandler extends SettingsHandler {

	private static final String CURRENCY_CODE_KEY = "currencyCode";

	
	public ChristmasSettingsHandler(AAFApplication application) {
		super(application);
	}
	
	public String getCurrencyCode() {
		Currency defaultCurrency = null;
		try {
			// Throws for a locale whose country is missing or unsupported, such as a language-only
			// locale.
			defaultCurrency = Currency.getInstance(Locale.getDefault());
		} catch(Exception e) {
			// no currency for the default locale; fall back to null
		}
		// The fallback is, for example, USD under en_US, or null.
		return getStringSetting(
				CURRENCY_CODE_KEY, 
				defaultCurrency == null ? null : defaultCurrency.getCurrencyCode()
		);
	}
	
	public void setCurrencyCode(String currencyCode) {
		setStringSetting(CURRENCY_CODE_KEY, currencyCode);
	}

	@Override
	protected String getSharedPreferencesName() {
		return "budget.sp";
	}
}
