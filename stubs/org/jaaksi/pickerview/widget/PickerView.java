// Stand-in for the jaaksi PickerView library (org.jaaksi.pickerview): a small working replacement written from this app's calls.
package org.jaaksi.pickerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

/** Text wheel: the centre item is drawn largest and in the centre colour, the others shrink and fade. */
public class PickerView<T> extends BasePickerView<T> {
    private static final int CENTER_COLOR = 0xFF2196F3;
    private static final int OUT_COLOR = 0xFF9E9E9E;

    private final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private int mMinTextSize;
    private int mMaxTextSize;
    private Layout.Alignment mAlignment = Layout.Alignment.ALIGN_CENTER;

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMinTextSize = dp(14);
        mMaxTextSize = dp(18);
    }

    /** Text size in dp of the items furthest out and of the centre item. */
    public void setTextSize(int minDp, int maxDp) {
        mMinTextSize = dp(minDp);
        mMaxTextSize = dp(maxDp);
        invalidate();
    }

    public void setAlignment(Layout.Alignment alignment) {
        mAlignment = alignment;
        invalidate();
    }

    @Override
    protected void drawItem(Canvas canvas, CharSequence text, float distance, float center) {
        float fraction = Math.min(1f, Math.abs(distance) / mItemSize);
        mPaint.setTextSize(mMaxTextSize - (mMaxTextSize - mMinTextSize) * fraction);
        mPaint.setColor(blend(CENTER_COLOR, OUT_COLOR, fraction));
        float x;
        float y;
        if (isHorizontal()) {
            mPaint.setTextAlign(Paint.Align.CENTER);
            x = center + distance;
            y = getHeight() / 2f;
        } else {
            y = center + distance;
            if (mAlignment == Layout.Alignment.ALIGN_NORMAL) {
                mPaint.setTextAlign(Paint.Align.LEFT);
                x = getPaddingLeft();
            } else if (mAlignment == Layout.Alignment.ALIGN_OPPOSITE) {
                mPaint.setTextAlign(Paint.Align.RIGHT);
                x = getWidth() - getPaddingRight();
            } else {
                mPaint.setTextAlign(Paint.Align.CENTER);
                x = getWidth() / 2f;
            }
        }
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        canvas.drawText(text, 0, text.length(), x, y - (fm.ascent + fm.descent) / 2, mPaint);
    }

    private static int blend(int from, int to, float f) {
        int a = (int) (((from >>> 24) & 0xff) * (1 - f) + ((to >>> 24) & 0xff) * f);
        int r = (int) (((from >> 16) & 0xff) * (1 - f) + ((to >> 16) & 0xff) * f);
        int g = (int) (((from >> 8) & 0xff) * (1 - f) + ((to >> 8) & 0xff) * f);
        int b = (int) ((from & 0xff) * (1 - f) + (to & 0xff) * f);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
