package com.vellavo.aaf.application;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.inputmethod.InputMethodManager;

import com.vellavo.aaf.billing.BillingStandIn;
import com.vellavo.aaf.billing.internal.Purchase;
import com.vellavo.aaf.settings.SettingsHandler;
import com.vellavo.aaf.util.Logger;

/**
 * Base activity: sets the content view that the subclass names and gives it the application's
 * beans, the input method manager and the action bar, with Up shown.
 */
public abstract class AAFActivity extends AppCompatActivity {

	protected AAFApplication application;
	protected Logger logger;
	protected SettingsHandler settingsHandler;
	protected InputMethodManager inputMethodManager;
	protected ActionBar actionBar;
	/**
	 * The state the activity was created with, or null on a first start.
	 */
	protected Bundle savedInstanceState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.savedInstanceState = savedInstanceState;
		application = (AAFApplication) getApplication();
		logger = application.getBeanRepository().getBean(Logger.class);
		settingsHandler = application.getBeanRepository().getBean(SettingsHandler.class);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		setContentView(getContentViewResourceId());
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	public abstract int getContentViewResourceId();

	/**
	 * Asks the store to buy the item. A purchase that the store confirms is handed to
	 * onIabPurchaseFinished; an unpaid one changes nothing.
	 */
	public void buyItem(String sku) {

		Purchase purchase = BillingStandIn.purchase(sku);

		if (purchase != null) {
			onIabPurchaseFinished(purchase);
		}
	}

	public void onIabPurchaseFinished(Purchase info) {
		// Do nothing.
	}
}
