/*
 * Resolves the in-app browser's button images. Each VDODrawables constant holds a drawable
 * resource id, and decodeImage turns it into a Drawable through the Context it is given.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;

class MraidUtils {

    /**
     * The in-app browser's button images: plain placeholders (res/drawable/vdo_*.png), a solid shape
     * each; the pressed close and the greyed arrows differ from the others by colour.
     */
    enum VDODrawables {
        CLOSE_NORMAL(R.drawable.vdo_close_normal),
        CLOSE_PRESS(R.drawable.vdo_close_press),
        LEFT_ARROW(R.drawable.vdo_left_arrow),
        RIGHT_ARROW(R.drawable.vdo_right_arrow),
        UNLEFT_ARROW(R.drawable.vdo_unleft_arrow),
        UNRIGHT_ARROW(R.drawable.vdo_unright_arrow),
        REFRESH(R.drawable.vdo_refresh),
        SHARE(R.drawable.vdo_share);

        private final int resource;

        VDODrawables(int resource) {
            this.resource = resource;
        }

        /**
         * Context.getDrawable resolves the id against the given Context's theme and needs API
         * level 21 or later.
         */
        public Drawable decodeImage(Context context) {
            return context.getDrawable(resource);
        }
    }
}
