package com.vellavo.christmas.persistence.database.cursors;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Bootstrap component : a Cursor that delegates to the wrapped one, which getDelegate() gives back.
 */
public abstract class AbstractDelegateCursor extends CursorWrapper {

    public AbstractDelegateCursor(Cursor delegate) {
        super(delegate);
    }

    public Cursor getDelegate() {
        return getWrappedCursor();
    }

}
