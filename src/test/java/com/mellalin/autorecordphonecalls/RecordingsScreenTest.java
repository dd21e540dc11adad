/*
 * Robolectric tests of the main screen's recordings pages over a folder holding three recordings
 * and one file that is not a recording. The setup files have numbers 111, 222 and 333, types 0, 1
 * and 0, and millis 1000, 3000 and 2000. 333 is marked favourite through the Prefs key that
 * RecordingStorage.toRecording reads. The tests reach each page's RecordsFragment through the
 * pager adapter, then check listing order and filters, playback in AudioPlayer, and the selection
 * action mode that marks favourites or deletes files.
 */
package com.mellalin.autorecordphonecalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;

import com.mellalin.autorecordphonecalls.activity.AudioPlayer;
import com.mellalin.autorecordphonecalls.activity.MainActivity;
import com.mellalin.autorecordphonecalls.model.Record;

import lib.common.recorder.ui.RecordsFragment;
import lib.common.recorder.util.Prefs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RecordingsScreenTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private MainActivity activity;

    @Before
    public void setUp() throws IOException, InterruptedException {
        Prefs.putString(Prefs.Keys.FOLDER, temp.getRoot().getPath());
        temp.newFile("111_0_1000.mp3");
        temp.newFile("222_1_3000.mp3");
        temp.newFile("333_0_2000.mp3");
        // notes.txt does not match the recording name pattern, so no page lists it.
        temp.newFile("notes.txt");
        Prefs.putBoolean("favorite_333_0_2000.mp3", true);
        activity = TestSupport.startMain(new Intent());
    }

    private RecordsFragment page(int position) {
        return (RecordsFragment) ((MainActivity.RecordsPagerAdapter) activity.viewPager.getAdapter()).getItem(position);
    }

    private String numbers(int position) {
        // Joining numbers in list order, for example 222,333,111, lets one assertion check both
        // which records a page holds and their order.
        return page(position).records.stream().map(Record::getNumber).collect(Collectors.joining(","));
    }

    @Test
    public void pagesListRecordsNewestFirstAndFollowNavigation() {
        // Page 0 lists all records, newest first by millis (3000, 2000, 1000). Page 1 lists type 0
        // only, page 2 type 1 only, and page 3 the favourite only.
        assertEquals("222,333,111", numbers(0));
        assertEquals("333,111", numbers(1));
        assertEquals("222", numbers(2));
        assertEquals("333", numbers(3));

        // Tapping the third navigation item moves the pager and changes the title. Setting the
        // pager directly must also move the navigation selection.
        activity.bottomNavigation.getChildAt(2).performClick();
        assertEquals(2, activity.viewPager.getCurrentItem());
        assertEquals("Outgoing", activity.getTitle().toString());

        activity.viewPager.setCurrentItem(3);
        assertEquals("Favorite", activity.getTitle().toString());
        assertTrue(activity.bottomNavigation.getChildAt(3).isSelected());
        assertFalse(activity.bottomNavigation.getChildAt(2).isSelected());
    }

    @Test
    public void tapPlaysRecordingAndClosingShowsAudioSourceNoteOnce() {
        ListView list = page(2).listView;
        // Page 2 holds only 222, so row 0 is its recording. The player is started for result with
        // request code 15.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(15, started.requestCode);

        String path = new File(temp.getRoot(), "222_1_3000.mp3").getPath();
        // ShadowMediaPlayer needs media info registered for the path before the player prepares
        // it: a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        AudioPlayer player = Robolectric.buildActivity(AudioPlayer.class, started.intent).setup().get();
        assertEquals("222", player.getTitle().toString());
        assertTrue(player.player.isPlaying());
        // The play button is the first child of the content view; clicking it while audio is
        // playing pauses it.
        View playButton = ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        playButton.performClick();
        assertFalse(player.player.isPlaying());

        // Closing the player shows the audio source note, once.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog note = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.audio_source_guide),
                ((TextView) note.findViewById(android.R.id.message)).getText().toString());
        note.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // A second close after the note was dismissed shows no new dialog, so the latest dialog is
        // still the first note.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(note, ShadowDialog.getLatestDialog());
    }

    /**
     * A long press starts selection on page 0 with the first row, and plain clicks then add
     * further rows to the selection.
     */
    private void select(int first, int... more) {
        ListView list = page(0).listView;
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(first), first, 0);
        for (int position : more) {
            list.performItemClick(list.getChildAt(position), position, 0);
        }
    }

    @Test
    public void selectionMarksFavoriteAndDeletesThenReloads() throws InterruptedException {
        // On page 0, ordered 222,333,111, rows 0 and 2 are 222 and 111. During selection the
        // navigation is hidden and the drawer is locked.
        select(0, 2);
        assertEquals(View.GONE, activity.bottomNavigation.getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawerLayout.getDrawerLockMode(GravityCompat.START));
        // Menu item 1 marks the selection as favourite, ends the action mode and starts a new
        // MainActivity, which the test then runs from that intent.
        activity.actionMode.getMenu().performIdentifierAction(1, 0);
        assertNull(activity.actionMode);
        assertEquals(View.VISIBLE, activity.bottomNavigation.getVisibility());
        activity = TestSupport.startMain(shadowOf(activity).getNextStartedActivity());
        // All three records are now favourites, listed newest first.
        assertEquals("222,333,111", numbers(3));

        select(0, 2);
        // Menu item 2 deletes the files of 222 and 111, so only 333 is left after the restart.
        activity.actionMode.getMenu().performIdentifierAction(2, 0);
        assertFalse(new File(temp.getRoot(), "222_1_3000.mp3").exists());
        assertFalse(new File(temp.getRoot(), "111_0_1000.mp3").exists());
        activity = TestSupport.startMain(shadowOf(activity).getNextStartedActivity());
        assertEquals("333", numbers(0));

        // Selection belongs to its page: a page change ends it.
        select(0);
        assertTrue(activity.actionMode != null);
        activity.viewPager.setCurrentItem(1);
        assertNull(activity.actionMode);
    }
}
