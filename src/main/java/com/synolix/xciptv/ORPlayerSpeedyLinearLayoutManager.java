/*
 * A LinearLayoutManager with no behaviour of its own: its constructors pass XML attributes or a
 * bare orientation straight to the parent.
 */
package com.synolix.xciptv;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class ORPlayerSpeedyLinearLayoutManager extends LinearLayoutManager {

    public ORPlayerSpeedyLinearLayoutManager(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
    }

    public ORPlayerSpeedyLinearLayoutManager(int orientation) {
        // Passes no context, and items are laid out in normal, non-reversed order.
        super(null, orientation, false);
    }
}
