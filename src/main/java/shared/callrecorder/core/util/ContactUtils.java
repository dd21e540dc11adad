/*
 * Finds the contact that owns a phone number by reading every phone row from the contacts provider
 * and comparing each row's number with the given one.
 */
package shared.callrecorder.core.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

public class ContactUtils {
    /**
     * Set by init and read by findContact; until init runs it is null, and findContact then throws
     * a NullPointerException.
     */
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    /**
     * Returns the id of the contact that has this number, or null when no contact has it.
     */
    public static String findContact(String number) {
        if (number == null) {
            return null;
        }
        // Try-with-resources closes the cursor on every return path. A null cursor from query
        // skips the loop, and the method returns null.
        try (Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.NUMBER}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // compare matches numbers loosely rather than character by character. The first
                // matching row wins, and other contacts that share the number are ignored.
                if (PhoneNumberUtils.compare(number, cursor.getString(1))) {
                    return cursor.getString(0);
                }
            }
        }
        return null;
    }
}
