/*
 * Text view that always reports itself focused and ignores focus losses, so its single-line
 * marquee keeps scrolling without real focus.
 */
package net.mivorio.dev278432.app406510;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Minimal override of TextView to provide horizontal scrolling (marquee effect) for a single-line <code>TextView</code>.
 */
public class ScrollingTextView extends TextView {

    @SuppressWarnings("unused")
    public ScrollingTextView(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * TextView runs its marquee only for a focused or selected view, so always returning true
     * keeps the text moving.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only focus gains reach TextView; passing on a loss would stop the marquee.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus losses are dropped for the same reason, keeping the marquee running when
        // the window loses focus.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
