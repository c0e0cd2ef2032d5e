/*
 * Stand-in for CircularReveal's io.codetail.animation.ViewAnimationUtils: hands the circular reveal
 * on to android.view.ViewAnimationUtils. Before API 21 (no platform reveal) the view shows unclipped
 * while an animator over the radius runs, so the callers' listeners still fire.
 */
package io.codetail.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;

public class ViewAnimationUtils {

    public static Animator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
        }
        return ValueAnimator.ofFloat(startRadius, endRadius);
    }
}
