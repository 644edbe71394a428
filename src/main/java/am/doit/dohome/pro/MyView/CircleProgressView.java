/*
 * Draws a fixed blue ring, 4 dp thick, as large as the view's shorter side allows.
 */
package am.doit.dohome.pro.MyView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The ring drawn around the microphone button.
 */
public class CircleProgressView extends View {
    private Paint paint;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF33BBFF);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke straddles the circle, so half its width comes off each side: a 100 px view at
        // density 2 gets radius (100 - 8) / 2 = 46, with the outer edge at 50.
        float radius = (Math.min(getWidth(), getHeight()) - paint.getStrokeWidth()) / 2;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
