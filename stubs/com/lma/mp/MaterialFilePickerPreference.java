package com.lma.mp;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the outside preference library's folder row: a tap opens a dialog that lists
 * the subfolders of the stored folder (or of the default value). Tapping one opens it, ".." goes
 * up, and the choose button stores the open folder's path under android:key.
 */
public class MaterialFilePickerPreference extends MaterialStandardPreference {
    private String folderDefault;

    public MaterialFilePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(view -> browse(new File(preferences.getString(key, folderDefault))));
    }

    public void setDefaultValue(String defaultValue) {
        folderDefault = defaultValue;
    }

    private void browse(File folder) {
        List<File> folders = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (folder.getParentFile() != null) {
            folders.add(folder.getParentFile());
            names.add("..");
        }
        File[] files = folder.listFiles(File::isDirectory);
        for (File file : files == null ? new File[0] : files) {
            folders.add(file);
            names.add(file.getName());
        }
        new AlertDialog.Builder(getContext())
                .setTitle(folder.getPath())
                .setItems(names.toArray(new String[0]), (dialog, which) -> browse(folders.get(which)))
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        preferences.edit().putString(key, folder.getPath()).apply())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
