/*
 * Draws a hue ring, a centre disc and two corner buttons, and turns touches into colours.
 * onSizeChanged derives all geometry from the smaller side, and both onDraw and onTouchEvent read
 * it, so nothing lines up before the first layout. A drag that starts on the ring runs through
 * moveTo, which sets mAngle and mColor together and reports each step to the changed listener.
 * Lifting the finger reports the final colour to the selected listener. Button taps only highlight
 * a button and notify their own listener; they leave the colour alone.
 */
package am.doit.dohome.pro.Component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hue ring with the chosen colour in the middle, and two round buttons in the lower corners:
 * warm (left, index 1) and cold (right, index 2). The ring's angle is the hue, counted clockwise
 * from 3 o'clock; for example a touch straight right of the centre gives red, straight left cyan.
 */
public class ColorPicker extends View {

    /**
     * SweepGradient spaces these seven stops evenly, 60 degrees apart, which matches HSV hue (60
     * is yellow, 120 green, and so on). Red at both ends closes the ring without a seam.
     */
    private static final int[] HUE_COLORS = {
            0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF,
            0xFF0000FF, 0xFFFF00FF, 0xFFFF0000
    };
    private static final int WARM_COLOR = 0xFFFFB040;
    private static final int COLD_COLOR = 0xFFDDEEFF;
    private static final int BTN_SELECTED_COLOR = 0xFF33BBFF;

    private Paint ringPaint;
    private Paint fillPaint;
    private Paint strokePaint;
    private RectF oldCenterRect = new RectF();

    private float cx, cy;
    private float ringRadius;      // 色环中心线半径
    private float ringWidth;
    private float centerRadius;
    private float btnRadius;
    private float warmX, coldX, btnY;

    private int mColor = 0xFFFF0000;
    /**
     * Changed only by setColor, so the centre's left half keeps the colour last set from outside
     * while the rest follows the drag.
     */
    private int mOldColor = 0xFFFF0000;
    /**
     * Degrees in 0..360, clockwise from 3 o'clock on screen, used both as the pointer's position
     * and as the hue.
     */
    private float mAngle = 0;
    private boolean showOldCenterColor = true;
    private int warmBtnIndex = 0;  // 0 none, 1 warm, 2 cold
    /**
     * True only from a down touch on the ring until up or cancel; move events outside such a drag
     * are ignored.
     */
    private boolean isMovingPointer = false;

    private OnColorChangedListener onColorChangedListener;
    private OnColorSelectedListener onColorSelectedListener;
    private OnWarmColorBtnTouchedListener onWarmColorBtnTouchedListener;

    public ColorPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example for a 400x300 view: size 300, ringWidth 30, ringRadius 120 (the stroke spans
        // 105..135), centerRadius 60, btnRadius 24.
        float size = Math.min(w, h);
        cx = w / 2f;
        cy = h / 2f;
        ringWidth = size * 0.1f;
        // Subtracting a full ring width leaves room for the pointer, whose radius of 0.7 *
        // ringWidth reaches 141 of the 150 available in the example.
        ringRadius = size / 2 - ringWidth;
        centerRadius = ringRadius * 0.5f;
        // The buttons sit in the square's lower corners, outside the ring.
        btnRadius = size * 0.08f;
        // In the 400x300 example: warmX 74, coldX 326, btnY 276, so each button touches the
        // square's side and bottom edges.
        warmX = cx - size / 2 + btnRadius;
        coldX = cx + size / 2 - btnRadius;
        btnY = cy + size / 2 - btnRadius;
        ringPaint.setStrokeWidth(ringWidth);
        // The gradient's centre depends on the size, so the shader is rebuilt here on each size
        // change.
        ringPaint.setShader(new SweepGradient(cx, cy, HUE_COLORS, null));
        strokePaint.setStrokeWidth(size * 0.01f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(cx, cy, ringRadius, ringPaint);

        // 中心：当前颜色；需要时左半边显示旧颜色
        fillPaint.setColor(mColor);
        canvas.drawCircle(cx, cy, centerRadius, fillPaint);
        if (showOldCenterColor) {
            oldCenterRect.set(cx - centerRadius, cy - centerRadius, cx + centerRadius, cy + centerRadius);
            fillPaint.setColor(mOldColor);
            // Start angle 90 is 6 o'clock; sweeping 180 degrees clockwise through 9 o'clock covers
            // the left half of the disc.
            canvas.drawArc(oldCenterRect, 90, 180, true, fillPaint);
        }

        // 指针
        double rad = Math.toRadians(mAngle);
        float px = cx + (float) (ringRadius * Math.cos(rad));
        float py = cy + (float) (ringRadius * Math.sin(rad));
        // Filled with the pure hue of mAngle rather than mColor, so after setColor with a pale
        // colour the pointer still shows full saturation.
        fillPaint.setColor(Color.HSVToColor(new float[]{mAngle, 1f, 1f}));
        canvas.drawCircle(px, py, ringWidth * 0.7f, fillPaint);
        strokePaint.setColor(Color.WHITE);
        canvas.drawCircle(px, py, ringWidth * 0.7f, strokePaint);

        drawButton(canvas, warmX, WARM_COLOR, warmBtnIndex == 1);
        drawButton(canvas, coldX, COLD_COLOR, warmBtnIndex == 2);
    }

    private void drawButton(Canvas canvas, float x, int color, boolean selected) {
        fillPaint.setColor(color);
        canvas.drawCircle(x, btnY, btnRadius, fillPaint);
        strokePaint.setColor(selected ? BTN_SELECTED_COLOR : Color.LTGRAY);
        canvas.drawCircle(x, btnY, btnRadius - strokePaint.getStrokeWidth(), strokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Buttons are tested before the ring. In the example a button centre is about 178
                // px from the middle, beyond the ring's touch band, so the two areas do not
                // overlap.
                if (isIn(x, y, warmX, btnY, btnRadius)) {
                    warmBtnTouched(1);
                    return true;
                }
                if (isIn(x, y, coldX, btnY, btnRadius)) {
                    warmBtnTouched(2);
                    return true;
                }
                // Only the ring starts a drag; the middle and the corners do nothing.
                float d = (float) Math.hypot(x - cx, y - cy);
                // The accepted band is twice the drawn stroke: 90..150 px in the example, against
                // 105..135 drawn. Returning false here means the view gets no further events of
                // this gesture.
                if (d < ringRadius - ringWidth || d > ringRadius + ringWidth) {
                    return false;
                }
                isMovingPointer = true;
                // Keeps a scrolling parent from taking over the gesture while the pointer is
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                moveTo(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (isMovingPointer) {
                    moveTo(x, y);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (isMovingPointer) {
                    isMovingPointer = false;
                    if (onColorSelectedListener != null) {
                        // Reported only when a ring drag ends; button taps and cancelled drags
                        // never reach this listener.
                        onColorSelectedListener.onColorSelected(mColor);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                isMovingPointer = false;
                return true;
        }
        return false;
    }

    private boolean isIn(float x, float y, float centerX, float centerY, float radius) {
        return Math.hypot(x - centerX, y - centerY) <= radius;
    }

    private void warmBtnTouched(int index) {
        warmColorBtnReset(index);
        if (onWarmColorBtnTouchedListener != null) {
            onWarmColorBtnTouchedListener.onWarmColorBtnTouched(index);
        }
    }

    private void moveTo(float x, float y) {
        // Screen y grows downward, so a touch straight below the centre gives 90, and one straight
        // above gives -90, which the next step turns into 270.
        float angle = (float) Math.toDegrees(Math.atan2(y - cy, x - cx));
        if (angle < 0) {
            angle += 360;
        }
        mAngle = angle;
        mColor = Color.HSVToColor(new float[]{angle, 1f, 1f});
        invalidate();
        if (onColorChangedListener != null) {
            onColorChangedListener.onColorChanged(mColor);
        }
    }

    /**
     * Highlights the warm (1) or cold (2) button, or neither (0).
     */
    public void warmColorBtnReset(int index) {
        // Only the highlight changes; unlike a tap, calling this does not notify the button
        // listener.
        warmBtnIndex = index;
        invalidate();
    }

    public int getColor() {
        return mColor;
    }

    /**
     * Moves the pointer to the colour's hue and shows the colour itself; this also reports it to
     * the OnColorChangedListener.
     */
    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        mAngle = hsv[0];
        mColor = color;
        // The current and old colour both take the new value, so the centre shows a single colour
        // until the next drag.
        mOldColor = color;
        invalidate();
        if (onColorChangedListener != null) {
            onColorChangedListener.onColorChanged(color);
        }
    }

    public void setShowOldCenterColor(boolean show) {
        showOldCenterColor = show;
        invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        onColorChangedListener = listener;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        onColorSelectedListener = listener;
    }

    public void setOnWarmColorBtnTouchedListener(OnWarmColorBtnTouchedListener listener) {
        onWarmColorBtnTouchedListener = listener;
    }

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public interface OnWarmColorBtnTouchedListener {
        void onWarmColorBtnTouched(int index);
    }
}
