package com.caltatix.android.textassured.common.utils;

import android.graphics.drawable.Drawable;

public class DrawableUtils {
    private static final int[] EMPTY_STATE = new int[0];

    /**
     * Drops a stateful drawable (e.g. a ripple foreground) back to its idle state.
     */
    public static void clearState(Drawable drawable) {
        if (drawable != null) {
            drawable.setState(EMPTY_STATE);
        }
    }
}
