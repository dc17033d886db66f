package com.elrotec.potoyahomecoming;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link TextView} that automatically applies the custom font
 * ({@code font.otf}).
 *
 * <p>Use this view type in XML layouts instead of a plain {@code TextView} to
 * apply the font without having to set the typeface in Java for each instance.
 */
@SuppressLint("AppCompatCustomView")
public class RTextView extends TextView {
    public RTextView(Context context) {
        super(context);
        applyFont();
    }

    public RTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public RTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont();
    }

    /**
     * Loads {@code font.otf} and applies it via {@link #setTypeface}.
     * Does nothing in the layout editor.
     */
    private void applyFont() {
        // Skipped in the layout editor, so previews render without loading the font asset.
        if (isInEditMode()) {
            return;
        }
        // Every constructor calls this, so both XML-inflated and code-built instances get the
        // font.
        this.setTypeface(FontLoader.load("font.otf", getContext()));
    }

}
