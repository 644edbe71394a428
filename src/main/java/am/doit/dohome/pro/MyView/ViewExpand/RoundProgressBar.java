/*
 * Draws a round button that shows either a ring filling with progress or an idle power sign,
 * depending on isRunning. StartProgress drives a 0-to-100 ValueAnimator whose callbacks set
 * isRunning and progress, redraw and report to MyListener. onDraw only reads that state. Each
 * callback passes the itemEntity current when it fires as the tag.
 */
package am.doit.dohome.pro.MyView.ViewExpand;

import am.doit.dohome.pro.Bean.WakeOnHostBean;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round wake button of a saved host. StartProgress fills the ring once over three seconds and
 * reports start, each percent and stop to the listener, with the host as the tag; when idle it
 * shows a power sign.
 */
public class RoundProgressBar extends View {
    private static final long DURATION = 3000;
    private static final int TRACK_COLOR = 0xFFDDDDDD;
    private static final int PROGRESS_COLOR = 0xFF33BBFF;

    private Paint paint;
    private RectF rect = new RectF();
    private int progress = 0;
    private boolean isRunning = false;
    private WakeOnHostBean itemEntity;
    private MyListener mListener;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setItemEntity(WakeOnHostBean itemEntity) {
        this.itemEntity = itemEntity;
    }

    public void setListener(MyListener listener) {
        mListener = listener;
    }

    public void StartProgress() {
        ValueAnimator animator = ValueAnimator.ofInt(0, 100);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                // An int animator repeats values across frames; skipping the repeats gives at most
                // one onProgress per percent.
                if (value == progress) {
                    return;
                }
                progress = value;
                invalidate();
                if (mListener != null) {
                    mListener.onProgress(itemEntity, progress);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                isRunning = true;
                // Starting from 0 makes the ring begin empty, and a first update of 0 is skipped.
                progress = 0;
                if (mListener != null) {
                    mListener.onProgressStart(itemEntity);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isRunning = false;
                // Resetting to 0 and redrawing switches the button back to the idle sign.
                progress = 0;
                invalidate();
                if (mListener != null) {
                    mListener.onProgressStop(itemEntity);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = paint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        // The largest centred square, shrunk by the stroke width on each side so the stroke is not
        // cut; e.g. a 200x100 view with an 8px stroke gives a rect from (58,8) to (142,92).
        float left = (getWidth() - size) / 2 + stroke, top = (getHeight() - size) / 2 + stroke;
        rect.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);

        paint.setColor(TRACK_COLOR);
        canvas.drawArc(rect, 0, 360, false, paint);
        paint.setColor(PROGRESS_COLOR);
        if (isRunning) {
            // Starts at 12 o'clock; progress 25 sweeps 90 degrees to 3 o'clock.
            canvas.drawArc(rect, -90, 360f * progress / 100, false, paint);
        } else {
            // 电源符号：上方开口的圆弧加一条竖线
            float inset = size / 4;
            rect.inset(inset, inset);
            // Leaves a 60-degree gap from -120 to -60, centred on the top, where the line passes
            // through.
            canvas.drawArc(rect, -60, 300, false, paint);
            canvas.drawLine(rect.centerX(), rect.top - stroke, rect.centerX(), rect.centerY(), paint);
        }
    }

    public interface MyListener {
        void onProgressStart(Object tag);

        void onProgress(Object tag, int progress);

        void onProgressStop(Object tag);
    }
}
