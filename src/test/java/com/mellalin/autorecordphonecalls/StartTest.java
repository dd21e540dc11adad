/*
 * Robolectric test of the first launch. PermissionsActivity requests six permissions; when they
 * are refused it explains and asks again, and once they are granted it starts MainActivity with
 * its own extras and finishes. The test then runs that MainActivity and checks the empty
 * recordings screen.
 */
package com.mellalin.autorecordphonecalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.mellalin.autorecordphonecalls.activity.MainActivity;
import com.mellalin.autorecordphonecalls.activity.PermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The README's start command: the launcher as Android starts it, then the main screen it opens. */
    @Test
    public void launcherGetsPermissionsThenShowsMainScreen() throws InterruptedException {
        PermissionsActivity launcher = Robolectric.buildActivity(PermissionsActivity.class,
                new Intent().putExtra("play_last_recording", true)).setup().get();
        ShadowActivity shadow = shadowOf(launcher);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Six is the number of permissions the launcher requests; the PIN test in SettingsTest
        // grants the same six.
        assertEquals(6, request.requestedPermissions.length);

        // Refused: the launcher explains and asks again.
        int[] refused = new int[6];
        // Every permission refused; the dialog's positive button must then issue a new request
        // object.
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        launcher.onRequestPermissionsResult(1, request.requestedPermissions, refused);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(request, shadow.getLastRequestedPermission());
        // Clearing the record of started activities means the next read returns the activity
        // started by the granted result.
        shadow.clearNextStartedActivities();

        // Allowed: MainActivity opens with the launcher's extras.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // new int[6] is all zeros, which equals PackageManager.PERMISSION_GRANTED, so this reports
        // every permission as granted.
        launcher.onRequestPermissionsResult(1, request.requestedPermissions, new int[6]);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("play_last_recording", false));
        assertTrue(launcher.isFinishing());

        MainActivity main = TestSupport.startMain(next);
        String screen = TestSupport.screenText(main.getWindow().getDecorView());
        // Prints the first screen's text to the test output for inspection.
        System.out.println("First screen:\n" + screen);
        assertTrue(screen.contains("No recordings yet"));
    }
}
