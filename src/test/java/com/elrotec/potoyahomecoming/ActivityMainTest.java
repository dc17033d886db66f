/*
 * Robolectric tests for the start screen. The screen asks for storage and camera permissions. It
 * then shows a camera preview, or opens an image picker at once when there is no camera, and hands
 * the captured or chosen file to the editor. Helpers answer permission requests as the system
 * would, make a gallery resolve ACTION_PICK, read the camera view's private fields and deliver
 * picker results. The camera feature flag and granted permissions are set on the shared
 * application before an activity is built, since setup reads them.
 */
package com.elrotec.potoyahomecoming;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    /**
     * Order matters, because the request made at startup is compared element by element with this
     * array.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private final Application application = RuntimeEnvironment.getApplication();

    private ActivityController<ActivityMain> start(boolean camera) {
        // The feature flag chooses between the camera preview and the immediate picker, so it must
        // be set before setup.
        shadowOf(application.getPackageManager()).setSystemFeature("android.hardware.camera.any", camera);
        return Robolectric.buildActivity(ActivityMain.class).setup();
    }

    private ActivityMain startGranted() {
        shadowOf(application).grantPermissions(PERMISSIONS);
        return start(true).get();
    }

    /** Answers the activity's last permission request the way the system does. */
    static void answer(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            // Permissions are granted on the application before the result is delivered, so later
            // checkSelfPermission calls agree with the answer.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer, so mixed answers are not simulated.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Makes an app on the device answer the intent, as a gallery or file manager would. */
    static void installAppFor(Intent intent) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "gallery";
        app.activityInfo.name = "Gallery";
        // Registers the app for this exact intent, so an equal pick intent resolves to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    private void installGallery() {
        installAppFor(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    }

    private static int flashIcon(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.button_flash)).getDrawable()).getCreatedFromResId();
    }

    private static Object camera(Activity activity, String field) {
        // Reads a private field of the camera view by reflection; the tests use started, facing
        // and flash.
        return ReflectionHelpers.getField(activity.findViewById(R.id.camera), field);
    }

    /** Picks the file from the picker the activity started, as a file: or content: URI. */
    private static void pick(Activity activity, Uri uri) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(3222, picker.requestCode);
        // The picked URI travels as the data of the result intent.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static void assertOpensEditor(Activity activity, String path) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityEdit.class.getName(), next.getComponent().getClassName());
        // The editor receives a file path, not the URI.
        assertEquals(path, next.getStringExtra("image"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startWithCameraAsksForPermissionsThenShowsCamera() {
        ActivityController<ActivityMain> controller = start(true);
        ActivityMain activity = controller.get();
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The camera stays stopped while permissions are missing.
        assertEquals(false, camera(activity, "started"));

        answer(activity, true);
        // After the grant, a pause and resume cycle runs before the camera is expected to be
        // started.
        controller.pause().resume();
        assertEquals(true, camera(activity, "started"));
        // The flash starts in auto mode.
        assertEquals(R.drawable.ic_flash_auto_46dp, flashIcon(activity));
    }

    @Test
    public void refusedPermissionsCloseTheScreen() {
        ActivityMain activity = start(true).get();
        answer(activity, false);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedBeforeStartGoesStraightToCamera() {
        ActivityMain activity = startGranted();
        // Nothing is requested when all permissions are already held.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(true, camera(activity, "started"));
    }

    @Test
    public void captureShowsSavesAndOpensEditor() throws Exception {
        ActivityMain activity = startGranted();
        activity.findViewById(R.id.button_capture).performClick();
        // A progress dialog is shown while the capture is processed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        shadowOf(Looper.getMainLooper()).idle();
        ImageView image = activity.findViewById(R.id.image);
        // The image shown after capture has the camera view's width.
        assertEquals(activity.findViewById(R.id.camera).getWidth(),
                ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        waitForSave(activity);
        String path = shadowOf(activity).peekNextStartedActivity().getStringExtra("image");
        // The capture is saved in DCIM/Camera with the same IMG_ name pattern that the editor
        // uses.
        assertTrue(path, path.matches(".*/DCIM/Camera/IMG_\\d{8}_\\d{6}\\.jpg"));
        byte[] start = new byte[2];
        new FileInputStream(path).read(start);
        // The first two bytes must match the expected pair, and the whole file must decode as a
        // bitmap.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, start);
        assertNotNull(BitmapFactory.decodeFile(path));
        assertOpensEditor(activity, path);
    }

    /** Lets the capture's background save run until the wait dialog closes or an activity starts. */
    private static void waitForSave(Activity activity) throws InterruptedException {
        // Polls at most 100 rounds of 50 ms, about five seconds, and idles the main looper each
        // round so that work posted by the background save runs. A dialog must already have been
        // shown, because the latest dialog is read without a null check.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing()
                && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void captureThatCannotBeSavedClosesTheWaitDialogAndSaysSo() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Storage where nothing can be written: DCIM is a file, not a folder.
        dcim.delete();
        // createNewFile succeeds only if the directory is gone. delete does not remove a non-empty
        // directory, and in that case this assertion stops the test.
        assertTrue(dcim.createNewFile());
        ActivityMain activity = startGranted();
        activity.findViewById(R.id.button_capture).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        waitForSave(activity);
        assertFalse(wait.isShowing());
        // The failure is reported by a toast. The screen stays open and no editor is started.
        assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void switchTogglesFacing() {
        ActivityMain activity = startGranted();
        // Facing starts at 0, and each press toggles it between 0 and 1.
        for (int facing : new int[]{1, 0, 1}) {
            activity.findViewById(R.id.button_switch).performClick();
            assertEquals(facing, camera(activity, "facing"));
        }
    }

    @Test
    public void flashCyclesAndIsKept() {
        ActivityMain activity = startGranted();
        assertEquals(2, camera(activity, "flash"));
        // Each press steps the flash mode 2, 1, 0, 2, showing the auto, on, off and auto icons in
        // turn.
        int[][] steps = {{1, R.drawable.ic_flash_on_46dp}, {0, R.drawable.ic_flash_off_46dp},
                {2, R.drawable.ic_flash_auto_46dp}, {1, R.drawable.ic_flash_on_46dp}};
        for (int[] step : steps) {
            activity.findViewById(R.id.button_flash).performClick();
            assertEquals(step[0], camera(activity, "flash"));
            assertEquals(step[1], flashIcon(activity));
        }
        ActivityMain again = start(true).get();
        // A newly built activity starts in mode 1, the last mode chosen, so the choice is kept
        // across screens.
        assertEquals(1, camera(again, "flash"));
        assertEquals(R.drawable.ic_flash_on_46dp, flashIcon(again));
    }

    @Test
    public void galleryPickOpensEditorWithFilePathOrStaysOnCancel() throws Exception {
        installGallery();
        File photo = TestMedia.writeJpeg("picked.jpg", 40, 30);
        ActivityMain activity = startGranted();
        activity.findViewById(R.id.button_gallery).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).peekNextStartedActivityForResult();
        // A cancelled pick leaves the screen open.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());

        pick(activity, Uri.fromFile(photo));
        assertOpensEditor(activity, photo.getPath());

        // A new activity is needed because opening the editor finished the first one.
        activity = startGranted();
        activity.findViewById(R.id.button_gallery).performClick();
        // A content URI for a media row that points at the same photo resolves, through the
        // data-column query, to the same path.
        pick(activity, TestMedia.addRow("7", photo));
        assertOpensEditor(activity, photo.getPath());
    }

    @Test
    public void startWithoutCameraOpensPickerAtOnce() throws Exception {
        installGallery();
        File photo = TestMedia.writeJpeg("picked.jpg", 40, 30);
        ActivityMain activity = start(false).get();
        // Without a camera, granting the permissions opens the picker at once.
        answer(activity, true);
        pick(activity, Uri.fromFile(photo));
        assertOpensEditor(activity, photo.getPath());
    }

    @Test
    public void startWithoutCameraClosesOnCancelErrorOrRefusal() {
        ActivityMain refused = start(false).get();
        // Refusing the permissions finishes the screen, even without a camera.
        answer(refused, false);
        assertTrue(refused.isFinishing());

        installGallery();
        shadowOf(application).grantPermissions(PERMISSIONS);
        // Both a cancel and an OK result without data close the screen when there is no camera
        // preview to return to.
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            ActivityMain activity = start(false).get();
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            // A result without data cannot be read: the picker reports an error.
            shadowOf(activity).receiveResult(picker.intent, result, null);
            assertTrue(activity.isFinishing());
        }
    }
}
