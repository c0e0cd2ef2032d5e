/*
 * Stand-in for com.amulyakhare.textdrawable.TextDrawable: a shape of one colour (round or
 * rectangular) with white text centred on it, made through the builder chain the app calls.
 */
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

public class TextDrawable extends ShapeDrawable {
    private final String mText;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(Shape shape, String text, int color) {
        super(shape);
        mText = text;
        getPaint().setColor(color);
        // no size of its own: an ImageView stretches it to the view's size
        setIntrinsicWidth(-1);
        setIntrinsicHeight(-1);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        mTextPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        float baseline = r.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, r.exactCenterX(), baseline, mTextPaint);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public Builder beginConfig() {
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(new OvalShape(), text, color);
        }

        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(new RectShape(), text, color);
        }
    }
}
