/*
 * Robolectric tests for the editing screen. Each test writes a 2000x1500 JPEG and opens the editor
 * on it through the "image" extra. It then drives the template strip, the dialogs, the gestures
 * and the buttons, and checks the views, shared preferences and started intents. Helpers build
 * template cells straight from the strip's adapter, read a cell's lock and selection state, and
 * compare the overlay bitmap with a resource. The activity field always holds the screen opened
 * most recently, and the helpers act on it.
 */
package com.elrotec.potoyahomecoming;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityEditTest {
    private File photo;
    private ActivityEdit activity;

    @Before
    public void setUp() throws Exception {
        photo = TestMedia.writeJpeg("photo.jpg", 2000, 1500);
    }

    private ActivityEdit open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityEdit.class).putExtra("image", photo.getPath());
        // setup() drives the activity through create, start, resume and visible. Views are
        // therefore laid out, and the tutorial decision is made, before this returns.
        return activity = Robolectric.buildActivity(ActivityEdit.class, intent).setup().get();
    }

    private ActivityEdit openWithoutTutorial() {
        // This must be committed before the activity is built, because the tutorial is already
        // showing right after setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("TUTORIAL", 0).edit().putInt("OK", 1).commit();
        return open();
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as work posted by a dialog button click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A template cell, made and bound by the strip's adapter as the RecyclerView does. */
    private View cell(int position) {
        RecyclerView grid = activity.findViewById(R.id.grid_view);
        // Binding a fresh holder does not depend on which children the RecyclerView happens to
        // have laid out. View type 0 assumes that all cells share one type.
        RecyclerView.ViewHolder holder = grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    private void tap(int position) {
        cell(position).findViewById(R.id.text).performClick();
    }

    private boolean locked(int position) {
        return cell(position).findViewById(R.id.lock).getVisibility() == View.VISIBLE;
    }

    private boolean selected(int position) {
        // A selected cell's label has a plain white color background.
        return ((ColorDrawable) cell(position).findViewById(R.id.text).getBackground()).getColor()
                == activity.getResources().getColor(R.color.white);
    }

    private void assertTemplate(int resId) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image_template)).getDrawable()).getBitmap();
        // sameAs compares size and pixels, so this passes only when the overlay equals a plain
        // decode of the resource.
        assertTrue(shown.sameAs(BitmapFactory.decodeResource(activity.getResources(), resId)));
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private void assertTutorial(int image, int text) {
        ImageView tutorialImage = activity.findViewById(R.id.tutorial_image);
        // getCreatedFromResId tells which drawable resource the image was loaded from.
        assertEquals(image, shadowOf(tutorialImage.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(text), ((TextView) activity.findViewById(R.id.tutorial_text)).getText().toString());
    }

    private int tutorialVisibility() {
        return activity.findViewById(R.id.layout_tutorial).getVisibility();
    }

    static Object field(View view, String name) {
        // Reads a private field by reflection. EditViewsTest also uses it, so renaming one of
        // these view fields breaks both test classes.
        return ReflectionHelpers.getField(view, name);
    }

    @Test
    public void opensPhotoSampledWithTemplateStripAndLocks() {
        // Marks template 12 as unlocked in advance, so the lock loop below checks that a stored
        // u-key clears that cell's lock.
        RuntimeEnvironment.getApplication().getSharedPreferences("unlock", 0).edit().putBoolean("u12", true).commit();
        openWithoutTutorial();
        // 2000x1500 on the 470x320 screen: sample size 4.
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image_picture)).getDrawable()).getBitmap();
        // The expected width is 2000 / 4 = 500.
        assertEquals(500, shown.getWidth());
        assertEquals(R.drawable.spidey_battle_damage,
                shadowOf(((ImageView) activity.findViewById(R.id.image_template)).getDrawable()).getCreatedFromResId());
        RecyclerView grid = activity.findViewById(R.id.grid_view);
        assertEquals(18, grid.getAdapter().getItemCount());
        // This reads the first child the RecyclerView has actually laid out. The label contains a
        // line break.
        assertEquals("Spidey Battle\nDamage", ((TextView) grid.getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertTrue(selected(0));
        for (int position = 0; position < 18; position++) {
            // Positions 9 to 14 are locked, except 12, which the preference unlocked. All other
            // positions are free.
            assertEquals("position " + position, position >= 9 && position < 15 && position != 12, locked(position));
            // Only the first cell hides its gap view.
            assertEquals(position == 0 ? View.GONE : View.VISIBLE, cell(position).findViewById(R.id.gap).getVisibility());
        }
    }

    @Test
    public void withoutImageTheScreenCloses() {
        Intent intent = new Intent().putExtra("other", "x");
        // Without the image extra, the editor finishes during setup.
        assertTrue(Robolectric.buildActivity(ActivityEdit.class, intent).setup().get().isFinishing());
    }

    @Test
    public void tutorialShowsTwoStepsOnce() {
        open();
        assertEquals(View.VISIBLE, tutorialVisibility());
        assertTutorial(R.drawable.hand_move_150dpi, R.string.tutorial_1);
        // The first step advances with the next button. A tap on the overlay then hides the
        // tutorial.
        activity.findViewById(R.id.tutorial_next).performClick();
        assertTutorial(R.drawable.hand_zoom_150dpi, R.string.tutorial_2);
        activity.findViewById(R.id.layout_tutorial).performClick();
        assertEquals(View.GONE, tutorialVisibility());
        // Opening the screen a second time skips the tutorial, which shows that the first run
        // stored its completion.
        open();
        assertEquals(View.GONE, tutorialVisibility());
    }

    @Test
    public void pickingATemplateReplacesOverlayAndClearsText() {
        openWithoutTutorial();
        TextView customText = activity.findViewById(R.id.text_custom);
        customText.setText("old");
        customText.setVisibility(View.VISIBLE);
        tap(4);
        assertTemplate(R.drawable.spidey_selfie1);
        assertTrue(selected(4));
        assertFalse(selected(0));
        // Choosing an ordinary template empties and hides any custom text.
        assertEquals("", customText.getText().toString());
        assertEquals(View.GONE, customText.getVisibility());
    }

    @Test
    public void customTextAsksForTextAndShowsItInTheAppFont() {
        openWithoutTutorial();
        TextView customText = activity.findViewById(R.id.text_custom);
        tap(16);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text)).setText("   ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(selected(0));
        assertEquals(View.GONE, customText.getVisibility());

        tap(16);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text)).setText(" Hello ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(selected(16));
        assertTemplate(R.drawable.spidey_calling_you_custom);
        assertEquals("Hello", customText.getText().toString());
        assertEquals(View.VISIBLE, customText.getVisibility());
        assertEquals(FontLoader.load("font.otf", activity), customText.getTypeface());
        float x = customText.getX();
        // Dragging moves the text by the same distance and starts the second tutorial. Its steps
        // advance in the opposite order to the first tutorial: an overlay tap first, then the next
        // button.
        Gestures.drag(customText, 20, 30);
        assertEquals(x + 20, customText.getX(), 0.01f);
        assertTutorial(R.drawable.hand_move_150dpi, R.string.tutorial_3);
        activity.findViewById(R.id.layout_tutorial).performClick();
        assertTutorial(R.drawable.hand_zoom_150dpi, R.string.tutorial_4);
        activity.findViewById(R.id.tutorial_next).performClick();
        assertEquals(View.GONE, tutorialVisibility());
        // Completion of the second tutorial is kept under its own preference name and key.
        assertEquals(1, activity.getSharedPreferences("TUTORIAL2", 0).getInt("OK2", 0));

        tap(15);
        // Template 15 also opens a dialog, and the negative button simply closes it.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void ratingUnlocksTemplateNineTwoSecondsLater() {
        openWithoutTutorial();
        tap(9);
        // Declining the rating keeps template 9 locked, even after the delay has passed.
        press(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(locked(9));

        tap(9);
        press(DialogInterface.BUTTON_POSITIVE);
        // Accepting starts a view intent for the app's own store page.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=com.elrotec.potoyahomecoming"));
        // The unlock is posted with a two-second delay. At 1900 ms the template is still locked;
        // after 100 ms more it is not, and u9 is stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(locked(9));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(locked(9));
        assertTrue(activity.getSharedPreferences("unlock", 0).getBoolean("u9", false));
    }

    @Test
    public void facebookShareUnlocksOnSuccessOnly() {
        // The share path needs the INTERNET permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        openWithoutTutorial();
        // Failure runs first, so it is checked while template 11 is still locked. A success first
        // would already have unlocked it.
        for (boolean success : new boolean[]{false, true}) {
            tap(11);
            ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals("com.facebook.FacebookActivity", share.intent.getComponent().getClassName());
            // Builds the Facebook protocol reply: an empty bundle for success, or a cancel
            // exception for failure.
            Intent answer = NativeProtocol.createProtocolResultIntent(share.intent, success ? new Bundle() : null,
                    success ? null : new FacebookOperationCanceledException());
            shadowOf(activity).receiveResult(share.intent, success ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
            assertEquals(success, !locked(11));
            assertEquals(success, activity.getSharedPreferences("unlock", 0).getBoolean("u11", false));
        }
    }

    @Test
    public void dragZoomAndRotateThePhoto() {
        openWithoutTutorial();
        CustomZoomableImageView picture = activity.findViewById(R.id.image_picture);
        Gestures.drag(picture, 20, 30);
        // The offsets equal the drag distances.
        assertEquals(20f, field(picture, "offsetX"));
        assertEquals(30f, field(picture, "offsetY"));
        float scale = (Float) field(picture, "scale");
        Gestures.pinch(picture, 200, 400);
        // Spreading the fingers from 200 to 400 apart must raise the scale by more than half.
        assertTrue((Float) field(picture, "scale") > scale * 1.5f);
        // Each press adds 45 degrees, and 360 wraps back to 0.
        for (int angle : new int[]{45, 90, 135, 180, 225, 270, 315, 0}) {
            activity.findViewById(R.id.button_rotate).performClick();
            assertEquals(angle, field(picture, "rotation"));
        }
    }

    @Test
    public void saveRendersTheEditedImageAndShowsTheResult() {
        openWithoutTutorial();
        View image = activity.findViewById(R.id.image);
        activity.findViewById(R.id.button_ok).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.button_rotate).getVisibility());
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityResult.class.getName(), result.getComponent().getClassName());
        String path = result.getStringExtra("image");
        // The file is saved under DCIM in the app's folder. Its name is IMG_ followed by eight
        // digits, an underscore and six digits.
        assertTrue(path, path.matches(".*/DCIM/Poto Ya Homecoming/IMG_\\d{8}_\\d{6}\\.jpg"));
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The saved bitmap has the size of the image container view, not the size of the photo.
        assertEquals(image.getWidth(), saved.getWidth());
        assertEquals(image.getHeight(), saved.getHeight());
        assertTrue(activity.isFinishing());

        // The result screen, built from the editor's own intent, must show exactly the saved file.
        ActivityResult screen = Robolectric.buildActivity(ActivityResult.class, result).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertTrue(shown.sameAs(saved));
    }

    @Test
    public void backButtonAndBackKeyReturnToStart() {
        openWithoutTutorial().findViewById(R.id.button_back).performClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        openWithoutTutorial();
        // Both the down and the up event are sent, because back is acted on when the key is
        // released.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(ActivityMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerIsAskedForThroughTheAdsSdk() {
        openWithoutTutorial();
        AdView banner = activity.findViewById(R.id.adview);
        assertEquals("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", banner.getAdUnitId());
        assertEquals(AdSize.BANNER, banner.getAdSize());
        // isLoading shows that an ad request was already sent during setup.
        assertTrue(banner.isLoading());
    }
}
