package com.elrotec.potoyahomecoming;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

/**
 * An {@link AppCompatImageView} that automatically sizes itself to match the
 * aspect ratio of the drawn image rather than using a fixed view size.
 *
 * <p>The view height scales proportionally to the view width.
 */
public class ExpandableImageView extends AppCompatImageView {
    public ExpandableImageView(Context context) {
        super(context);
    }

    public ExpandableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Overrides the default measurement to set the height to
     * {@code width * intrinsicHeight / intrinsicWidth}, preserving the drawable's
     * natural aspect ratio within whatever width the parent allocates.
     *
     * @param widthMeasureSpec  horizontal constraints from the parent
     * @param heightMeasureSpec vertical constraints from the parent
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (d != null) {
            // Only the width spec is used; the parent's height constraint is ignored. Example:
            // width 1080 with a 400×300 drawable gives ceil(1080×300/400) = 810.
            int originalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            // Compute height that preserves the drawable's natural aspect ratio.
            int height = (int) Math.ceil((float) originalWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth());
            setMeasuredDimension(originalWidth, height);
        } else {
            // Without a drawable, normal measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
