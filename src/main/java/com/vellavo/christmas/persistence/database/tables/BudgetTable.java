package com.vellavo.christmas.persistence.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellavo.aaf.util.Logger;
import com.vellavo.christmas.R;
import com.vellavo.christmas.application.ChristmasApplication;
import com.vellavo.christmas.persistence.PersistenceException;
import com.vellavo.christmas.persistence.database.DatabaseOpenHelper;

/**
 * Manipulates Budget bean from persistence layer by using the "BUDGET" database table.
 * <p/>
 * Database table disposes of these following columns :
 * - ID : an auto-incremented internal identifier.
 * - YEAR : year of budget (description).
 * - INITIAL_BALANCE : money initially available at beginning off year of budget.
 * - BALANCE : money available at present of year of budget.
 * - PAYMENTS : total money for now spent for current year purchased gifts.
 * - FORECAST : forecast of total money that'll have to be spent at end of current year for purchased and other gifts to buy.
 */
public class BudgetTable {

    public static final String TABLE_NAME = "budget";

    /**
     * Android list adapters look for a column named "_id".
     */
    public static final String ID = "_id";
    public static final String YEAR = "year";
    public static final String INITIAL_BALANCE = "initial_balance";
    public static final String BALANCE = "balance";
    public static final String PAYMENTS = "payments";
    public static final String FORECAST = "forecast";

    public static final String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
    /**
     * There is no IF NOT EXISTS, so onCreate drops the table before running this.
     */
    public static final String CREATE_TABLE_STATEMENT =
        "CREATE TABLE " + TABLE_NAME +
            " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
            ", " + YEAR + " INTEGER" +
            ", " + INITIAL_BALANCE + " INTEGER" +
            ", " + BALANCE + " INTEGER" +
            ", " + PAYMENTS + " INTEGER" +
            ", " + FORECAST + " INTEGER);";

    private DatabaseOpenHelper databaseOpenHelper;
    private Logger logger;

    public BudgetTable(DatabaseOpenHelper databaseOpenHelper, ChristmasApplication application) {
        this.databaseOpenHelper = databaseOpenHelper;
        logger = application.getBeanRepository().getBean(Logger.class);
    }

    /**
     * Returns the new row ID, or -1 when the insert fails. The helper's lock keeps open() and the
     * statement in step with the other table operations.
     */
    public long insertBudget(ContentValues values) {
        synchronized (databaseOpenHelper) {
            SQLiteDatabase database = databaseOpenHelper.open();
            logger.logMessage(getClass(), "insertBudget -> " + values);
            return database.insert(TABLE_NAME, null, values);
        }
    }

    /**
     * Matches on year, not on ID. Exactly one row must change: zero rows or several rows with the
     * same year both throw, and in the second case the update has already been applied.
     */
    public void updateBudget(int year, ContentValues values) throws PersistenceException {
        synchronized (databaseOpenHelper) {
            SQLiteDatabase database = databaseOpenHelper.open();
            logger.logMessage(getClass(), "updateBudget (" + year + ") -> " + values);
            if (database.update(TABLE_NAME, values, YEAR + " = " + year, null) != 1)
                throw new PersistenceException(R.string.persistenceException_unknownBudget);
        }
    }

    /**
     * Uses the same exactly-one-row rule as updateBudget. Gifts of that year are not removed here.
     */
    public void deleteBudget(int year) throws PersistenceException {
        synchronized (databaseOpenHelper) {
            SQLiteDatabase database = databaseOpenHelper.open();
            logger.logMessage(getClass(), "deleteBudget (" + year + ")");
            if (database.delete(TABLE_NAME, YEAR + " = " + year, null) != 1)
                throw new PersistenceException(R.string.persistenceException_unknownBudget);
        }
    }

    /**
     * The caller must close the returned cursor. The lock covers only creating the cursor; rows
     * are read after it is released.
     */
    public Cursor queryBudget(int year) {
        synchronized (databaseOpenHelper) {
            SQLiteDatabase database = databaseOpenHelper.open();
            logger.logMessage(getClass(), "queryBudget (" + year + ")");
            return database.query(TABLE_NAME, null, YEAR + " = " + year, null, null, null, YEAR + " DESC");
        }
    }

    /**
     * Lists the most recent year first.
     */
    public Cursor queryAllBudgets() {
        synchronized (databaseOpenHelper) {
            SQLiteDatabase database = databaseOpenHelper.open();
            logger.logMessage(getClass(), "queryAllBudgets");
            return database.query(TABLE_NAME, null, null, null, null, null, YEAR + " DESC");
        }
    }
}
