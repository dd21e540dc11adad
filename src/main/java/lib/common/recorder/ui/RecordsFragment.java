/*
 * Shows a serialized copy of a list of recordings, each row with the number, or unknown, above the
 * formatted date. Outside selection, a tap opens AudioPlayer. A long press switches the list to
 * multiple choice and starts an ActionMode, and MainActivity is told of it so it can hide its
 * bottom bar and lock the drawer. Both actions write to files or settings and then trigger a
 * reload through the cache and the restart value, instead of editing the list in place.
 */
package lib.common.recorder.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.mellalin.autorecordphonecalls.MainApplication;
import com.mellalin.autorecordphonecalls.R;
import com.mellalin.autorecordphonecalls.activity.AudioPlayer;
import com.mellalin.autorecordphonecalls.activity.MainActivity;
import com.mellalin.autorecordphonecalls.model.Record;

import lib.common.recorder.util.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of recordings. A tap plays a recording; a long press starts the selection mode, whose
 * actions toggle the favorite mark of the selected recordings or delete them.
 */
public class RecordsFragment extends Fragment {
    /**
     * Menu item ids. onActionItemClicked treats any id other than ACTION_FAVORITE as delete.
     */
    private static final int ACTION_FAVORITE = 1;
    private static final int ACTION_DELETE = 2;

    public List<Record> records;
    public ListView listView;
    /**
     * Non-null exactly while selection mode is on. Both click handlers use it to tell the two
     * modes apart.
     */
    public ActionMode actionMode;

    /**
     * Copies the list into an ArrayList so it can go in the Bundle as a Serializable, which
     * survives the fragment being recreated.
     */
    public static RecordsFragment newInstance(List<Record> records, int type) {
        RecordsFragment fragment = new RecordsFragment();
        Bundle args = new Bundle();
        args.putSerializable("records", new ArrayList<>(records));
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is read back on each view creation, so a recreated fragment shows the same
        // list.
        records = (List<Record>) requireArguments().getSerializable("records");
        View view = inflater.inflate(R.layout.fragment_records, container, false);
        listView = view.findViewById(R.id.list);
        listView.setEmptyView(view.findViewById(R.id.tv_empty));
        listView.setAdapter(new ArrayAdapter<Record>(requireContext(),
                android.R.layout.simple_list_item_activated_2, android.R.id.text1, records) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View item = super.getView(position, convertView, parent);
                Record record = getItem(position);
                // Both an empty number and the literal text null are shown as unknown.
                String number = record.getNumber();
                ((TextView) item.findViewById(android.R.id.text1)).setText(
                        TextUtils.isEmpty(number) || "null".equals(number) ? getString(R.string.unknown) : number);
                ((TextView) item.findViewById(android.R.id.text2)).setText(DateUtils.formatDateTime(
                        getContext(), record.getDate(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                return item;
            }
        });

        listView.setOnItemClickListener((parent, item, position, id) -> {
            if (actionMode == null) {
                AudioPlayer.start(requireActivity(), records.get(position));
            } else if (listView.getCheckedItemCount() == 0) {
                actionMode.finish();
            }
        });
        listView.setOnItemLongClickListener((parent, item, position, id) -> {
            if (actionMode == null) {
                // Multiple choice is switched on only here, so rows can be ticked only while
                // selection mode runs.
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                listView.setItemChecked(position, true);
                MainActivity activity = (MainActivity) requireActivity();
                actionMode = activity.startSupportActionMode(new SelectionCallback());
                activity.setActionMode(actionMode);
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        });
        return view;
    }

    private class SelectionCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add(0, ACTION_FAVORITE, 0, R.string.favorite).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, ACTION_DELETE, 0, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            MainActivity activity = (MainActivity) requireActivity();
            activity.hideBottomNavigation();
            activity.lockDrawer(true);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing in the menu changes after creation, so there is nothing to redo.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The array may hold unticked positions with false values, which is why valueAt is
            // tested.
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    Record record = records.get(checked.keyAt(i));
                    if (item.getItemId() == ACTION_FAVORITE) {
                        // Stores the opposite of the record's own mark under "favorite_" plus the
                        // file name, so in a mixed selection each row flips separately.
                        Prefs.putBoolean("favorite_" + record.getFile().getName(), !record.isFavorite());
                    } else {
                        // The file is removed from storage, and its row disappears when the pages
                        // reload.
                        record.getFile().delete();
                    }
                }
            }
            // Finishing runs onDestroyActionMode, which clears the ticks and restores
            // MainActivity's navigation.
            mode.finish();
            // MainActivity reloads every page when the restart value changes.
            MainApplication.resetCache();
            // nanoTime gives a value different from the stored one, so the stored value changes
            // and listeners are told.
            Prefs.putString(Prefs.Keys.APP_RESTART, String.valueOf(System.nanoTime()));
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first so that clicks behave as they do outside selection again.
            actionMode = null;
            listView.clearChoices();
            // Ending multiple choice lets the next long press start a new selection. The adapter
            // is then told to redraw the rows without their activated look.
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
            MainActivity activity = (MainActivity) requireActivity();
            activity.setActionMode(null);
            activity.showBottomNavigation();
            activity.lockDrawer(false);
        }
    }
}
