/*
 * Sets up the shared settings and contact helpers once per process, and holds the one process-wide
 * list of recordings that loaders fill and that writers clear.
 */
package com.mellalin.autorecordphonecalls;

import android.app.Application;

import com.mellalin.autorecordphonecalls.model.Record;

import lib.common.recorder.util.Prefs;

import shared.callrecorder.core.util.ContactUtils;

import java.util.ArrayList;

public class MainApplication extends Application {
    /**
     * The recordings as RecordsLoader last read them, or null when they must be read again.
     */
    public static ArrayList<Record> recordsCache;

    /**
     * LocalActionReceiver and RecordsFragment call this after they change recordings, so the next
     * RecordsLoader reads the folder again instead of returning stale data.
     */
    public static void resetCache() {
        recordsCache = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Activities read the settings from their constructors, so they must be ready first.
        Prefs.init(this);
        ContactUtils.init(this);
        resetCache();
    }
}
