/*
 * Static wrapper over one SharedPreferences instance, shared by the whole process once init has
 * run. Every getter and setter goes straight to it, and writes use apply, so they take effect in
 * memory at once and reach disk in the background. Keys and Values gather the names and choices
 * used elsewhere.
 */
package lib.common.recorder.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * The app's settings. They live in the default SharedPreferences file, the one the preference
 * rows of the drawer write, so a listener registered here sees their changes too.
 */
public class Prefs {
    /**
     * Null until init runs. Every other method uses it without a check, so init must come first,
     * as it does in MainApplication.onCreate.
     */
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    /**
     * Storing a value equal to the one already stored changes nothing, and listeners are not
     * called.
     */
    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * SharedPreferences holds listeners only weakly, so the caller must keep its own reference or
     * the listener may stop being called.
     */
    public static void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static class Keys {
        /**
         * Its value has no meaning of its own. Writers change it only to make an open MainActivity
         * reload.
         */
        public static final String APP_RESTART = "app_restart";
        public static final String FOLDER = "folder";
        public static final String CALL_RECORD = "call_record";
    }

    public static class Values {
        public static final String DEFAULT_FOLDER =
                Environment.getExternalStorageDirectory().getPath() + "/CallRecordings";
        public static final String CALL_RECORD_OFF = "off";
        public static final String CALL_RECORD_ALL = "all";
        public static final String CALL_RECORD_INCOMING = "incoming";
        public static final String CALL_RECORD_OUTGOING = "outgoing";
        public static final String CALL_RECORD_CONTACTS = "contacts";
        // An unset record mode counts as recording every call.
        public static final String CALL_RECORD_DEFAULT = CALL_RECORD_ALL;
    }
}
