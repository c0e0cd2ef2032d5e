/*
 * Lets the app bar on the home screen refuse nested scrolling while disabled and changes how
 * flings from a RecyclerView are handed to it. The base AppBarLayout behavior still does the
 * scrolling and flinging itself.
 */
package com.caltatix.android.textassured.home;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public final class AppBarLayoutBehavior extends AppBarLayout.Behavior {

    /**
     * Checked only when a nested scroll starts, so a change takes effect from the next gesture.
     */
    private boolean mEnabled = true;

    public AppBarLayoutBehavior() {
        super();
    }

    public AppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {

        if (target instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) target;
            // Passes consumed as false only for an upward fling (velocityY negative or zero) when
            // the list is already at its top. Example: offset 0 with velocityY -1200 gives false,
            // while offset 0 with velocityY 800 gives true.
            consumed = velocityY > 0 || recyclerView.computeVerticalScrollOffset() > 0;
        }

        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);

    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes) {
        // The flag is checked first, so while disabled the base behavior never sees the scroll
        // start.
        return mEnabled && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes);
    }

    public boolean isEnabled() {
        return mEnabled;
    }

}
