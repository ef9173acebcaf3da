/*
 * Shows one year's budget as a chart card followed by one card per gift receiver, and lets the
 * user add, tick, edit, swipe away and undo gifts, rename receivers, change the initial budget and
 * switch years. The activity's refresh resolves currentBudget (the saved year, the current year,
 * or a newly created budget) before handing over to the base class. The adapter then reloads
 * receivers, the budget and the receiver cards from PersistenceManager and rebinds them. The
 * adapter and the dialog fragments read and write the activity's fields currentBudget, receivers,
 * budgetChartCardViewHolder and addGiftLayoutDisplayedPosition directly. The edit-budget handlers
 * only work after position 0 has been bound.
 */
package com.vellavo.christmas;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellavo.aaf.application.AAFDialogFragment;
import com.vellavo.aaf.billing.internal.Purchase;
import com.vellavo.aaf.rating.ApplicationRater;
import com.vellavo.aaf.templates.RecyclerViewActivity;
import com.vellavo.aaf.templates.RecyclerViewAdapter;
import com.vellavo.aaf.view.ResizableImageView;
import com.vellavo.aaf.view.SwipeDismissTouchListener;
import com.vellavo.christmas.application.ChristmasApplication;
import com.vellavo.christmas.persistence.PersistenceException;
import com.vellavo.christmas.persistence.PersistenceManager;
import com.vellavo.christmas.persistence.database.beans.Budget;
import com.vellavo.christmas.persistence.database.beans.Card;
import com.vellavo.christmas.persistence.database.beans.Gift;
import com.vellavo.christmas.settings.ChristmasSettingsActivity;
import com.vellavo.christmas.settings.ChristmasSettingsHandler;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends RecyclerViewActivity {

	/**
	 * Holds the text typed in the initial-budget field, saved only while the edit layout is open.
	 * onBindViewHolder at position 0 reads it once and removes it.
	 */
	private static final String INITIAL_BUDGET_BUNDLE_KEY = "initial.budget";
	/**
	 * Year of the displayed budget. refresh reads it back only while currentBudget is still null
	 * after the activity is recreated.
	 */
	private static final String CURRENT_BUDGET_YEAR_BUNDLE_KEY = "current.budget.year";

	private static final String BATCH_SETTING_KEY = "batch";
	private static final String BATCH_PREMIUM_REFERENCE = "PREMIUM";
	
	/**
	 * Public so the nested dialogs and the adapter can reach it through the activity. It is
	 * assigned in onCreate and must be set before any refresh.
	 */
	public PersistenceManager persistenceManager;
	
	/**
	 * Views in the navigation drawer header. They are updated when the drawer opens and when the
	 * year dialog is dismissed.
	 */
	private TextView yearSelectionTextView;
	private ImageView yearSelectionArrow;
	
	/**
	 * Set by the adapter each time position 0 is bound, and null until then. The edit-budget
	 * handlers, onSaveInstanceState, onDestroy and the keyboard-hiding overrides all go through
	 * it.
	 */
	private BudgetChartCardViewHolder budgetChartCardViewHolder;
	
	/**
	 * Re-read from persistence on every refresh so the chart shows the stored balance, payments
	 * and forecast rather than stale values.
	 */
	private Budget currentBudget;
	/**
	 * One map per receiver; the entry under Utils.DATA_KEY holds the name when it is a String.
	 * Adapter refreshes reload it, and the duplicate-name check loads it lazily if it is still
	 * null.
	 */
	private List<Map<String, Object>> receivers;
	
	/**
	 * Dialog that renames a receiver for one year. It warns while typing if the name differs only
	 * in letter case from an existing receiver, and on OK updates the stored gifts and refreshes
	 * the list.
	 */
	@SuppressLint("ValidFragment")
	public static class EditReceiverDialogFragment extends AAFDialogFragment {
		
		private static final String GIFT_RECEIVER_BUNDLE_KEY = "receiver";
		private static final String GIFT_YEAR_BUNDLE_KEY = "year";
		
		/**
		 * The year and the old name go into the arguments bundle, which survives fragment
		 * recreation. Both are needed again on OK to identify which gifts to rename.
		 */
		public static EditReceiverDialogFragment getInstance(int year, String receiver) {
			
			EditReceiverDialogFragment dialog = new EditReceiverDialogFragment();
			Bundle args = new Bundle();
			args.putString(GIFT_RECEIVER_BUNDLE_KEY, receiver);
			args.putInt(GIFT_YEAR_BUNDLE_KEY, year);
			
			dialog.setArguments(args);
	        return dialog;
		}
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        
			// The cast assumes the host is MainActivity; the listeners below capture this
			// reference.
			final MainActivity activity = (MainActivity) getActivity();
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        View view = View.inflate(this.getActivity(), R.layout.add_new_receiver_dialog, null);
	        final EditText nameEditText = (EditText) view.findViewById(R.id.addNewReceiverDialog_nameEditText);
	        final TextView warningTextView = (TextView) view.findViewById(R.id.addNewReceiverDialog_warningTextView);

	        nameEditText.setHint("");
	        ((TextInputLayout)(nameEditText.getParent() instanceof TextInputLayout ? nameEditText.getParent() : nameEditText.getParent().getParent())).setHint("");
	        // The field is prefilled with the current receiver name taken from the arguments.
	        nameEditText.setText(getArguments().getString(GIFT_RECEIVER_BUNDLE_KEY));
	        nameEditText.addTextChangedListener(new TextWatcher() {
	        	
	        	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	                // Do nothing
	        	}

	        	@Override
	        	public void onTextChanged(CharSequence s, int start, int before, int count) {
	        		
	        		// Only non-blank input is checked, and trimming makes "  Ann " compare as
	        		// "Ann". When the field is cleared, the warning keeps whatever visibility it
	        		// last had.
	        		if (!s.toString().trim().isEmpty()) {

	            		// Example: with stored receiver "Anna", typing "anna" returns "Anna" and
	            		// shows the warning with both names. Typing "Anna" returns null because
	            		// the exact match wins.
	            		String sameReceiver = activity.doesSameReceiverAlreadyExistIgnoredCase(s.toString().trim());
	            		
	            		// Checking for a different spelling keeps the warning hidden when the
	            		// returned name is exactly what was typed.
	            		if (sameReceiver != null && !sameReceiver.equals(s.toString().trim())) {
	            			warningTextView.setText(String.format(getString(
	            					R.string.giftEditionActivity_warning), s.toString().trim(), sameReceiver));
	            			warningTextView.setVisibility(View.VISIBLE);
	            		}
	            		else {
	            			warningTextView.setVisibility(View.GONE);
	            		}
	        		}
	        	}

	        	@Override
	        	public void afterTextChanged(Editable s) { 
					// Do nothing
	        	}
	        });
	        
			builder.setView(view)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialogInterface, int id) {

					activity.inputMethodManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);

					// The new name is trimmed; the old name is passed unchanged from the
					// arguments.
					String receiver = nameEditText.getText().toString().trim();
					
					try {
						activity.persistenceManager.updateGiftsReceiver(
								getArguments().getInt(GIFT_YEAR_BUNDLE_KEY),
								getArguments().getString(GIFT_RECEIVER_BUNDLE_KEY), receiver);
					}
					catch (PersistenceException exception) {
						// A failed update only shows the error code. The refresh below still runs,
						// so the list shows the stored names.
						Toast.makeText(activity, exception.getErrorCode(), Toast.LENGTH_LONG).show();
					}
					
					activity.refresh();
				}
			});

			// Focus and the soft keyboard are requested while the dialog is being built, so the
			// name field is ready for typing when it opens.
			nameEditText.requestFocus();
			activity.inputMethodManager.showSoftInput(nameEditText, 0);
	        return builder.create();
		}
	}
	
	/**
	 * Dialog that picks a budget year. On OK it loads that year's budget, creating it if absent,
	 * closes the drawer and refreshes.
	 */
	@SuppressLint("ValidFragment")
	public static class YearChooserDialogFragment extends AAFDialogFragment {

		private static final String YEAR_BUNDLE_KEY = "year";
		/**
		 * Kept as a field so onSaveInstanceState can read the value the user has scrolled to.
		 */
		private NumberPicker picker;
		
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        
			final MainActivity activity = (MainActivity) getActivity();
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        View view = View.inflate(this.getActivity(), R.layout.year_chooser_dialog, null);
	        picker = (NumberPicker) view.findViewById(R.id.yearChooserDialog_picker);
			// Selectable years run from 1900 to 9999 inclusive.
			picker.setMinValue(1900);
			picker.setMaxValue(9999);
	        // After recreation the scrolled value is restored, defaulting to the current year. On
	        // first creation the picker starts on the displayed budget's year.
	        if (savedInstanceState != null) {
	        	picker.setValue(savedInstanceState.getInt(YEAR_BUNDLE_KEY, Utils.getCurrentYear()));
	        }
	        else {
	        	picker.setValue(activity.currentBudget.year);
	        }
			setPickerStyle(activity, picker);
	        
			builder.setView(view)
			.setCancelable(true)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int id) {
					
					// getBudget yields null when the year has no stored budget, and the branch
					// below then creates one for the picked year.
					activity.currentBudget = activity.persistenceManager.getBudget(picker.getValue());

					// There is no budget for the selected year.
					if (activity.currentBudget == null) {
						logger.logMessage(getClass(), "No budget in database for the current year. Creates it.");
						activity.currentBudget = activity.persistenceManager.createBudget(picker.getValue());
					}
					
					// Closing the drawer and refreshing makes the new year's cards and title
					// appear.
					activity.drawerLayout.closeDrawers();
					activity.refresh();
				}
			});
			
	        return builder.create();
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			
			// Only the picker value is saved; it is read back in onCreateDialog.
			outState.putInt(YEAR_BUNDLE_KEY, picker.getValue());
		}
		
		/**
		 * Invoked when the dialog is canceled or validated.
		 */
		@Override
		public void onDismiss(DialogInterface dialog) {

			// onDismiss runs for both cancel and OK, and the host may already be gone, hence the
			// null check. After OK, currentBudget already holds the newly picked year, so the
			// label shows it.
			MainActivity activity = (MainActivity)getActivity();
			
			if (activity != null) {

				activity.yearSelectionTextView.setText(String.format(
						getString(R.string.drawer_yearSelection), Integer.toString(activity.currentBudget.year)));
		        activity.yearSelectionArrow.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_drop_down_white_24dp));
			}
			
			super.onDismiss(dialog);
		}
		
		/**
		 * Reaches private NumberPicker fields by name through reflection. If a field is missing,
		 * nothing matches and the picker keeps its default look. If setting a field fails, the
		 * exception is swallowed.
		 */
		private void setPickerStyle(MainActivity activity, NumberPicker picker) {

			final Field[] pickerFields = NumberPicker.class.getDeclaredFields();

			for (Field pf : pickerFields) {

				if (pf.getName().equals("mSelectionDivider")) {

					pf.setAccessible(true);

					try {
						// The selection divider drawable is replaced with a plain red
						// ColorDrawable.
						ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(activity, R.color.red_500));
						pf.set(picker, colorDrawable);

					} catch (Exception e) {
						// Do nothing.
					}
				}
				else if (pf.getName().equals("mInputText")) {

					pf.setAccessible(true);

					try {
						EditText inputText = ((EditText) pf.get(picker));
						inputText.setHighlightColor(ContextCompat.getColor(activity, R.color.red_50));
						// Making the inner EditText non-focusable stops the keyboard from opening
						// on it, so the year can only be scrolled.
						inputText.setFocusable(false);
					} 
					catch (Exception e) {
						// Do nothing.
					}
				}
			}
		}
	}

	/**
	 * Views of the budget chart card shown at adapter position 0. The activity's edit-budget
	 * methods reach these private fields through budgetChartCardViewHolder.
	 */
	public static class BudgetChartCardViewHolder extends RecyclerView.ViewHolder {

		private TextView titleTextView;
		private ImageButton editBudgetImage;
		private RelativeLayout editBudgetLayout;
		private EditText initialBudgetEditText;
		private ProgressBar progressBar;
		private TextView paymentsTextView;
		private TextView forecastTextView;
		private TextView balanceTextView;
		private TextView balanceLabelTextView;
		
		public BudgetChartCardViewHolder(View itemView) {
			
			super(itemView);
			
			titleTextView = (TextView) itemView.findViewById(R.id.budgetChartCard_titleTextView);
			editBudgetImage = (ImageButton) itemView.findViewById(R.id.budgetChartCard_editBudgetImage);
			editBudgetLayout = (RelativeLayout) itemView.findViewById(R.id.budgetChartCard_editBudgetLayout);
			initialBudgetEditText = (EditText) itemView.findViewById(R.id.budgetChartCard_initialBudgetEditText);
			progressBar = (ProgressBar) itemView.findViewById(R.id.budgetChartCard_progressBar);
			paymentsTextView = (TextView) itemView.findViewById(R.id.budgetChartCard_paymentsTextView);
			forecastTextView = (TextView) itemView.findViewById(R.id.budgetChartCard_forecastTextView);
			balanceTextView = (TextView) itemView.findViewById(R.id.budgetChartCard_balanceTextView);
			balanceLabelTextView = (TextView) itemView.findViewById(R.id.budgetChartCard_balanceLabelTextView);
		}
	}

	/**
	 * Views of one receiver card: the header, the two gift lists with their separator, and the
	 * inline form for adding a gift.
	 */
	public static class GiftsCardViewHolder extends RecyclerView.ViewHolder {

		private ResizableImageView headerImage;
		private TextView giftReceiver;
		private ImageButton editReceiver;
		private ImageView collapsedArrow;
		private TextView receiverBudget;
		private TextView receiverGiftsStatus;
		private LinearLayout alreadyPurchasedGiftsLayout;
		private LinearLayout notPurchasedYetGiftsLayout;
		private View giftsSeparator;
		private LinearLayout addGiftButtonLayout;
		private LinearLayout newGiftLayout;
		private EditText newGiftDescriptionEditText;
		private EditText newGiftValueEditText;
		private ImageButton newGiftOkButton;
		
		public GiftsCardViewHolder(View itemView) {

			super(itemView);
			
			headerImage = (ResizableImageView) itemView.findViewById(R.id.giftsCard_headerImage);
			giftReceiver = (TextView) itemView.findViewById(R.id.giftsCard_giftReceiver);
			editReceiver = (ImageButton) itemView.findViewById(R.id.giftsCard_editReceiver);
			collapsedArrow = (ImageView) itemView.findViewById(R.id.giftsCard_collapsedArrow);
			receiverBudget = (TextView) itemView.findViewById(R.id.giftsCard_receiverBudget);
			receiverGiftsStatus = (TextView) itemView.findViewById(R.id.giftsCard_receiverGiftsStatus);
			alreadyPurchasedGiftsLayout = (LinearLayout) itemView.findViewById(R.id.giftsCard_alreadyPurchasedGiftsLayout);
			notPurchasedYetGiftsLayout = (LinearLayout) itemView.findViewById(R.id.giftsCard_notPurchasedYetGiftsLayout);
			giftsSeparator = itemView.findViewById(R.id.giftsCard_giftsSeparator);
			addGiftButtonLayout = (LinearLayout) itemView.findViewById(R.id.giftsCard_addGiftButtonLayout);
			newGiftLayout = (LinearLayout) itemView.findViewById(R.id.giftsCard_newGiftLayout);
			newGiftDescriptionEditText = (EditText) itemView.findViewById(R.id.giftsCard_newGiftDescriptionEditText);
			newGiftValueEditText = (EditText) itemView.findViewById(R.id.giftsCard_newGiftValueEditText);
			newGiftOkButton = (ImageButton) itemView.findViewById(R.id.giftsCard_newGiftOkButton);
		}
	}

	/**
	 * Adapter position 0 is the budget chart card. Positions 1 to n map to the entries of
	 * giftsCards in the map's iteration order.
	 */
	public static class MainActivityRecyclerViewAdapter extends RecyclerViewAdapter<RecyclerView.ViewHolder> {

		private static final int BUDGET_CHART_CARD_VIEW_TYPE = 0;
		private static final int GIFTS_CARD_VIEW_TYPE = 1;
		
		private MainActivity activity;
		/**
		 * Starts empty, so getItemCount is 1 until the first load succeeds. Only the values (Card)
		 * are used; the String keys are never read here.
		 */
		private LinkedHashMap<String, Card> giftsCards = new LinkedHashMap<String, Card>();
		
		public MainActivityRecyclerViewAdapter(MainActivity activity) {

			super(activity.application);
			this.activity = activity;
			// Stable ids let RecyclerView match cards across notifyDataSetChanged; see getItemId.
			setHasStableIds(true);
			// Loading in the constructor fills the cards before the first layout. It requires
			// activity.currentBudget to be non-null, because findCards reads its year.
			refresh();
		}

		@Override
		public void refresh() {
			
			// Reloading receivers keeps the rename dialog's case-insensitive check in line with
			// stored names.
			activity.receivers = activity.persistenceManager.findReceivers();

			if (activity.currentBudget != null) {
				// Re-reading the budget picks up totals changed by gift edits.
				activity.currentBudget = activity.persistenceManager.getBudget(activity.currentBudget.year);
			}
			
			try {
			    // A non-empty search query limits the cards to matching gifts. If loading fails,
			    // the user is told and the cards from the previous load, or none, are kept.
			    if (activity.searchQuery != null && !activity.searchQuery.isEmpty()) {
			        giftsCards = activity.persistenceManager.findCards(activity.currentBudget.year, activity.searchQuery);
                }
                else {
                    giftsCards = activity.persistenceManager.findCards(activity.currentBudget.year);
                }
            }
            catch (PersistenceException exception) {
                Toast.makeText(activity, exception.getErrorCode(), Toast.LENGTH_LONG).show();
            }
			// A full rebind, because cards may have been added, removed or reordered.
			notifyDataSetChanged();
		}

		/**
		 * Same reload as refresh(), but only rebinds the chart card and the card at position. This
		 * is for changes that keep the set of receiver cards unchanged.
		 */
		@Override
		public void refresh(int position) {
			
			activity.receivers = activity.persistenceManager.findReceivers();

			if (activity.currentBudget != null) {
				activity.currentBudget = activity.persistenceManager.getBudget(activity.currentBudget.year);
			}

            try {
                if (activity.searchQuery != null && !activity.searchQuery.isEmpty()) {
                    giftsCards = activity.persistenceManager.findCards(activity.currentBudget.year, activity.searchQuery);
                }
                else {
                    giftsCards = activity.persistenceManager.findCards(activity.currentBudget.year);
                }
            }
            catch (PersistenceException exception) {
                Toast.makeText(activity, exception.getErrorCode(), Toast.LENGTH_LONG).show();
            }
			// The chart card is rebound too, because any gift change moves the budget totals.
			notifyItemChanged(0);
			notifyItemChanged(position);
		}

		@Override
		public int getItemCount() {

			// The extra item is the chart card; for example, three receivers give four items.
			return giftsCards.size() + 1;
		}
		
		@Override
		public long getItemId(int position) {
			
			if (position == 0) {

				// Unique ID for the budget chart card view holder.
				return -1;
			}

			// The entries are copied to an array on each call to reach entry position - 1; for
			// example, position 2 is the second receiver. The id is the receiver name's hash, so
			// it follows the receiver if cards move.
			Card card = (Card) ((Map.Entry<?,?>)giftsCards.entrySet().toArray()[position - 1]).getValue();
			return card.receiver.hashCode();
		}

		@Override
		public int getItemViewType(int position) {

			// Only position 0 uses the chart layout; every other position is a receiver card.
			return position == 0 ? BUDGET_CHART_CARD_VIEW_TYPE : GIFTS_CARD_VIEW_TYPE;
		}
		
		@Override
		protected String getKeyPrefix() {

			// Returns the budget year followed by a dot, so the prefix changes whenever another
			// year is displayed.
			return Integer.toString(activity.currentBudget.year) + ".";
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			return viewType == BUDGET_CHART_CARD_VIEW_TYPE ? 
					new BudgetChartCardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.budget_chart_card, parent, false)) :
					new GiftsCardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.gifts_card, parent, false));
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

			if (position == 0) {
				
				final BudgetChartCardViewHolder budgetChartCardViewHolder = (BudgetChartCardViewHolder) viewHolder;
				// Each bind of position 0 republishes the holder so the activity always edits the
				// currently attached chart card.
				activity.budgetChartCardViewHolder = budgetChartCardViewHolder;
				// The maximum is balance + payments + forecast, but never below 1. Example:
				// balance 50, payments 30, forecast 20 give max 100, primary progress 30 and
				// secondary progress 50. A sum of 0 or less yields max 1.
				budgetChartCardViewHolder.progressBar.setMax(Math.max(activity.currentBudget.balance + activity.currentBudget.payments
						+ activity.currentBudget.forecast, 1));
				budgetChartCardViewHolder.progressBar.setProgress(activity.currentBudget.payments);
				budgetChartCardViewHolder.progressBar.setSecondaryProgress(activity.currentBudget.payments + activity.currentBudget.forecast);
				// Amounts are formatted with the currency code from ChristmasSettingsHandler; the
				// title shows the initial balance.
				budgetChartCardViewHolder.titleTextView.setText(String.format(activity.getString(R.string.budgetChartCard_titleTextView), 
						Utils.toStringWithCurrency(activity.currentBudget.initialBalance, ((ChristmasSettingsHandler)activity.settingsHandler).getCurrencyCode())));
				budgetChartCardViewHolder.paymentsTextView.setText(Utils.toStringWithCurrency(activity.currentBudget.payments, 
						((ChristmasSettingsHandler)activity.settingsHandler).getCurrencyCode()));
				budgetChartCardViewHolder.forecastTextView.setText(Utils.toStringWithCurrency(activity.currentBudget.forecast, 
						((ChristmasSettingsHandler)activity.settingsHandler).getCurrencyCode()));
				budgetChartCardViewHolder.balanceTextView.setText(Utils.toStringWithCurrency(activity.currentBudget.balance, 
						((ChristmasSettingsHandler)activity.settingsHandler).getCurrencyCode()));
				
				// A negative balance turns the value and its label red; zero or positive turns
				// them green.
				if (activity.currentBudget.balance < 0) {
					budgetChartCardViewHolder.balanceTextView.setTextColor(ContextCompat.getColor(activity, R.color.red_500));
					budgetChartCardViewHolder.balanceLabelTextView.setTextColor(ContextCompat.getColor(activity, R.color.red_500));
				}
				else {
					budgetChartCardViewHolder.balanceTextView.setTextColor(ContextCompat.getColor(activity, R.color.green_500));
					budgetChartCardViewHolder.balanceLabelTextView.setTextColor(ContextCompat.getColor(activity, R.color.green_500));
				}
				
				// Each bind resets the card to display mode. Edit mode is reopened below only when
				// a saved entry is pending.
				budgetChartCardViewHolder.editBudgetImage.setVisibility(View.VISIBLE);
				budgetChartCardViewHolder.editBudgetLayout.setVisibility(View.GONE);
				// After recreation, the saved text is put back and edit mode is reopened. The key
				// is removed so that later binds of position 0 do not reopen it.
				if (activity.savedInstanceState != null && activity.savedInstanceState.containsKey(INITIAL_BUDGET_BUNDLE_KEY)) {

					budgetChartCardViewHolder.initialBudgetEditText.setText(activity.savedInstanceState.getString(INITIAL_BUDGET_BUNDLE_KEY));
					activity.onEditBudgetButtonClick(null);
					activity.savedInstanceState.remove(INITIAL_BUDGET_BUNDLE_KEY);
				}
			}
			else {
	
				final GiftsCardViewHolder giftsCardViewHolder = (GiftsCardViewHolder) viewHolder;
				// Same entry lookup as getItemId: entry position - 1 of giftsCards.
				final Card card = (Card) ((Map.Entry<?,?>)giftsCards.entrySet().toArray()[position - 1]).getValue();
				
				//
				// Update header
				//
				giftsCardViewHolder.headerImage.setImageDrawable(ContextCompat.getDrawable(activity,
						card.notPurchasedYetGifts.isEmpty() ? R.drawable.card_header_bw : R.drawable.card_header));
				giftsCardViewHolder.giftReceiver.setText(card.receiver);
				// Joins two plural strings: one counts gifts not purchased yet, the other counts
				// gifts already purchased.
				giftsCardViewHolder.receiverGiftsStatus.setText(activity.getResources().getQuantityString(R.plurals.giftsCard_receiverGiftsStatus1,
						card.notPurchasedYetGifts.size(), card.notPurchasedYetGifts.size()) + " " +
						activity.getResources().getQuantityString(R.plurals.giftsCard_receiverGiftsStatus2,
								card.alreadyPurchasedGifts.size(), card.alreadyPurchasedGifts.size()));
				
				// Sums the value of every gift on the card, purchased or not, for the receiver
				// budget line.
				int giftsTotalPrice = 0;

				//
				// Bind gifts not purchased yet, then already purchased gifts.
				//
				giftsCardViewHolder.notPurchasedYetGiftsLayout.removeAllViews();
				// The list was just cleared because holders are recycled; without that, entries
				// from earlier binds would pile up. Each not-yet-purchased gift adds one row and
				// its value.
				for (Gift gift : card.notPurchasedYetGifts) {

					bindGiftsCardEntry(gift, giftsCardViewHolder.notPurchasedYetGiftsLayout, position);
					giftsTotalPrice += gift.value;
				}
	
				// Cleared for the same reason as the list above, then filled with the purchased
				// gifts.
				giftsCardViewHolder.alreadyPurchasedGiftsLayout.removeAllViews();
				for (Gift gift : card.alreadyPurchasedGifts) {
					
					bindGiftsCardEntry(gift, giftsCardViewHolder.alreadyPurchasedGiftsLayout, position);
					giftsTotalPrice += gift.value;
				}
		
				//
				// Update budget
				//
				giftsCardViewHolder.receiverBudget.setText(String.format(activity.getString(R.string.giftsCard_receiverBudget), 
						Utils.toStringWithCurrency(giftsTotalPrice, ((ChristmasSettingsHandler)activity.settingsHandler).getCurrencyCode())));
	
				// A collapsed card hides both lists, the separator and the add-gift controls, and
				// empties the new-gift fields. If this card held the open add form, the form is
				// closed so it does not reappear on expand.
				if (isItemCollapsed(position)) {
					
					giftsCardViewHolder.notPurchasedYetGiftsLayout.setVisibility(View.GONE);
					giftsCardViewHolder.giftsSeparator.setVisibility(View.GONE);
					giftsCardViewHolder.alreadyPurchasedGiftsLayout.setVisibility(View.GONE);
					giftsCardViewHolder.addGiftButtonLayout.setVisibility(View.GONE);
					giftsCardViewHolder.newGiftLayout.setVisibility(View.GONE);
					giftsCardViewHolder.newGiftDescriptionEditText.setText("");
					giftsCardViewHolder.newGiftValueEditText.setText("");
					
					giftsCardViewHolder.collapsedArrow.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_drop_down_white_24dp));
					
					// Cancel new gift layout if it is displayed.
					if (activity.addGiftLayoutDisplayedPosition == position) {
						activity.addGiftLayoutDisplayedPosition = -1;
					}
				}
				else {

					// When expanded, each list shows only if it has gifts. The separator needs
					// both lists to be non-empty.
					giftsCardViewHolder.notPurchasedYetGiftsLayout.setVisibility(card.notPurchasedYetGifts.isEmpty() ? View.GONE : View.VISIBLE);
					giftsCardViewHolder.giftsSeparator.setVisibility(card.notPurchasedYetGifts.isEmpty() ||
							card.alreadyPurchasedGifts.isEmpty() ? View.GONE : View.VISIBLE);
					giftsCardViewHolder.alreadyPurchasedGiftsLayout.setVisibility(card.alreadyPurchasedGifts.isEmpty() ? View.GONE : View.VISIBLE);
					giftsCardViewHolder.collapsedArrow.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_drop_up_white_24dp));
					// Only the card whose position is stored in addGiftLayoutDisplayedPosition
					// shows the add form; every other card shows the add button.
					if (activity.addGiftLayoutDisplayedPosition == position) {
						giftsCardViewHolder.addGiftButtonLayout.setVisibility(View.GONE);
						giftsCardViewHolder.newGiftLayout.setVisibility(View.VISIBLE);
					}
					else {
						giftsCardViewHolder.addGiftButtonLayout.setVisibility(View.VISIBLE);
						giftsCardViewHolder.newGiftLayout.setVisibility(View.GONE);
					}
				}
				
				//
				// Update listeners.
				//
				View.OnClickListener headerListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
	
						toggleItemCollapsed(position);
					}
				};
				// One listener on five header views, so tapping anywhere on the header toggles
				// collapse for this position.
				giftsCardViewHolder.headerImage.setOnClickListener(headerListener);
				giftsCardViewHolder.giftReceiver.setOnClickListener(headerListener);
				giftsCardViewHolder.collapsedArrow.setOnClickListener(headerListener);
				giftsCardViewHolder.receiverBudget.setOnClickListener(headerListener);
				giftsCardViewHolder.receiverGiftsStatus.setOnClickListener(headerListener);
				giftsCardViewHolder.editReceiver.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// Opens the rename dialog with the displayed year and this card's receiver
						// name.
						EditReceiverDialogFragment.getInstance(activity.currentBudget.year, card.receiver)
						.show(activity.getSupportFragmentManager(), null);
					}
				});
				giftsCardViewHolder.addGiftButtonLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
	
						// Only one add form is open at a time. The card that held it is rebound to
						// close it, while this card is switched directly without a rebind.
						int oldAddGiftLayoutDisplayedPosition = activity.addGiftLayoutDisplayedPosition;
						activity.addGiftLayoutDisplayedPosition = position;
						if (oldAddGiftLayoutDisplayedPosition != -1) {
							notifyItemChanged(oldAddGiftLayoutDisplayedPosition);
						}
						giftsCardViewHolder.addGiftButtonLayout.setVisibility(View.GONE);
						giftsCardViewHolder.newGiftLayout.setVisibility(View.VISIBLE);
						giftsCardViewHolder.newGiftDescriptionEditText.setText("");
						giftsCardViewHolder.newGiftValueEditText.setText("");
					}
				});
				giftsCardViewHolder.newGiftOkButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						try {
							// An empty value skips the range check and goes to Utils.parseValue as
							// is.
							String value = giftsCardViewHolder.newGiftValueEditText.getText().toString();

			            	if (! value.isEmpty()) {
			            	
			            		// Only the part before the first dot is range-checked; for
			            		// example, "12.50" checks 12. Text that does not parse throws
			            		// NumberFormatException, which is caught below. An out-of-range
			            		// value shows a toast and leaves the form open.
			            		int valueIntegerPart = Integer.parseInt(value.split("\\.")[0]);
			            		
			            		if (valueIntegerPart < 0 || valueIntegerPart > Utils.MAX_VALUE) {
			            			Toast.makeText(activity, R.string.numberFormatException, Toast.LENGTH_LONG).show();
			            			return;
			            		}
			            	}

							// The new gift starts unpurchased and belongs to the displayed year
							// and this card's receiver.
							activity.persistenceManager.createGift(card.receiver, giftsCardViewHolder.newGiftDescriptionEditText.getText().toString(),
									Utils.parseValue(value), false, activity.currentBudget.year);
							activity.inputMethodManager.hideSoftInputFromWindow(
									giftsCardViewHolder.newGiftDescriptionEditText.getWindowToken(), 0);
							// The form is closed before a full refresh, which rebinds every card.
							activity.addGiftLayoutDisplayedPosition = -1;
							refresh();
						} catch (PersistenceException exception) {
							Toast.makeText(activity, exception.getErrorCode(), Toast.LENGTH_LONG).show();
						}
						catch (NumberFormatException exception) {
			            	Toast.makeText(activity, R.string.numberFormatException, Toast.LENGTH_LONG).show();
						}
					}
				});
				giftsCardViewHolder.newGiftDescriptionEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

						// Returning true consumes the Next action, so only the keyboard is hidden;
						// other actions keep their default handling.
						if (actionId == EditorInfo.IME_ACTION_NEXT) {

							activity.inputMethodManager.hideSoftInputFromWindow(
									giftsCardViewHolder.newGiftDescriptionEditText.getWindowToken(), 0);
						
							return true;
						}
						else {
							return false;
						}
					}
				});
				giftsCardViewHolder.newGiftValueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
						// Same handling as the description field: Next only hides the keyboard.
						if (actionId == EditorInfo.IME_ACTION_NEXT) {
							
							activity.inputMethodManager.hideSoftInputFromWindow(
									giftsCardViewHolder.newGiftValueEditText.getWindowToken(), 0);
						
							return true;
						}
						else {
							return false;
						}
					}
				});
			}
		}

		/**
		 * Inflates one gift row into listLayout and wires its checkbox, tap and swipe. position is
		 * the adapter position of the owning card, captured for the partial refreshes.
		 */
		private void bindGiftsCardEntry(final Gift gift, LinearLayout listLayout, final int position) {

			final View giftsCardEntry = LayoutInflater.from(listLayout.getContext()).inflate(R.layout.gifts_card_entry, listLayout, false);
			listLayout.addView(giftsCardEntry);
			
			TextView descriptionTextView = (TextView) giftsCardEntry.findViewById(R.id.giftsCardEntry_descriptionTextView);
			descriptionTextView.setText(gift.description);
			// Purchased gifts are disabled, struck through and greyed. OR adds the strike-through
			// flag and AND with its complement removes it, leaving the other paint flags as they
			// were.
			descriptionTextView.setEnabled(!gift.isPurchased);
			descriptionTextView.setPaintFlags(gift.isPurchased ?
					descriptionTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG :
					descriptionTextView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
			descriptionTextView.setTextColor(ContextCompat.getColor(activity, gift.isPurchased ? R.color.grey_400 : R.color.grey_700));

			TextView valueTextView = (TextView) giftsCardEntry.findViewById(R.id.giftsCardEntry_valueTextView);
			valueTextView.setText(Utils.toStringWithCurrency(gift.value, ((ChristmasSettingsHandler)activity.settingsHandler).getCurrencyCode()));
			// The value is red while unpurchased and grey once purchased.
			valueTextView.setTextColor(ContextCompat.getColor(activity, !gift.isPurchased ? R.color.red_500 : R.color.grey_400));

			CheckBox isPurchasedCheckBox = (CheckBox) giftsCardEntry.findViewById(R.id.giftsCardEntry_isPurchasedCheckBox);
			isPurchasedCheckBox.setChecked(gift.isPurchased);
			isPurchasedCheckBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					try {
						// Stores the new checked state and passes the gift's other fields
						// unchanged.
						activity.persistenceManager.updateGift(gift.id, gift.receiver, gift.description, gift.value,
								((CheckBox)v).isChecked());
						// Only refresh the impacted gift card.
						refresh(position);
					}
					catch (PersistenceException exception) {
						Toast.makeText(activity, exception.getErrorCode(), Toast.LENGTH_LONG).show();
						// Redrawn from the stored gift, the checkbox shows its real state again.
						refresh(position);
					}
				}
			});
			
			giftsCardEntry.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					// Edits this gift by id within the displayed year. The result comes back
					// through onActivityResult under GIFT_EDITION_REQUEST_CODE.
					Intent intent = new Intent();
					intent.setClass(activity, GiftEditionActivity.class);
					intent.putExtra("gift.id", gift.id);
					intent.putExtra("budget.year", activity.currentBudget.year);
					activity.startActivityForResult(intent, MainActivity.GIFT_EDITION_REQUEST_CODE);
				}
			});
			
			// Swipe-to-dismiss on each row; canDismiss always returns true, so every row can be
			// swiped.
			giftsCardEntry.setOnTouchListener(new SwipeDismissTouchListener(giftsCardEntry, null, new SwipeDismissTouchListener.DismissCallbacks() {

				@Override
				public void onDismiss(View view, Object token) {

					((ViewGroup)giftsCardEntry.getParent()).removeView(view);
					try {
						// The row is removed from the layout before the delete. If the delete
						// fails, the refreshes below redraw from stored data.
						activity.persistenceManager.deleteGift(gift.id);
					} catch (PersistenceException exception) {
						Toast.makeText(activity, exception.getErrorCode(), Toast.LENGTH_LONG).show();
					}
					
					// If that was the receiver's last gift, a full refresh drops its card.
					// Otherwise only this card and the chart are rebound.
					if (activity.persistenceManager.countGifts(gift.year, gift.receiver) == 0) {
						refresh();
					}
					else {
						// Only refresh the impacted gift card.
						refresh(position);
					}

					// The undo recreates the gift from the captured fields through createGift,
					// which takes no id, rather than restoring it by id.
					activity.scheduleSnackbar(R.string.mainActivity_removeGiftSnackbarMessage, 0,
							R.string.mainActivity_removeGiftSnackbarUndo, new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									try {
										activity.persistenceManager.createGift(gift.receiver, gift.description, gift.value,
												gift.isPurchased, gift.year);
										// Refresh to be sure that the gifts card for this receiver
										// is created in case this was the last gift for this receiver.
										refresh();
									} catch (PersistenceException exception) {
										Toast.makeText(activity, exception.getErrorCode(), Toast.LENGTH_LONG).show();
									}
								}
					}, 0);
				}

				@Override
				public boolean canDismiss(Object token) {
					return true;
				}
			}));
		}
	}

	/**
	 * Request code for GiftEditionActivity, used for both new and existing gifts.
	 */
	private static final int GIFT_EDITION_REQUEST_CODE = 666;

	/**
	 * Adapter position of the card whose add form is open, or -1 when none is open.
	 */
	private int addGiftLayoutDisplayedPosition;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // Both views come from the first header of the navigation view.
        yearSelectionTextView = (TextView)navigationView.getHeaderView(0).findViewById(R.id.navigationViewHeader_yearSelectionTextView);
        yearSelectionArrow = (ImageView)navigationView.getHeaderView(0).findViewById(R.id.navigationViewHeader_yearSelectionArrow);
        // Must be assigned before any refresh, since both refresh methods read it.
        persistenceManager = PersistenceManager.getInstance((ChristmasApplication)application);
        
        ApplicationRater.handleAppRating(this);

        // Budgets already exist but no introduction version was recorded:
        // the introduction is marked as seen instead of being shown.
        if (persistenceManager.countBudgets() != 0 && introductionHandler.getLastSeenIntroductionVersion() == -1) {

        	// Marks the introduction as seen without showing it.
        	introductionHandler.introductionSeen();
        }
        else {
        
	        introductionHandler.handleIntroduction(this);
        }
        
        // No add form is open after creation.
        addGiftLayoutDisplayedPosition = -1;
    }
    
	/**
	 * Chooses the year in order: the saved year after recreation, otherwise the current year; an
	 * existing budget is simply reloaded. If none is found, createBudget() is called without a
	 * year. Example: first launch with no budgets gives getBudget null and then a created budget.
	 */
	@Override
	public void refresh() {
		
		if (currentBudget == null) {
			currentBudget = persistenceManager.getBudget(savedInstanceState != null ?
				savedInstanceState.getInt(CURRENT_BUDGET_YEAR_BUNDLE_KEY, Utils.getCurrentYear()) : Utils.getCurrentYear());
		}
		else {
			currentBudget = persistenceManager.getBudget(currentBudget.year);
		}
		
		// There is no budget for the current year.
		if (currentBudget == null) {
			logger.logMessage(getClass(), "No budget in database for the current year. Creates it.");
			currentBudget = persistenceManager.createBudget();
		}
		
		if (currentBudget != null) {
			actionBar.setTitle(String.format(getString(R.string.mainActivity_actionBarTitle),
					Integer.toString(currentBudget.year)));
			// Re-reading after a possible create gives the stored figures for the chart.
			currentBudget = persistenceManager.getBudget(currentBudget.year);
		}
		else {
			actionBar.setTitle(getTitle());
		}

		// Runs last, because the adapter reads currentBudget.year.
		super.refresh();
	}
	
	@Override
	protected void onDestroy() {
		
		// Hide editBudget keyboard.
		if (budgetChartCardViewHolder != null) {
			// The keyboard can only have been opened for the budget field if the chart card was
			// bound.
			inputMethodManager.hideSoftInputFromWindow(budgetChartCardViewHolder.initialBudgetEditText.getWindowToken(), 0);
		}

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Read back by refresh while currentBudget is still null after recreation.
		outState.putInt(CURRENT_BUDGET_YEAR_BUNDLE_KEY, currentBudget.year);
		
		// Pending edit text is saved only while the edit layout is open; see
		// INITIAL_BUDGET_BUNDLE_KEY.
		if (budgetChartCardViewHolder != null && budgetChartCardViewHolder.editBudgetLayout.getVisibility() == View.VISIBLE) {
			
			outState.putString(INITIAL_BUDGET_BUNDLE_KEY, budgetChartCardViewHolder.initialBudgetEditText.getText().toString());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

		switch (requestCode) {
		
		case GIFT_EDITION_REQUEST_CODE:
			switch (resultCode) {
				// Any OK result reloads everything, since the edited gift may have changed
				// receiver, value or state.
				case RESULT_OK:
					refresh();
					break;
				case GiftEditionActivity.GIFT_REMOVED_RESULT_CODE:
					// After a removal, the list is refreshed and an undo is offered. The undo
					// rebuilds the gift from the returned extras, defaulting to value 0,
					// unpurchased and the displayed year.
					refresh();
					scheduleSnackbar(R.string.mainActivity_removeGiftSnackbarMessage, 0,
							R.string.mainActivity_removeGiftSnackbarUndo, new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									try {
										persistenceManager.createGift(
												data.getStringExtra("gift.receiver"),
												data.getStringExtra("gift.description"),
												data.getIntExtra("gift.value", 0),
												data.getBooleanExtra("gift.isPurchased", false),
												data.getIntExtra("gift.year", currentBudget.year));
										// Refresh in case it was this receiver's last gift.
										refresh();
									} catch (PersistenceException exception) {
										Toast.makeText(MainActivity.this, exception.getErrorCode(), Toast.LENGTH_LONG).show();
									}
								}
							}, 0);
					break;
				default:
					break;
			}
			break;
		default:
			// Request codes other than the gift edition one go to the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		
		// Hide keyboard.
		if (budgetChartCardViewHolder != null && budgetChartCardViewHolder.initialBudgetEditText != null) {
			// Hides the budget keyboard before leaving for another screen; startActivityForResult
			// below does the same.
			inputMethodManager.hideSoftInputFromWindow(budgetChartCardViewHolder.initialBudgetEditText.getWindowToken(), 0);
		}
		super.startActivity(intent);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		
		// Hide keyboard.
		if (budgetChartCardViewHolder != null && budgetChartCardViewHolder.initialBudgetEditText != null) {
			inputMethodManager.hideSoftInputFromWindow(budgetChartCardViewHolder.initialBudgetEditText.getWindowToken(), 0);
		}
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onIabPurchaseFinished(Purchase info) {
		
		// Only the premium product id switches premium on; any other purchase is ignored here.
		if (info.getSku().equals("com.vellavo.christmas.premium")) {
			
			application.setPremium(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		// Collapse all and expand all are handled by the adapter; other items go to the base
		// class.
		if (menuItem.getItemId() == R.id.mainActivityMenu_collapseAll) {
			
			((MainActivityRecyclerViewAdapter)recyclerView.getAdapter()).collapseAllItems();
			return true;
		}
		else if (menuItem.getItemId() == R.id.mainActivityMenu_expandAll) {
			
			((MainActivityRecyclerViewAdapter)recyclerView.getAdapter()).expandAllItems();
			return true;
		}
		else {
			return super.onOptionsItemSelected(menuItem);
		}
	}

	@Override
	public void onDrawerClosed(View drawerView) {

		super.onDrawerClosed(drawerView);

		// The title names the year only while a budget is loaded.
		if (currentBudget != null) {
			actionBar.setTitle(String.format(getString(R.string.mainActivity_actionBarTitle),
					Integer.toString(currentBudget.year)));
		}
		else {
			actionBar.setTitle(getTitle());
		}
	}

	@Override
	public void onDrawerOpened(View drawerView) {

		super.onDrawerOpened(drawerView);

		// While the drawer is open, the title is the activity title and the header label shows the
		// displayed year with a down arrow.
		actionBar.setTitle(getTitle());

		yearSelectionTextView.setText(String.format(
				getString(R.string.drawer_yearSelection), Integer.toString(currentBudget.year)));
		yearSelectionArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_drop_down_white_24dp));
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {

		// Handle navigation view item clicks here.
		menuItem.setChecked(true);

		// Close drawer.
		drawerLayout.closeDrawers();
		
		// The premium item starts a purchase and the currency item opens settings; both return
		// true. Other items go to the base class.
		if (menuItem.getItemId() == R.id.drawer_premiumUpgradeItem) {
			
			buyItem("com.vellavo.christmas.premium");
		}
		else if (menuItem.getItemId() == R.id.drawer_currencySettingsItem) {
			
			Intent intent = new Intent();
			intent.setClass(this, ChristmasSettingsActivity.class);
			startActivity(intent);
		}
		else {
			return super.onNavigationItemSelected(menuItem);
		}

		return true;
	}
	
	@Override
	public void onBackPressed() {

		// Back closes, in order, the drawer, then the budget edit, then the open add form; only
		// when none is open does it use the default behaviour.
		if (drawerLayout != null && drawerLayout.isDrawerVisible(GravityCompat.START)) {
			drawerLayout.closeDrawers();
		}
		else if (budgetChartCardViewHolder.editBudgetLayout.getVisibility() == View.VISIBLE) {
			onEditBudgetCancelButtonClick(null);
		}
		else if (addGiftLayoutDisplayedPosition != -1) {
			// The position is reset before the rebind so that onBindViewHolder shows the add
			// button again.
			int oldAddGiftLayoutDisplayedPosition = addGiftLayoutDisplayedPosition;
			addGiftLayoutDisplayedPosition = -1;
			recyclerView.getAdapter().notifyItemChanged(oldAddGiftLayoutDisplayedPosition);
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onFloatingActionButtonClick(View view) {
		
		Intent intent = new Intent();
		intent.setClass(this, GiftEditionActivity.class);
		// No gift.id extra is sent, unlike a row tap; only the year is passed.
		intent.putExtra("budget.year", currentBudget.year);
		startActivityForResult(intent, MainActivity.GIFT_EDITION_REQUEST_CODE);
	}
	
	/**
	 * Switches the chart card into edit mode. The hint shows the current initial balance without
	 * currency, the title's amount is blanked, the floating button and help are hidden, and the
	 * keyboard is opened. onBindViewHolder also calls this with a null view when restoring.
	 */
	public void onEditBudgetButtonClick(View view) {
		
		budgetChartCardViewHolder.initialBudgetEditText.setHint(Utils.toStringWithoutCurrency(currentBudget.initialBalance));
		budgetChartCardViewHolder.titleTextView.setText(String.format(getString(
				R.string.budgetChartCard_titleTextView), ""));
		budgetChartCardViewHolder.editBudgetImage.setVisibility(View.GONE);
		budgetChartCardViewHolder.editBudgetLayout.setVisibility(View.VISIBLE);
		setVisibilityWithAnimation(floatingActionButton, View.GONE);
		setVisibilityWithAnimation(helpLayout, View.GONE);
		budgetChartCardViewHolder.initialBudgetEditText.requestFocus();
		inputMethodManager.showSoftInput(budgetChartCardViewHolder.initialBudgetEditText, 0);
		
		budgetChartCardViewHolder.initialBudgetEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Done on the keyboard submits just like the OK button.
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					onEditBudgetOkButtonClick(null);
				
					return true;
				}
				else {
					return false;
				}
			}
		});
	}
	
	/**
	 * Empty input leaves the budget unchanged and just closes edit mode. Example: "1500.75" checks
	 * 1500 against Utils.MAX_VALUE, then stores Utils.parseValue of the full text. Bad or
	 * out-of-range input keeps edit mode open; a persistence error shows its code and still
	 * closes.
	 */
	public void onEditBudgetOkButtonClick(View view) {
		
		try {
			String value = budgetChartCardViewHolder.initialBudgetEditText.getText().toString();

        	if (! value.isEmpty()) {
        	
        		int valueIntegerPart = Integer.parseInt(value.split("\\.")[0]);
        		
        		if (valueIntegerPart < 0 || valueIntegerPart > Utils.MAX_VALUE) {
					Toast.makeText(this, R.string.numberFormatException, Toast.LENGTH_LONG).show();
					return;
        		}

				this.persistenceManager.editBudget(currentBudget.year, Utils.parseValue(
						budgetChartCardViewHolder.initialBudgetEditText.getText().toString()));
        	}
		} catch (PersistenceException exception) {

			Toast.makeText(this, exception.getErrorCode(), Toast.LENGTH_LONG).show();
		}
		catch (NumberFormatException exception) {
			
        	Toast.makeText(this, R.string.numberFormatException, Toast.LENGTH_LONG).show();
        	return;
		}

		inputMethodManager.hideSoftInputFromWindow(budgetChartCardViewHolder.initialBudgetEditText.getWindowToken(), 0);
		budgetChartCardViewHolder.editBudgetLayout.setVisibility(View.GONE);
		budgetChartCardViewHolder.editBudgetImage.setVisibility(View.VISIBLE);
		refresh();
	}

	/**
	 * Discards the typed text. The refresh rebinds the title with the stored amount.
	 */
	public void onEditBudgetCancelButtonClick(View view) {

		inputMethodManager.hideSoftInputFromWindow(budgetChartCardViewHolder.initialBudgetEditText.getWindowToken(), 0);
		budgetChartCardViewHolder.editBudgetLayout.setVisibility(View.GONE);
		budgetChartCardViewHolder.editBudgetImage.setVisibility(View.VISIBLE);
		refresh();
	}
	
	public void onChooseYearButtonClick(View view) {
		
        // The arrow points up while the dialog is open; the dialog's onDismiss turns it back down.
        yearSelectionArrow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_drop_up_white_24dp));
		new YearChooserDialogFragment().show(getSupportFragmentManager(), null);
	}
	
	public Budget getCurrentBudget() {
		
		// Null until refresh first runs.
		return currentBudget;
	}
	
	/**
	 * Returns the stored name that matches the given one only when letter case is ignored, or
	 * null. An exact match returns null at once. If several names differ only in case, the last
	 * one checked wins: with ["Ann", "ANN"], "ann" yields "ANN". Entries whose data is not a
	 * String are skipped.
	 */
	private String doesSameReceiverAlreadyExistIgnoredCase(String receiver) {

		String sameReceiver = null;
		
		if (receivers == null) {
			receivers = persistenceManager.findReceivers();
		}

		for (int i = 0; i < receivers.size(); i++) {
			if (receivers.get(i).get(Utils.DATA_KEY) instanceof String) {

				String currentReceiver = (String) receivers.get(i).get(Utils.DATA_KEY);
				if (currentReceiver.equals(receiver)) {

					return null;
				}
				else if (currentReceiver.equalsIgnoreCase(receiver)) {

					sameReceiver = currentReceiver;
				}
			}
		}
		
		return sameReceiver;
	}
	
	@Override
	public int getContentViewResourceId() {
		
		return R.layout.activity_recycler_view_with_navigation_drawer;
	}
	
	@Override
	public int getMenuResourceId() {
	
		return R.menu.menu_main_activity;
	}
	
	@Override
	public RecyclerView.LayoutManager getLayoutManager(boolean isTablet, boolean isPortrait) {
		
		RecyclerView.LayoutManager layoutManager;
		
		// Portrait phones get a single list. Landscape tablets get 3 columns, and every other case
		// gets 2. The chart card spans the full width in both grids.
		if (!isTablet && isPortrait) {
			layoutManager = new LinearLayoutManager(this);
		}
		else {
			if (isTablet && !isPortrait) {

				layoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
				((GridLayoutManager)layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

					@Override
					public int getSpanSize(int position) {
						return position == 0 ? 3 : 1;
					}
				});
			}
			else {
				layoutManager = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
				((GridLayoutManager)layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

					@Override
					public int getSpanSize(int position) {
						return position == 0 ? 2 : 1;
					}
				});
			}
		}
		
		return layoutManager;
	}
	
	@Override
	public RecyclerViewAdapter createRecyclerViewAdapter() {

		return new MainActivityRecyclerViewAdapter(this);
	}
	
	@Override
	public int getStaticItemCount() {
		
		// Counts the chart card as the one fixed item, but only once a budget is loaded.
		return currentBudget != null ? 1 : 0;
	}
}
