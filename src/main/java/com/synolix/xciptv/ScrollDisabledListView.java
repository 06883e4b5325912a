/*
 * Stops drag scrolling by swallowing every move event, and lets a tap through only when the finger
 * lifts over the same row it went down on.
 */
package com.synolix.xciptv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ScrollDisabledListView extends ListView {
    /**
     * Row under the last ACTION_DOWN, read again at ACTION_UP; it is INVALID_POSITION when the
     * touch hits no row.
     */
    public int downPosition;

    public ScrollDisabledListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downPosition = pointToPosition((int) event.getX(), (int) event.getY());
                return super.dispatchTouchEvent(event);
            case MotionEvent.ACTION_MOVE:
                // Moves never reach super, so the list cannot scroll.
                return true;
            case MotionEvent.ACTION_UP:
                int upPosition = pointToPosition((int) event.getX(), (int) event.getY());
                // For example, down on row 2 and up on row 4 drops the click.
                if (upPosition != downPosition) {
                    // Set no pressed
                    setPressed(false);
                    invalidate();
                    return true;
                }
                return super.dispatchTouchEvent(event);
        }
        // Other actions, such as ACTION_CANCEL, pass through unchanged.
        return super.dispatchTouchEvent(event);
    }
}
