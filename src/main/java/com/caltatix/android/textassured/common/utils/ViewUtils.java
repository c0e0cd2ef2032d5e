package com.caltatix.android.textassured.common.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {
    /**
     * True when (x, y), in the parent's coordinates, lies inside the view as it is drawn, i.e.
     * its bounds moved by its rounded translation.
     */
    public static boolean hitTest(View v, int x, int y) {
        final int tx = (int) (v.getTranslationX() + 0.5f);
        final int ty = (int) (v.getTranslationY() + 0.5f);
        return (x >= v.getLeft() + tx) && (x <= v.getRight() + tx)
                && (y >= v.getTop() + ty) && (y <= v.getBottom() + ty);
    }

    /**
     * Gives the spacer view the height of the status bar, for screens drawn underneath it.
     */
    public static void setStatusBarPadding(Activity activity, View padding) {
        if (activity == null || padding == null) {
            return;
        }
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
        ViewGroup.LayoutParams params = padding.getLayoutParams();
        if (params != null) {
            params.height = height;
            padding.setLayoutParams(params);
        }
    }
}
