/*
 * Creates the SQLite database file "budget.db" and holds the two table objects that read and write
 * it. Each table is built with a reference back to this helper, so both share the one writable
 * connection cached by open(). Table methods lock on this helper, which is the same monitor
 * close() takes, so a close cannot interleave with a table call. After close(), the next open()
 * reopens the file.
 */
package com.vellavo.christmas.persistence.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vellavo.aaf.util.Logger;
import com.vellavo.christmas.application.ChristmasApplication;
import com.vellavo.christmas.persistence.database.tables.BudgetTable;
import com.vellavo.christmas.persistence.database.tables.GiftTable;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "budget.db";
    private static final int DATABASE_VERSION = 1;

    private Logger logger;
    private BudgetTable budgetTable;
    private GiftTable giftTable;
    /**
     * Cached connection returned by open(). It is null before the first open() and again after
     * close().
     */
    private SQLiteDatabase database;

    public DatabaseOpenHelper(ChristmasApplication application) {
        super(application, DATABASE_NAME, null, DATABASE_VERSION);
        budgetTable = new BudgetTable(this, application);
        giftTable = new GiftTable(this, application);
        logger = application.getBeanRepository().getBean(Logger.class);
    }

    public BudgetTable getBudgetTable() {
        return budgetTable;
    }

    public GiftTable getGiftTable() {
        return giftTable;
    }

    /**
     * Drops gift before budget, then creates budget before gift. The IF EXISTS drops let onUpgrade
     * reuse this method to rebuild both tables, which discards their rows.
     */
    public void onCreate(SQLiteDatabase database) {
        logger.logMessage(getClass(), "Creating new database");

        logger.logMessage(getClass(), GiftTable.DROP_TABLE_STATEMENT);
        database.execSQL(GiftTable.DROP_TABLE_STATEMENT);
        logger.logMessage(getClass(), BudgetTable.DROP_TABLE_STATEMENT);
        database.execSQL(BudgetTable.DROP_TABLE_STATEMENT);

        logger.logMessage(getClass(), BudgetTable.CREATE_TABLE_STATEMENT);
        database.execSQL(BudgetTable.CREATE_TABLE_STATEMENT);
        logger.logMessage(getClass(), GiftTable.CREATE_TABLE_STATEMENT);
        database.execSQL(GiftTable.CREATE_TABLE_STATEMENT);
    }

    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        logger.logMessage(getClass(), "Upgrading database from " + oldVersion + " to " + newVersion);

        // Only a target version of 1 rebuilds the schema; any other new version is only logged.
        switch (newVersion) {
            case 1:
                onCreate(database);

            default:
                break;
        }
    }

    public SQLiteDatabase open() {
        if (database == null)
            database = getWritableDatabase();
        return database;
    }

    public synchronized void close() {
        super.close();
        database = null;
    }

}
