/*
 * Runs every read and write on the gift table through the connection shared by DatabaseOpenHelper,
 * each inside a lock on that helper, so calls from different threads and close() run one at a
 * time. Writes take ContentValues keyed by the column constants. Single-row update and delete turn
 * a missing row into a PersistenceException. Queries return raw cursors whose column names match
 * those GiftCursor reads.
 */
package com.vellavo.christmas.persistence.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.vellavo.aaf.util.Logger;
import com.vellavo.christmas.R;
import com.vellavo.christmas.application.ChristmasApplication;
import com.vellavo.christmas.persistence.PersistenceException;
import com.vellavo.christmas.persistence.database.DatabaseOpenHelper;

/**
 * Manipulates Gift bean from persistence layer by using the "GIFT" database table.
 * <p/>
 * Database table disposes of these following columns :
 * - ID : an auto-incremented internal identifier.
 * - RECEIVER : comment expressing the identity of the receiver of present (such as "Grandma", "John", ...)
 * - DESCRIPTION : further comment describing content of the gift.
 * - VALUE : money value of the gift.
 * - IS_PURCHASED : boolean flag expressing whether the gift has been purchased (true), or must still be less or more precisely surely (false).
 * - YEAR : year of budget this gift is tagged with.
 */
public class GiftTable {

    public static final String TABLE_NAME = "gift";

    public static final String ID = "_id";
    public static final String RECEIVER = "receiver";
    public static final String DESCRIPTION = "description";
    public static final String VALUE = "value";
    public static final String IS_PURCHASED = "isPurchased";
    /**
     * A gift's year is stored in a column named "budget_id", and every year filter below compares
     * against it.
     */
    public static final String YEAR = "budget_id";

    public static final String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
    /**
     * SQLite gives a BOOLEAN column numeric affinity, so the purchased flag is stored as an
     * integer.
     */
    public static final String CREATE_TABLE_STATEMENT =
        "CREATE TABLE " + TABLE_NAME +
            " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
            ", " + RECEIVER + " TEXT" +
            ", " + DESCRIPTION + " TEXT" +
            ", " + VALUE + " INTEGER" +
            ", " + IS_PURCHASED + " BOOLEAN" +
            ", " + YEAR + " INTEGER);";

    /**
     * Shared helper whose monitor serialises every method of this class.
     */
    private DatabaseOpenHelper databaseOpenHelper;
    private Logger logger;

    public GiftTable(DatabaseOpenHelper databaseOpenHelper, ChristmasApplication application) {
        this.databaseOpenHelper = databaseOpenHelper;
        logger = application.getBeanRepository().getBean(Logger.class);
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert.
     */
    public long insertGift(ContentValues values) {
        synchronized (databaseOpenHelper) {
            SQLiteDatabase database = databaseOpenHelper.open();
            logger.logMessage(getClass(), "insertGift -> " + values);
            return database.insert(TABLE_NAME, null, values);
        }
    }

    public void updateGift(long id, ContentValues values) throws PersistenceException {
        synchronized (databaseOpenHelper) {
            SQLiteDatabase database = databaseOpenHelper.open();
            logger.logMessage(getClass(), "updateGift (" + id + ") -> " + values);
            // Exactly one row must change; an id with no row gives a count of 0 and raises
            // PersistenceException.
            if (database.update(TABLE_NAME, values, ID + " = " + id, null) != 1)
                throw new PersistenceException(R.string.persistenceException_unknownGift);
        }
    }

    public void deleteGift(long id) throws PersistenceException {
        synchronized (databaseOpenHelper) {
            SQLiteDatabase database = databaseOpenHelper.open();
            logger.logMessage(getClass(), "deleteGift (" + id + ")");
            // Same single-row rule as updateGift: an unknown id deletes nothing and raises
            // PersistenceException.
            if (database.delete(TABLE_NAME, GiftTable.ID + " = " + id, null) != 1)
                throw new PersistenceException(R.string.persistenceException_unknownGift);
        }
    }

    /**
     * Removes every gift of the year and returns how many were removed. Unlike deleteGift, a count
     * of zero is not treated as an error.
     */
    public int deleteGifts(int year) {
        synchronized (databaseOpenHelper) {
            SQLiteDatabase database = databaseOpenHelper.open();
            logger.logMessage(getClass(), "deleteGifts (" + year + ")");
            return database.delete(TABLE_NAME, YEAR + " = " + year, null);
        }
    }

    public Cursor queryGift(long id) {
        synchronized (databaseOpenHelper) {
            SQLiteDatabase database = databaseOpenHelper.open();
            logger.logMessage(getClass(), "queryGift (" + id + ")");
            // Matches at most one row because _id is the primary key, so no ordering is given.
            return database.query(TABLE_NAME, null, ID + " = " + id, null, null, null, null);
        }
    }

    public Cursor queryAllGifts(int year) {
        synchronized (databaseOpenHelper) {
            SQLiteDatabase database = databaseOpenHelper.open();
            logger.logMessage(getClass(), "queryAllGifts (" + year + ")");
            // Orders case-insensitively by receiver, then by description, then by ascending id. So
            // "anna" sorts before "Bob", and gifts that share both texts come back in id order.
            return database.query(TABLE_NAME, null, YEAR + " = " + year, null, null, null, "LOWER(" + RECEIVER + ") ASC, LOWER(" + DESCRIPTION + ") ASC, " + ID + " ASC");
        }
    }

    public Cursor queryAllGiftsForReceiver(int year, String receiver) {
        // sqlEscapeString wraps the text in single quotes and doubles any inner quote, so Ann's
        // becomes 'Ann''s'. The substring then strips the outer quotes, and the where clause adds
        // them back.
        String escapedReceiver = DatabaseUtils.sqlEscapeString(receiver);
        final String formattedReceiver = escapedReceiver.substring(1, escapedReceiver.length() - 1);        // Retire ' ' au début et à la fin de la chaîne
        synchronized (databaseOpenHelper) {
            SQLiteDatabase database = databaseOpenHelper.open();
            logger.logMessage(getClass(), "queryAllGiftsForReceiver (" + year + ", " + formattedReceiver + ")");
            // This is an exact, case-sensitive match on the receiver with no ordering, since
            // SQLite's default "=" comparison is binary.
            return database.query(TABLE_NAME, null, YEAR + " = " + year + " AND " + RECEIVER + " = '" + formattedReceiver + "'", null, null, null, null);
        }
    }

    public Cursor queryAllGifts(int year, String searchString) {
        String escapedSearchString = DatabaseUtils.sqlEscapeString(searchString);
        final String formattedSearchString = escapedSearchString.substring(1, escapedSearchString.length() - 1);        // Retire ' ' au début et à la fin de la chaîne
        synchronized (databaseOpenHelper) {
            SQLiteDatabase database = databaseOpenHelper.open();
            logger.logMessage(getClass(), "queryAllGifts (" + year + ", " + formattedSearchString + ")");
            // The escaped text is lowercased and placed between % wildcards. So "MA" finds the
            // receiver "Grandma", or any description containing "ma", whatever its case.
            String query = YEAR + " = " + year + " AND (lower(" + RECEIVER + ") LIKE '%" + formattedSearchString.toLowerCase() + "%' OR lower(" + DESCRIPTION + ") LIKE '%" + formattedSearchString.toLowerCase() + "%')";
            return database.query(TABLE_NAME, null, query, null, null, null, "LOWER(" + RECEIVER + ") ASC, LOWER(" + DESCRIPTION + ") ASC, " + ID + " ASC");
        }
    }

    public Cursor queryAllReceivers() {
        synchronized (databaseOpenHelper) {
            SQLiteDatabase database = databaseOpenHelper.open();
            logger.logMessage(getClass(), "queryAllReceivers");
            // Grouping on receiver yields one row per distinct receiver value, and the cursor
            // holds only that column. "Anna" and "anna" stay separate groups, because grouping
            // compares the exact text.
            return database.query(TABLE_NAME, new String[]{RECEIVER}, null, null, RECEIVER, null, "LOWER(" + RECEIVER + ") ASC");
        }
    }

}
