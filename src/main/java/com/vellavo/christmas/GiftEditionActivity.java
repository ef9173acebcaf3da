/*
 * onCreate loads every known receiver name for the autocomplete dropdown and the letter-case
 * warning. When "gift.id" is present, it also loads that gift and fills the fields from it. The OK
 * item validates the value, then creates or updates the gift through the shared PersistenceManager
 * and finishes with RESULT_OK. Delete removes the gift and finishes with GIFT_REMOVED_RESULT_CODE,
 * with the gift's fields as extras. Persistence failures stay on screen as a toast built from the
 * exception's string resource id.
 */
package com.vellavo.christmas;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vellavo.aaf.application.AAFActivity;
import com.vellavo.christmas.application.ChristmasApplication;
import com.vellavo.christmas.persistence.PersistenceException;
import com.vellavo.christmas.persistence.PersistenceManager;
import com.vellavo.christmas.persistence.database.beans.Gift;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Edits the gift whose id is given as "gift.id", or creates a new gift in year "budget.year".
 */
public class GiftEditionActivity extends AAFActivity {

	/**
	 * This is the result code the caller sees after a delete, distinct from RESULT_OK (-1) and
	 * RESULT_CANCELED (0).
	 */
	public static final int GIFT_REMOVED_RESULT_CODE = 667;

	private PersistenceManager persistenceManager;
	/**
	 * These names come from findReceivers, loaded once in onCreate; they feed both the dropdown
	 * and the warning loop.
	 */
	private List<String> receivers;
	/**
	 * The edited gift, null for a new one.
	 */
	private Gift gift;

	private AutoCompleteTextView receiverEditText;
	private TextView warningTextView;
	private EditText descriptionEditText;
	private EditText valueEditText;
	private CheckBox isPurchasedCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The cast lets the shared PersistenceManager be found, or created, in the application's
		// bean repository.
		persistenceManager = PersistenceManager.getInstance((ChristmasApplication) application);
		receiverEditText = (AutoCompleteTextView) findViewById(R.id.giftEditionActivity_receiverEditText);
		warningTextView = (TextView) findViewById(R.id.giftEditionActivity_warningTextView);
		descriptionEditText = (EditText) findViewById(R.id.giftEditionActivity_descriptionEditText);
		valueEditText = (EditText) findViewById(R.id.giftEditionActivity_valueEditText);
		isPurchasedCheckBox = (CheckBox) findViewById(R.id.giftEditionActivity_isPurchasedCheckBox);

		receivers = new ArrayList<String>();
		for (Map<String, Object> receiver : persistenceManager.findReceivers()) {
			// Each map from findReceivers holds the name under Utils.DATA_KEY.
			receivers.add((String) receiver.get(Utils.DATA_KEY));
		}
		receiverEditText.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, receivers));
		receiverEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// The warning shows while an existing receiver differs from the typed name by
				// letter case only.
				String receiver = s.toString().trim();
				String sameReceiver = null;
				for (String currentReceiver : receivers) {
					if (currentReceiver.equals(receiver)) {
						// An exact match clears any earlier letter-case match and stops the loop.
						// Example: with receivers Mum and MUM, typing MUM ends with no warning,
						// while typing mum warns with the last case match, MUM.
						sameReceiver = null;
						break;
					}
					else if (currentReceiver.equalsIgnoreCase(receiver)) {
						sameReceiver = currentReceiver;
					}
				}

				if (sameReceiver != null) {
					// The format string receives the typed name first and the existing one second.
					warningTextView.setText(String.format(getString(R.string.giftEditionActivity_warning), receiver, sameReceiver));
					warningTextView.setVisibility(View.VISIBLE);
				}
				else {
					warningTextView.setVisibility(View.GONE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Do nothing
			}
		});

		// Without "gift.id" the screen creates a gift, and its year comes from "budget.year",
		// which defaults to the current year.
		if (getIntent().hasExtra("gift.id")) {

			gift = persistenceManager.getGift(getIntent().getLongExtra("gift.id", -1));

			// After a configuration change the fields keep what was typed.
			if (savedInstanceState == null) {
				receiverEditText.setText(gift.receiver);
				descriptionEditText.setText(gift.description);
				valueEditText.setText(Utils.toStringWithoutCurrency(gift.value));
				isPurchasedCheckBox.setChecked(gift.isPurchased);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.gift_edition_activity_menu, menu);
		// Delete is offered only while an existing gift is being edited.
		menu.findItem(R.id.giftEditionActivityMenu_deleteMenuItem).setVisible(gift != null);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {

			// Up leaves like Back, without saving.
			onBackPressed();
			return true;
		}
		else if (item.getItemId() == R.id.giftEditionActivityMenu_okMenuItem) {

			onOkMenuItemClick();
			return true;
		}
		else if (item.getItemId() == R.id.giftEditionActivityMenu_deleteMenuItem) {

			onDeleteMenuItemClick();
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	private void onOkMenuItemClick() {

		try {
			String value = valueEditText.getText().toString();

			// Same check as the card's new-gift field: only the text before the first '.' is
			// checked against 0..20000000.
			if (! value.isEmpty()) {

				// The split takes a regex, hence the escaped dot. Example: "12.50" checks only 12,
				// "-5" is rejected as below 0, and ".5" or "abc" throw NumberFormatException,
				// which is caught below.
				int valueIntegerPart = Integer.parseInt(value.split("\\.")[0]);

				if (valueIntegerPart < 0 || valueIntegerPart > Utils.MAX_VALUE) {
					Toast.makeText(this, R.string.numberFormatException, Toast.LENGTH_LONG).show();
					return;
				}
			}

			if (gift == null) {
				// The receiver is trimmed before saving, like the name the warning compares; the
				// description is kept as typed.
				persistenceManager.createGift(receiverEditText.getText().toString().trim(), descriptionEditText.getText().toString(),
						Utils.parseValue(value), isPurchasedCheckBox.isChecked(), getIntent().getIntExtra("budget.year", Utils.getCurrentYear()));
			}
			else {
				persistenceManager.updateGift(gift.id, receiverEditText.getText().toString().trim(), descriptionEditText.getText().toString(),
						Utils.parseValue(value), isPurchasedCheckBox.isChecked());
			}

			// The activity finishes only after the write succeeded, so a PersistenceException
			// leaves the typed input on screen.
			setResult(RESULT_OK);
			finish();
		}
		catch (PersistenceException exception) {
			// The error code is a string resource id, so it can be passed straight to makeText.
			Toast.makeText(this, exception.getErrorCode(), Toast.LENGTH_LONG).show();
		}
		catch (NumberFormatException exception) {
			Toast.makeText(this, R.string.numberFormatException, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The result carries the deleted gift, so that the main screen's Undo can create it again.
	 */
	private void onDeleteMenuItemClick() {

		try {
			// gift still holds the fields loaded in onCreate, not unsaved edits, so the extras
			// describe the stored row.
			persistenceManager.deleteGift(gift.id);

			Intent data = new Intent();
			data.putExtra("gift.receiver", gift.receiver);
			data.putExtra("gift.description", gift.description);
			data.putExtra("gift.value", gift.value);
			data.putExtra("gift.isPurchased", gift.isPurchased);
			// The year lets the removed gift be re-created in its own budget year.
			data.putExtra("gift.year", gift.year);
			setResult(GIFT_REMOVED_RESULT_CODE, data);
			finish();
		}
		catch (PersistenceException exception) {
			Toast.makeText(this, exception.getErrorCode(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public int getContentViewResourceId() {

		return R.layout.gift_edition_activity;
	}
}
