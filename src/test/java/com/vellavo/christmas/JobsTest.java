/*
 * Drives the app's main screen as a user would under Robolectric, with one test for each job:
 * setting the budget, adding, editing, purchasing, deleting and swiping gifts, renaming receivers,
 * choosing the year or currency, searching, collapsing cards, upgrading, the back key, recreation
 * and storage. Each test calls start() to build and set up a MainActivity, then acts on its views
 * through the private helpers. After every action, idle() runs the main looper so that posted
 * refreshes and animations settle before anything is checked. Most checks compare screen(), the
 * recycler view's rendered text, with expected strings, or read the state back through
 * activity.persistenceManager. Calling start() a second time builds a new activity over the same
 * preferences and database, which is how the tests check what survives a restart.
 */
package com.vellavo.christmas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.vellavo.aaf.billing.BillingStandIn;
import com.vellavo.christmas.settings.ChristmasSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Currency;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test a job of the app, each driving the started main screen as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class JobsTest {

    /**
     * Read once when the test object is built; the tests use it as the budget year the main screen
     * opens on, and several of them compare it with 2030.
     */
    private final int year = Utils.getCurrentYear();
    /**
     * Replaced on every start(); chooseTheCurrency pauses and resumes it, and
     * restoreYearAndBudgetEditAfterRecreate recreates it.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Must be read again from the controller after anything that replaces the activity instance,
     * as restoreYearAndBudgetEditAfterRecreate does after recreate().
     */
    private MainActivity activity;

    @Test
    public void startCreatesTheBudgetAndShowsTheIntroductionOnce() throws Exception {
        // The first start creates the budget row for the current year, with all four amounts at
        // zero, and shows the introduction dialog.
        start();
        assertEquals("Christmas " + year, activity.getSupportActionBar().getTitle());
        assertNotNull(activity.persistenceManager.getBudget(year));
        assertEquals("Budget: $0.00\nPayments $0.00\nForecast $0.00\nBalance $0.00\n", screen());
        AlertDialog introduction = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(introduction.isShowing());
        introduction.dismiss();

        // When the activity starts again no new dialog is made, so the latest dialog is still the
        // one dismissed above.
        start();
        assertSame(introduction, ShadowDialog.getLatestDialog());
    }

    @Test
    public void startWithBudgetsButNoIntroductionSeenSkipsIt() throws Exception {
        // This first start creates the current year's budget row and records that the introduction
        // was seen.
        start();
        ShadowDialog.reset();
        // Only the seen-introduction key is removed, so the budget row is still present when the
        // activity starts again.
        activity.getSharedPreferences("budget.sp", Context.MODE_PRIVATE).edit().remove("lastSeenIntroductionVersion").commit();
        start();
        // The introduction is not shown when budgets already exist, even though the preference is
        // missing.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void setBudget() throws Exception {
        start();
        click(activity.findViewById(R.id.budgetChartCard_editBudgetImage));
        EditText amount = activity.findViewById(R.id.budgetChartCard_initialBudgetEditText);
        assertEquals("0", amount.getHint().toString());
        // The text 150.5 is stored in hundredths as 15050, and the balance equals the budget while
        // no gifts exist; shown in green.
        amount.setText("150.5");
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Budget: $150.50\nPayments $0.00\nForecast $0.00\nBalance $150.50\n", screen());
        assertEquals(activity.getColor(R.color.green_500), ((TextView) activity.findViewById(R.id.budgetChartCard_balanceTextView)).getCurrentTextColor());

        // Input that is not a number and a negative amount are both refused: each shows the number
        // format toast and leaves the edit layout open, and Cancel then closes it.
        for (String wrongAmount : new String[] {"abc", "-5"}) {
            click(activity.findViewById(R.id.budgetChartCard_editBudgetImage));
            amount.setText(wrongAmount);
            click(activity.findViewById(R.id.budgetChartCard_editBudgetOkButton));
            assertEquals(activity.getString(R.string.numberFormatException), ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.budgetChartCard_editBudgetLayout).getVisibility());
            click(activity.findViewById(R.id.budgetChartCard_editBudgetCancelButton));
        }
        // The refused inputs left the stored budget at 15050.
        assertEquals(15050, activity.persistenceManager.getBudget(year).initialBalance);

        createGift("Alice", "Bike", 20000, false);
        // An unpurchased gift of 20000 counts as forecast, so the balance is 15050 - 20000 =
        // -4950, shown as -$49.50 in red.
        assertTrue(screen(), screen().contains("Forecast $200.00\nBalance -$49.50\n"));
        assertEquals(activity.getColor(R.color.red_500), ((TextView) activity.findViewById(R.id.budgetChartCard_balanceTextView)).getCurrentTextColor());
    }

    @Test
    public void addGiftFromTheFloatingButton() throws Exception {
        start();
        click(activity.findViewById(R.id.recyclerViewActivity_floatingActionButton));
        // The floating button starts the gift edition screen for a result, and the intent carries
        // the year under budget.year.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(year, started.intent.getIntExtra("budget.year", 0));
        GiftEditionActivity edition = Robolectric.buildActivity(GiftEditionActivity.class, started.intent).setup().get();
        ((EditText) edition.findViewById(R.id.giftEditionActivity_receiverEditText)).setText("Alice");
        ((EditText) edition.findViewById(R.id.giftEditionActivity_descriptionEditText)).setText("Book");
        ((EditText) edition.findViewById(R.id.giftEditionActivity_valueEditText)).setText("12.5");
        // With its fields valid, the edition screen finishes itself on OK; its result is then
        // handed back to the main activity by returnResult.
        shadowOf(edition).clickMenuItem(R.id.giftEditionActivityMenu_okMenuItem);
        assertTrue(edition.isFinishing());
        returnResult(started, edition);
        // The new gift of 12.5 (1250 hundredths) makes a card for Alice with forecast $12.50 and
        // balance -$12.50.
        assertEquals("Budget: $0.00\nPayments $0.00\nForecast $12.50\nBalance -$12.50\n"
                + "Alice\nTotal: $12.50\n1 gift to buy, 0 gifts purchased\n[ ] Book $12.50\n+ Add a gift\n", screen());
    }

    @Test
    public void addGiftInsideTheReceiversCard() throws Exception {
        start();
        createGift("Alice", "Book", 1250, false);
        // The card's add button opens an inline form for a new gift for the same receiver.
        click(card("Alice").findViewById(R.id.giftsCard_addGiftButtonLayout));
        ((EditText) card("Alice").findViewById(R.id.giftsCard_newGiftDescriptionEditText)).setText("Scarf");
        ((EditText) card("Alice").findViewById(R.id.giftsCard_newGiftValueEditText)).setText("2O");
        click(card("Alice").findViewById(R.id.giftsCard_newGiftOkButton));
        assertEquals(activity.getString(R.string.numberFormatException), ShadowToast.getTextOfLatestToast());
        ((EditText) card("Alice").findViewById(R.id.giftsCard_newGiftValueEditText)).setText("20");
        click(card("Alice").findViewById(R.id.giftsCard_newGiftOkButton));
        // Once 20 is entered, the card holds both gifts and totals 1250 + 2000 = 3250, shown as
        // $32.50.
        assertTrue(screen(), screen().contains("Alice\nTotal: $32.50\n2 gifts to buy, 0 gifts purchased\n[ ] Book $12.50\n[ ] Scarf $20.00\n+ Add a gift\n"));
    }

    @Test
    public void markGiftPurchased() throws Exception {
        start();
        createGift("Alice", "Book", 1250, false);
        // Checking the box moves 1250 from forecast to payments.
        click(card("Alice").findViewById(R.id.giftsCardEntry_isPurchasedCheckBox));
        assertTrue(screen(), screen().contains("Payments $12.50\nForecast $0.00\n"));
        assertTrue(screen(), screen().contains("0 gifts to buy, 1 gift purchased\n[x] Book $12.50\n"));
        TextView description = card("Alice").findViewById(R.id.giftsCardEntry_descriptionTextView);
        // A purchased gift is shown struck through in grey, and once the card has no gift left to
        // buy its header changes to the card_header_bw drawable.
        assertTrue((description.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(activity.getColor(R.color.grey_400), description.getCurrentTextColor());
        assertEquals(R.drawable.card_header_bw, shadowOf(((ImageView) card("Alice").findViewById(R.id.giftsCard_headerImage)).getDrawable()).getCreatedFromResId());

        // Unchecking reverses every change: the amount goes back to forecast and the header goes
        // back to card_header.
        click(card("Alice").findViewById(R.id.giftsCardEntry_isPurchasedCheckBox));
        assertTrue(screen(), screen().contains("Payments $0.00\nForecast $12.50\n"));
        assertEquals(R.drawable.card_header, shadowOf(((ImageView) card("Alice").findViewById(R.id.giftsCard_headerImage)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void editGiftWithATap() throws Exception {
        start();
        createGift("Alice", "Book", 1250, false);
        View entry = (View) card("Alice").findViewById(R.id.giftsCardEntry_descriptionTextView).getParent();
        // Down and up at the same x, 150, with no move in between, are read as a tap, which opens
        // the edition screen for that gift.
        touch(entry, MotionEvent.ACTION_DOWN, 150);
        touch(entry, MotionEvent.ACTION_UP, 150);
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        GiftEditionActivity edition = Robolectric.buildActivity(GiftEditionActivity.class, started.intent).setup().get();
        EditText value = edition.findViewById(R.id.giftEditionActivity_valueEditText);
        // The edition screen is filled in from the stored gift, and its value field holds 1250
        // written as 12.50.
        assertEquals("12.50", value.getText().toString());
        assertEquals("Book", ((EditText) edition.findViewById(R.id.giftEditionActivity_descriptionEditText)).getText().toString());
        value.setText("15");
        shadowOf(edition).clickMenuItem(R.id.giftEditionActivityMenu_okMenuItem);
        returnResult(started, edition);
        assertTrue(screen(), screen().contains("[ ] Book $15.00\n"));
        // Editing updates the gift already there rather than adding one, so Alice still has a
        // single gift.
        assertEquals(1, activity.persistenceManager.countGifts(year, "Alice"));
    }

    @Test
    public void deleteGiftFromItsScreenAndUndo() throws Exception {
        start();
        // The gift is created as purchased, so that undo has to bring back both the gift and its
        // purchased state.
        createGift("Alice", "Book", 1250, true);
        click((View) card("Alice").findViewById(R.id.giftsCardEntry_descriptionTextView).getParent());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        GiftEditionActivity edition = Robolectric.buildActivity(GiftEditionActivity.class, started.intent).setup().get();
        shadowOf(edition).clickMenuItem(R.id.giftEditionActivityMenu_deleteMenuItem);
        // Deleting from the edition screen ends it with result code 667, which is passed back to
        // the main activity.
        assertEquals(667, shadowOf(edition).getResultCode());
        returnResult(started, edition);
        // Book was Alice's only gift, so her whole card disappears.
        assertFalse(screen(), screen().contains("Alice"));
        // Undo puts the gift back as purchased, so the payments return to 1250.
        undo();
        assertTrue(screen(), screen().contains("Payments $12.50\n"));
        assertTrue(screen(), screen().contains("Alice\nTotal: $12.50\n0 gifts to buy, 1 gift purchased\n[x] Book $12.50\n"));
    }

    @Test
    public void swipeGiftAwayAndUndo() throws Exception {
        start();
        createGift("Alice", "Book", 1250, false);
        createGift("Alice", "Pen", 300, false);
        View entry = (View) card("Alice").findViewById(R.id.giftsCardEntry_descriptionTextView).getParent();
        // A drag of only 30 pixels, from 100 to 130, is too short to count as a swipe: no gift is
        // removed and the entry slides back to a translation of 0.
        touch(entry, MotionEvent.ACTION_DOWN, 100);
        touch(entry, MotionEvent.ACTION_MOVE, 130);
        touch(entry, MotionEvent.ACTION_UP, 130);
        idle();
        assertEquals(2, activity.persistenceManager.countGifts(year, "Alice"));
        assertEquals(0f, entry.getTranslationX(), 0f);

        swipe("Book");
        // Swiping Book away leaves Pen alone on the card, with a total of 300.
        assertTrue(screen(), screen().contains("Alice\nTotal: $3.00\n1 gift to buy, 0 gifts purchased\n[ ] Pen $3.00\n"));
        swipe("Pen");
        // Removing the last gift removes the receiver's card too.
        assertFalse(screen(), screen().contains("Alice"));
        // Undo brings back only the last gift removed, Pen, so the forecast is $3.00 rather than
        // $15.50.
        undo();
        assertTrue(screen(), screen().contains("[ ] Pen $3.00\n"));
        assertTrue(screen(), screen().contains("Forecast $3.00\n"));
    }

    @Test
    public void renameReceiverForTheYear() throws Exception {
        start();
        createGift("Alice", "Book", 1250, false);
        createGift("Alice", "Pen", 300, true);
        createGift("Bob", "Tie", 900, false);
        // The edit button opens the rename dialog, filled in with the current receiver.
        click(card("Alice").findViewById(R.id.giftsCard_editReceiver));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.addNewReceiverDialog_nameEditText);
        TextView warning = dialog.findViewById(R.id.addNewReceiverDialog_warningTextView);
        assertEquals("Alice", name.getText().toString());
        // A name that differs from an existing receiver only in case shows a warning naming that
        // receiver, Bob.
        name.setText("bob");
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertTrue(warning.getText().toString().contains("Bob"));
        // The exact name of an existing receiver hides the warning again.
        name.setText("Bob");
        assertEquals(View.GONE, warning.getVisibility());
        // The trailing space is trimmed, so the card is named Carol, and both of Alice's gifts
        // move to it: 1250 unpurchased + 300 purchased gives a total of 1550.
        name.setText("Carol ");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(screen(), screen().contains("Alice"));
        assertTrue(screen(), screen().contains("Carol\nTotal: $15.50\n1 gift to buy, 1 gift purchased\n"));
        assertEquals(2, activity.persistenceManager.countGifts(year, "Carol"));
    }

    @Test
    public void chooseAnotherYear() throws Exception {
        start();
        // Choosing a year with no budget creates one and updates both the title and the drawer
        // header.
        chooseYear(2030);
        assertEquals("Christmas 2030", activity.getSupportActionBar().getTitle());
        assertNotNull(activity.persistenceManager.getBudget(2030));
        assertEquals("Year 2030", ((TextView) activity.findViewById(R.id.navigationViewHeader_yearSelectionTextView)).getText().toString());
        chooseYear(year);
        // Going back to the current year does not add a third budget, so only this year and 2030
        // exist; the count assumes the current year is not 2030.
        assertEquals(2, activity.persistenceManager.countBudgets());
    }

    @Test
    public void searchGifts() throws Exception {
        start();
        createGift("Alice", "Book", 1250, false);
        createGift("Bob", "Storybook", 900, false);
        createGift("Carol", "Pen", 300, false);
        click(activity.findViewById(R.id.recyclerViewActivityMenu_searchItem));
        SearchView searchView = findSearchView(activity.getWindow().getDecorView());
        // The search ignores case and matches part of a description, so BOOK finds both Book and
        // Storybook while Carol's Pen is filtered out.
        searchView.setQuery("BOOK", false);
        idle();
        assertTrue(screen(), screen().contains("[ ] Book $12.50\n"));
        assertTrue(screen(), screen().contains("[ ] Storybook $9.00\n"));
        assertFalse(screen(), screen().contains("Carol"));
        // Receiver names are matched too: caro shows Carol's card only.
        searchView.setQuery("caro", false);
        idle();
        assertFalse(screen(), screen().contains("Alice"));
        assertTrue(screen(), screen().contains("Carol"));
        // An empty query brings every card back.
        searchView.setQuery("", false);
        idle();
        assertTrue(screen().contains("Alice") && screen().contains("Bob") && screen().contains("Carol"));
    }

    @Test
    public void collapseAndExpandCards() throws Exception {
        start();
        createGift("Alice", "Book", 1250, false);
        createGift("Bob", "Tie", 900, false);
        // Tapping a receiver's name collapses only that card, hiding its gifts.
        click(card("Alice").findViewById(R.id.giftsCard_giftReceiver));
        assertFalse(screen(), screen().contains("Book"));
        assertTrue(screen(), screen().contains("Tie"));
        shadowOf(activity).clickMenuItem(R.id.mainActivityMenu_collapseAll);
        idle();
        assertFalse(screen(), screen().contains("Tie"));

        // The collapsed state is kept when the activity is built again.
        start();
        assertFalse(screen(), screen().contains("Tie"));
        chooseYear(2030);
        // Bob's card for 2030 is shown expanded even though Bob is collapsed in the current year,
        // so the collapsed state is kept separately for each year.
        activity.persistenceManager.createGift("Bob", "Tie", 900, false, 2030);
        activity.refresh();
        idle();
        assertTrue(screen(), screen().contains("Tie"));
        chooseYear(year);
        assertFalse(screen(), screen().contains("Tie"));
        // Expand all opens every card in the current year again.
        shadowOf(activity).clickMenuItem(R.id.mainActivityMenu_expandAll);
        idle();
        assertTrue(screen().contains("Book") && screen().contains("Tie"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void chooseTheCurrency() throws Exception {
        start();
        navigate(R.id.drawer_currencySettingsItem);
        Intent started = shadowOf(activity).getNextStartedActivity();
        ActivityController<ChristmasSettingsActivity> settingsController = Robolectric.buildActivity(ChristmasSettingsActivity.class, started).setup();
        Spinner spinner = settingsController.get().findViewById(R.id.settingsActivity_currencySpinner);
        // The spinner items are maps whose data entry holds the Currency object, and USD is
        // selected until another currency is saved.
        assertEquals(Currency.getInstance("USD"), ((Map<String, Object>) spinner.getSelectedItem()).get("data"));
        // The spinner is scanned until the EUR entry is found; its position depends on how the
        // list is ordered, so it is not hard-coded.
        int euro = 0;
        while (!((Map<String, Object>) spinner.getItemAtPosition(euro)).get("data").equals(Currency.getInstance("EUR"))) {
            euro++;
        }
        View row = spinner.getAdapter().getDropDownView(euro, null, spinner);
        assertEquals("EUR Euro (€)\n", StartMainActivity.screenText(row));
        assertEquals(R.drawable.flag_euro, shadowOf(((ImageView) row.findViewById(android.R.id.icon)).getDrawable()).getCreatedFromResId());

        spinner.setSelection(euro);
        // Leaving with Up, after a new selection, does not save it: currencyCode is still read as
        // USD.
        shadowOf(settingsController.get()).clickMenuItem(android.R.id.home);
        assertTrue(settingsController.get().isFinishing());
        assertEquals("USD", settingsController.get().getSharedPreferences("budget.sp", Context.MODE_PRIVATE).getString("currencyCode", "USD"));

        settingsController = Robolectric.buildActivity(ChristmasSettingsActivity.class, started).setup();
        spinner = settingsController.get().findViewById(R.id.settingsActivity_currencySpinner);
        spinner.setSelection(euro);
        // The settings screen is built again from the same intent, and this time OK saves the
        // selection.
        shadowOf(settingsController.get()).clickMenuItem(R.id.settingsActivityMenu_okMenuItem);
        assertTrue(settingsController.get().isFinishing());
        // Pausing and resuming the main activity redraws the amounts with the saved currency.
        controller.pause().resume();
        idle();
        assertTrue(screen(), screen().startsWith("Budget: €0.00\n"));
    }

    @Test
    public void upgradeToPremiumOnlyWhenPaid() throws Exception {
        start();
        navigate(R.id.drawer_premiumUpgradeItem);
        // While unpaid, the upgrade item leaves the premium preference unset.
        assertNull(activity.getSharedPreferences("budget.sp", Context.MODE_PRIVATE).getString("premium", null));
        // The paid flag is static, so it is set back to false in finally; otherwise later tests
        // would start already paid.
        BillingStandIn.setPaid(true);
        try {
            navigate(R.id.drawer_premiumUpgradeItem);
        } finally {
            BillingStandIn.setPaid(false);
        }
        assertEquals("true", activity.getSharedPreferences("budget.sp", Context.MODE_PRIVATE).getString("premium", null));
    }

    @Test
    public void backKeyClosesWhatIsOpenFirst() throws Exception {
        start();
        createGift("Alice", "Book", 1250, false);
        DrawerLayout drawerLayout = activity.findViewById(R.id.recyclerViewActivity_drawerLayout);
        // The drawer, the budget edit layout and the new gift form are all opened, so that each
        // press of back can be seen closing exactly one of them.
        drawerLayout.openDrawer(GravityCompat.START, false);
        idle();
        click(activity.findViewById(R.id.budgetChartCard_editBudgetImage));
        click(card("Alice").findViewById(R.id.giftsCard_addGiftButtonLayout));
        // The first back closes only the drawer; the two edit layouts stay open until the next
        // presses.
        back();
        for (int i = 0; i < 5; i++) {
            // Robolectric does not draw, so the drawer's closing slide is moved on by hand.
            drawerLayout.computeScroll();
            idle();
        }
        assertFalse(drawerLayout.isDrawerVisible(GravityCompat.START));
        assertEquals("Christmas " + year, activity.getSupportActionBar().getTitle());
        back();
        // The second back closes the budget edit layout and leaves the new gift form open.
        assertEquals(View.GONE, activity.findViewById(R.id.budgetChartCard_editBudgetLayout).getVisibility());
        assertEquals(View.VISIBLE, card("Alice").findViewById(R.id.giftsCard_newGiftLayout).getVisibility());
        back();
        assertEquals(View.GONE, card("Alice").findViewById(R.id.giftsCard_newGiftLayout).getVisibility());
        // The third back closes the new gift form, and the activity is still not finishing.
        assertFalse(activity.isFinishing());
        back();
        // Only with nothing left open does back finish the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restoreYearAndBudgetEditAfterRecreate() throws Exception {
        start();
        chooseYear(2030);
        click(activity.findViewById(R.id.budgetChartCard_editBudgetImage));
        ((EditText) activity.findViewById(R.id.budgetChartCard_initialBudgetEditText)).setText("42");
        // Recreation builds a new activity instance from the saved state, so the field is read
        // again.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals("Christmas 2030", activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.budgetChartCard_editBudgetLayout).getVisibility());
        // The chosen year, the open edit layout and the text typed into it all survive recreation.
        assertEquals("42", ((EditText) activity.findViewById(R.id.budgetChartCard_initialBudgetEditText)).getText().toString());
    }

    @Test
    public void dataIsKeptInTheDatabaseFile() throws Exception {
        start();
        createGift("Alice", "Book", 1250, true);
        // The file is opened directly and read-only, to check the stored totals without going
        // through the persistence manager.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(activity.getDatabasePath("budget.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = database.rawQuery("SELECT payments FROM budget WHERE year = ?", new String[] {Integer.toString(year)});
        assertTrue(cursor.moveToFirst());
        // A purchased gift of 1250 is stored in the budget row's payments column.
        assertEquals(1250, cursor.getInt(0));
        cursor.close();
        database.close();
    }

    private void start() {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        // Runs every main looper task due within the next 500 ms, including delayed ones, so
        // posted refreshes and snackbars appear before they are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void click(View view) {
        // performClick returns false when no click listener is set, so a view that is not wired
        // fails the test here.
        assertTrue(view.performClick());
        idle();
    }

    private void back() {
        activity.onBackPressed();
        idle();
    }

    private String screen() {
        // Every check on the screen reads this one text rendering of the recycler view.
        return StartMainActivity.screenText(activity.findViewById(R.id.recyclerViewActivity_recyclerView));
    }

    /**
     * Writes the gift straight through the persistence manager and then refreshes the screen;
     * value is in hundredths, so 1250 is $12.50.
     */
    private void createGift(String receiver, String description, int value, boolean isPurchased) throws Exception {
        activity.persistenceManager.createGift(receiver, description, value, isPurchased, year);
        activity.refresh();
        idle();
    }

    private View card(String receiver) {
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerViewActivity_recyclerView);
        // Starts at 1 so that the first child, which the screen texts show to be the budget
        // summary, is never read as a receiver card; only children laid out at this moment are
        // searched.
        for (int i = 1; i < recyclerView.getChildCount(); i++) {
            View card = recyclerView.getChildAt(i);
            if (((TextView) card.findViewById(R.id.giftsCard_giftReceiver)).getText().toString().equals(receiver)) {
                return card;
            }
        }
        // The current screen text is included in the error so that a missing card can be seen in
        // the failure message.
        throw new AssertionError("No card for " + receiver + " in\n" + screen());
    }

    private void touch(View view, int action, float x) {
        // The x coordinate is the only one that varies; y is fixed at 10 and the meta state at 0,
        // and down time and event time are both now.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void swipe(String description) {
        // Only Alice's list of unpurchased gifts is searched, so this can swipe only her gifts
        // that are not yet purchased.
        ViewGroup list = card("Alice").findViewById(R.id.giftsCard_notPurchasedYetGiftsLayout);
        for (int i = 0; i < list.getChildCount(); i++) {
            View entry = list.getChildAt(i);
            if (((TextView) entry.findViewById(R.id.giftsCardEntry_descriptionTextView)).getText().toString().equals(description)) {
                // A drag from 100 to 250, or 150 pixels, is enough for a swipe, unlike the 30
                // pixels in swipeGiftAwayAndUndo.
                touch(entry, MotionEvent.ACTION_DOWN, 100);
                touch(entry, MotionEvent.ACTION_MOVE, 150);
                touch(entry, MotionEvent.ACTION_UP, 250);
            }
        }
        idle();
    }

    private void undo() {
        // Runs the looper first so that the snackbar is shown before its views are looked up.
        idle();
        TextView message = activity.findViewById(android.support.design.R.id.snackbar_text);
        // Checks that the snackbar is the one announcing a removed gift before its action is
        // clicked.
        assertEquals(activity.getString(R.string.mainActivity_removeGiftSnackbarMessage), message.getText().toString());
        click(activity.findViewById(android.support.design.R.id.snackbar_action));
    }

    private void chooseYear(int chosenYear) {
        // The year text sits inside a clickable parent, and clicking that parent opens the year
        // chooser dialog.
        click((View) activity.findViewById(R.id.navigationViewHeader_yearSelectionTextView).getParent());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.yearChooserDialog_picker)).setValue(chosenYear);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private void navigate(int itemId) {
        NavigationView navigationView = activity.findViewById(R.id.recyclerViewActivity_navigationView);
        // Runs the menu item's action directly, just as a tap in the drawer would.
        navigationView.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private void returnResult(ShadowActivity.IntentForResult started, Activity edition) {
        // Robolectric does not pass a result from one activity to another, so the edition screen's
        // result code and intent are handed to the main activity by hand.
        shadowOf(activity).receiveResult(started.intent, shadowOf(edition).getResultCode(), shadowOf(edition).getResultIntent());
        idle();
    }

    /**
     * Depth-first search of the view tree for the first SearchView; it returns null when there is
     * none.
     */
    private SearchView findSearchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView searchView = findSearchView(((ViewGroup) view).getChildAt(i));
            if (searchView != null) {
                return searchView;
            }
        }
        return null;
    }
}
