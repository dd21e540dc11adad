/*
 * Gives subclasses one flag that decides whether refreshAds loads an interstitial.
 * setAdsEnabled(false) turns off later loads.
 */
package com.mellalin.autorecordphonecalls.activity;

import androidx.appcompat.app.AppCompatActivity;

import lib.common.ads.InterstitialHelper;

/**
 * Base of the app's screens that may show ads. Ads stay on until billing reports a purchase.
 */
public class BaseActivity extends AppCompatActivity {
    public boolean adsEnabled = true;

    public void setAdsEnabled(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }

    public void refreshAds() {
        // Each call builds a new helper, so each call starts one ad load.
        if (adsEnabled) {
            new InterstitialHelper(this).load();
        }
    }
}
