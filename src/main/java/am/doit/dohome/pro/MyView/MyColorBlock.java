/*
 * Fills a rounded rectangle with the colour from setColor, white by default. While the View's
 * selected state is set, it also strokes a frame around the fill. The corner radius is a fifth of
 * the shorter side.
 */
package am.doit.dohome.pro.MyView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round-cornered colour swatch; the selected one gets a blue frame.
 */
public class MyColorBlock extends View {
    private static final int FRAME_COLOR = 0xFF33BBFF;

    private int mColor = 0xFFFFFFFF;
    private Paint fillPaint;
    private Paint framePaint;
    private RectF rect = new RectF();

    public MyColorBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        framePaint.setColor(FRAME_COLOR);
    }

    public void setColor(int color) {
        mColor = color;
        // invalidate makes the new colour appear without waiting for another redraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float frame = framePaint.getStrokeWidth();
        float radius = Math.min(getWidth(), getHeight()) / 5f;
        // The colour sits inside the frame's width, so selecting does not cover it.
        rect.set(frame * 1.5f, frame * 1.5f, getWidth() - frame * 1.5f, getHeight() - frame * 1.5f);
        fillPaint.setColor(mColor);
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
        if (isSelected()) {
            // The frame path is inset by half the stroke so the whole stroke stays inside the
            // view: at density 2 the stroke is 6 px, the path is inset 3 px and the stroke covers
            // 0..6, while the fill starts at 9.
            rect.set(frame / 2, frame / 2, getWidth() - frame / 2, getHeight() - frame / 2);
            canvas.drawRoundRect(rect, radius, radius, framePaint);
        }
    }
}
