package lib.common.billing;

import android.content.Context;

import lib.common.billing.model.BillingStatus;

/**
 * Stand-in for the billing service, which can't be had here. Nothing is bought through it:
 * "remove ads" counts as purchased only after a test's own setPurchased call, kept in the app's
 * own billing preferences as a store's purchase cache would be.
 */
public class Billing {

    public static boolean isPurchased(Context context) {
        return context.getSharedPreferences("billing", Context.MODE_PRIVATE).getBoolean("remove_ads", false);
    }

    /**
     * For tests only: stands for a purchase that the store completed.
     */
    public static void setPurchased(Context context, boolean purchased) {
        context.getSharedPreferences("billing", Context.MODE_PRIVATE).edit().putBoolean("remove_ads", purchased).apply();
    }

    public static BillingStatus getStatus(Context context) {
        return new BillingStatus();
    }
}
