package com.elrotec.potoyahomecoming;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A draggable, pinch-to-scale text view.
 *
 * <p>Dragging is implemented by saving the offset between the view's position
 * and the raw touch point on {@code ACTION_DOWN}, then placing the view at the
 * touch point plus that offset on every {@code ACTION_MOVE} event.  Scaling is
 * handled by {@link android.view.ScaleGestureDetector}, which changes the text
 * size relative to the initial size.  {@link #setZoomLimit} limits the maximum
 * allowed scale.
 */
public class RZoomTextView2 extends RTextView {
    private float baseTextSize;
    private float maxScale = 3.0F;
    private float scaleFactor = 1.0F;
    float dragOffsetX;
    float dragOffsetY;

    private ScaleGestureDetector scaleDetector;
    public RZoomTextView2(Context context) {
        super(context);
        init();
    }

    public RZoomTextView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RZoomTextView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        // Captured after the super constructor, so it includes any XML text size. Scaling is
        // always relative to this base, not to the current size.
        baseTextSize = getTextSize();
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        super.onTouchEvent(ev);

        // Let the ScaleGestureDetector inspect all events.
        scaleDetector.onTouchEvent(ev);

        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // Calculate the distance between the view and the touched point, then save it
                dragOffsetX = this.getX() - ev.getRawX();
                dragOffsetY = this.getY() - ev.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                // Place the view at the touched point plus the saved distance
                setY(ev.getRawY() + dragOffsetY);
                setX(ev.getRawX() + dragOffsetX);
                break;

            default:
                // Up and pointer events return false here, after super and the scale detector have
                // already seen them.
                return false;
        }
        return true;
    }

    /**
     * A limit below 1 pins the scale at 1, because the lower clamp wins.
     */
    public void setZoomLimit(float limit){
        maxScale = limit;
    }
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor *= detector.getScaleFactor();
            // Clamped to [1, maxScale]. Example: base 40 px with factor 2.5 gives 100 px; an
            // accumulated 4 is clamped to 3, giving 120 px.
            scaleFactor = Math.max(1.0f, Math.min(scaleFactor, maxScale));
            RZoomTextView2.this.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * scaleFactor);
            return true;
        }
    }
}
