package com.vellavo.aaf.billing;

import com.vellavo.aaf.billing.internal.Purchase;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here. Every purchase is
 * answered unpaid; only a test's own call to setPaid(true) makes it answer with a Purchase.
 */
public final class BillingStandIn {

    private static boolean paid = false;

    private BillingStandIn() { }

    /**
     * For tests only.
     */
    public static void setPaid(boolean paid) {
        BillingStandIn.paid = paid;
    }

    /**
     * Returns the purchase of the item, or null when it is not paid.
     */
    public static Purchase purchase(String sku) {
        return paid ? new Purchase(sku) : null;
    }
}
