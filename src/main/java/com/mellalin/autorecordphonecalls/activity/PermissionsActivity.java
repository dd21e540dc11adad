/*
 * Runs first on launch. It checks the runtime permissions and keeps asking until all of them are
 * granted. It then starts the Android P recorder service when that applies and places the PIN
 * dialog in front of MainActivity. Any extras it was started with are passed on, and the activity
 * finishes once MainActivity opens.
 */
package com.mellalin.autorecordphonecalls.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mellalin.autorecordphonecalls.R;
import com.mellalin.autorecordphonecalls.service.RecorderServiceP;

import lib.common.recorder.util.PinManager;

import shared.callrecorder.core.util.PermissionUtils;

/**
 * The launcher. It gets the permissions that recording needs, asks for the PIN when one is set,
 * then hands its extras on to MainActivity.
 */
public class PermissionsActivity extends AppCompatActivity {
    /**
     * Every entry must be granted before anything else happens, because the refusal dialog keeps
     * asking again.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PermissionUtils.hasPermissions(this, PERMISSIONS)) {
            onPermissionsGranted();
        } else {
            // The result callback does not check request code 1; it tests the permissions again
            // instead.
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This re-checks every permission rather than reading grantResults, so a partial grant
        // still counts as refused.
        if (PermissionUtils.hasPermissions(this, PERMISSIONS)) {
            onPermissionsGranted();
        } else {
            // Recording can't work without them, so explain and ask again.
            new MaterialAlertDialogBuilder(this)
                    .setCancelable(false)
                    .setMessage(R.string.msg_permissions)
                    .setPositiveButton(R.string.ok, (dialog, which) ->
                            ActivityCompat.requestPermissions(this, PERMISSIONS, 1))
                    .show();
        }
    }

    private void onPermissionsGranted() {
        // On Android P the service starts here, before the PIN check, so it runs even if the PIN
        // is never entered.
        if (RecorderServiceP.isAndroidPie()) {
            RecorderServiceP.startRecorderService(this);
        }

        if (!PinManager.hasPin()) {
            openMain();
            return;
        }

        EditText pinInput = new EditText(this);
        pinInput.setId(R.id.et_pin);
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The dialog is not cancelable, so the back key or a tap outside can't skip the PIN.
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setCancelable(false)
                .setTitle(R.string.enter_pin)
                .setView(pinInput)
                .setPositiveButton(R.string.ok, null)
                .show();
        // Set on the button itself, so a wrong PIN keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (PinManager.checkPin(pinInput.getText().toString())) {
                dialog.dismiss();
                openMain();
            } else {
                // A wrong PIN clears the field and shows an error, and there is no limit on tries.
                pinInput.setText("");
                pinInput.setError(getString(R.string.msg_wrong_pin));
            }
        });
    }

    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // Extras are copied only when present, so a plain launch gives MainActivity an intent
        // without extras.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        // Finishing keeps this screen off the back stack, so back from MainActivity does not
        // return to the permission or PIN step.
        finish();
    }
}
