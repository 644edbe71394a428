package am.doit.dohome.pro.Component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round-cornered swatch of the current colour with the label "RGB"; a tap opens the numeric
 * colour setting (the caller's click listener). It is drawn lighter while pressed.
 */
public class ColorValueBtn extends View {

    private Paint bgPaint;
    private Paint textPaint;
    private RectF rect = new RectF();
    /**
     * White until a colour is set.
     */
    private int[] rgb = {255, 255, 255};

    public ColorValueBtn(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorValueBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setColor(int r, int g, int b) {
        // A new array each time, so an array returned earlier by getColor keeps the old values.
        rgb = new int[]{r, g, b};
        invalidate();
    }

    /**
     * The colour scaled by a brightness percent; for example 0xFF8000FF at 50 gives 64,0,127.
     */
    public void setColor(int color, int brightness) {
        // Integer arithmetic truncates each channel: 255 at 50 gives 127.
        setColor(Color.red(color) * brightness / 100, Color.green(color) * brightness / 100, Color.blue(color) * brightness / 100);
    }

    /**
     * The shown colour as {r, g, b}, each 0..255.
     */
    public int[] getColor() {
        // Returns the held array itself; writing into it changes the shown colour at the next
        // draw.
        return rgb;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws on press-state changes so the pressed alpha in onDraw takes effect.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 4f;
        rect.set(0, 0, getWidth(), getHeight());
        bgPaint.setColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
        bgPaint.setAlpha(isPressed() ? 160 : 255);
        canvas.drawRoundRect(rect, radius, radius, bgPaint);

        // Dark text on light colours, white text on dark ones.
        int luminance = (rgb[0] * 299 + rgb[1] * 587 + rgb[2] * 114) / 1000;
        textPaint.setColor(luminance > 150 ? Color.BLACK : Color.WHITE);
        // Ascent is negative, so this centres the glyphs vertically around the middle of the view.
        float baseline = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText("RGB", getWidth() / 2f, baseline, textPaint);
    }
}
