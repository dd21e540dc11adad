/*
 * Main screen of a call recorder: a pager of recording lists with a bottom bar, plus a drawer of
 * settings. onCreate binds the drawer views, wires each settings entry, shows one-time notes and
 * starts a RecordsLoader. The loader's onLoaded callback splits the records into lists, builds the
 * pager and navigation, and then creates the billing helper. Preference changes reach
 * onSharedPreferenceChanged only between onResume and onPause, and a restart key or a folder key
 * relaunches the activity. Results from the PIN screen and the accessibility settings come back
 * through onActivityResult, matched by request code.
 */
package com.mellalin.autorecordphonecalls.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mellalin.autorecordphonecalls.MainApplication;
import com.mellalin.autorecordphonecalls.R;
import com.mellalin.autorecordphonecalls.model.Record;
import com.mellalin.autorecordphonecalls.service.RecorderServiceP;
import com.mellalin.autorecordphonecalls.service.RecorderServiceQ;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.lma.bubblenavigation.BubbleNavigationLinearView;
import com.lma.feedback.FeedbackActivity;
import com.lma.mp.MaterialChoicePreference;
import com.lma.mp.MaterialFilePickerPreference;
import com.lma.mp.MaterialStandardPreference;
import com.lma.widget.SwipeViewPager;

import lib.common.ads.InterstitialHelper;
import lib.common.billing.Billing;
import lib.common.billing.dialog.RateDialog;
import lib.common.billing.helper.BillingHelper;
import lib.common.billing.model.BillingStatus;
import lib.common.recorder.ui.RecordsFragment;
import lib.common.recorder.util.LoadListener;
import lib.common.recorder.util.PinManager;
import lib.common.recorder.util.Prefs;
import lib.common.recorder.util.RecordingsFolder;
import lib.common.recorder.util.RecordsLoader;
import lib.common.storage.util.PathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves both as the shared preference listener and as the load callback; onCreate hands this same
 * instance to RecordsLoader for both roles.
 */
public class MainActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        LoadListener<ArrayList<Record>> {

    /**
     * Request code used when opening the system accessibility settings; onActivityResult matches
     * it and then re-reads whether the service is enabled.
     */
    private static final int REQ_CODE_ACCESSIBILITY_SERVICE = 14;

    /**
     * Created at most once by showRateDialog and never cleared, so after the first creation this
     * instance will not build or show another rate dialog.
     */
    public RateDialog rateDialog;
    /**
     * Kept so onDestroy can cancel the loader with interruption when the activity goes away.
     */
    public AsyncTask loadTask;
    /**
     * Stays null until onLoaded runs, which is why the remove-ads click and onDestroy check it for
     * null first.
     */
    public BillingHelper billingHelper;
    /**
     * Built on first use and reused afterwards; its dismiss listener and positive button handler
     * are attached again on every showSecurityEmailDialog call.
     */
    public AlertDialog securityEmailDialog;
    /**
     * Set from outside through setActionMode; a page change or a bottom bar tap finishes it so a
     * selection does not carry over to another list.
     */
    public ActionMode actionMode;
    /**
     * Folder path captured when this instance was built; the FOLDER preference handler moves
     * recordings from here to the new path.
     */
    public String oldFolderPath;
    public DrawerLayout drawerLayout;
    public Toolbar toolbar;
    public SwipeViewPager viewPager;
    public BubbleNavigationLinearView bottomNavigation;
    public View loadingLayout;
    public MaterialFilePickerPreference folderPreference;
    public SwitchCompat pinSwitch;
    public SwitchCompat accessibilitySwitch;
    public MaterialStandardPreference removeAdsPreference;
    public MaterialStandardPreference securityEmailPreference;
    public TextView autoDeleteSummary;
    public SwitchCompat autoDeleteSwitch;

    /**
     * Reads the recordings folder at construction. After a folder move the activity relaunches, so
     * the new instance captures the updated path.
     */
    public MainActivity() {
        oldFolderPath = RecordingsFolder.getPath();
    }

    /**
     * Shows only while the "show_rate" preference is true (default true) and no dialog exists yet;
     * the rate-app drawer entry turns that preference off.
     */
    public final void showRateDialog() {
        if (Prefs.getBoolean("show_rate", true) && rateDialog == null) {
            rateDialog = new RateDialog(MainActivity.this);
            rateDialog.show(false);
        }
    }

    /**
     * The dialog argument is not used; onActivityResult calls this with null once a PIN exists and
     * a security email is already saved.
     */
    public final void afterPinCreated(@Nullable DialogInterface dialog) {
        Toast.makeText(this, R.string.msg_pin_protection_on, Toast.LENGTH_SHORT).show();
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and stops it being swiped open; passing false
     * restores normal behaviour.
     */
    public void lockDrawer(boolean lock) {
        drawerLayout.setDrawerLockMode(lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Does nothing when the accessibility service is already enabled or the
     * "accessibility_service_alert" flag is false. Only the Pie branch clears that flag on
     * dismissal, so on other versions the alert can appear again on each call. The OK button leads
     * on to the settings guide.
     */
    public final void showAccessibilityAlert() {
        if (!RecorderServiceQ.isAccessibilityServiceEnabled(MainActivity.this)
                && Prefs.getBoolean("accessibility_service_alert", true)) {
            new MaterialAlertDialogBuilder(MainActivity.this)
                    .setTitle(R.string.accessibility_service_name)
                    .setMessage(R.string.accessibility_service_desc_3)
                    .setPositiveButton(R.string.ok, (dialog, which) -> showAccessibilityGuide())
                    .setNegativeButton(R.string.cancel, null)
                    .setOnDismissListener(dialog -> {
                        // Show this alert only once if Android P
                        if (RecorderServiceP.isAndroidPie()) {
                            Prefs.putBoolean("accessibility_service_alert", false);
                        }
                    })
                    .show();
        }
    }

    /**
     * Shows the bar and turns swiping back on; hideBottomNavigation undoes both, so pages cannot
     * be changed while the bar is hidden.
     */
    public void showBottomNavigation() {
        bottomNavigation.setVisibility(View.VISIBLE);
        viewPager.setSwipeEnable(true);
    }

    public void hideBottomNavigation() {
        bottomNavigation.setVisibility(View.GONE);
        viewPager.setSwipeEnable(false);
    }

    /**
     * Builds the whole record UI once loading finishes. Favorite status is checked separately from
     * type, so a favorite incoming record goes into both the incoming and the favorite list. A
     * record whose type is neither 0 nor 1 appears only in the full list, plus the favorites if it
     * is flagged.
     */
    @Override
    public void onLoaded(ArrayList<Record> records) {
        List<Record> incomingRecords = new ArrayList<>();
        List<Record> outgoingRecords = new ArrayList<>();
        List<Record> favoriteRecords = new ArrayList<>();

        for (Record record : records) {
            if (record.isFavorite()) {
                favoriteRecords.add(record);
            }

            if (record.getType() == 0) {
                incomingRecords.add(record);
            } else if (record.getType() == 1) {
                outgoingRecords.add(record);
            }
        }

        // Adding order sets the page positions used by both switch statements below: 0 all, 1
        // incoming, 2 outgoing, 3 favorite. Each fragment gets its own list and its own integer
        // (-1, 0, 1 or 2).
        RecordsPagerAdapter adapter = new RecordsPagerAdapter();
        adapter.addFragment(RecordsFragment.newInstance(records, -1), R.string.all_record);
        adapter.addFragment(RecordsFragment.newInstance(incomingRecords, 0), R.string.incoming);
        adapter.addFragment(RecordsFragment.newInstance(outgoingRecords, 1), R.string.outgoing);
        adapter.addFragment(RecordsFragment.newInstance(favoriteRecords, 2), R.string.favorite);

        viewPager.setAdapter(adapter);
        // Keeps the bottom bar and the toolbar title in step with swipes, and finishes any open
        // action mode before the page changes.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (actionMode != null) {
                    actionMode.finish();
                }

                bottomNavigation.setCurrentActiveItem(position);

                switch (position) {
                    case 0:
                        setTitle(R.string.all_record);
                        break;
                    case 1:
                        setTitle(R.string.incoming);
                        break;
                    case 2:
                        setTitle(R.string.outgoing);
                        break;
                    case 3:
                        setTitle(R.string.favorite);
                        break;
                }
            }
        });
        // With four pages the limit is 3, so every fragment stays alive and switching tabs never
        // recreates a list.
        viewPager.setOffscreenPageLimit(adapter.getCount() - 1);

        // A tap on the bottom bar moves the pager and sets the title directly; the page listener
        // above then sees the same position and sets the same title.
        bottomNavigation.setNavigationChangeListener((view, position) -> {
            if (actionMode != null) {
                actionMode.finish();
            }

            viewPager.setCurrentItem(position);
            switch (position) {
                case 0:
                    setTitle(R.string.all_record);
                    break;
                case 1:
                    setTitle(R.string.incoming);
                    break;
                case 2:
                    setTitle(R.string.outgoing);
                    break;
                case 3:
                    setTitle(R.string.favorite);
                    break;
            }
        });

        // The drawer toggle is created here rather than in onCreate, so the toolbar's drawer
        // control is hooked up only once records have loaded.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(MainActivity.this,
                drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Refreshes both drawer summaries, then swaps the loading layout for the bottom bar and
        // pager.
        updateFolderSummary();
        updateAutoDeleteSummary();
        loadingLayout.setVisibility(View.GONE);
        bottomNavigation.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);

        // Init after views
        billingHelper = new BillingHelper(MainActivity.this, new BillingHelper.Listener() {
            @Override
            public void onNotPurchased() {
                setAdsEnabled(true);
                updateRemoveAdsVisibility(false);
                refreshAds();
            }

            @Override
            public void onPurchased() {
                setAdsEnabled(false);
                updateRemoveAdsVisibility(true);
            }
        });

        // Open the player for the last recording if requested
        if (getIntent().getBooleanExtra("play_last_recording", false) && !records.isEmpty()) {
            // Plays the first element of the loaded list. Its type picks the tab: 0 goes to page
            // 1, 1 to page 2, 2 to page 3, and any other type leaves the current page.
            Record record = records.get(0);
            switch (record.getType()) {
                case 0:
                    viewPager.setCurrentItem(1);
                    break;
                case 1:
                    viewPager.setCurrentItem(2);
                    break;
                case 2:
                    viewPager.setCurrentItem(3);
                    break;
            }

            AudioPlayer.start(MainActivity.this, record);
        }
    }

    /**
     * Lets the list fragments report their current action mode so that page switches can finish
     * it.
     */
    public void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }

    /**
     * Settings are opened in the dismiss listener, so any way of closing the guide (its button,
     * back, or a touch outside) leads to the accessibility settings. If no settings screen exists,
     * the error is only logged.
     */
    public void showAccessibilityGuide() {
        AlertDialog dialog = new MaterialAlertDialogBuilder(MainActivity.this)
                .setView(R.layout.dialog_accessibility_guide)
                .setOnDismissListener(dialogInterface -> {
                    try {
                        startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
                                REQ_CODE_ACCESSIBILITY_SERVICE);
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                    }
                })
                .show();
        // The button sits in the custom layout, so it needs its own listener; dismissing here
        // triggers the settings launch above.
        dialog.findViewById(R.id.btn_ok).setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * False when no rate dialog was ever created in this instance.
     */
    public final boolean isRateDialogShowing() {
        return rateDialog != null && rateDialog.isShowing();
    }

    /**
     * Builds a new helper on every call and returns whether an ad was shown; onBackPressed uses
     * that result to swallow the back press.
     */
    public final boolean showInterstitialAd() {
        InterstitialHelper interstitialAd = new InterstitialHelper(this);
        interstitialAd.setAdId(-278483);
        return interstitialAd.show();
    }

    /**
     * Non-cancelable when called because a PIN exists without an email, which forces the user to
     * give one; cancelable when opened from the drawer entry. The views are looked up after show()
     * because a dialog's content view is only inflated once it is shown.
     */
    public final void showSecurityEmailDialog(boolean cancelable) {
        if (securityEmailDialog == null) {
            securityEmailDialog = new MaterialAlertDialogBuilder(this)
                    .setCancelable(cancelable)
                    .setTitle(R.string.security_email)
                    .setView(R.layout.dialog_security_email)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } else {
            securityEmailDialog.setCancelable(cancelable);
            securityEmailDialog.show();
        }

        TextInputLayout tilEmail = securityEmailDialog.findViewById(R.id.til_security_email);
        EditText etEmail = securityEmailDialog.findViewById(R.id.et_security_email);

        // Prefill order: the saved email first, else the first device account name that looks like
        // an email, else nothing.
        String oldEmail = Prefs.getString("security_email", "");
        String accountEmail = findAccountEmail();

        if (!TextUtils.isEmpty(oldEmail)) {
            etEmail.setText(oldEmail);
        } else if (!TextUtils.isEmpty(accountEmail)) {
            etEmail.setText(accountEmail);
        }

        // Saves on dismissal only when no email was stored at the time of this call. It stores
        // valid input, or falls back to the account email, so a forced dialog still leaves an
        // email behind when input is invalid and an account exists.
        securityEmailDialog.setOnDismissListener(dialog -> {
            if (TextUtils.isEmpty(oldEmail)) {
                String result = readEmailInput(tilEmail, etEmail);
                if (!TextUtils.isEmpty(result)) {
                    Prefs.putString("security_email", result);
                } else if (!TextUtils.isEmpty(accountEmail)) {
                    Prefs.putString("security_email", accountEmail);
                }
            }
        });

        // Replaces the default positive-button behaviour so that invalid input keeps the dialog
        // open with an error; only valid input is saved and closes it.
        securityEmailDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String result = readEmailInput(tilEmail, etEmail);
            if (!TextUtils.isEmpty(result)) {
                Prefs.putString("security_email", result);
                securityEmailDialog.dismiss();
            }
        });
    }


    /**
     * A stored value of 0 or less shows "off" and unchecks the switch; any positive day count is
     * shown through the days string.
     */
    public final void updateAutoDeleteSummary() {
        int days = Prefs.getInt("auto_delete", 0);

        if (days > 0) {
            autoDeleteSummary.setText(getString(R.string.auto_delete_days, days));
            autoDeleteSwitch.setChecked(true);
        } else {
            autoDeleteSummary.setText(getString(R.string.off));
            autoDeleteSwitch.setChecked(false);
        }
    }

    public final void updateFolderSummary() {
        String folderPath = RecordingsFolder.getPath();
        // Turns the stored folder path into a readable form for the summary.
        String summary = PathUtils.getReadablePath(this, folderPath);
        folderPreference.setSummary(summary);
    }

    /**
     * hide true always removes the entry. Otherwise it is shown if the billing status reports any
     * of: can purchase, has a product, or is supported.
     */
    public final void updateRemoveAdsVisibility(boolean hide) {
        if (hide) {
            removeAdsPreference.setVisibility(View.GONE);
        } else {
            BillingStatus billingStatus = Billing.getStatus(this);
            if (billingStatus.canPurchase() || billingStatus.hasProduct() || billingStatus.isSupported()) {
                removeAdsPreference.setVisibility(View.VISIBLE);
            } else {
                removeAdsPreference.setVisibility(View.GONE);
            }
        }
    }

    /**
     * resultCode is ignored; each case re-reads the real state (PIN presence, service enabled)
     * instead of trusting the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 13: // After set PIN activity finish
                // If the user leaves the PIN screen without creating a PIN, hasPin stays false and
                // nothing changes.
                if (PinManager.hasPin()) {
                    pinSwitch.setChecked(true);
                    securityEmailPreference.setVisibility(View.VISIBLE);
                    securityEmailPreference.setSummary(Prefs.getString("security_email", ""));

                    // If user haven't set security email
                    if (TextUtils.isEmpty(Prefs.getString("security_email", ""))) {
                        showSecurityEmailDialog(false);
                    } else {
                        afterPinCreated(null);
                    }
                }
                break;

            case REQ_CODE_ACCESSIBILITY_SERVICE: // After accessibility guide dialog dismissed
                if (RecorderServiceQ.isAccessibilityServiceEnabled(MainActivity.this)) {
                    accessibilitySwitch.setChecked(true);

                    // Stop P accessibility service as soon as it enabled
                    if (RecorderServiceP.isAndroidPie()) {
                        RecorderServiceP.stopRecorderService(MainActivity.this);
                    }
                } else {
                    accessibilitySwitch.setChecked(false);

                    // Enable P accessibility service as soon as disabled
                    if (RecorderServiceP.isAndroidPie()) {
                        RecorderServiceP.startRecorderService(MainActivity.this);
                    }

                    showAccessibilityAlert();
                }
                break;

            // Result for request code 15: shows a one-time audio source note whose neutral button
            // opens the drawer and clicks the audio source entry.
            case 15:
                if (Prefs.getBoolean("audio_source_guide", true)) {
                    new MaterialAlertDialogBuilder(MainActivity.this)
                            .setCancelable(false)
                            .setTitle(R.string.note)
                            .setMessage(R.string.audio_source_guide)
                            .setPositiveButton(R.string.got_it, null)
                            .setNeutralButton(R.string.audio_source,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The listener clicks the audio source entry each time
                                            // the drawer finishes opening, and removes itself on
                                            // the first close, so later openings leave the entry
                                            // alone.
                                            drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                                                @Override
                                                public void onDrawerClosed(View drawerView) {
                                                    drawerLayout.removeDrawerListener(this);
                                                }

                                                @Override
                                                public void onDrawerOpened(View drawerView) {
                                                    findViewById(R.id.pref_audio_source).performClick();
                                                }
                                            });
                                            drawerLayout.openDrawer(GravityCompat.START);
                                        }
                                    })
                            .setOnDismissListener(dialog -> Prefs.putBoolean("audio_source_guide", false))
                            .show();
                }
                break;
        }
    }

    /**
     * Closing an open drawer takes priority. Otherwise the interstitial is tried first, and
     * because of short-circuit evaluation the rate dialog is checked only when no ad showed. Back
     * is consumed if either is true.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (showInterstitialAd() || isRateDialogShowing()) {
            // Prevent super call
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Binds the drawer views, wires their handlers and sets their initial values, shows the
     * one-time notes, and finally starts loading records; the pager content arrives later in
     * onLoaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(R.string.all_record);

        showRateDialog();

        drawerLayout = findViewById(R.id.drawer_layout);
        toolbar = findViewById(R.id.toolbar);
        viewPager = findViewById(R.id.view_pager);
        bottomNavigation = findViewById(R.id.navigation);
        loadingLayout = findViewById(R.id.loading_layout);
        folderPreference = findViewById(R.id.pref_folder_chooser);
        pinSwitch = findViewById(R.id.sc_pin_protection);
        accessibilitySwitch = findViewById(R.id.sc_accessibility_service);
        removeAdsPreference = findViewById(R.id.pref_remove_ads);
        securityEmailPreference = findViewById(R.id.pref_security_email);
        autoDeleteSummary = findViewById(R.id.tv_auto_delete_summary);
        autoDeleteSwitch = findViewById(R.id.sc_auto_delete);
        MaterialChoicePreference callRecordPreference = findViewById(R.id.pref_call_record);
        View accessibilityServicePreference = findViewById(R.id.pref_accessibility_service);

        setSupportActionBar(toolbar);

        securityEmailPreference.setOnClickListener(view -> showSecurityEmailDialog(true));
        // Taps before onLoaded has created billingHelper do nothing.
        removeAdsPreference.setOnClickListener(view -> {
            if (billingHelper != null) {
                billingHelper.purchase();
            }
        });
        // With a PIN, asks for confirmation and then removes it and hides the email entry. Without
        // a PIN, it opens CreatePin under request code 13, which onActivityResult handles.
        findViewById(R.id.pref_pin_protection).setOnClickListener(v -> {
            if (PinManager.hasPin()) {
                new MaterialAlertDialogBuilder(MainActivity.this)
                        .setTitle(R.string.confirm)
                        .setMessage(R.string.msg_stop_password)
                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                            PinManager.removePin();
                            pinSwitch.setChecked(false);
                            securityEmailPreference.setVisibility(View.GONE);
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            } else {
                Intent intent = new Intent(MainActivity.this, CreatePin.class);
                startActivityForResult(intent, 13);
            }
        });
        findViewById(R.id.pref_auto_delete).setOnClickListener(view -> {
            // List of possible values for delete recordings
            List<Integer> values = Arrays.asList(0, 3, 5, 10, 15, 20, 30, 60);
            String[] items = new String[values.size()];
            items[0] = getString(R.string.off);

            // Fill string array with options
            for (int i = 1; i < values.size(); i++) {
                items[i] = getString(R.string.auto_delete_days, values.get(i));
            }

            // Show alert dialog with options
            new MaterialAlertDialogBuilder(MainActivity.this)
                    .setTitle(R.string.auto_delete)
                    .setSingleChoiceItems(items, values.indexOf(Prefs.getInt("auto_delete", 0)),
                            (dialog, which) -> {
                                Prefs.putInt("auto_delete", values.get(which));
                                updateAutoDeleteSummary();
                                dialog.dismiss();
                            })
                    .show();
        });
        // Opens the policy page in a viewer; any failure, such as no app to handle it, is only
        // logged.
        findViewById(R.id.pref_privacy_policy).setOnClickListener(v -> {
            try {
                Intent policyIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://privacy.example/policy"));
                startActivity(policyIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        // Tries the store app's developer page first and falls back to the web page; if both fail,
        // the error is logged.
        findViewById(R.id.pref_more_apps).setOnClickListener(v -> {
            try {
                Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://dev?id=exampledev"));
                startActivity(appIntent);
            } catch (Exception ex) {
                try {
                    Intent playIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/dev?id=exampledev"));
                    startActivity(playIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.pref_rate_app).setOnClickListener(view -> {
            // Turned off before the store launch, so the rate dialog stays suppressed even if no
            // store or browser can be opened.
            Prefs.putBoolean("show_rate", false);

            try {
                Intent appIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + getPackageName()));
                startActivity(appIntent);
            } catch (Exception ex) {
                try {
                    Intent appIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                    startActivity(appIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Sends a plain-text share of the app's store page through a chooser; failures are logged.
        findViewById(R.id.pref_share_app).setOnClickListener(view -> {
            try {

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Hey check out my app at: https://play.google.com/store/apps/details?id=" + getPackageName());
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        findViewById(R.id.pref_send_feedback).setOnClickListener(view -> {
            Intent feedbackIntent = new Intent(MainActivity.this, FeedbackActivity.class);
            startActivity(feedbackIntent);
        });

        // Initial values
        folderPreference.setDefaultValue(Prefs.Values.DEFAULT_FOLDER);
        // The switches start from current state rather than from stored switch values.
        pinSwitch.setChecked(PinManager.hasPin());
        accessibilitySwitch.setChecked(RecorderServiceQ.isAccessibilityServiceEnabled(MainActivity.this));

        // Uses the stored purchase state to hide ads before BillingHelper exists; the helper
        // created in onLoaded can later change this through its listener.
        if (Billing.isPurchased(this)) {
            setAdsEnabled(false);
            updateRemoveAdsVisibility(true);
        } else {
            updateRemoveAdsVisibility(false);
        }

        // The email entry is shown only while a PIN exists, with the saved email as its summary.
        if (PinManager.hasPin()) {
            securityEmailPreference.setVisibility(View.VISIBLE);
            securityEmailPreference.setSummary(Prefs.getString("security_email", ""));
        }

        // Choosing the contacts option also opens the contact picker.
        callRecordPreference.setOnInputListener(input -> {
            if (Prefs.Values.CALL_RECORD_CONTACTS.equals(input)) {
                startActivity(new Intent(MainActivity.this, ContactRecordPicker.class));
            }
        });

        // Accessibility service on Android P and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            accessibilityServicePreference.setVisibility(View.VISIBLE);
            accessibilityServicePreference.setOnClickListener(v -> showAccessibilityGuide());

            // Show the Android P note only once
            if (Prefs.getBoolean("p_alert", true)) {
                new MaterialAlertDialogBuilder(MainActivity.this)
                        .setCancelable(false)
                        .setTitle(R.string.note)
                        .setMessage(R.string.p_alert)
                        .setPositiveButton(R.string.got_it, null)
                        .setOnDismissListener(dialog -> {
                            Prefs.putBoolean("p_alert", false);
                            showAccessibilityAlert();
                        })
                        .show();
            } else {
                showAccessibilityAlert();
            }
        }

        // A PIN with no saved email forces the non-cancelable email dialog at startup.
        if (PinManager.hasPin() && TextUtils.isEmpty(Prefs.getString("security_email", ""))) {
            showSecurityEmailDialog(false);
        }

        // The same activity is passed as both context and listener, so the result comes back
        // through onLoaded.
        loadTask = new RecordsLoader(MainActivity.this, MainActivity.this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        if (rateDialog != null) {
            rateDialog.dismiss();
        }

        if (securityEmailDialog != null && securityEmailDialog.isShowing()) {
            securityEmailDialog.dismiss();
        }

        if (billingHelper != null) {
            billingHelper.destroy();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * The preference listener is attached only while the activity is in the foreground, so changes
     * made while paused are not handled here.
     */
    @Override
    public void onPause() {
        super.onPause();
        Prefs.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Prefs.registerListener(this);
    }

    /**
     * APP_RESTART resets the application cache and relaunches in a cleared task with transitions
     * suppressed. FOLDER moves the recordings and restarts. The other branches update the email
     * summary or the Pie recorder service.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (Prefs.Keys.APP_RESTART.equals(key)) {
            MainApplication.resetCache();

            overridePendingTransition(0, 0);
            startActivity(new Intent(MainActivity.this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NO_ANIMATION));
            overridePendingTransition(0, 0);
        } else if (Prefs.Keys.FOLDER.equals(key)) {
            // Folder changed
            final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(getString(R.string.moving_recordings));
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Move folder data
            String newFolder = RecordingsFolder.getPath();

            RecordingsFolder.move(oldFolderPath, newFolder, result -> {
                progressDialog.dismiss();

                // Restart activity
                Intent mainActivity = new Intent(MainActivity.this,
                        MainActivity.class);
                mainActivity.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(mainActivity);
                finish();
                overridePendingTransition(0, 0);
            });
        } else if ("security_email".equals(key) && PinManager.hasPin()) {
            // Security email changed
            securityEmailPreference.setSummary(Prefs.getString(key, ""));
        } else if (RecorderServiceP.isAndroidPie() && Prefs.Keys.CALL_RECORD.equals(key)) {
            // The Pie recorder service is stopped when call recording is off or the accessibility
            // service is enabled, and started otherwise; only one of the two recording paths is
            // kept running.
            if (Prefs.getString(key, Prefs.Values.CALL_RECORD_DEFAULT).equals(Prefs.Values.CALL_RECORD_OFF) ||
                    RecorderServiceQ.isAccessibilityServiceEnabled(MainActivity.this)) {
                RecorderServiceP.stopRecorderService(MainActivity.this);
            } else {
                RecorderServiceP.startRecorderService(MainActivity.this);
            }
        }
    }

    /**
     * Returns the first account name that matches the email pattern, or null when there are no
     * accounts or none match.
     */
    public final String findAccountEmail() {
        String accountName = null;

        // Find all account names on device
        Account[] accounts = AccountManager.get(MainActivity.this).getAccounts();
        if (accounts.length > 0) {
            // Find first valid account name for auto email input
            for (Account account : accounts) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    accountName = account.name;
                    break;
                }
            }
        }

        return accountName;
    }

    /**
     * Trims the input and writes the trimmed text back into the field. A valid address clears the
     * error and is returned. Empty or invalid input shows an error for 1000 ms and returns null.
     */
    @Nullable
    public final String readEmailInput(TextInputLayout tilEmail, EditText etEmail) {
        String emailText = etEmail.getText().toString().trim();

        // Remove white space
        etEmail.setText(emailText);

        if (!TextUtils.isEmpty(emailText) &&
                Patterns.EMAIL_ADDRESS.matcher(emailText).matches()) {
            tilEmail.setError(null);
            return emailText;
        } else {
            tilEmail.setError(getString(R.string.msg_email_is_incorrect));
            tilEmail.postDelayed(() -> tilEmail.setError(null), 1000);
            return null;
        }
    }

    /**
     * Fragments and titles are parallel lists kept aligned by addFragmentWithTitle, so a position
     * returns the fragment and title added at that index.
     */
    public class RecordsPagerAdapter extends FragmentPagerAdapter {
        public List<Fragment> fragments;
        public List<String> titles;

        public RecordsPagerAdapter() {
            super(getSupportFragmentManager());
            fragments = new ArrayList<>();
            titles = new ArrayList<>();

        }

        /**
         * Resolves the string resource now, so titles are fixed at the time they are added.
         */
        public void addFragment(Fragment fragment, @StringRes int titleId) {
            addFragmentWithTitle(fragment, MainActivity.this.getString(titleId));
        }

        public void addFragmentWithTitle(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
