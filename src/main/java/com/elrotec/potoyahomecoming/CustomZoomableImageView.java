package com.elrotec.potoyahomecoming;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A zoomable image view that supports pinch-to-zoom and drag translation.
 *
 * <p>{@link #activePointerId} tracks which finger is driving the current drag
 * so that multi-touch gestures are handled correctly (a second finger touching
 * the screen does not interfere with panning).
 *
 * <p>The drawable is scaled relative to {@link #pivotX} / {@link #pivotY} using
 * a {@link android.graphics.Matrix}.  These coordinates are set to the view
 * dimensions in {@link #setImageDrawable}, so zooming anchors at the
 * bottom-right corner by default; the scale listener then moves them to the
 * gesture focus.
 */
public class CustomZoomableImageView extends AppCompatImageView {
    private ScaleGestureDetector scaleDetector;
    /**
     * Pan offset in view pixels, applied to the canvas before rotation and scaling.
     */
    private float offsetX = 0.0F;
    private float offsetY = 0.0F;
    private float lastTouchX;
    private float lastTouchY;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private float scale = 1.0F;
    private float pivotX = 0.0F;
    private float pivotY = 0.0F;
    /**
     * Degrees, as canvas.rotate expects. The rotation is about the translated origin, that is, the
     * pan offset.
     */
    private int rotation = 0;

    public CustomZoomableImageView(Context context) {
        this(context, null);
    }

    public CustomZoomableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The drawable must be a BitmapDrawable; any other type fails the cast below.
        if (getDrawable() != null) {
            canvas.save();
            // Order: translate, then rotate about the new origin. The matrix then scales the
            // bitmap about pivotX/pivotY within that rotated space.
            canvas.translate(offsetX, offsetY);
            Matrix transformMatrix = new Matrix();
            transformMatrix.postScale(scale, scale, pivotX, pivotY);
            canvas.rotate(rotation);
            Bitmap bmp = ((BitmapDrawable) getDrawable()).getBitmap();
            canvas.drawBitmap(bmp, transformMatrix, null);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Let the ScaleGestureDetector inspect all events.
        scaleDetector.onTouchEvent(ev);

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Remember where we started panning (for the drag operation)
                lastTouchX = ev.getX();
                lastTouchY = ev.getY();
                activePointerId = ev.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // The index is looked up by pointer ID, because indices shift when other fingers
                // go down or up.
                int pointerIndex = ev.findPointerIndex(activePointerId);
                float x = ev.getX(pointerIndex);
                float y = ev.getY(pointerIndex);
                // Only move if the ScaleGestureDetector isn't already processing a gesture.
                if (!scaleDetector.isInProgress()) {
                    final float deltaX = x - lastTouchX;
                    final float deltaY = y - lastTouchY;
                    offsetX += deltaX;
                    offsetY += deltaY;
                    invalidate(); //Force a view to draw again
                }

                // The last position is updated even while scaling, so panning resumes from the
                // current finger position without a jump.
                lastTouchX = x;
                lastTouchY = y;
                break;
            }

            case MotionEvent.ACTION_UP: {
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Extracts the index of the pointer that is lifting from the packed action value.
                int pointerIndex = (ev.getAction() &
                        MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                        MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {

                    // This was our active pointer going up.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastTouchX = ev.getX(newPointerIndex);
                    lastTouchY = ev.getY(newPointerIndex);
                    activePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
            }
        }
        // Always returns true so the view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // No drawable, or one from the layout's src while the view is built and has no layout
        // params yet, leaves the pan and zoom as they are.
        if (drawable == null || getLayoutParams() == null) {
            super.setImageDrawable(drawable);
            return;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // A new drawable resets the pan.
        offsetX = 0.0F;
        lastTouchX = offsetX;
        offsetY = 0.0F;
        lastTouchY = offsetY;
        // Requires layout params with explicit pixel sizes. For example, a 1000×800 view with a
        // 4000×3000 image gives min(0.25, 0.267) = 0.25, which is then raised to 0.5.
        scale = Math.min((float) getLayoutParams().width / width, (float) getLayoutParams().height / height);
        if (scale < 0.5F) {
            scale = 0.5F;
        }
        // Offset that would centre the scaled image in the view; the pivot is
        // then replaced by the view size below.
        int newWidth = (int) (width * scale);
        int newHeight = (int) (height * scale);
        pivotX = (getLayoutParams().width - newWidth) / 2.0F;
        pivotY = (getLayoutParams().height - newHeight) / 2.0F;
        pivotX = getLayoutParams().width;
        pivotY = getLayoutParams().height;
        super.setImageDrawable(drawable);
    }

    public void setRotate(int angle) {
        // Negative angles are ignored and leave every field unchanged.
        if (angle > -1) {
            rotation = angle;
            // Integer division, so odd sizes lose the half pixel.
            offsetX = getLayoutParams().width / 2;
            lastTouchX = offsetX;
            offsetY = getLayoutParams().height / 2;
            lastTouchY = offsetY;

            // Rotating resets the zoom to 0.5 and moves the pivot back to the bottom-right corner.
            scale = 0.5F;
            pivotX = getLayoutParams().width;
            pivotY = getLayoutParams().height;
            invalidate();
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scale *= detector.getScaleFactor();
            pivotX = detector.getFocusX();
            pivotY = detector.getFocusY();
            // The lower bound of 0.05 keeps repeated pinches from shrinking the image toward zero.
            // There is no upper bound.
            scale = Math.max(0.05F, scale);
            invalidate();
            return true;
        }
    }
}
