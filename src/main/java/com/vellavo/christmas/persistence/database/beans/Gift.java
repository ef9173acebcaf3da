/*
 * Holds one row of the gift table as public fields and prints itself using the table's column
 * names.
 */
package com.vellavo.christmas.persistence.database.beans;

import com.vellavo.christmas.persistence.database.tables.GiftTable;

public class Gift {

    public long id;
    public String receiver;
    public String description;
    public int value;
    public boolean isPurchased;
    /**
     * Matches GiftTable.YEAR, whose stored column name is "budget_id".
     */
    public int year;

    public Gift(long id, String receiver, String description, int value, boolean isPurchased, int year) {
        this.id = id;
        this.receiver = receiver;
        this.description = description;
        this.value = value;
        this.isPurchased = isPurchased;
        this.year = year;
    }

    @Override
    public String toString() {
        return "@" + getClass().getSimpleName() + "{" +
                toString(GiftTable.ID, Long.toString(id), true) +
                toString(GiftTable.RECEIVER, receiver, true) +
                toString(GiftTable.DESCRIPTION, description, true) +
                toString(GiftTable.VALUE, Integer.toString(value), true) +
                toString(GiftTable.IS_PURCHASED, Boolean.toString(isPurchased), true) +
                toString(GiftTable.YEAR, Integer.toString(year), false) +
        "}";
    }

    /**
     * Builds one key=value pair, followed by ", " when eol is true. A null receiver or description
     * prints as "null" through string concatenation.
     */
    private String toString(String key, String value, boolean eol) {
        return key + '=' + value + ((eol) ? ", " : "");
    }

}
