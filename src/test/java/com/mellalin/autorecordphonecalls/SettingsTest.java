/*
 * Robolectric tests of the settings on the main screen: record mode, picked contacts, folder
 * choice, auto delete, PIN protection and the accessibility guide. Each test clicks a preference
 * view by id and answers the dialog it opens through the dialog and choose helpers. It then checks
 * Prefs, the preference's shown text, files, or the activities that were started. The dialog
 * helper idles the main looper first so that any dialog shown from posted work is open before the
 * newest one is read.
 */
package com.mellalin.autorecordphonecalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.mellalin.autorecordphonecalls.activity.ContactRecordPicker;
import com.mellalin.autorecordphonecalls.activity.CreatePin;
import com.mellalin.autorecordphonecalls.activity.MainActivity;
import com.mellalin.autorecordphonecalls.activity.PermissionsActivity;
import com.mellalin.autorecordphonecalls.service.RecorderServiceP;
import com.mellalin.autorecordphonecalls.service.RecorderServiceQ;

import lib.common.recorder.util.PinManager;
import lib.common.recorder.util.Prefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the item of the latest dialog's list that reads label. */
    private static void choose(String label) {
        ListView list = dialog().getListView();
        // Every item is scanned, and each one whose text equals label is clicked. If no item
        // matches, nothing is clicked and the test's later assertions fail.
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordModeIsStoredAndPickedContactsAreRecorded() throws Exception {
        Prefs.putString(Prefs.Keys.FOLDER, temp.getRoot().getPath());
        MainActivity main = TestSupport.startMain(new Intent());
        View recordMode = main.findViewById(R.id.pref_call_record);
        recordMode.performClick();
        choose("Incoming calls");
        // The chosen mode is stored in Prefs, and the preference shows its label.
        assertEquals(Prefs.Values.CALL_RECORD_INCOMING, Prefs.getString(Prefs.Keys.CALL_RECORD, null));
        assertTrue(TestSupport.screenText(recordMode).contains("Incoming calls"));

        recordMode.performClick();
        choose("Selected contacts");
        // Choosing Selected contacts starts ContactRecordPicker. The provider is registered before
        // the picker is set up, so the picker can list contacts from it.
        Robolectric.setupContentProvider(TestSupport.Contacts.class, ContactsContract.AUTHORITY);
        ListView contacts = (ListView) ((ViewGroup) Robolectric.buildActivity(ContactRecordPicker.class,
                shadowOf(main).getNextStartedActivity()).setup().get().findViewById(android.R.id.content)).getChildAt(0);
        // Tapping row 0 selects that contact. The loop below expects that contact to match 555 and
        // not 600.
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);

        Robolectric.buildService(RecorderServiceP.class).create();
        PhoneStateListener listener = shadowOf(main.getSystemService(TelephonyManager.class)).getListener();
        for (String number : new String[]{"600", "555"}) {
            // Off-hook with no ringing first is handled as an outgoing call, so the one expected
            // file starts with 555_1_.
            listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, number);
            listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, number);
        }
        String[] names = temp.getRoot().list();
        assertEquals(1, names.length);
        assertTrue(names[0], names[0].startsWith("555_1_"));
    }

    @Test
    public void choosingFolderMovesRecordingsAndRestarts() throws Exception {
        // Old and New are siblings under the external storage root, so the chooser can go up from
        // Old and then into New.
        File root = Environment.getExternalStorageDirectory();
        File oldFolder = new File(root, "Old");
        new File(root, "New").mkdirs();
        oldFolder.mkdirs();
        new File(oldFolder, "1_0_5.mp3").createNewFile();
        Prefs.putString(Prefs.Keys.FOLDER, oldFolder.getPath());
        MainActivity main = TestSupport.startMain(new Intent());

        main.findViewById(R.id.pref_folder_chooser).performClick();
        // .. goes up from Old to the root and New enters the sibling folder; the positive button
        // then confirms the choice.
        choose("..");
        choose("New");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The move and the restart finish asynchronously, so the test waits until an activity has
        // been started before it checks the moved file.
        TestSupport.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(new File(root, "New/1_0_5.mp3").exists());
        MainActivity restarted = TestSupport.startMain(shadowOf(main).getNextStartedActivity());
        // After the restart, the folder under the external storage root is shown as Internal
        // storage/New.
        assertTrue(TestSupport.screenText(restarted.folderPreference).contains("Internal storage/New"));
    }

    @Test
    public void autoDeleteRemovesOlderRecordingsOnNextLoad() throws Exception {
        Prefs.putString(Prefs.Keys.FOLDER, temp.getRoot().getPath());
        // Millis 1000 is far older than 5 days, while the second file carries the current time and
        // falls inside the window.
        File old = temp.newFile("1_0_1000.mp3");
        File recent = temp.newFile("2_0_" + System.currentTimeMillis() + ".mp3");
        MainActivity main = TestSupport.startMain(new Intent());
        main.findViewById(R.id.pref_auto_delete).performClick();
        // Picking 5 days shows that label as the summary and turns the switch on.
        choose("5 days");
        assertEquals("5 days", main.autoDeleteSummary.getText().toString());
        assertTrue(main.autoDeleteSwitch.isChecked());

        // The next start of the app loads afresh.
        MainApplication.resetCache();
        main = TestSupport.startMain(new Intent());
        // Only the start after resetCache removes the old file; the recent one survives.
        assertFalse(old.exists());
        assertTrue(recent.exists());

        main.findViewById(R.id.pref_auto_delete).performClick();
        // Off sets the summary back to Off and unchecks the switch.
        choose("Off");
        assertEquals("Off", main.autoDeleteSummary.getText().toString());
        assertFalse(main.autoDeleteSwitch.isChecked());
    }

    @Test
    public void pinIsCreatedLocksStartAndIsRemoved() throws Exception {
        // A com.google account gives the security email dialog a value to prefill.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("me@example.com", "com.google"));
        MainActivity main = TestSupport.startMain(new Intent());
        main.findViewById(R.id.pref_pin_protection).performClick();
        ShadowActivity.IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
        // The PIN preference starts CreatePin for result with request code 13, and the test builds
        // CreatePin from that intent.
        assertEquals(13, create.requestCode);
        CreatePin createPin = Robolectric.buildActivity(CreatePin.class, create.intent).setup().get();
        EditText pin = createPin.findViewById(R.id.et_pin);
        EditText repeat = createPin.findViewById(R.id.et_pin_repeat);
        // An empty PIN sets an error on the first field. A mismatched repeat then sets an error on
        // the second field and stores no PIN.
        createPin.findViewById(R.id.btn_ok).performClick();
        assertNotNull(pin.getError());
        pin.setText("1234");
        repeat.setText("4321");
        createPin.findViewById(R.id.btn_ok).performClick();
        assertNotNull(repeat.getError());
        assertFalse(PinManager.hasPin());
        repeat.setText("1234");
        createPin.findViewById(R.id.btn_ok).performClick();
        // Matching entries finish CreatePin with RESULT_OK, which the test hands to main below.
        assertEquals(Activity.RESULT_OK, shadowOf(createPin).getResultCode());

        // The security email dialog follows, prefilled from the device account.
        shadowOf(main).receiveResult(create.intent, Activity.RESULT_OK, null);
        assertTrue(main.pinSwitch.isChecked());
        AlertDialog email = main.securityEmailDialog;
        EditText input = email.findViewById(R.id.et_security_email);
        assertEquals("me@example.com", input.getText().toString());
        // An invalid entry keeps the dialog open with an error on its TextInputLayout. A valid one
        // closes it, saves security_email and shows the email preference.
        input.setText("not an address");
        email.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(email.isShowing());
        assertNotNull(((TextInputLayout) email.findViewById(R.id.til_security_email)).getError());
        input.setText("me@mail.org");
        email.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(email.isShowing());
        assertEquals("me@mail.org", Prefs.getString("security_email", ""));
        assertEquals(View.VISIBLE, main.securityEmailPreference.getVisibility());

        // The next launch asks for the PIN.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.GET_ACCOUNTS, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With all six permissions granted, the launcher goes straight to the PIN dialog. A wrong
        // PIN sets an error and keeps the launcher open; the right PIN finishes it.
        PermissionsActivity launcher = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        AlertDialog lock = dialog();
        EditText pinInput = lock.findViewById(R.id.et_pin);
        pinInput.setText("0000");
        lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(pinInput.getError());
        assertFalse(launcher.isFinishing());
        pinInput.setText("1234");
        lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(launcher.isFinishing());

        // Clicking the preference while a PIN exists asks for confirmation. Confirming removes the
        // PIN, unchecks the switch and hides the email preference.
        main.findViewById(R.id.pref_pin_protection).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PinManager.hasPin());
        assertFalse(main.pinSwitch.isChecked());
        assertEquals(View.GONE, main.securityEmailPreference.getVisibility());
    }

    @Test
    public void accessibilityGuideLeadsToSystemSettings() throws Exception {
        MainActivity main = TestSupport.startMain(new Intent());
        main.findViewById(R.id.pref_accessibility_service).performClick();
        // The guide's OK button opens the system accessibility settings for result.
        dialog().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.intent.getAction());

        // The user enables the service there.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(main, RecorderServiceQ.class).flattenToString());
        // On return, the switch is expected to follow the enabled services setting written above.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(main.accessibilitySwitch.isChecked());
    }
}
