/*
 * Runs the runtime-permission flow for one activity. requestPermissions drops what is already
 * granted, may show a rationale dialog, and then asks the system. handleResult or resume completes
 * the waiting request, and its callback is notified at most once. The pending permissions and
 * callback are state shared by these methods: a request sets them and they are cleared before the
 * callback fires. Only one request can wait at a time, and a newer request replaces the older
 * callback.
 */
package com.elrotec.potoyahomecoming;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions on behalf of an activity and reports the answer to a
 * {@link Callback}.
 *
 * <p>The hosting activity forwards {@code onRequestPermissionsResult} to {@link #handleResult}
 * and calls {@link #resume()} from {@code onResume}.
 */
public class PermissionHelper {

    /**
     * Receives the outcome of {@link #requestPermissions}.
     */
    public interface Callback {
        void onGranted();

        /**
         * @param neverAskAgain true when a refused permission no longer shows a rationale, so the
         *                      system will not ask for it again
         */
        void onDenied(boolean neverAskAgain);
    }

    private static final int REQUEST_CODE = 4333;

    private final Activity activity;
    /**
     * Holds the permissions that were missing when the waiting request was made, and is null when
     * nothing waits. handleResult uses it to look up each refused permission, and resume uses it
     * to check the permissions again.
     */
    private String[] pendingPermissions;
    private Callback pendingCallback;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Calls {@link Callback#onGranted()} at once when nothing is missing. Otherwise asks the
     * system, showing the rationale in a dialog first where the system says it should be shown.
     */
    public void requestPermissions(String[] permissions, String rationale, Callback callback) {
        final String[] missing = missing(permissions);
        if (missing.length == 0) {
            callback.onGranted();
            return;
        }
        pendingPermissions = missing;
        pendingCallback = callback;
        // The rationale is shown if any one of the missing permissions needs it. The system
        // request is then sent only from the OK button. Back and outside touches cannot dismiss
        // the dialog.
        boolean showRationale = false;
        for (String permission : missing) {
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        if (showRationale) {
            new AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, missing, REQUEST_CODE);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, missing, REQUEST_CODE);
        }
    }

    /**
     * Reports the system's answer to the waiting request. Results for other request codes are
     * ignored.
     */
    public void handleResult(int requestCode, int[] grantResults) {
        // A null callback means no request waits, or resume has already reported it, so a late
        // answer from the system is dropped.
        if (requestCode != REQUEST_CODE || pendingCallback == null) {
            return;
        }
        // Pending state is cleared before the callback runs, so a callback that starts a new
        // request keeps that request's pending state.
        Callback callback = pendingCallback;
        String[] permissions = pendingPermissions;
        pendingCallback = null;
        pendingPermissions = null;

        // An empty results array counts as denied.
        boolean granted = grantResults.length > 0;
        boolean neverAskAgain = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // The results are indexed like the pending permissions, so they are taken to be in
                // request order. One refused permission whose rationale is no longer offered is
                // enough to report never-ask-again.
                neverAskAgain |= !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]);
            }
        }
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied(neverAskAgain);
        }
    }

    /**
     * A waiting request whose permissions have all been granted meanwhile (for example in the
     * system settings) is reported as granted.
     */
    public void resume() {
        // The callback check comes first, so a request that was already reported is never reported
        // again.
        if (pendingCallback != null && missing(pendingPermissions).length == 0) {
            Callback callback = pendingCallback;
            pendingCallback = null;
            pendingPermissions = null;
            callback.onGranted();
        }
    }

    /**
     * Keeps the input order and returns an empty array for null input. For example, with only
     * CAMERA granted, {READ, CAMERA} gives {READ}.
     */
    private String[] missing(String[] permissions) {
        List<String> missing = new ArrayList<String>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        return missing.toArray(new String[missing.size()]);
    }
}
