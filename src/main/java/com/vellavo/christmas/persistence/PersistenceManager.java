/*
 * These methods are the single gateway between the screens and the budget and gift tables opened
 * by DatabaseOpenHelper. Reads turn cursors into beans, maps or cards and close each cursor in a
 * finally block. Every gift write ends by recomputing its year's budget row from all of that
 * year's gifts. Rule failures, a blank receiver or a year without a budget, are raised as
 * PersistenceException with a string resource id. One instance is shared through the application's
 * bean repository.
 */
package com.vellavo.christmas.persistence;

import android.content.ContentValues;
import android.database.Cursor;

import com.vellavo.christmas.R;
import com.vellavo.christmas.Utils;
import com.vellavo.christmas.application.ChristmasApplication;
import com.vellavo.christmas.persistence.database.DatabaseOpenHelper;
import com.vellavo.christmas.persistence.database.beans.Budget;
import com.vellavo.christmas.persistence.database.beans.Card;
import com.vellavo.christmas.persistence.database.beans.Gift;
import com.vellavo.christmas.persistence.database.cursors.BudgetCursor;
import com.vellavo.christmas.persistence.database.cursors.GiftCursor;
import com.vellavo.christmas.persistence.database.tables.BudgetTable;
import com.vellavo.christmas.persistence.database.tables.GiftTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes budgets and gifts. Every change to a year's gifts or initial budget brings
 * that budget's payments, forecast and balance up to date.
 */
public class PersistenceManager {

    private BudgetTable budgetTable;
    private GiftTable giftTable;

    private PersistenceManager(ChristmasApplication application) {
        // The helper is created once, together with the shared instance, and both tables come from
        // it.
        DatabaseOpenHelper databaseOpenHelper = new DatabaseOpenHelper(application);
        budgetTable = databaseOpenHelper.getBudgetTable();
        giftTable = databaseOpenHelper.getGiftTable();
    }

    /**
     * The one instance is kept in the application's bean repository.
     */
    public static synchronized PersistenceManager getInstance(ChristmasApplication application) {
        // Lookup is by type, and synchronized keeps two concurrent callers from each registering a
        // manager.
        PersistenceManager persistenceManager = application.getBeanRepository().getBean(PersistenceManager.class);
        if (persistenceManager == null) {
            persistenceManager = new PersistenceManager(application);
            application.getBeanRepository().registerBean(persistenceManager);
        }
        return persistenceManager;
    }

    /**
     * Returns null when the year has no budget.
     */
    public Budget getBudget(int year) {
        BudgetCursor cursor = new BudgetCursor(budgetTable.queryBudget(year));
        try {
            // Only the first row for the year is read, and finally closes the cursor even when
            // reading throws.
            return cursor.moveToFirst() ? cursor.getBudget() : null;
        } finally {
            cursor.close();
        }
    }

    public Budget createBudget() {
        return createBudget(Utils.getCurrentYear());
    }

    /**
     * All totals start at 0, and the row is then read back so the caller receives it as stored.
     */
    public Budget createBudget(int year) {
        ContentValues values = new ContentValues();
        values.put(BudgetTable.YEAR, year);
        values.put(BudgetTable.INITIAL_BALANCE, 0);
        values.put(BudgetTable.BALANCE, 0);
        values.put(BudgetTable.PAYMENTS, 0);
        values.put(BudgetTable.FORECAST, 0);
        budgetTable.insertBudget(values);
        return getBudget(year);
    }

    public int countBudgets() {
        Cursor cursor = budgetTable.queryAllBudgets();
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Only the initial balance comes from the caller; payments, forecast and balance are
     * recomputed from the year's gifts.
     */
    public void editBudget(int year, int initialBalance) throws PersistenceException {
        updateBudgetTotals(year, initialBalance);
    }

    /**
     * One map per distinct receiver, its Utils.DATA_KEY entry holding the receiver's name.
     */
    public List<Map<String, Object>> findReceivers() {
        List<Map<String, Object>> receivers = new ArrayList<Map<String, Object>>();
        Cursor cursor = giftTable.queryAllReceivers();
        try {
            while (cursor.moveToNext()) {
                Map<String, Object> receiver = new HashMap<String, Object>();
                // Each receiver becomes its own single-entry map, the shape GiftEditionActivity
                // reads back under Utils.DATA_KEY.
                receiver.put(Utils.DATA_KEY, cursor.getString(cursor.getColumnIndex(GiftTable.RECEIVER)));
                receivers.add(receiver);
            }
        } finally {
            cursor.close();
        }
        return receivers;
    }

    public LinkedHashMap<String, Card> findCards(int year) throws PersistenceException {
        // The GiftCursor is handed over to toCards, which closes it.
        return toCards(new GiftCursor(giftTable.queryAllGifts(year)));
    }

    /**
     * Only the gifts whose receiver or description contains the search string, in any case.
     */
    public LinkedHashMap<String, Card> findCards(int year, String searchString) throws PersistenceException {
        return toCards(new GiftCursor(giftTable.queryAllGifts(year, searchString)));
    }

    /**
     * Returns null when there is no gift with this id.
     */
    public Gift getGift(long id) {
        GiftCursor cursor = new GiftCursor(giftTable.queryGift(id));
        try {
            return cursor.moveToFirst() ? cursor.getGift() : null;
        } finally {
            cursor.close();
        }
    }

    public void createGift(String receiver, String description, int value, boolean isPurchased, int year) throws PersistenceException {
        ContentValues values = toGiftValues(receiver, description, value, isPurchased);
        // The year is set only on insert, and updates keep a gift in the year it was created in.
        values.put(GiftTable.YEAR, year);
        giftTable.insertGift(values);
        // Totals are recomputed after the insert so the new gift counts; with no budget for the
        // year, the exception comes after the row is written.
        updateBudgetTotals(year);
    }

    public void updateGift(long id, String receiver, String description, int value, boolean isPurchased) throws PersistenceException {
        giftTable.updateGift(id, toGiftValues(receiver, description, value, isPurchased));
        // The year is read back from the stored gift, since updates do not carry one.
        updateBudgetTotals(getGift(id).year);
    }

    public void deleteGift(long id) throws PersistenceException {
        // The gift is read before deletion because its year is needed for the totals afterwards.
        Gift gift = getGift(id);
        giftTable.deleteGift(id);
        updateBudgetTotals(gift.year);
    }

    /**
     * Moves every gift of the year from the old receiver name to the new one.
     */
    public void updateGiftsReceiver(int year, String oldReceiver, String newReceiver) throws PersistenceException {
        // The check comes before any row changes, so a blank name leaves every gift as it was.
        checkReceiver(newReceiver);
        ContentValues values = new ContentValues();
        values.put(GiftTable.RECEIVER, newReceiver);
        GiftCursor cursor = new GiftCursor(giftTable.queryAllGiftsForReceiver(year, oldReceiver));
        try {
            while (cursor.moveToNext()) {
                // Only the receiver column is written; description, value and purchase state stay
                // unchanged.
                giftTable.updateGift(cursor.getGift().id, values);
            }
        } finally {
            cursor.close();
        }
        // No values change here, so the totals come out the same, but the call still fails when
        // the year has no budget.
        updateBudgetTotals(year);
    }

    public int countGifts(int year, String receiver) {
        Cursor cursor = giftTable.queryAllGiftsForReceiver(year, receiver);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Cards are keyed by exact receiver name and kept in the order the query returns gifts, so
     * names differing only in case get separate cards.
     */
    private LinkedHashMap<String, Card> toCards(GiftCursor cursor) {
        LinkedHashMap<String, Card> cards = new LinkedHashMap<String, Card>();
        try {
            while (cursor.moveToNext()) {
                Gift gift = cursor.getGift();
                if (!cards.containsKey(gift.receiver)) {
                    cards.put(gift.receiver, new Card(gift.receiver));
                }
                cards.get(gift.receiver).addGift(gift);
            }
        } finally {
            cursor.close();
        }
        return cards;
    }

    /**
     * A blank receiver name is refused.
     */
    private ContentValues toGiftValues(String receiver, String description, int value, boolean isPurchased) throws PersistenceException {
        // Validation comes first, so a blank receiver throws before any ContentValues are built or
        // written.
        checkReceiver(receiver);
        ContentValues values = new ContentValues();
        values.put(GiftTable.RECEIVER, receiver);
        values.put(GiftTable.DESCRIPTION, description);
        values.put(GiftTable.VALUE, value);
        values.put(GiftTable.IS_PURCHASED, isPurchased);
        return values;
    }

    private void checkReceiver(String receiver) throws PersistenceException {
        // Whitespace-only names count as blank, while an accepted name is stored exactly as
        // passed, without trimming here.
        if (receiver == null || receiver.trim().isEmpty()) {
            throw new PersistenceException(R.string.persistenceException_blankReceiver);
        }
    }

    private void updateBudgetTotals(int year) throws PersistenceException {
        Budget budget = getBudget(year);
        // This guard keeps updateBudget from being asked to change a year that has no budget row.
        if (budget == null) {
            throw new PersistenceException(R.string.persistenceException_unknownBudget);
        }
        // The stored initial balance is reused, so only the totals that come from the gifts
        // change.
        updateBudgetTotals(year, budget.initialBalance);
    }

    /**
     * payments sums the year's purchased gifts, forecast the gifts still to buy, and balance is
     * what is left of the initial balance after both.
     */
    private void updateBudgetTotals(int year, int initialBalance) throws PersistenceException {
        int payments = 0;
        int forecast = 0;
        GiftCursor cursor = new GiftCursor(giftTable.queryAllGifts(year));
        try {
            while (cursor.moveToNext()) {
                Gift gift = cursor.getGift();
                // Each gift counts in exactly one total: payments when purchased, forecast
                // otherwise.
                if (gift.isPurchased) {
                    payments += gift.value;
                } else {
                    forecast += gift.value;
                }
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(BudgetTable.INITIAL_BALANCE, initialBalance);
        values.put(BudgetTable.PAYMENTS, payments);
        values.put(BudgetTable.FORECAST, forecast);
        // Example: initial 500, one purchased gift of 120 and one unpurchased gift of 80 give
        // payments 120, forecast 80 and balance 300; gifts above the initial balance make it
        // negative.
        values.put(BudgetTable.BALANCE, initialBalance - payments - forecast);
        // The year's budget row gets all four values at once, so the totals always match a single
        // pass over the gifts.
        budgetTable.updateBudget(year, values);
    }

}
