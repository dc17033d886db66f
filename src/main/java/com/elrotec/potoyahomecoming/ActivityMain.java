/*
 * Home screen that picks an image source and passes the chosen image on to ActivityEdit. onCreate
 * checks for any camera. With one it builds a live camera screen; without one it opens the gallery
 * picker. On API 16 and above it first asks for storage and camera permissions through
 * PermissionHelper. A captured frame is saved as a JPEG on a worker thread, then handled back on
 * the UI thread. A saved or picked file path goes to ActivityEdit as the "image" extra, and this
 * activity finishes. Lifecycle callbacks forward activity and permission results to the picker and
 * helper, and start and stop the camera view.
 */
package com.elrotec.potoyahomecoming;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurgle.camerakit.CameraListener;
import com.flurgle.camerakit.CameraView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Home screen entry point.
 *
 * <p>Shows the live camera when the device has one, otherwise the gallery
 * picker, then hands the chosen image off to {@link ActivityEdit}.
 *
 * <p>Ad logic: an interstitial ad is pre-loaded in {@link #initAds()} and
 * shown before the activity finishes when permissions are denied or picking
 * an image fails or is cancelled.
 */
@SuppressLint("SimpleDateFormat")
public class ActivityMain extends AppCompatActivity {

    /**
     * Built by whichever setup flow runs, so it stays null until permissions are settled;
     * onActivityResult checks for that.
     */
    private ImagePicker imagePicker;
    /**
     * Created in onCreate before any permission request. Permission results reach it through
     * onRequestPermissionsResult, and it is resumed in onResume.
     */
    private PermissionHelper permissionHelper;
    /**
     * Assigned once in initAds; showAdThen still checks it for null before use.
     */
    private InterstitialAd interstitialAd;
    /**
     * Set only by setupCameraFlow, so it stays null in the picker-only flow and the lifecycle
     * methods skip the camera.
     */
    private CameraView cameraView;
    /** The wait dialog shown from capture until the photo is saved. */
    private ProgressDialog progressDialog;
    /**
     * Flash index from 0 to 2, persisted under the "camera_flash" key. It is loaded in
     * setupCameraFlow and advanced by the flash button.
     */
    private int flashMode = 0;

    // -------------------------------------------------------------------------
    // Ad helpers

    /**
     * Creates the interstitial ad and starts loading it.  Called once when the
     * activity is created.
     */
    private void initAds() {
        // Runs first in onCreate, so the ad can load while the permission prompts are up and be
        // ready when a failure path calls showAdThen.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        loadAd();
    }

    /** Requests a fresh interstitial ad from AdMob. */
    private void loadAd() {
        // Clearing the listener means that when an ad reloaded after showAdThen later closes, it
        // does not run the earlier action again.
        interstitialAd.setAdListener(null);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    // -------------------------------------------------------------------------
    // Picker flow

    /**
     * Sets up the gallery-only image picker flow used when the device has no
     * camera.
     */
    private void setupPickerFlow() {
        imagePicker = new ImagePicker(this);
        imagePicker.setListener(new ImagePicker.Listener() {
            @Override
            public void onImageReady(String imagePath, Bitmap bitmap) {
                // The picked file's path is the only data passed on; finish removes this screen,
                // so going back from the editor skips it.
                Intent detailIntent = new Intent(ActivityMain.this, ActivityEdit.class);
                detailIntent.putExtra("image", imagePath);
                startActivity(detailIntent);
                finish();
            }

            @Override
            public void onPermissionsMissing(String[] permissions) {
                // Each failure path returns false, so no new ad is requested for an activity that
                // is finishing.
                showAdThen(new AdAction() {
                    @Override
                    public boolean run() {
                        finish();
                        return false;
                    }
                });
            }

            @Override
            public void onCancelled() {
                showAdThen(new AdAction() {
                    @Override
                    public boolean run() {
                        finish();
                        return false;
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
                showAdThen(new AdAction() {
                    @Override
                    public boolean run() {
                        finish();
                        return false;
                    }
                });
            }

        });
        // The picker opens only from onGranted; a denial shows the ad and closes the screen, as
        // the other failure paths do.
        permissionHelper.requestPermissions(
                imagePicker.getMissingPermissions(),
                getString(R.string.permission_read_write_camera_why_need_this_permission),
                new PermissionHelper.Callback() {
                    @Override
                    public void onGranted() {
                        imagePicker.launchDefaultPicker();
                    }

                    @Override
                    public void onDenied(boolean neverAskAgain) {
                        showAdThen(new AdAction() {
                            @Override
                            public boolean run() {
                                finish();
                                return false;
                            }
                        });
                    }
                });
    }

    /**
     * Callback interface used by {@link #showAdThen(AdAction)}.
     */
    interface AdAction {
        /**
         * Called when the interstitial closes (or straight away if no ad is loaded).
         * Return {@code true} if a new ad should be loaded afterwards.
         */
        boolean run();
    }

    /**
     * Shows the pre-loaded interstitial ad then executes {@code action}.
     * If the ad could not be shown, the action executes immediately.
     *
     * @param action callback to run after the ad closes or if no ad is ready
     */
    private void showAdThen(final AdAction action) {
        // A null action returns at once, and no ad is shown.
        if (action == null) return;
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                // The listener is attached just before show(), so this action runs when this ad
                // closes; a true result from run() reloads the ad.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        if (action.run()) {
                            loadAd();
                        }
                    }
                });
                interstitialAd.show();
            } else {
                // The ad is still loading or failed to load, so the action runs now instead of
                // waiting.
                action.run();
            }
        } else {
            action.run();
        }
    }

    // -------------------------------------------------------------------------
    // Camera flow

    /**
     * Sets up the live camera flow.  Shows a camera preview with capture,
     * switch-camera, flash toggle and gallery shortcut buttons.
     */
    private void setupCameraFlow() {
        // In the camera flow this picker serves only the gallery button. Its missing-permission,
        // cancel and error callbacks are empty, so the camera screen stays up.
        imagePicker = new ImagePicker(this);
        imagePicker.setListener(new ImagePicker.Listener() {
            @Override
            public void onImageReady(String imagePath, Bitmap bitmap) {
                Intent detailIntent = new Intent(ActivityMain.this, ActivityEdit.class);
                detailIntent.putExtra("image", imagePath);
                startActivity(detailIntent);
                finish();
            }

            @Override
            public void onPermissionsMissing(String[] permissions) {

            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onError(int code, String message) {

            }

        });
        // Comes from activity_main, which onCreate sets as the content view before this flow can
        // run.
        cameraView = findViewById(R.id.camera);
        cameraView.setCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(byte[] picture) {
                super.onPictureTaken(picture);

                // Decodes the JPEG at full resolution and shows it in the image view while the
                // save runs.
                final Bitmap result = BitmapFactory.decodeByteArray(picture, 0, picture.length);

                ((ImageView) findViewById(R.id.image)).setImageBitmap(result);

                // Save the captured frame to disk on a background thread.
                final Thread saveThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The first choice is DCIM/Camera. If the folder is missing and mkdirs
                            // fails, the DCIM root is used; an existing folder is used as is.
                            File targetFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "/Camera");
                            if (!targetFolder.exists()) {
                                boolean dirCreated = targetFolder.mkdirs();
                                if (!dirCreated) {
                                    targetFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                                }
                            }
                            // Timestamp-based filename.
                            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                            // The name comes from the yyyyMMdd_HHmmss pattern, so it has
                            // one-second resolution, giving IMG_ plus the date, an underscore, the
                            // time and .jpg.
                            final File imageFile = new File(targetFolder, "IMG_" + timestamp + ".jpg");
                            final String filePath = imageFile.getAbsolutePath();

                            FileOutputStream out = new FileOutputStream(filePath);
                            try {
                                // Quality 100 is the highest JPEG quality. The finally block
                                // closes the stream even if compress throws, and the exception
                                // then reaches the outer catch.
                                result.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            } finally {
                                out.close();
                            }

                            // Scanning and navigation run on the UI thread. Any scan exception is
                            // ignored, so the editor opens even if the media scan fails.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Register the new file with the media scanner.
                                        MediaScannerConnection.scanFile(ActivityMain.this, new String[]{filePath}, null, null);
                                    } catch (Exception exc) {
                                        exc.getMessage();
                                    }
                                    // Uses the same "image" extra key as the picker flow, so
                                    // ActivityEdit sees one format whichever source was used.
                                    Intent detailIntent = new Intent(ActivityMain.this, ActivityEdit.class);
                                    detailIntent.putExtra("image", filePath);
                                    startActivity(detailIntent);
                                    finish();
                                }
                            });

                        } catch (Exception ex) {
                            // A failure while saving closes the wait dialog and says so, leaving
                            // the camera screen up for another try.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog was created by the capture button; it is
                                    // dismissed here only on failure, and the camera screen stays
                                    // usable.
                                    progressDialog.dismiss();
                                    Toast.makeText(ActivityMain.this, R.string.save_failed, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
                saveThread.start();
            }
        });

        // Button: toggle between front (1) and back (0) camera.
        findViewById(R.id.button_switch).setOnClickListener(new View.OnClickListener() {
            // State lives in the anonymous listener, so each tap alternates the facing, and the
            // first tap calls setFacing(1).
            boolean front = true;

            @Override
            public void onClick(View v) {
                if (front) {
                    cameraView.setFacing(1);
                    front = false;
                } else {
                    cameraView.setFacing(0);
                    front = true;
                }
            }
        });
        // Button: capture a photograph.
        findViewById(R.id.button_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens before captureImage, so it covers the whole wait through
                // onPictureTaken and the save thread. It is kept in a field so the save-failure
                // path and onDestroy can dismiss it.
                progressDialog = ProgressDialog.show(ActivityMain.this, "", "Please wait...", true);
                cameraView.captureImage();
            }
        });
        // Button: launch the gallery picker instead of using camera.
        findViewById(R.id.button_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Missing storage permissions are requested again on every tap. Denial has an
                // empty handler, so the user stays on the camera.
                permissionHelper.requestPermissions(
                        imagePicker.getMissingPermissions(),
                        getString(R.string.permission_read_write_camera_why_need_this_permission),
                        new PermissionHelper.Callback() {
                            @Override
                            public void onGranted() {
                                imagePicker.launchDefaultPicker();
                            }

                            @Override
                            public void onDenied(boolean neverAskAgain) {

                            }
                        });
            }
        });
        // Button: cycle through flash modes (auto → on → off → …).
        // Flash mode is persisted in SharedPreferences (flash values: 0 off, 1 on, 2 auto).
        final ImageView buttonFlash = findViewById(R.id.button_flash);
        // The preferences file and the key are both named "camera_flash". getInt returns 0 when
        // nothing has been saved yet.
        final SharedPreferences prefs = getBaseContext().getSharedPreferences("camera_flash", MODE_PRIVATE);
        flashMode = prefs.getInt("camera_flash", 0);
        // A stored 1 gives setFlash(1) with the on icon, and a stored 2 gives setFlash(0) with the
        // off icon. A 0, or any other value, gives setFlash(2) with the auto icon.
        switch (flashMode) {
            case 1:
                cameraView.setFlash(1);
                buttonFlash.setImageResource(R.drawable.ic_flash_on_46dp);
                break;
            case 2:
                cameraView.setFlash(0);
                buttonFlash.setImageResource(R.drawable.ic_flash_off_46dp);
                break;
            default:
                cameraView.setFlash(2);
                buttonFlash.setImageResource(R.drawable.ic_flash_auto_46dp);
                break;
        }

        buttonFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles 0, 1, 2, 0. For example, a stored 2 becomes 3 on a tap, wraps to 0, is
                // saved, and the auto icon is shown.
                flashMode++;
                if (flashMode >= 3) {
                    flashMode = 0;
                }
                // Persist the new state.
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putInt("camera_flash", flashMode);
                // apply() writes asynchronously, so the click handler does not wait on disk.
                prefsEditor.apply();
                // This repeats the startup mapping above, so a change to one switch must be made
                // in the other too.
                switch (flashMode) {
                    case 1:
                        cameraView.setFlash(1);
                        buttonFlash.setImageResource(R.drawable.ic_flash_on_46dp);
                        break;
                    case 2:
                        cameraView.setFlash(0);
                        buttonFlash.setImageResource(R.drawable.ic_flash_off_46dp);
                        break;
                    default:
                        cameraView.setFlash(2);
                        buttonFlash.setImageResource(R.drawable.ic_flash_auto_46dp);
                        break;
                }
            }
        });
    }

    // -------------------------------------------------------------------------
    // Activity lifecycle

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before any flow has built the picker are not handled here and go
        // straight to the superclass.
        if (imagePicker != null) {
            imagePicker.handleActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Main entry point.  Decides which image-acquisition flow to present:
     * <ol>
     *   <li>Device has a camera → camera flow (runtime permission request on API ≥ 16).</li>
     *   <li>No camera but API ≥ 16 → picker-only flow with runtime permission check.</li>
     *   <li>No camera and API &lt; 16 → picker-only flow without runtime permission request.</li>
     * </ol>
     * Interstitial ads are pre-loaded in every path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every branch below can end in showAdThen, so the ad starts loading before any of them.
        initAds();
        permissionHelper = new PermissionHelper(this);
        PackageManager pm = getPackageManager();
        // The "camera.any" feature is present for a camera of any facing, not only a rear one.
        if (pm.hasSystemFeature("android.hardware.camera.any")) {
            // Only this branch sets a layout, because setupCameraFlow looks up its views in it;
            // the picker branch sets no content view.
            setContentView(R.layout.activity_main);

            // On API 16 and above, the camera UI is built only after storage and camera
            // permissions are granted. On older versions it is built straight away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                String[] permissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                };
                permissionHelper.requestPermissions(permissions,
                        getString(R.string.permission_read_write_camera_why_need_this_permission),
                        new PermissionHelper.Callback() {
                            @Override
                            public void onGranted() {
                                setupCameraFlow();
                            }

                            @Override
                            public void onDenied(boolean neverAskAgain) {
                                showAdThen(new AdAction() {
                                    @Override
                                    public boolean run() {
                                        finish();
                                        return false;
                                    }
                                });
                            }
                        });
            } else {
                setupCameraFlow();
            }
        } else {
            // Mirrors the camera branch: granted permissions open the gallery picker, and denial
            // shows the ad and then finishes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                String[] permissions = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                };
                permissionHelper.requestPermissions(permissions,
                        getString(R.string.permission_read_write_camera_why_need_this_permission),
                        new PermissionHelper.Callback() {
                            @Override
                            public void onGranted() {
                                setupPickerFlow();
                            }

                            @Override
                            public void onDenied(boolean neverAskAgain) {
                                showAdThen(new AdAction() {
                                    @Override
                                    public boolean run() {
                                        finish();
                                        return false;
                                    }
                                });
                            }
                        });
            } else {
                setupPickerFlow();
            }
        }

    }

    @Override
    protected void onDestroy() {
        // A wait dialog still open at destruction, for example while a capture is saving, is
        // dismissed here.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (cameraView != null) {
            try {
                // Exceptions from stopping the camera are caught and ignored, so destruction
                // continues.
                cameraView.stop();
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (cameraView != null) {
            try {
                // If stopping the camera throws while pausing, the activity finishes.
                cameraView.stop();
            } catch (Exception ex) {
                finish();
            }
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the grant results to the helper that made the requests, so it can run the
        // matching callbacks.
        permissionHelper.handleResult(requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        // The helper resumes before the camera restarts. The camera starts on every resume,
        // including after permission dialogs, and any start exception is ignored.
        permissionHelper.resume();
        super.onResume();
        if (cameraView != null) {
            try {
                cameraView.start();
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
    }
}
