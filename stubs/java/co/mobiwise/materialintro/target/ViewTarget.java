/*
 * Stand-in for MaterialIntroView's co.mobiwise.materialintro.target.ViewTarget: a view as an
 * intro's target, measured in window coordinates.
 */
package co.mobiwise.materialintro.target;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class ViewTarget implements Target {
    private final View mView;

    public ViewTarget(View view) {
        mView = view;
    }

    @Override
    public Point getPoint() {
        Rect rect = getRect();
        return new Point(rect.centerX(), rect.centerY());
    }

    @Override
    public Rect getRect() {
        int[] location = new int[2];
        mView.getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + mView.getWidth(), location[1] + mView.getHeight());
    }

    @Override
    public View getView() {
        return mView;
    }
}
