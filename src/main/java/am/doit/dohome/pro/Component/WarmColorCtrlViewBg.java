/*
 * Fills a rectangle with a diagonal linear gradient from a warm amber to a blue, redrawn on every
 * onDraw. The width and height come from Utils.getAndroiodScreenProperty, read once in the
 * constructor. The gradient and the rectangle both use that pair, so the view's own measured
 * bounds play no part in what is drawn.
 */
package am.doit.dohome.pro.Component;

import am.doit.dohome.pro.Utilities.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class WarmColorCtrlViewBg extends View {

    private int[]           size;
    private LinearGradient  linearGradient = null;
    private Paint           paint = null;

    public WarmColorCtrlViewBg(Context context) {
        this(context, null);
    }

    public WarmColorCtrlViewBg(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WarmColorCtrlViewBg(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        size = Utils.getAndroiodScreenProperty(context);
        // The gradient runs from (0,0) to (size[0], size[1]), the same corner the drawn rectangle
        // ends at, so REPEAT tiling never shows inside it.
        linearGradient = new LinearGradient(0, 0, size[0], size[1], new int[] { Color.argb(255, 250, 204, 126),
                Color.argb(255, 35, 173, 229) }, null, Shader.TileMode.REPEAT);
        paint = new Paint();

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setShader(linearGradient);
        canvas.drawRect(0, 0, size[0], size[1], paint);
    }
}
