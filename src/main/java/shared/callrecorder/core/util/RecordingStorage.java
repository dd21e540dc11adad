/*
 * Locates the recordings folder and turns a recording file's name back into a Record, with the
 * favourite flag read from Prefs under a key built from the file name.
 */
package shared.callrecorder.core.util;

import android.content.Context;

import com.mellalin.autorecordphonecalls.model.Record;

import lib.common.recorder.util.Prefs;
import lib.common.recorder.util.RecordingsFolder;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecordingStorage {
    // The services name each recording <number>_<type>_<millis>.mp3.
    private static final Pattern FILE_NAME = Pattern.compile("(.*)_(-?\\d+)_(\\d+)\\.mp3");

    public static File getRecordingsDir() {
        File dir = new File(RecordingsFolder.getPath());
        // Creates the folder and any missing parents; the result is not checked, so the File is
        // returned whether or not the folder exists.
        dir.mkdirs();
        return dir;
    }

    /**
     * Returns the recording that the file holds, or null when its name is not a recording's.
     */
    public static Record toRecording(Context context, File file) {
        Matcher matcher = FILE_NAME.matcher(file.getName());
        if (!matcher.matches()) {
            return null;
        }
        // For 111_0_1000.mp3 this gives number 111, type 0 and millis 1000. Group 1 is greedy, so
        // a_b_0_5.mp3 gives number a_b.
        return new Record(file, matcher.group(1), Integer.parseInt(matcher.group(2)),
                Long.parseLong(matcher.group(3)), Prefs.getBoolean("favorite_" + file.getName(), false));
    }
}
