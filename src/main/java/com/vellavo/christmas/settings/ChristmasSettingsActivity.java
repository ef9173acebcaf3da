/*
 * Settings screen where the user picks a currency from a spinner. onCreate finds the spinner and
 * fills it from Utils.getCurrencySpinnerAdapter, preselecting the code held by settingsHandler,
 * cast to ChristmasSettingsHandler. The OK menu item stores the selected currency's code and
 * closes the screen, while the home button acts as back.
 */
package com.vellavo.christmas.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.vellavo.aaf.application.AAFActivity;
import com.vellavo.aaf.security.SecuredActivity;
import com.vellavo.christmas.R;
import com.vellavo.christmas.Utils;

import java.util.Currency;
import java.util.Map;

public class ChristmasSettingsActivity extends AAFActivity implements SecuredActivity {
	
	private Spinner currencySpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currencySpinner = (Spinner) findViewById(R.id.settingsActivity_currencySpinner);
		// Needs currencySpinner to be set first, because it assigns the adapter and the selection.
		initCurrencySpinner();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// The home (up) button behaves like the back button.
				onBackPressed();
				result = true;
				break;
			// Saves the selected currency's code, then closes; every adapter item is a Map whose
			// Utils.DATA_KEY entry holds a Currency.
			case R.id.settingsActivityMenu_okMenuItem:
				((ChristmasSettingsHandler)settingsHandler).setCurrencyCode(
						(
								(Currency) ((Map<String, Object>) currencySpinner.getSelectedItem())
								.get(Utils.DATA_KEY)
						).getCurrencyCode()
				);
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public int getContentViewResourceId() {
		return R.layout.settings_activity;
	}

	
	/**
	 * Compares the stored code with each adapter item's Currency; for example, a stored EUR
	 * selects the item whose Currency reports EUR.
	 */
	private void initCurrencySpinner() {
		logger.logMethodInvocation(getClass(), "initCurrencySpinner");
		SpinnerAdapter adapter = Utils.getCurrencySpinnerAdapter(this);
		currencySpinner.setAdapter(adapter);
		String currencyCode = ((ChristmasSettingsHandler)settingsHandler).getCurrencyCode();
		// A null code leaves the spinner's default selection, and so does a code that matches no
		// item. The code is null when nothing is stored and the default locale has no currency.
		if(currencyCode != null) {
			for(int i = 0; i < adapter.getCount(); i++) {
				if(currencyCode.equals(
						((Currency) ((Map<String, Object>)adapter.getItem(i)).get(Utils.DATA_KEY)).getCurrencyCode()
				)) {
					currencySpinner.setSelection(i);
					break;
				}
			}
		}
	}
}
