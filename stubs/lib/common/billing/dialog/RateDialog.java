package lib.common.billing.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.mellalin.autorecordphonecalls.R;

import lib.common.recorder.util.Prefs;

/**
 * Stand-in for the store's rate dialog: a plain dialog that asks to rate the app. Rating opens
 * the store page and records "show_rate" false, so the app asks no more.
 */
public class RateDialog {
    private final Activity activity;
    private AlertDialog dialog;

    public RateDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(boolean cancelable) {
        dialog = new AlertDialog.Builder(activity)
                .setCancelable(cancelable)
                .setTitle(R.string.rate_app)
                .setMessage(R.string.msg_rate)
                .setPositiveButton(R.string.rate, (dialogInterface, which) -> rate())
                .setNegativeButton(R.string.later, null)
                .show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void rate() {
        Prefs.putBoolean("show_rate", false);
        String page = "details?id=" + activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + page)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/" + page)));
        }
    }
}
