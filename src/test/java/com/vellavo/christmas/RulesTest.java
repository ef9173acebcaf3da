/*
 * Checks the rules the screens depend on, working directly on the application's persistence
 * manager rather than through the main screen. Amounts are whole hundredths: they are parsed from
 * text and formatted back with or without a currency. The tests also check the budget totals after
 * each change, the gift search and its ordering, receiver names with quotes, the error code of
 * each refused change, what the schema upgrades keep, and the gift edition screen's field checks.
 * assertRefused and assertTotals reduce each check to one line, and every test uses only the years
 * 2030 and 2031.
 */
package com.vellavo.christmas;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vellavo.christmas.application.ChristmasApplication;
import com.vellavo.christmas.persistence.PersistenceException;
import com.vellavo.christmas.persistence.PersistenceManager;
import com.vellavo.christmas.persistence.database.DatabaseOpenHelper;
import com.vellavo.christmas.persistence.database.beans.Budget;
import com.vellavo.christmas.persistence.database.beans.Card;
import com.vellavo.christmas.persistence.database.cursors.GiftCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the jobs rest on: amounts, the budget totals, the gift queries, the tables' checks,
 * the database schema and the gift edition screen's checks.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Robolectric provides a fresh application for each test, so every test starts with no
     * budgets.
     */
    private final ChristmasApplication application = (ChristmasApplication) RuntimeEnvironment.getApplication();
    /**
     * The manager is taken from getInstance, and the gift edition screen in the last test reads
     * the same stored data.
     */
    private final PersistenceManager persistenceManager = PersistenceManager.getInstance(application);

    @Test
    public void parseValueReadsHundredthsAndCutsExtraDigits() {
        assertEquals(1250, Utils.parseValue("12.5"));
        // Digits past the hundredths are cut off, not rounded: 12.345 gives 1234, not 1235.
        assertEquals(1234, Utils.parseValue("12.345"));
        assertEquals(1200, Utils.parseValue("12"));
        assertEquals(50, Utils.parseValue(".5"));
        assertEquals(-50, Utils.parseValue("-0.5"));
        assertEquals(-325, Utils.parseValue("-3.25"));
        // Empty text gives 0 rather than an error.
        assertEquals(0, Utils.parseValue(""));
        try {
            Utils.parseValue("1a");
            fail();
        } catch (NumberFormatException expected) {
            // The callers show the numberFormatException toast.
        }
    }

    @Test
    public void amountsAreFormattedWithAndWithoutCurrency() {
        assertEquals("12.05", Utils.toStringWithoutCurrency(1205));
        assertEquals("12.30", Utils.toStringWithoutCurrency(1230));
        // A whole amount is written without decimals: 1200 gives 12, not 12.00.
        assertEquals("12", Utils.toStringWithoutCurrency(1200));
        assertEquals("-1.50", Utils.toStringWithoutCurrency(-150));
        assertEquals("-0.05", Utils.toStringWithoutCurrency(-5));
        assertEquals("$12.05", Utils.toStringWithCurrency(1205, "USD"));
        assertEquals("-$12.05", Utils.toStringWithCurrency(-1205, "USD"));
        // With a null currency no symbol is added, and only the number is written.
        assertEquals("-0.05", Utils.toStringWithCurrency(-5, null));
    }

    @Test
    public void budgetTotalsFollowEveryChange() throws Exception {
        persistenceManager.createBudget(2030);
        persistenceManager.createBudget(2031);
        persistenceManager.editBudget(2030, 10000);
        persistenceManager.createGift("Alice", "Book", 3000, true, 2030);
        persistenceManager.createGift("Bob", "Tie", 2000, false, 2030);
        persistenceManager.createGift("Bob", "Other year", 500, false, 2031);
        // The gift in 2031 does not count toward 2030, so the totals are 10000 budget, 3000 paid,
        // 2000 forecast and 10000 - 3000 - 2000 = 5000 balance.
        assertTotals(10000, 3000, 2000, 5000);

        // Bob's only gift to buy is his tie, so it is first in his unpurchased list.
        long tie = persistenceManager.findCards(2030).get("Bob").notPurchasedYetGifts.get(0).id;
        persistenceManager.updateGift(tie, "Bob", "Tie", 9000, true);
        // Turning the tie into a purchased gift of 9000 moves it to payments: 3000 + 9000 = 12000,
        // with no forecast, so the balance is 10000 - 12000 = -2000.
        assertTotals(10000, 12000, 0, -2000);
        persistenceManager.deleteGift(tie);
        assertTotals(10000, 3000, 0, 7000);
        persistenceManager.editBudget(2030, 2500);
        // Changing only the budget to 2500 gives a balance of 2500 - 3000 = -500.
        assertTotals(2500, 3000, 0, -500);
    }

    @Test
    public void searchMatchesReceiverOrDescriptionInAnyCase() throws Exception {
        persistenceManager.createBudget(2030);
        persistenceManager.createGift("alice", "Book", 100, false, 2030);
        persistenceManager.createGift("Bob", "Storybook", 200, true, 2030);
        persistenceManager.createGift("Carol", "Pen", 300, false, 2030);
        persistenceManager.createGift("Alice", "pen", 400, false, 2030);
        persistenceManager.createGift("Alice", "Atlas", 500, false, 2030);

        // BOOK also matches Bob's Storybook, which is purchased, so purchased gifts are searched
        // too.
        assertEquals(List.of("alice", "Bob"), new ArrayList<String>(persistenceManager.findCards(2030, "BOOK").keySet()));
        assertEquals(List.of("Carol"), new ArrayList<String>(persistenceManager.findCards(2030, "rol").keySet()));
        // Gifts come by receiver whatever its case, then by description: Alice's Atlas before
        // alice's Book.
        Card alice = persistenceManager.findCards(2030).get("Alice");
        assertEquals(List.of("Alice", "alice", "Bob", "Carol"), new ArrayList<String>(persistenceManager.findCards(2030).keySet()));
        assertEquals("Atlas", alice.notPurchasedYetGifts.get(0).description);
        assertEquals("pen", alice.notPurchasedYetGifts.get(1).description);
        // The cards are keyed by the exact name, so Alice's total is 400 + 500 = 900, and alice's
        // 100 belongs to the other card.
        assertEquals(900, alice.totalPayments);
    }

    @Test
    public void receiverWithAQuoteIsCountedAndRenamed() throws Exception {
        persistenceManager.createBudget(2030);
        persistenceManager.createBudget(2031);
        persistenceManager.createGift("O'Neil", "Book", 100, false, 2030);
        persistenceManager.createGift("O'Neil", "Pen", 100, false, 2030);
        persistenceManager.createGift("O'Neil", "Tie", 100, false, 2031);
        // Both gifts are counted even though the name holds a quote.
        assertEquals(2, persistenceManager.countGifts(2030, "O'Neil"));

        persistenceManager.updateGiftsReceiver(2030, "O'Neil", "Ann O'Neil");
        assertEquals(0, persistenceManager.countGifts(2030, "O'Neil"));
        assertEquals(2, persistenceManager.countGifts(2030, "Ann O'Neil"));
        // The rename is limited to 2030, so the 2031 gift keeps the old name.
        assertEquals(1, persistenceManager.countGifts(2031, "O'Neil"));
    }

    @Test
    public void changesToMissingRowsAndBlankReceiversAreRefused() throws Exception {
        // A budget edit for a year that has no budget yet is refused.
        assertRefused(() -> persistenceManager.editBudget(2030, 100), R.string.persistenceException_unknownBudget);
        persistenceManager.createBudget(2030);
        assertRefused(() -> persistenceManager.updateGift(999, "Alice", "Book", 100, false), R.string.persistenceException_unknownGift);
        assertRefused(() -> persistenceManager.deleteGift(999), R.string.persistenceException_unknownGift);
        // A receiver made only of spaces is refused as blank.
        assertRefused(() -> persistenceManager.createGift(" ", "Book", 100, false, 2030), R.string.persistenceException_blankReceiver);
        persistenceManager.createGift("Alice", "Book", 100, false, 2030);
        assertRefused(() -> persistenceManager.updateGiftsReceiver(2030, "Alice", ""), R.string.persistenceException_blankReceiver);
        // The refused rename left Alice's gift where it was.
        assertEquals(1, persistenceManager.countGifts(2030, "Alice"));
    }

    @Test
    public void databaseIsCreatedAndRebuiltOnlyForVersionOne() throws Exception {
        persistenceManager.createBudget(2030);
        persistenceManager.createGift("Alice", "Book", 100, false, 2030);
        DatabaseOpenHelper databaseOpenHelper = new DatabaseOpenHelper(application);
        SQLiteDatabase database = databaseOpenHelper.open();

        // An upgrade from version 1 to 2 keeps the existing gift row.
        databaseOpenHelper.onUpgrade(database, 1, 2);
        assertEquals(1, count(database, "gift"));
        // An upgrade to version 1 rebuilds the schema, leaving both tables empty.
        databaseOpenHelper.onUpgrade(database, 0, 1);
        assertEquals(0, count(database, "gift"));
        assertEquals(0, count(database, "budget"));
        databaseOpenHelper.close();
    }

    @Test
    public void giftEditionChecksItsFieldsAndUpLeavesWithoutSaving() throws Exception {
        persistenceManager.createBudget(2030);
        persistenceManager.createGift("Alice", "Book", 100, false, 2030);
        GiftEditionActivity edition = Robolectric.buildActivity(GiftEditionActivity.class,
                new Intent(application, GiftEditionActivity.class).putExtra("budget.year", 2030)).setup().get();
        EditText receiver = edition.findViewById(R.id.giftEditionActivity_receiverEditText);
        TextView warning = edition.findViewById(R.id.giftEditionActivity_warningTextView);
        // A receiver that differs from an existing one only in case shows the warning, as the
        // rename dialog does.
        receiver.setText("alice");
        assertEquals(View.VISIBLE, warning.getVisibility());
        receiver.setText("Alice");
        assertEquals(View.GONE, warning.getVisibility());

        ((EditText) edition.findViewById(R.id.giftEditionActivity_valueEditText)).setText("20000001");
        // This value is refused with the same number format toast as text that cannot be read.
        shadowOf(edition).clickMenuItem(R.id.giftEditionActivityMenu_okMenuItem);
        assertEquals(edition.getString(R.string.numberFormatException), ShadowToast.getTextOfLatestToast());
        ((EditText) edition.findViewById(R.id.giftEditionActivity_valueEditText)).setText("5");
        receiver.setText("  ");
        // A blank receiver is refused with its own toast, and the screen stays open.
        shadowOf(edition).clickMenuItem(R.id.giftEditionActivityMenu_okMenuItem);
        assertEquals(edition.getString(R.string.persistenceException_blankReceiver), ShadowToast.getTextOfLatestToast());
        assertFalse(edition.isFinishing());

        receiver.setText("Bob");
        // Up finishes the screen without saving: no gift is stored for Bob, and no result intent
        // is set.
        shadowOf(edition).clickMenuItem(android.R.id.home);
        assertTrue(edition.isFinishing());
        assertEquals(0, persistenceManager.countGifts(2030, "Bob"));
        assertNull(shadowOf(edition).getResultIntent());
    }

    /**
     * A Runnable cannot throw the checked PersistenceException, so the lambdas passed to
     * assertRefused use this interface.
     */
    private interface Change {
        void run() throws PersistenceException;
    }

    private void assertRefused(Change change, int errorCode) {
        try {
            change.run();
            // The AssertionError thrown by fail() is not a PersistenceException, so a change that
            // was wrongly accepted fails the test instead of being caught.
            fail();
        } catch (PersistenceException exception) {
            assertEquals(errorCode, exception.getErrorCode());
        }
    }

    /**
     * Reads the 2030 budget row and compares all four totals, which are kept in hundredths.
     */
    private void assertTotals(int initialBalance, int payments, int forecast, int balance) {
        Budget budget = persistenceManager.getBudget(2030);
        assertEquals(initialBalance, budget.initialBalance);
        assertEquals(payments, budget.payments);
        assertEquals(forecast, budget.forecast);
        assertEquals(balance, budget.balance);
    }

    private int count(SQLiteDatabase database, String table) {
        // COUNT(*) always returns exactly one row, so moveToFirst puts the cursor on it.
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + table, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }
}
