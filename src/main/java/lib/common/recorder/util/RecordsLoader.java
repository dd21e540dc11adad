/*
 * Each execute returns the cached list when there is one. Otherwise it scans the folder, parses
 * each file with RecordingStorage and skips files for which that returns null. The listener gets
 * the list on the main thread.
 */
package lib.common.recorder.util;

import android.content.Context;
import android.os.AsyncTask;

import com.mellalin.autorecordphonecalls.MainApplication;
import com.mellalin.autorecordphonecalls.model.Record;

import shared.callrecorder.core.util.RecordingStorage;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads the recordings folder off the main thread, newest first. Recordings older than the auto
 * delete days are deleted on the way. The list is kept in MainApplication until resetCache().
 */
public class RecordsLoader extends AsyncTask<Void, Void, ArrayList<Record>> {
    private final Context context;
    private final LoadListener<ArrayList<Record>> listener;

    public RecordsLoader(Context context, LoadListener<ArrayList<Record>> listener) {
        // Only the application context is held, so a loader that outlives its screen does not keep
        // the activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected ArrayList<Record> doInBackground(Void... voids) {
        ArrayList<Record> records = MainApplication.recordsCache;
        if (records != null) {
            return records;
        }

        // 0 days, the default, turns auto delete off.
        int days = Prefs.getInt("auto_delete", 0);
        // The long literal keeps the product from overflowing int: for example, 30 days is
        // 2,592,000,000 ms, which is above Integer.MAX_VALUE.
        long oldest = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        records = new ArrayList<>();
        File[] files = new File(RecordingsFolder.getPath()).listFiles();
        for (File file : files == null ? new File[0] : files) {
            Record record = RecordingStorage.toRecording(context, file);
            if (record != null && days > 0 && record.getDate() < oldest) {
                file.delete();
            } else if (record != null) {
                records.add(record);
            }
        }
        records.sort((first, second) -> Long.compare(second.getDate(), first.getDate()));
        // The cached list is the same object handed to the listener, so changes made to it show up
        // in later cache hits.
        MainApplication.recordsCache = records;
        return records;
    }

    @Override
    protected void onPostExecute(ArrayList<Record> records) {
        listener.onLoaded(records);
    }
}
