/*
 * Checks PermissionHelper against Robolectric's shadow activity, which records each system
 * permission request, and against AlertDialogs read through ShadowDialog. The shared callback
 * appends granted or "denied <neverAskAgain>" to answers, so each test asserts both how many
 * answers came and in what order. Tests that confirm the rationale dialog idle the main looper
 * before they inspect the request or hand in a result.
 */
package com.elrotec.potoyahomecoming;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    private AppCompatActivity activity;
    private PermissionHelper helper;
    private final List<String> answers = new ArrayList<String>();
    private final PermissionHelper.Callback callback = new PermissionHelper.Callback() {
        @Override
        public void onGranted() {
            answers.add("granted");
        }

        @Override
        public void onDenied(boolean neverAskAgain) {
            answers.add("denied " + neverAskAgain);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        helper = new PermissionHelper(activity);
    }

    /**
     * Reads back whatever request code the helper passed to the activity, so no test depends on
     * its value. The call throws if no request was made yet.
     */
    private int requestCode() {
        return shadowOf(activity).getLastRequestedPermission().requestCode;
    }

    @Test
    public void nothingMissingIsGrantedAtOnce() {
        // A null permission array counts as nothing missing. Together with the already-granted
        // camera this gives two immediate grants, and the system is never asked.
        helper.requestPermissions(null, "why", callback);
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        helper.requestPermissions(CAMERA, "why", callback);
        assertEquals("[granted, granted]", answers.toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void onlyItsOwnRequestCodeIsAnswered() {
        helper.requestPermissions(CAMERA, "why", callback);
        // A result carrying any other request code is ignored, even when it reports a grant.
        helper.handleResult(requestCode() + 1, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("[]", answers.toString());
        helper.handleResult(requestCode(), new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("[granted]", answers.toString());
    }

    @Test
    public void refusalTellsWhetherTheSystemWillAskAgain() {
        int[] denied = {PackageManager.PERMISSION_DENIED};
        helper.requestPermissions(CAMERA, "why", callback);
        // Robolectric's shouldShowRequestPermissionRationale is still false at this point, so the
        // first refusal is expected to report neverAskAgain as true.
        helper.handleResult(requestCode(), denied);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA[0], true);
        helper.requestPermissions(CAMERA, "why", callback);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the dialog click queued, so the system request exists before its
        // result is handed in. The second refusal, with the rationale flag true, reports false.
        shadowOf(Looper.getMainLooper()).idle();
        helper.handleResult(requestCode(), denied);
        assertEquals("[denied true, denied false]", answers.toString());
    }

    @Test
    public void rationaleShowsBeforeTheSystemIsAsked() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA[0], true);
        helper.requestPermissions(CAMERA, "why", callback);
        // While a rationale is due, nothing goes to the system until the dialog is confirmed.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rationale text passed to requestPermissions becomes the dialog's message.
        assertEquals("why", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CAMERA[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void resumeReportsAGrantMadeElsewhereOnce() {
        helper.requestPermissions(CAMERA, "why", callback);
        // Resuming while the permission is still missing reports nothing.
        helper.resume();
        assertEquals("[]", answers.toString());
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // A grant made outside the request is reported once across two resumes and a late result,
        // and the expected single granted proves it.
        helper.resume();
        helper.resume();
        helper.handleResult(requestCode(), new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("[granted]", answers.toString());
    }
}
