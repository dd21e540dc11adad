/*
 * Registers as an accessibility service only so the app can tell whether the user has turned it
 * on. Its event callbacks do nothing.
 */
package com.mellalin.autorecordphonecalls.service;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service that the user enables in the system settings. While it is enabled,
 * RecorderServiceP leaves the calls to CallBroadcastReceiver and RecorderService.
 */
public class RecorderServiceQ extends AccessibilityService {

    /**
     * Searches the system's list of enabled services for this class's flattened component name. A
     * null setting, which means none are enabled, counts as off.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return services != null && services.contains(
                new ComponentName(context, RecorderServiceQ.class).flattenToString());
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
