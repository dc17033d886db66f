/*
 * Robolectric tests for the editor's custom views used alone, without an activity. They cover
 * sampled template decoding, the zoomable photo's fit scale, its pinch floor and rotation, the
 * text view's zoom range, and the template view's aspect-based height. Private view state is read
 * by reflection through ActivityEditTest.field.
 */
package com.elrotec.potoyahomecoming;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.elrotec.potoyahomecoming.ActivityEditTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class EditViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private BitmapDrawable drawable(int width, int height) {
        // Returns a blank bitmap of the given size, which is enough for views that look only at
        // the drawable's size.
        return new BitmapDrawable(context.getResources(), Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void templatesDecodeSampledToTheRequestedSize() {
        // The 200x200 placeholder: 50x50 asks for a sample size of 4, 300x300 for none.
        assertEquals(50, BitmapDecoder.decodeSampledResource(context.getResources(), R.drawable.spidey_logo, 50, 50).getWidth());
        assertEquals(200, BitmapDecoder.decodeSampledResource(context.getResources(), R.drawable.spidey_logo, 300, 300).getWidth());
    }

    @Test
    public void photoScaleAndRotationBounds() {
        CustomZoomableImageView view = new CustomZoomableImageView(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(300, 200));
        view.setImageDrawable(drawable(600, 200));
        // In a 300x200 view the expected scale is the smaller ratio. A 600x200 image gives
        // min(300/600, 200/200) = 0.5, and a 150x200 image gives min(2, 1) = 1.0.
        assertEquals(0.5f, field(view, "scale"));
        view.setImageDrawable(drawable(150, 200));
        assertEquals(1.0f, field(view, "scale"));

        for (int i = 0; i < 8; i++) {
            // Eight strong inward pinches push the scale down to its floor of 0.05.
            Gestures.pinch(view, 400, 10);
        }
        assertEquals(0.05f, (Float) field(view, "scale"), 0.0001f);

        // Rotating to 90 is expected to reset the scale to 0.5 and offsetX to 150. A negative
        // angle is ignored and leaves the rotation at 90.
        view.setRotate(90);
        assertEquals(90, field(view, "rotation"));
        assertEquals(0.5f, field(view, "scale"));
        assertEquals(150f, field(view, "offsetX"));
        view.setRotate(-45);
        assertEquals(90, field(view, "rotation"));
    }

    @Test
    public void photoViewTakesAnImageFromItsLayoutOrNone() {
        AttributeSet src = Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/spidey_logo").build();
        CustomZoomableImageView view = new CustomZoomableImageView(context, src);
        assertNotNull(view.getDrawable());
        view.setLayoutParams(new ViewGroup.LayoutParams(300, 200));
        // Clearing the drawable once layout params are set must not fail, and leaves no drawable.
        view.setImageDrawable(null);
        assertNull(view.getDrawable());
    }

    @Test
    public void customTextScalesBetweenOnceAndThreeTimes() {
        RZoomTextView2 text = new RZoomTextView2(context);
        float base = text.getTextSize();
        Gestures.pinch(text, 200, 500);
        Gestures.pinch(text, 200, 500);
        // Two spreads from 200 to 500 overshoot the top limit, which holds at three times the base
        // size. Two closes bring the size back to the base, which is the lower limit.
        assertEquals(base * 3, text.getTextSize(), 0.01f);
        Gestures.pinch(text, 500, 200);
        Gestures.pinch(text, 500, 200);
        assertEquals(base, text.getTextSize(), 0.01f);
    }

    @Test
    public void templateHeightFollowsItsAspect() {
        ExpandableImageView view = new ExpandableImageView(context);
        int exactly1080 = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        view.setImageDrawable(drawable(400, 300));
        view.measure(exactly1080, View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        // The height follows the drawable's aspect: 1080 × 300 / 400 = 810, even though the height
        // spec allows at most 100.
        assertEquals(810, view.getMeasuredHeight());
    }
}
