// Stand-in for the SectorProgressView library (com.timqi.sectorprogressview): a small working replacement written from this app's calls.
package com.timqi.sectorprogressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/** A grey ring with a two-colour arc over it from the top, clockwise, for percent 0..100. */
public class ColorfulRingProgressView extends View {
    private static final int BG_COLOR = 0xFFE0E0E0;
    private static final int START_COLOR = 0xFF00C6FF;
    private static final int END_COLOR = 0xFF0072FF;

    private float mPercent;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    /**
     * Custom XML attributes are ignored: colours, stroke width and start angle are fixed, whereas
     * the library reads them from attrs.
     */
    public ColorfulRingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(8 * context.getResources().getDisplayMetrics().density);
    }

    public void setPercent(float percent) {
        mPercent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = mPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + half;
        float top = (getHeight() - size) / 2 + half;
        mOval.set(left, top, left + size - 2 * half, top + size - 2 * half);

        mPaint.setShader(null);
        mPaint.setColor(BG_COLOR);
        canvas.drawArc(mOval, 0, 360, false, mPaint);

        // The gradient runs around the ring starting at the top.
        SweepGradient gradient = new SweepGradient(mOval.centerX(), mOval.centerY(), START_COLOR, END_COLOR);
        canvas.save();
        canvas.rotate(-90, mOval.centerX(), mOval.centerY());
        mPaint.setShader(gradient);
        canvas.drawArc(mOval, 0, 360 * mPercent / 100, false, mPaint);
        canvas.restore();
    }
}
