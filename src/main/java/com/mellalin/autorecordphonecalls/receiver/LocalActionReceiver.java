/*
 * Announces a new recording through shared state only, the cache and a settings value, rather than
 * through a real broadcast.
 */
package com.mellalin.autorecordphonecalls.receiver;

import android.content.Context;

import com.mellalin.autorecordphonecalls.MainApplication;
import com.mellalin.autorecordphonecalls.model.Record;

import lib.common.recorder.util.Prefs;

public class LocalActionReceiver {

    /**
     * Tells the app a recording was added: the cached list is dropped, and a new restart value
     * makes an open MainActivity reload.
     */
    public static void sendNewRecording(Context context, Record record) {
        MainApplication.resetCache();
        // Each new file name is a new value, so preference listeners see a change.
        Prefs.putString(Prefs.Keys.APP_RESTART, record.getFile().getName());
    }
}
