/*
 * Turns the current row of a wrapped cursor into a Gift bean, finding each column by its GiftTable
 * name.
 */
package com.vellavo.christmas.persistence.database.cursors;

import android.database.Cursor;

import com.vellavo.christmas.persistence.database.beans.Gift;
import com.vellavo.christmas.persistence.database.tables.GiftTable;

/**
 * Bootstrap component : wraps an existing Cursor and returns a Gift bean instead of an array of raw datas.
 */
public class GiftCursor extends AbstractDelegateCursor {

    public GiftCursor(Cursor delegate) {
        super(delegate);
    }

    /**
     * The purchased flag is read as an integer, and only the value 1 becomes true, so 0 or any
     * other number becomes false. The wrapped cursor must already sit on a row.
     */
    public Gift getGift() {
        return new Gift(
            getDelegate().getLong(getDelegate().getColumnIndex(GiftTable.ID)),
            getDelegate().getString(getDelegate().getColumnIndex(GiftTable.RECEIVER)),
            getDelegate().getString(getDelegate().getColumnIndex(GiftTable.DESCRIPTION)),
            getDelegate().getInt(getDelegate().getColumnIndex(GiftTable.VALUE)),
            getDelegate().getInt(getDelegate().getColumnIndex(GiftTable.IS_PURCHASED)) == 1,
            getDelegate().getInt(getDelegate().getColumnIndex(GiftTable.YEAR)));
    }
}
