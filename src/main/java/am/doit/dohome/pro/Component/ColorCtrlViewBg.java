/*
 * A custom View that fills a screen-sized rectangle with a diagonal two-color linear gradient. The
 * gradient and paint are built once in the constructor from the screen size that
 * Utils.getAndroiodScreenProperty returns, and onDraw only applies them. As a result, the drawn
 * area follows the screen dimensions rather than the view's own bounds.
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

public class ColorCtrlViewBg extends View {

    /**
     * Index 0 is used as the width and index 1 as the height, both for the gradient's end point
     * and for the drawn rectangle.
     */
    private int[] size;
    private Paint paint = null;
    private LinearGradient linearGradient = null;

    public ColorCtrlViewBg(Context context) {
        this(context, null);
    }

    public ColorCtrlViewBg(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorCtrlViewBg(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // 第一步: 利用LinearGradient类去创建LinearGradient对象
        // 第一个参数代表x方向的起点, 第二个参数代表y方向的起点
        // 第三个参数代表x方向的终点, 第四个参数代表y方向的终点
        // 第五个参数代表所绘制的颜色, 第六个参数代表颜色的位置(null表示均匀分布)
        // 第七个参数代表如何绘制这种渐变
        size = Utils.getAndroiodScreenProperty(context);

        // The gradient runs from the top-left corner to (size[0], size[1]); REPEAT tiling restarts
        // the colors beyond that point.
        this.linearGradient = new LinearGradient(0, 0, size[0], size[1], new int[] {
                Color.argb(255, 0, 255, 192), Color.argb(255, 242, 8, 233)
        }, null, Shader.TileMode.REPEAT);

        // 第二步: 创建一个画笔
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 第三步： 把所创建LinearGradient对象的渐变效果赋予到画笔上
        paint.setShader(linearGradient);

        // 第四步:绘制当前矩形
        canvas.drawRect(0, 0, size[0], size[1], paint);
    }
}
