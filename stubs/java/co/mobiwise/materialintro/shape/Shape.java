/*
 * Stand-in for MaterialIntroView's co.mobiwise.materialintro.shape.Shape: the focus cut out of an
 * intro's dimmed overlay around its target, in the overlay's (the window's) coordinates.
 */
package co.mobiwise.materialintro.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import co.mobiwise.materialintro.target.Target;

public abstract class Shape {
    protected Target target;
    protected Focus focus;
    protected FocusGravity focusGravity;
    protected int padding;

    public Shape(Target target) {
        this(target, Focus.MINIMUM, FocusGravity.CENTER, 10);
    }

    public Shape(Target target, Focus focus, FocusGravity focusGravity, int padding) {
        this.target = target;
        this.focus = focus;
        this.focusGravity = focusGravity;
        this.padding = padding;
    }

    public abstract void draw(Canvas canvas, Paint paint, int padding);

    public abstract void reCalculateAll();

    public abstract Point getPoint();

    public abstract int getHeight();

    public abstract boolean isTouchOnFocus(double x, double y);

    protected Point getFocusPoint() {
        Rect rect = target.getRect();
        int x = rect.centerX();
        if (focusGravity == FocusGravity.LEFT) {
            x = rect.left + rect.width() / 4;
        } else if (focusGravity == FocusGravity.RIGHT) {
            x = rect.right - rect.width() / 4;
        }
        return new Point(x, rect.centerY());
    }
}
