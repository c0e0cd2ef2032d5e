/*
 * Subclasses QuickContactBadge and hands each constructor's arguments unchanged to the matching
 * superclass constructor, so drawing is the only behaviour it changes.
 */
package com.caltatix.android.textassured.history;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.QuickContactBadge;

// A contact badge that draws nothing itself.
public class CustomBadgeImage extends QuickContactBadge {

    public CustomBadgeImage( Context context, AttributeSet attrs, int defStyleAttr ) {
        super( context, attrs, defStyleAttr );
    }

    public CustomBadgeImage( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    public CustomBadgeImage( Context context ) {
        super( context );
    }

    /**
     * Leaving out super.onDraw means none of the badge's own imagery is painted, while its
     * inherited touch handling stays in place.
     */
    @Override
    protected void onDraw( Canvas canvas ) {
    }
}
