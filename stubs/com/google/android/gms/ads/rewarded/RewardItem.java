/*
 * Stand-in for Google Mobile Ads' RewardItem: the reward a user earned.
 */
package com.google.android.gms.ads.rewarded;

/**
 * Has no reward type, unlike the Google Mobile Ads RewardItem, which also gives getType.
 */
public class RewardItem {

    private final int amount;

    public RewardItem(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }
}
