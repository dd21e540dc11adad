package lib.common.ads;

import android.app.Activity;

/**
 * Stand-in for the interstitial ad service, which can't be had here: there is no ad network, so
 * no ad is ever loaded and none is shown.
 */
public class InterstitialHelper {

    public InterstitialHelper(Activity activity) {
    }

    public void setAdId(int adId) {
    }

    /**
     * Asks the ad network for an ad; with none here, nothing loads.
     */
    public void load() {
    }

    /**
     * Returns whether an ad was shown: never, as none is ever loaded.
     */
    public boolean show() {
        return false;
    }
}
