package com.lma.mp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Replacement for the outside preference library's row: a title over a summary, both taken from
 * the layout's android:title and android:summary. The rows that store a value keep it under
 * android:key in the default SharedPreferences file.
 */
public class MaterialStandardPreference extends LinearLayout {
    // obtainStyledAttributes needs these in ascending id order.
    private static final int[] ATTRS = {android.R.attr.entries, android.R.attr.title,
            android.R.attr.key, android.R.attr.summary, android.R.attr.defaultValue,
            android.R.attr.entryValues};

    protected final SharedPreferences preferences;
    protected final String key;
    protected final String defaultValue;
    protected final CharSequence[] entries;
    protected final CharSequence[] entryValues;
    private final TextView summaryView;

    public MaterialStandardPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setClickable(true);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding / 2, padding, padding / 2);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        TypedArray attributes = context.obtainStyledAttributes(attrs, ATTRS);
        entries = attributes.getTextArray(0);
        key = attributes.getString(2);
        defaultValue = attributes.getString(4);
        entryValues = attributes.getTextArray(5);

        TextView titleView = new TextView(context);
        titleView.setTextSize(16);
        titleView.setText(attributes.getText(1));
        addView(titleView);
        summaryView = new TextView(context);
        addView(summaryView);
        setSummary(attributes.getText(3));
        attributes.recycle();
    }

    public void setSummary(CharSequence summary) {
        summaryView.setText(summary);
        summaryView.setVisibility(summary == null || summary.length() == 0 ? GONE : VISIBLE);
    }
}
