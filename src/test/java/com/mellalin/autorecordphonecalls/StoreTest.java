/*
 * Robolectric tests of MainActivity's store-related rows: the remove-ads row against the billing
 * state, the rate dialog, the link rows with their web fallback, the feedback screen's send
 * button, and the back key with the drawer open and then shut. Each test builds the activity
 * through TestSupport.startMain, clicks a view, idles the main looper so posted work runs, and
 * then reads the intent that Robolectric recorded as started. getNextStartedActivity takes each
 * intent off Robolectric's queue, so the reads must come in the same order as the clicks.
 */
package com.mellalin.autorecordphonecalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lma.feedback.FeedbackActivity;
import com.mellalin.autorecordphonecalls.activity.MainActivity;

import lib.common.billing.Billing;
import lib.common.recorder.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clicks the view with id row and returns the started activity's data URI as text. The idle
     * runs anything the click posted to the main thread before the intent is read. A started
     * intent with no data gives the string "null", and if no activity was started at all the call
     * fails with a NullPointerException.
     */
    private String clickAndGetUrl(MainActivity main, int row) {
        main.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void removeAdsIsOfferedUntilBoughtAndBackLeaves() throws InterruptedException {
        // false is the value RateDialog.rate stores after a rating, so this run starts as if the
        // user had already rated.
        Prefs.putBoolean("show_rate", false);
        MainActivity main = TestSupport.startMain(new Intent());
        View removeAds = main.findViewById(R.id.pref_remove_ads);
        // With no purchase stored, tapping the row must leave it shown and ads on. The idle lets
        // any billing report that was posted reach the activity before the checks.
        removeAds.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        assertTrue(main.adsEnabled);

        // setPurchased writes remove_ads to the billing preferences, and only a freshly built
        // activity is checked, so the row and the ad state must follow the value stored at start.
        Billing.setPurchased(app, true);
        main = TestSupport.startMain(new Intent());
        assertEquals(View.GONE, main.findViewById(R.id.pref_remove_ads).getVisibility());
        assertFalse(main.adsEnabled);

        // Back with the drawer open starts closing it, and the activity stays.
        int[] drawerState = {DrawerLayout.STATE_IDLE};
        // The drawer opens without animation, and the listener is added only after that, so the
        // recorded state can come only from the back press. A one-element array is used because
        // the anonymous class may capture only effectively final locals, yet it must write the
        // state.
        main.drawerLayout.openDrawer(GravityCompat.START, false);
        main.drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerState[0] = newState;
            }
        });
        main.onBackPressed();
        assertEquals(DrawerLayout.STATE_SETTLING, drawerState[0]);
        // Either finishing or moving the task to the back counts as leaving, so the check holds
        // whichever of the two the activity does.
        assertFalse(main.isFinishing() || shadowOf(main).isTaskMovedToBack());
        // Closing without animation leaves the drawer fully shut, so the next back press is not
        // taken by the drawer.
        main.drawerLayout.closeDrawer(GravityCompat.START, false);
        main.onBackPressed();
        assertTrue(main.isFinishing() || shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void rateDialogAsksUntilRated() throws InterruptedException {
        MainActivity main = TestSupport.startMain(new Intent());
        assertTrue(main.isRateDialogShowing());
        ((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        // An activity built after the rating has no rate dialog object at all, not merely a hidden
        // one.
        assertNull(TestSupport.startMain(new Intent()).rateDialog);
    }

    @Test
    public void linkRowsOpenPagesAndFallBackToWeb() throws InterruptedException {
        MainActivity main = TestSupport.startMain(new Intent());
        assertEquals("https://privacy.example/policy", clickAndGetUrl(main, R.id.pref_privacy_policy));
        assertEquals("market://dev?id=exampledev", clickAndGetUrl(main, R.id.pref_more_apps));
        main.findViewById(R.id.pref_share_app).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());

        // With no store app, only a browser answers.
        shadowOf(app).checkActivities(true);
        // Registers a browser for the https form of both the developer page and this app's details
        // page, so only those intents resolve and the rows must fall back to them.
        for (String page : new String[]{"dev?id=exampledev", "details?id=" + app.getPackageName()}) {
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "browser";
            browser.activityInfo.name = "Browser";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/" + page)), browser);
        }
        assertEquals("https://play.google.com/store/apps/dev?id=exampledev", clickAndGetUrl(main, R.id.pref_more_apps));
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                clickAndGetUrl(main, R.id.pref_rate_app));
    }

    @Test
    public void feedbackSendsTypedMessageToMailApp() throws InterruptedException {
        MainActivity main = TestSupport.startMain(new Intent());
        main.findViewById(R.id.pref_send_feedback).performClick();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // form is FeedbackActivity's vertical layout: child 0 is the message field and child 1 is
        // the send button.
        ViewGroup form = (ViewGroup) ((ViewGroup) feedback.findViewById(android.R.id.content)).getChildAt(0);
        EditText message = (EditText) form.getChildAt(0);
        // An empty message must set an error and start nothing. The null check also shows that the
        // queue held no other intent, since the one from the earlier click was already taken.
        form.getChildAt(1).performClick();
        assertNotNull(message.getError());
        assertNull(shadowOf(app).getNextStartedActivity());

        message.setText("It works");
        form.getChildAt(1).performClick();
        // The typed text must go out as EXTRA_TEXT on a mailto: intent. With activity checks off,
        // no mail app needs to be present.
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals("mailto:", mail.getDataString());
        assertEquals("It works", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
