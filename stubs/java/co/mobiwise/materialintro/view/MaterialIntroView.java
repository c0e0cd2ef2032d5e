/*
 * Stand-in for MaterialIntroView's co.mobiwise.materialintro.view.MaterialIntroView: a dimmed
 * overlay over the whole activity with the target cut out and the info text beside it. A tap
 * removes it and tells the listener. Each usage id shows once (kept in SharedPreferences).
 */
package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.Shape;
import co.mobiwise.materialintro.shape.ShapeType;
import co.mobiwise.materialintro.target.Target;
import co.mobiwise.materialintro.target.ViewTarget;

public class MaterialIntroView extends FrameLayout {
    private static final String PREFERENCES = "material_intro_preferences";

    private final Paint mEraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView mInfo;
    private final SharedPreferences mPrefs;
    private Shape mShape;
    private Target mTarget;
    private int mPadding = 10;
    private boolean mDot;
    private boolean mFade;
    private boolean mPerformClick;
    private boolean mIdempotent;
    private boolean mTouchOnFocus;
    private String mUsageId;
    private MaterialIntroListener mListener;

    public MaterialIntroView(Context context) {
        super(context);
        setWillNotDraw(false);
        mEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mDotPaint.setColor(0x99FFFFFF);
        mInfo = new TextView(context);
        mInfo.setTextColor(Color.WHITE);
        mInfo.setGravity(Gravity.CENTER);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        mInfo.setPadding(pad, pad, pad, pad);
        addView(mInfo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mShape.reCalculateAll();
        // the text goes below a target in the upper half of the screen, above one in the lower half
        Point point = mShape.getPoint();
        int half = mShape.getHeight() / 2;
        mInfo.setY(point.y < getHeight() / 2 ? point.y + half : point.y - half - mInfo.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(0xCC000000);
        mShape.draw(canvas, mEraser, mPadding);
        canvas.restoreToCount(save);
        // This stub draws the dot once and holds it still, where MaterialIntroView's dot animation
        // makes it pulse over the target.
        if (mDot) {
            Point point = mShape.getPoint();
            canvas.drawCircle(point.x, point.y, 8 * getResources().getDisplayMetrics().density, mDotPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mTouchOnFocus = mShape.isTouchOnFocus(event.getX(), event.getY());
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        mPrefs.edit().putBoolean(mUsageId, true).apply();
        ((ViewGroup) getParent()).removeView(this);
        if (mPerformClick && mTouchOnFocus) {
            mTarget.getView().performClick();
        }
        if (mListener != null) {
            mListener.onUserClicked(mUsageId);
        }
        return true;
    }

    private void show(Activity activity) {
        if (mPrefs.getBoolean(mUsageId, false)) {
            return;
        }
        if (mIdempotent) {
            mPrefs.edit().putBoolean(mUsageId, true).apply();
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (mFade) {
            setAlpha(0f);
            animate().alpha(1f);
        }
    }

    public static class Builder {
        private final Activity mActivity;
        private final MaterialIntroView mView;
        private Focus mFocus = Focus.ALL;
        private FocusGravity mFocusGravity = FocusGravity.CENTER;
        private ShapeType mShapeType = ShapeType.CIRCLE;

        public Builder(Activity activity) {
            mActivity = activity;
            mView = new MaterialIntroView(activity);
        }

        public Builder enableDotAnimation(boolean enable) {
            mView.mDot = enable;
            return this;
        }

        public Builder enableIcon(boolean enable) {
            // the stand-in's info text has no icon
            return this;
        }

        public Builder setTargetPadding(int padding) {
            mView.mPadding = padding;
            return this;
        }

        public Builder setFocusGravity(FocusGravity focusGravity) {
            mFocusGravity = focusGravity;
            return this;
        }

        public Builder setFocusType(Focus focus) {
            mFocus = focus;
            return this;
        }

        public Builder enableFadeAnimation(boolean enable) {
            mView.mFade = enable;
            return this;
        }

        public Builder performClick(boolean performClick) {
            mView.mPerformClick = performClick;
            return this;
        }

        public Builder setInfoText(CharSequence text) {
            mView.mInfo.setText(text);
            return this;
        }

        public Builder setInfoTextSize(int sp) {
            mView.mInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            return this;
        }

        public Builder setShape(ShapeType shapeType) {
            mShapeType = shapeType;
            return this;
        }

        public Builder setCustomShape(Shape shape) {
            mView.mShape = shape;
            return this;
        }

        public Builder setTarget(View view) {
            mView.mTarget = new ViewTarget(view);
            return this;
        }

        public Builder setUsageId(String usageId) {
            mView.mUsageId = usageId;
            return this;
        }

        public Builder setIdempotent(boolean idempotent) {
            mView.mIdempotent = idempotent;
            return this;
        }

        public Builder setListener(MaterialIntroListener listener) {
            mView.mListener = listener;
            return this;
        }

        public MaterialIntroView show() {
            if (mView.mShape == null) {
                mView.mShape = new FocusShape(mShapeType, mView.mTarget, mFocus, mFocusGravity, mView.mPadding);
            }
            mView.show(mActivity);
            return mView;
        }
    }

    /** The built-in circle and rectangle around the target, grown by the padding. */
    private static class FocusShape extends Shape {
        private final ShapeType mType;
        private final RectF mRect = new RectF();
        private Point mPoint;
        private int mRadius;

        FocusShape(ShapeType type, Target target, Focus focus, FocusGravity focusGravity, int padding) {
            super(target, focus, focusGravity, padding);
            mType = type;
            reCalculateAll();
        }

        @Override
        public void draw(Canvas canvas, Paint paint, int padding) {
            if (mType == ShapeType.CIRCLE) {
                canvas.drawCircle(mPoint.x, mPoint.y, mRadius, paint);
            } else {
                canvas.drawRoundRect(mRect, padding, padding, paint);
            }
        }

        @Override
        public void reCalculateAll() {
            Rect rect = target.getRect();
            mRect.set(rect.left - padding, rect.top - padding, rect.right + padding, rect.bottom + padding);
            int side = focus == Focus.MINIMUM ? Math.min(rect.width(), rect.height()) : Math.max(rect.width(), rect.height());
            mRadius = side / 2 + padding;
            mPoint = mType == ShapeType.CIRCLE ? getFocusPoint() : new Point(Math.round(mRect.centerX()), Math.round(mRect.centerY()));
        }

        @Override
        public Point getPoint() {
            return mPoint;
        }

        @Override
        public int getHeight() {
            return mType == ShapeType.CIRCLE ? 2 * mRadius : Math.round(mRect.height());
        }

        @Override
        public boolean isTouchOnFocus(double x, double y) {
            if (mType == ShapeType.CIRCLE) {
                return Math.hypot(x - mPoint.x, y - mPoint.y) <= mRadius;
            }
            return mRect.contains((float) x, (float) y);
        }
    }
}
