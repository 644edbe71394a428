/*
 * Draws a hue-saturation colour disc and turns touches on it into colours. onSizeChanged fixes the
 * centre, radius and gradients. onDraw layers the hue sweep, a white centre fade and a black shade
 * set by brightness, then draws a ring at the position hsv holds. pick turns a touch into an angle
 * and distance, stores them in hsv and mColor, redraws and reports. setColor fills hsv from a
 * colour so the ring moves, and getColor returns the last picked or set colour.
 */
package am.doit.dohome.pro.MyView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour disc: the angle is the hue (clockwise from 3 o'clock), the distance from the white
 * centre the saturation. Touching or dragging on it reports the colour under the finger at full
 * brightness; createColorWheel only darkens how the disc looks.
 */
public class TankColorPicker extends View {
    /**
     * The sweep starts and ends on the same colour, so the disc has no seam where the angle wraps
     * round.
     */
    private static final int[] HUE_COLORS = {
            0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF,
            0xFF0000FF, 0xFFFF00FF, 0xFFFF0000
    };

    private Paint huePaint;
    private Paint whitePaint;
    private Paint shadePaint;
    private Paint pointerPaint;
    private float cx, cy, radius;
    /**
     * Hue, saturation and value of the pointer; onDraw uses only the first two.
     */
    private float[] hsv = {0f, 0f, 1f};
    private int mColor = Color.WHITE;
    private float brightness = 1f;
    private OnSeekColorListener mListener;

    public TankColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadePaint.setColor(Color.BLACK);
        pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerPaint.setStyle(Paint.Style.STROKE);
        pointerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        pointerPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cx = w / 2f;
        cy = h / 2f;
        // Leaves a margin of three stroke widths so the pointer ring has room near the edge.
        radius = Math.min(w, h) / 2f - pointerPaint.getStrokeWidth() * 3;
        huePaint.setShader(new SweepGradient(cx, cy, HUE_COLORS, null));
        // White at the centre fading to transparent at the rim gives saturation 0 in the middle,
        // rising to full at the edge.
        whitePaint.setShader(new RadialGradient(cx, cy, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(cx, cy, radius, huePaint);
        canvas.drawCircle(cx, cy, radius, whitePaint);
        // E.g. brightness 0.5 gives alpha 127, a half-dark layer over the disc; brightness 1
        // leaves it clear.
        shadePaint.setAlpha((int) ((1 - brightness) * 255));
        canvas.drawCircle(cx, cy, radius, shadePaint);

        double rad = Math.toRadians(hsv[0]);
        // Uses the same angle convention as pick: y grows downward, so larger hues lie clockwise.
        float px = cx + (float) (hsv[1] * radius * Math.cos(rad));
        float py = cy + (float) (hsv[1] * radius * Math.sin(rad));
        canvas.drawCircle(px, py, pointerPaint.getStrokeWidth() * 3, pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside the disc is refused, so the rest of that gesture does not come
                // here.
                if (Math.hypot(event.getX() - cx, event.getY() - cy) > radius) {
                    return false;
                }
                // After a press on the disc, the parent may not take the drag over.
                getParent().requestDisallowInterceptTouchEvent(true);
                pick(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                pick(event.getX(), event.getY());
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * A drag outside the disc keeps the hue and stops at the edge, full saturation.
     */
    private void pick(float x, float y) {
        // atan2 gives -180..180 in screen axes, and negatives are shifted; e.g. a point up and to
        // the left of the centre, at -135, becomes hue 225.
        float angle = (float) Math.toDegrees(Math.atan2(y - cy, x - cx));
        if (angle < 0) {
            angle += 360;
        }
        hsv[0] = angle;
        // Distance over radius, capped at 1: radius 200 and distance 100 give 0.5.
        hsv[1] = (float) Math.min(1, Math.hypot(x - cx, y - cy) / radius);
        hsv[2] = 1f;
        mColor = Color.HSVToColor(hsv);
        invalidate();
        if (mListener != null) {
            mListener.onSeekColorListener(mColor);
        }
    }

    /**
     * Darkens the disc to this brightness (0..1); the colours it reports stay undimmed.
     */
    public void createColorWheel(float brightness) {
        this.brightness = brightness;
        invalidate();
    }

    public int getColor() {
        return mColor;
    }

    /**
     * Moves the pointer to the colour without telling the listener.
     */
    public void setColor(int color) {
        // This also sets hsv[2] from the colour, but the pointer ignores it and the next pick
        // resets it to 1.
        Color.colorToHSV(color, hsv);
        mColor = color;
        invalidate();
    }

    public void setOnSeekColorListener(OnSeekColorListener listener) {
        mListener = listener;
    }

    public interface OnSeekColorListener {
        void onSeekColorListener(int color);
    }
}
