package com.lma.mp;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

/**
 * Replacement for the outside preference library's choice row: a tap opens a single-choice
 * dialog of android:entries; the chosen android:entryValues item is stored under android:key,
 * its entry becomes the summary and the input listener hears the value.
 */
public class MaterialChoicePreference extends MaterialStandardPreference {

    public interface OnInputListener {
        void onInput(String input);
    }

    private OnInputListener inputListener;

    public MaterialChoicePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        int chosen = Arrays.asList(entryValues).indexOf(preferences.getString(key, defaultValue));
        setSummary(chosen < 0 ? null : entries[chosen]);

        setOnClickListener(view -> new AlertDialog.Builder(context)
                .setSingleChoiceItems(entries,
                        Arrays.asList(entryValues).indexOf(preferences.getString(key, defaultValue)),
                        (dialog, which) -> {
                            String value = entryValues[which].toString();
                            preferences.edit().putString(key, value).apply();
                            setSummary(entries[which]);
                            dialog.dismiss();
                            if (inputListener != null) {
                                inputListener.onInput(value);
                            }
                        })
                .show());
    }

    public void setOnInputListener(OnInputListener inputListener) {
        this.inputListener = inputListener;
    }
}
