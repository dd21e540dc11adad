package lib.common.billing.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import lib.common.billing.Billing;

/**
 * Stand-in for the billing connection: once made, it reports the purchase state to the listener
 * on the main thread. A purchase through the stand-in store never completes, so purchase() reports
 * the state as it stands. After destroy() nothing is reported.
 */
public class BillingHelper {

    public interface Listener {
        void onPurchased();

        void onNotPurchased();
    }

    private final Activity activity;
    private Listener listener;

    public BillingHelper(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        report();
    }

    public void purchase() {
        report();
    }

    public void destroy() {
        listener = null;
    }

    private void report() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null && Billing.isPurchased(activity)) {
                listener.onPurchased();
            } else if (listener != null) {
                listener.onNotPurchased();
            }
        });
    }
}
