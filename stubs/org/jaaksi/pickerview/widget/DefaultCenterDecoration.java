// Stand-in for the jaaksi PickerView library (org.jaaksi.pickerview): a small working replacement written from this app's calls.
package org.jaaksi.pickerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * Marks the centre item of a wheel: an optional fill and two lines along its edges. Margins (px)
 * move the lines inwards; negative margins move them outwards.
 */
public class DefaultCenterDecoration {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable mDrawable;
    private int mMarginLeft;
    private int mMarginTop;
    private int mMarginRight;
    private int mMarginBottom;

    public DefaultCenterDecoration(Context context) {
        mPaint.setColor(0xFFE0E0E0);
        mPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    public DefaultCenterDecoration setLineColor(int color) {
        mPaint.setColor(color);
        return this;
    }

    /** Line width in px. */
    public DefaultCenterDecoration setLineWidth(float width) {
        mPaint.setStrokeWidth(width);
        return this;
    }

    public DefaultCenterDecoration setMargin(int left, int top, int right, int bottom) {
        mMarginLeft = left;
        mMarginTop = top;
        mMarginRight = right;
        mMarginBottom = bottom;
        return this;
    }

    /** Fills the centre item's area with this colour. */
    public DefaultCenterDecoration setDrawable(int color) {
        mDrawable = new ColorDrawable(color);
        return this;
    }

    public void drawIndicator(BasePickerView pickerView, Canvas canvas, int left, int top, int right, int bottom) {
        if (mDrawable != null) {
            mDrawable.setBounds(left, top, right, bottom);
            mDrawable.draw(canvas);
        }
        if (pickerView.isHorizontal()) {
            canvas.drawLine(left + mMarginLeft, top + mMarginTop, left + mMarginLeft, bottom - mMarginBottom, mPaint);
            canvas.drawLine(right - mMarginRight, top + mMarginTop, right - mMarginRight, bottom - mMarginBottom, mPaint);
        } else {
            canvas.drawLine(left + mMarginLeft, top + mMarginTop, right - mMarginRight, top + mMarginTop, mPaint);
            canvas.drawLine(left + mMarginLeft, bottom - mMarginBottom, right - mMarginRight, bottom - mMarginBottom, mPaint);
        }
    }
}
