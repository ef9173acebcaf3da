/*
 * Groups one receiver's gifts into purchased and not-yet-purchased lists while keeping a running
 * sum of their values.
 */
package com.vellavo.christmas.persistence.database.beans;

import java.util.ArrayList;
import java.util.List;

public class Card {

    public String receiver;
    public List<Gift> alreadyPurchasedGifts;
    public List<Gift> notPurchasedYetGifts;
    public int totalPayments;

    public Card(String receiver) {
        this.receiver = receiver;
        alreadyPurchasedGifts = new ArrayList<Gift>();
        notPurchasedYetGifts = new ArrayList<Gift>();
        totalPayments = 0;
    }

    public void addGift(Gift gift) {
        if (gift.isPurchased) {
            alreadyPurchasedGifts.add(gift);
        } else {
            notPurchasedYetGifts.add(gift);
        }
        // The value is added in both branches, so totalPayments counts unpurchased gifts too: a
        // purchased 20 and an unpurchased 30 give 50.
        totalPayments += gift.value;
    }

}
