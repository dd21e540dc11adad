/*
 * Builds a checklist of phone contacts from the contacts provider, one row per contact, and
 * mirrors each tick straight into SelectedContacts, keyed by contact id. Two parallel lists, the
 * ids and the row labels, share their indexes with the ListView positions.
 */
package com.mellalin.autorecordphonecalls.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.mellalin.autorecordphonecalls.R;

import shared.callrecorder.core.util.SelectedContacts;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the contacts that have a number. Each tick is saved at once in SelectedContacts, whose
 * calls the "contacts" record mode records.
 */
public class ContactRecordPicker extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.select_contacts);
        List<String> contactIds = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // The query is sorted by display name, so rows come out alphabetical. Try-with-resources
        // closes the cursor, and a null cursor simply yields an empty list.
        try (Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME)) {
            while (cursor != null && cursor.moveToNext()) {
                // A contact with several numbers is listed once.
                if (!contactIds.contains(cursor.getString(0))) {
                    contactIds.add(cursor.getString(0));
                    // The row shows the name above the first number the cursor returned for that
                    // contact.
                    names.add(cursor.getString(1) + "\n" + cursor.getString(2));
                }
            }
        }

        ListView listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < contactIds.size(); i++) {
            // Restores ticks saved earlier, so reopening the screen shows the current selection.
            listView.setItemChecked(i, SelectedContacts.contains(contactIds.get(i)));
        }
        // The list has already toggled the row when this runs, so isItemChecked gives the new
        // state to store.
        listView.setOnItemClickListener((parent, view, position, id) ->
                SelectedContacts.put(contactIds.get(position), listView.isItemChecked(position)));
        setContentView(listView);
    }
}
