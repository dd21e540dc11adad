/*
 * Turns a storage path into text for display only; the result is not a usable path.
 */
package lib.common.storage.util;

import android.content.Context;
import android.os.Environment;

import com.mellalin.autorecordphonecalls.R;

public class PathUtils {

    /**
     * Names the shared storage root in words, so "/storage/emulated/0/Calls" reads as
     * "Internal storage/Calls". Other paths stay as they are.
     */
    public static String getReadablePath(Context context, String path) {
        String root = Environment.getExternalStorageDirectory().getPath();
        if (path.startsWith(root)) {
            // The separator after the root is kept, so the root itself becomes just the label.
            return context.getString(R.string.internal_storage) + path.substring(root.length());
        }
        return path;
    }
}
