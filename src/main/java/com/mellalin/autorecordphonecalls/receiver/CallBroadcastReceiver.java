/*
 * Turns phone state broadcasts into start and stop calls on RecorderService. Static fields keep
 * the last number seen and the previous state between broadcasts. An answered call starts
 * recording only when the record mode allows its direction or its contact, and a change to idle
 * asks the service to stop.
 */
package com.mellalin.autorecordphonecalls.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.mellalin.autorecordphonecalls.service.RecorderService;
import com.mellalin.autorecordphonecalls.service.RecorderServiceP;
import com.mellalin.autorecordphonecalls.service.RecorderServiceQ;

import lib.common.recorder.util.Prefs;

import shared.callrecorder.core.util.ContactUtils;
import shared.callrecorder.core.util.SelectedContacts;

/**
 * Follows the phone state broadcasts and records each answered call with RecorderService:
 * OFFHOOK after RINGING is incoming (type 0), any other OFFHOOK outgoing (type 1).
 */
public class CallBroadcastReceiver extends BroadcastReceiver {
    /**
     * Set by the outgoing call broadcast or by the incoming number extra, and read by other
     * classes through getPhoneNumber.
     */
    private static String phoneNumber;
    /**
     * Starts at idle, so a first OFFHOOK with no RINGING before it counts as outgoing.
     */
    private static String lastState = TelephonyManager.EXTRA_STATE_IDLE;

    public static String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // The number is overwritten only when the extra is present, so a broadcast without it
        // keeps the number already known.
        if (intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) != null) {
            phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        }
        // On Android P RecorderServiceP follows the call itself while the accessibility service is off.
        if (state == null || state.equals(lastState) || (RecorderServiceP.isAndroidPie()
                && !RecorderServiceQ.isAccessibilityServiceEnabled(context))) {
            // Skipped broadcasts leave lastState unchanged, so a repeated state, or one ignored on
            // Android P, does not count as a transition.
            return;
        }

        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // RINGING followed by OFFHOOK means the user answered, which is type 0. Dialing goes
            // from IDLE straight to OFFHOOK, which is type 1.
            int type = TelephonyManager.EXTRA_STATE_RINGING.equals(lastState) ? 0 : 1;
            // With mode incoming, an outgoing call fails all three tests. With mode contacts, the
            // number must map to a ticked contact id.
            String mode = Prefs.getString(Prefs.Keys.CALL_RECORD, Prefs.Values.CALL_RECORD_DEFAULT);
            if (Prefs.Values.CALL_RECORD_ALL.equals(mode)
                    || (type == 0 ? Prefs.Values.CALL_RECORD_INCOMING : Prefs.Values.CALL_RECORD_OUTGOING).equals(mode)
                    || (Prefs.Values.CALL_RECORD_CONTACTS.equals(mode)
                    && SelectedContacts.contains(ContactUtils.findContact(phoneNumber)))) {
                RecorderService.startRecorderService(context, type);
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            RecorderService.stopRecorderService(context);
        }
        lastState = state;
    }
}
