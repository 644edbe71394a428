// Stand-in for the HoloColorPicker library (com.larswerkman.holocolorpicker): a small working replacement written from this app's calls.
package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hue ring with a pointer. Dragging the pointer picks a hue: the colour (dimmed by a linked
 * ValueBar) goes to OnColorChangedListener while it differs from the last one reported, and to
 * OnColorSelectedListener when the finger lifts. The centre circle shows the new colour (and the
 * old one beside it) unless setDrawCenter(false).
 */
public class ColorPicker extends View {
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mRingWidth;
    private final float mPointerRadius;

    private float mHue;
    private float mSat = 1;
    private int mCenterNewColor = Color.RED;
    private int mCenterOldColor = Color.RED;
    private boolean mShowCenterOldColor = true;
    private boolean mDrawCenter = true;
    private boolean mDragging;
    private ValueBar mValueBar;
    private OnColorChangedListener mChangedListener;
    private OnColorSelectedListener mSelectedListener;
    private int mLastChangedColor = Color.RED;
    private boolean mSkipChangedColorTest;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mRingWidth = 16 * density;
        mPointerRadius = 14 * density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mRingWidth);
    }

    public int getColor() {
        return mCenterNewColor;
    }

    /** Moves the pointer to the colour's hue; the colour goes to the centre and the listener. */
    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        mHue = hsv[0];
        mSat = hsv[1];
        // The colour's own brightness is dropped and the bar keeps its value, where
        // HoloColorPicker also moves the linked ValueBar to that brightness.
        if (mValueBar != null) {
            mValueBar.setColor(getHueColor());
        } else {
            setNewCenterColor(color);
        }
        invalidate();
    }

    public void setOldCenterColor(int color) {
        mCenterOldColor = color;
        invalidate();
    }

    public void setShowOldCenterColor(boolean show) {
        mShowCenterOldColor = show;
        invalidate();
    }

    public void setDrawCenter(boolean drawCenter) {
        mDrawCenter = drawCenter;
        invalidate();
    }

    /** The next colour goes to OnColorChangedListener even if it equals the last one reported. */
    public void skipChangedColorTest() {
        mSkipChangedColorTest = true;
    }

    /** Links a bar that sets the brightness of this picker's colour. */
    public void addValueBar(ValueBar bar) {
        mValueBar = bar;
        bar.setColorPicker(this);
        bar.setColor(getHueColor());
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mChangedListener = listener;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        mSelectedListener = listener;
    }

    private int getHueColor() {
        return Color.HSVToColor(new float[]{mHue, mSat, 1});
    }

    /** The picked colour changed (by the ring or the linked bar). */
    void setNewCenterColor(int color) {
        mCenterNewColor = color;
        invalidate();
        if (mChangedListener != null && (color != mLastChangedColor || mSkipChangedColorTest)) {
            mSkipChangedColorTest = false;
            mLastChangedColor = color;
            mChangedListener.onColorChanged(color);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = (int) (300 * getResources().getDisplayMetrics().density);
        int size = Math.min(resolveSize(preferred, widthMeasureSpec), resolveSize(preferred, heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    private float ringRadius() {
        return Math.min(getWidth(), getHeight()) / 2f - mPointerRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = ringRadius();
        // Hue grows clockwise from the right-hand side, the way the pointer angle is measured.
        int[] colors = new int[7];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.HSVToColor(new float[]{(i * 60) % 360, 1, 1});
        }
        mRingPaint.setShader(new SweepGradient(cx, cy, colors, null));
        canvas.drawCircle(cx, cy, radius, mRingPaint);

        double angle = Math.toRadians(mHue);
        float px = cx + (float) (radius * Math.cos(angle));
        float py = cy + (float) (radius * Math.sin(angle));
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(px, py, mPointerRadius, mPaint);
        mPaint.setColor(getHueColor());
        canvas.drawCircle(px, py, mPointerRadius * 0.7f, mPaint);

        if (mDrawCenter) {
            float inner = radius - mRingWidth;
            mRect.set(cx - inner * 0.6f, cy - inner * 0.6f, cx + inner * 0.6f, cy + inner * 0.6f);
            mPaint.setColor(mShowCenterOldColor ? mCenterOldColor : mCenterNewColor);
            canvas.drawArc(mRect, 90, 180, true, mPaint);
            mPaint.setColor(mCenterNewColor);
            canvas.drawArc(mRect, 270, 180, true, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float distance = (float) Math.hypot(dx, dy);
                // Only a touch on the ring (or its pointer) starts a pick.
                if (Math.abs(distance - ringRadius()) > mPointerRadius + mRingWidth / 2) {
                    // A touch on the centre starts nothing here; in HoloColorPicker a tap there,
                    // while the old colour shows, sets the picker back to that colour.
                    return false;
                }
                mDragging = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                pickAt(dx, dy);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    pickAt(dx, dy);
                }
                return mDragging;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mDragging = false;
                    performClick();
                    if (mSelectedListener != null) {
                        mSelectedListener.onColorSelected(mCenterNewColor);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                return true;
        }
        return false;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void pickAt(float dx, float dy) {
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        mHue = hue < 0 ? hue + 360 : hue;
        mSat = 1;
        if (mValueBar != null) {
            mValueBar.setColor(getHueColor());
        } else {
            setNewCenterColor(getHueColor());
        }
        invalidate();
    }
}
