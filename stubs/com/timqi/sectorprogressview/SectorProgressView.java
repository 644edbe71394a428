// Stand-in for the SectorProgressView library (com.timqi.sectorprogressview): a small working replacement written from this app's calls.
package com.timqi.sectorprogressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A pale disc with a filled sector from the top, clockwise, for percent 0..100. */
public class SectorProgressView extends View {
    private static final int BG_COLOR = 0x33FFFFFF;
    private static final int FG_COLOR = 0xCC1E88E5;

    private float mPercent;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    /**
     * XML attributes are ignored, unlike the library, which reads colours, percent and start angle
     * from them.
     */
    public SectorProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPercent(float percent) {
        mPercent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        mOval.set(left, top, left + size, top + size);
        mPaint.setColor(BG_COLOR);
        canvas.drawOval(mOval, mPaint);
        mPaint.setColor(FG_COLOR);
        canvas.drawArc(mOval, -90, 360 * mPercent / 100, true, mPaint);
    }
}
