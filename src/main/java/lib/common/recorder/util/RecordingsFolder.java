/*
 * Gives the recordings folder, which is the folder setting or a default under shared storage, and
 * moves recordings from one folder to another.
 */
package lib.common.recorder.util;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class RecordingsFolder {

    public interface MoveListener {
        void onMoved(boolean result);
    }

    public static String getPath() {
        return Prefs.getString(Prefs.Keys.FOLDER, Prefs.Values.DEFAULT_FOLDER);
    }

    /**
     * Moves every file of the old folder into the new one on a background thread. The listener
     * runs on the main thread and gets false when any file could not be moved.
     */
    public static void move(String oldPath, String newPath, MoveListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean result = true;
            File newFolder = new File(newPath);
            newFolder.mkdirs();
            File[] files = new File(oldPath).listFiles();
            // An unreadable old folder, or a move onto the same folder, moves nothing and still
            // reports true.
            if (files != null && !newFolder.equals(new File(oldPath))) {
                for (File file : files) {
                    // A failed rename leaves that file where it was, the loop goes on with the
                    // rest, and the result becomes false.
                    result &= file.renameTo(new File(newFolder, file.getName()));
                }
            }
            final boolean moved = result;
            handler.post(() -> listener.onMoved(moved));
        }).start();
    }
}
