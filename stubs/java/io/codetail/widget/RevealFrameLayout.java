/*
 * Stand-in for CircularReveal's io.codetail.widget.RevealFrameLayout: the frame that holds a view
 * being revealed. The platform's reveal clips the child itself, so a plain FrameLayout does.
 */
package io.codetail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RevealFrameLayout extends FrameLayout {

    public RevealFrameLayout(Context context) {
        super(context);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
