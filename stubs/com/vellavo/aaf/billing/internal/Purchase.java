package com.vellavo.aaf.billing.internal;

/**
 * Stand-in for the app store's purchase record, which is not rebuilt here: it holds only the
 * product id (sku) that was bought.
 */
public class Purchase {

    private String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
