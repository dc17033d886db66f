/*
 * Drives ImagePicker and PathUtils inside a Robolectric activity. The listener turns every
 * callback into a short string in events, so each test asserts the whole order of outcomes with
 * one string comparison. The helpers come from TestMedia, which writes JPEG files and serves media
 * rows, and ActivityMainTest, which grants permissions and registers apps.
 */
package com.elrotec.potoyahomecoming;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    private Activity activity;
    private ImagePicker picker;
    /**
     * JUnit creates a new instance for each test, so this list starts empty in every test.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        picker = new ImagePicker(activity);
        picker.setListener(new ImagePicker.Listener() {
            @Override
            public void onImageReady(String imagePath, Bitmap bitmap) {
                // The width is recorded so the assertion checks that the bitmap was really
                // decoded: the 40x30 photo gives 40.
                events.add("ready " + imagePath + " " + bitmap.getWidth());
            }

            @Override
            public void onPermissionsMissing(String[] missingPermissions) {
                events.add("missing");
            }

            @Override
            public void onCancelled() {
                events.add("cancelled");
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
    }

    @Test
    public void resultBranches() throws Exception {
        File photo = TestMedia.writeJpeg("result.jpg", 40, 30);
        // The URI points at missing.jpg in the same folder as the photo, a file that is never
        // written, so opening it fails.
        Intent unreadable = new Intent().setData(Uri.fromFile(new File(photo.getParent(), "missing.jpg")));
        picker.handleActivityResult(3222, Activity.RESULT_OK, unreadable);
        picker.handleActivityResult(3222, Activity.RESULT_OK, null);
        picker.handleActivityResult(1234, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        picker.handleActivityResult(1234, Activity.RESULT_CANCELED, null);
        picker.handleActivityResult(3222, Activity.RESULT_CANCELED, null);
        picker.handleActivityResult(3222, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The expected order shows the unreadable URI and the null data each give error 8. Both
        // 1234 results add nothing, the cancelled 3222 result gives cancelled, and only the last
        // call decodes the photo.
        assertEquals("[error 8, error 8, cancelled, ready " + photo.getPath() + " 40]", events.toString());
    }

    @Test
    public void launchFallsBackToGetContentThenReportsNoApp() {
        shadowOf(activity.getApplication()).grantPermissions(ActivityMainTest.PERMISSIONS);
        picker.launchDefaultPicker();
        // With the permissions granted and no app registered for the intent, the launch yields
        // exactly one error 4 and no other event.
        assertEquals("[error 4]", events.toString());

        ActivityMainTest.installAppFor(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        picker.launchDefaultPicker();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void pathOfFileContentAndMediaDocumentUris() throws Exception {
        File photo = TestMedia.writeJpeg("row.jpg", 4, 4);
        // A file: URI gives its path unchanged, and the space comes back decoded.
        assertEquals("/sdcard/a b.jpg", PathUtils.getPath(activity, Uri.fromFile(new File("/sdcard/a b.jpg"))));
        assertEquals(photo.getPath(), PathUtils.getPath(activity, TestMedia.addRow("42", photo)));
        // The document id image%3A42 decodes to image:42. The assertion expects that id to resolve
        // to the same row 42 that addRow registered on the line above.
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        assertEquals(photo.getPath(), PathUtils.getPath(activity, document));
        // Row 404 was never added, so the provider returns an empty cursor and getPath gives null.
        assertNull(PathUtils.getPath(activity, Uri.parse("content://media/external/images/media/404")));
    }
}
