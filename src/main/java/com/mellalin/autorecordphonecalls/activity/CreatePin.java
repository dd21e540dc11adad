/*
 * Shows two PIN fields and, on OK, stores the PIN through PinManager only when it is non-empty and
 * both entries match. Otherwise the field at fault shows an error and the screen stays open.
 */
package com.mellalin.autorecordphonecalls.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.mellalin.autorecordphonecalls.R;

import lib.common.recorder.util.PinManager;

/**
 * Asks for a new PIN twice and stores it, returning RESULT_OK to the caller.
 */
public class CreatePin extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_pin);
        setTitle(R.string.pin_protection);
        EditText etPin = findViewById(R.id.et_pin);
        EditText etPinRepeat = findViewById(R.id.et_pin_repeat);

        findViewById(R.id.btn_ok).setOnClickListener(view -> {
            String pin = etPin.getText().toString();
            // An empty PIN is refused because PinManager treats an empty stored value as no PIN at
            // all.
            if (TextUtils.isEmpty(pin)) {
                etPin.setError(getString(R.string.msg_pin_empty));
            } else if (!pin.equals(etPinRepeat.getText().toString())) {
                etPinRepeat.setError(getString(R.string.msg_pin_mismatch));
            } else {
                PinManager.setPin(pin);
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
