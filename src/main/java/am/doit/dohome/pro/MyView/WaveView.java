package am.doit.dohome.pro.MyView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Scrolling line of the latest microphone samples, newest on the right. addData may be called
 * from the recording thread.
 */
public class WaveView extends View {
    private static final int MAX_POINTS = 256;

    private final short[] samples = new short[MAX_POINTS];
    private int next = 0;   // 下一个写入位置（环形缓冲）
    private Paint paint;
    private Path path = new Path();

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF33BBFF);
    }

    public void addData(short data) {
        // Locks on samples so a write from the recording thread never interleaves with onDraw
        // reading the ring.
        synchronized (samples) {
            samples[next] = data;
            next = (next + 1) % MAX_POINTS;
        }
        // postInvalidate rather than invalidate, because addData may run off the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float mid = getHeight() / 2f;
        // 256 points leave 255 gaps, so the last point lands on the right edge; e.g. a 510px width
        // gives a step of 2.
        float step = getWidth() / (float) (MAX_POINTS - 1);
        path.reset();
        synchronized (samples) {
            // Starting at next reads the oldest sample first, so the newest one is drawn
            // rightmost.
            for (int i = 0; i < MAX_POINTS; i++) {
                // A full-scale sample (32767) reaches the top edge.
                float y = mid - samples[(next + i) % MAX_POINTS] * mid / Short.MAX_VALUE;
                if (i == 0) {
                    path.moveTo(0, y);
                } else {
                    path.lineTo(i * step, y);
                }
            }
        }
        canvas.drawPath(path, paint);
    }
}
