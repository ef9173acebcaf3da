/*
 * Holds one row of the budget table as public fields and prints itself using the same column names
 * the table uses.
 */
package com.vellavo.christmas.persistence.database.beans;

import com.vellavo.christmas.persistence.database.tables.BudgetTable;

public class Budget {

    public long id;
    public int year;
    public int initialBalance;
    public int balance;
    public int payments;
    public int forecast;

    public Budget(long id, int year, int initialBalance, int balance, int payments, int forecast) {
        this.id = id;
        this.year = year;
        this.initialBalance = initialBalance;
        this.balance = balance;
        this.payments = payments;
        this.forecast = forecast;
    }

    @Override
    public String toString() {
        return "@" + getClass().getSimpleName() + "{" +
            toString(BudgetTable.ID, Long.toString(id), true) +
            toString(BudgetTable.YEAR, Integer.toString(year), true) +
            toString(BudgetTable.INITIAL_BALANCE, Integer.toString(initialBalance), true) +
            toString(BudgetTable.BALANCE, Integer.toString(balance), true) +
            toString(BudgetTable.PAYMENTS, Integer.toString(payments), true) +
            toString(BudgetTable.FORECAST, Integer.toString(forecast), false) +
        "}";
    }

    /**
     * Formats one key=value pair, and eol appends ", " after it. For example, key "balance" with
     * value "40" and eol true gives "balance=40, ". Only forecast, the last pair, passes false, so
     * the output ends without a trailing separator.
     */
    private String toString(String key, String value, boolean eol) {
        return key + '=' + value + (eol ? ", " : "");
    }

}
