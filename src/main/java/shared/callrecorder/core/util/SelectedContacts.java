/*
 * Keeps one boolean per contact id in Prefs, under the key selected_contact_ plus the id.
 */
package shared.callrecorder.core.util;

import lib.common.recorder.util.Prefs;

/**
 * The contacts whose calls are recorded in the "contacts" record mode, by contact id, as
 * ContactRecordPicker saved them.
 */
public class SelectedContacts {

    public static boolean contains(String contactId) {
        // A null id is always reported as not selected, and the lookup then never touches Prefs.
        return contactId != null && Prefs.getBoolean("selected_contact_" + contactId, false);
    }

    public static void put(String contactId, boolean selected) {
        Prefs.putBoolean("selected_contact_" + contactId, selected);
    }
}
