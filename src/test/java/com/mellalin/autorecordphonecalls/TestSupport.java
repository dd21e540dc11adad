/*
 * Shared helpers for the Robolectric tests. await polls a condition while draining the main
 * looper, and startMain uses it so that a test gets a MainActivity only after its view pager has
 * an adapter and can click at once. Contacts answers every contact query with the same fixed row,
 * and screenText flattens what is visible in a view tree into lines of text for assertions.
 */
package com.mellalin.autorecordphonecalls;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellalin.autorecordphonecalls.activity.MainActivity;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: waiting for work that other threads finish, building MainActivity as the
 * launcher hands it on, and the phone's contacts.
 */
public final class TestSupport {

    /** Runs the main looper until the condition holds; the loader and the folder move run on other threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 500 times with a 10 ms sleep each time, so about five seconds plus the idle
        // time. Each idle runs what other threads posted to the main thread, and the final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static MainActivity startMain(Intent intent) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The tests take a set adapter as the sign that MainActivity is ready.
        await(() -> activity.viewPager.getAdapter() != null);
        return activity;
    }

    /**
     * The phone's contacts, as the system's contacts provider gives them: one contact, id 7,
     * "Ann" with the number 555. Register it with Robolectric.setupContentProvider.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are exactly the caller's projection, in its order, and each is
            // filled from the map; a column the map lacks gets null. The uri, selection, args and
            // order are ignored, so every query returns the same single row. projection must not
            // be null, because both the cursor and the stream use it.
            MatrixCursor cursor = new MatrixCursor(projection);
            Map<String, String> row = Map.of(Phone.CONTACT_ID, "7", Phone.DISPLAY_NAME, "Ann", Phone.NUMBER, "555");
            cursor.addRow(Arrays.stream(projection).map(row::get).toArray());
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The texts of the visible views under view, one a line. */
    public static String screenText(View view) {
        // A view that is not VISIBLE gives nothing, and neither do its children. Example: a
        // visible group holding a TextView "A" and a GONE TextView "B" gives "A\n".
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // A TextView, which includes buttons and edit fields, ends the descent with its own text.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        // The instanceof test in the condition makes a view that is neither a TextView nor a group
        // give an empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(screenText(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
