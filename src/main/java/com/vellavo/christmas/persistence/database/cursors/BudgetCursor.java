/*
 * Turns the current row of a wrapped cursor into a Budget bean, finding each column by its
 * BudgetTable name.
 */
package com.vellavo.christmas.persistence.database.cursors;

import android.database.Cursor;

import com.vellavo.christmas.persistence.database.beans.Budget;
import com.vellavo.christmas.persistence.database.tables.BudgetTable;

/**
 * Bootstrap component : wraps an existing Cursor and returns a Budget bean instead of an array of raw datas.
 */
public class BudgetCursor extends AbstractDelegateCursor {

    public BudgetCursor(Cursor delegate) {
        super(delegate);
    }

    /**
     * Columns are looked up by name rather than position, so this works whatever column order the
     * query returned. The wrapped cursor must already sit on a row, for example after moveToNext()
     * has returned true.
     */
    public Budget getBudget() {
        return new Budget(
            getDelegate().getLong(getDelegate().getColumnIndex(BudgetTable.ID)),
            getDelegate().getInt(getDelegate().getColumnIndex(BudgetTable.YEAR)),
            getDelegate().getInt(getDelegate().getColumnIndex(BudgetTable.INITIAL_BALANCE)),
            getDelegate().getInt(getDelegate().getColumnIndex(BudgetTable.BALANCE)),
            getDelegate().getInt(getDelegate().getColumnIndex(BudgetTable.PAYMENTS)),
            getDelegate().getInt(getDelegate().getColumnIndex(BudgetTable.FORECAST)));
    }

}
