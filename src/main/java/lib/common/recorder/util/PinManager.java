/*
 * Static wrapper over one settings key. setPin, removePin and both checks all read or write the
 * same string.
 */
package lib.common.recorder.util;

import android.text.TextUtils;

/**
 * Keeps the PIN that locks the app's start in Prefs. An empty value means no PIN.
 */
public class PinManager {
    private static final String KEY_PIN = "pin";

    public static boolean hasPin() {
        return !TextUtils.isEmpty(Prefs.getString(KEY_PIN, ""));
    }

    public static void setPin(String pin) {
        Prefs.putString(KEY_PIN, pin);
    }

    public static boolean checkPin(String pin) {
        // hasPin is tested first, so an empty guess never matches when no PIN is set.
        return hasPin() && Prefs.getString(KEY_PIN, "").equals(pin);
    }

    public static void removePin() {
        Prefs.putString(KEY_PIN, "");
    }
}
