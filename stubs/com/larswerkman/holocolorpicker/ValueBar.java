// Stand-in for the HoloColorPicker library (com.larswerkman.holocolorpicker): a small working replacement written from this app's calls.
package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal brightness bar from black (left) to its colour (right). Dragging reports the value as
 * a percent 0..100 to onValueChanged, and once more to onValueSelected when the finger lifts; a
 * linked ColorPicker takes the dimmed colour.
 */
public class ValueBar extends View {
    public interface OnValueChangedListener {
        void onValueChanged(int value);

        void onValueSelected(int value);
    }

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mBarThickness;
    private final float mPointerRadius;
    private float mHue;
    private float mSat;
    private float mValue = 1;
    private ColorPicker mPicker;
    private OnValueChangedListener mListener;

    public ValueBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mBarThickness = 4 * density;
        mPointerRadius = 12 * density;
    }

    void setColorPicker(ColorPicker picker) {
        mPicker = picker;
    }

    /** The bar's full-brightness colour (its hue and saturation); the value stays. */
    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        mHue = hsv[0];
        mSat = hsv[1];
        invalidate();
        notifyPicker();
    }

    /** Brightness 0..1. */
    public void setValue(float value) {
        mValue = Math.max(0, Math.min(1, value));
        invalidate();
        notifyPicker();
    }

    public int getColor() {
        return Color.HSVToColor(new float[]{mHue, mSat, mValue});
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        mListener = listener;
    }

    private void notifyPicker() {
        if (mPicker != null) {
            mPicker.setNewCenterColor(getColor());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (240 * density), widthMeasureSpec),
                resolveSize((int) (2 * mPointerRadius + 4 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float start = mPointerRadius;
        float end = getWidth() - mPointerRadius;
        float cy = getHeight() / 2f;
        mBarPaint.setShader(new LinearGradient(start, 0, end, 0, Color.BLACK,
                Color.HSVToColor(new float[]{mHue, mSat, 1}), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(start, cy - mBarThickness / 2, end, cy + mBarThickness / 2, mBarThickness / 2, mBarThickness / 2, mBarPaint);
        float x = start + (end - start) * mValue;
        mPointerPaint.setColor(Color.WHITE);
        canvas.drawCircle(x, cy, mPointerRadius, mPointerPaint);
        mPointerPaint.setColor(getColor());
        canvas.drawCircle(x, cy, mPointerRadius * 0.7f, mPointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // falls through: a touch on the bar moves the pointer there at once
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX());
                if (mListener != null) {
                    mListener.onValueChanged(getPercent());
                }
                notifyPicker();
                return true;
            case MotionEvent.ACTION_UP:
                moveTo(event.getX());
                performClick();
                if (mListener != null) {
                    mListener.onValueSelected(getPercent());
                }
                notifyPicker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
        }
        return false;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void moveTo(float x) {
        float length = getWidth() - 2 * mPointerRadius;
        mValue = length <= 0 ? mValue : Math.max(0, Math.min(1, (x - mPointerRadius) / length));
        invalidate();
    }

    private int getPercent() {
        return Math.round(mValue * 100);
    }
}
