/*
 * A round picker: a disc filled with a horizontal amber-to-white gradient, with an icon bitmap
 * marking the picked point. onMeasure sets the disc diameter to the shorter side and recentres the
 * dot. The touch listener moves the dot, keeps the icon inside the disc, redraws, and reports the
 * horizontal position as a fraction of the diameter to the one registered listener. onDraw paints
 * the disc and then the icon centred on the dot. The gradient is built once, on the first draw,
 * from the diameter at that moment.
 */
package am.doit.dohome.pro.Component;

import am.doit.dohome.pro.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class WarmColorPicker extends View {

    private Paint paint;
    private Bitmap iconBitMap;

    private int height, width;
    private int result = 0;
    private float iconRadius;
    private float dotX = 0, dotY = 0;
    private float diameter = 0;
    private OnPickerChangeListener listener;

    private boolean setShaderOver = false;

    public WarmColorPicker(Context context) {
        this(context, null);
    }

    public WarmColorPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WarmColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        iconBitMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pickup);
        // Integer division happens before the float store, so an odd bitmap width of 41 px gives
        // 20, not 20.5.
        iconRadius = iconBitMap.getWidth() / 2;

        // Default side of 100 dp in pixels, used by onMeasure whenever a spec is AT_MOST, as with
        // wrap_content.
        result = dp2px(100);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                float x = event.getX();
                float y = event.getY();

                float r = diameter / 2;
                // Distance from the disc centre (r, r) to the touch, truncated to int; the disc
                // sits in the top-left square of the view. With a diameter of 300 and a touch at
                // (250,150), d is 100.
                int d = (int) Math.sqrt(Math.pow(r - x, 2) + Math.pow(r - y, 2));
                // Once the touch leaves the inner ring, where the icon would overlap the edge, the
                // dot is placed on the inner ring along the line from the centre, then redrawn and
                // reported to the listener.
                if (d > r - iconRadius) { // 是箭头超出了圆圈的边缘了
                    // Example: diameter 300, iconRadius 20, touch at (300,150): r is 150, d is 150
                    // and exceeds 130, so dotX = 150 + 150*130/150 = 280 and dotY = 150.
                    dotX = r + (x - r) * (r - iconRadius) / d;
                    dotY = r + (y - r) * (r - iconRadius) / d;
                    // Here the clamped dotX is reported, so the value stays between
                    // iconRadius/diameter and 1 minus that.
                    if (null != listener) listener.onPickerPosChanged(dotX / diameter);
                    invalidate();
                    return true;
                }

                // Inside the inner ring, down and move put the dot under the finger; up only calls
                // performClick so any click listener runs.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dotX = x;
                        dotY = y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        dotX = x;
                        dotY = y;
                        break;
                    case MotionEvent.ACTION_UP:
                        performClick();
                        break;
                    default:
                        break;
                }
                // This branch reports the raw x for every action, even up and others that leave
                // the dot in place: 0 at the left edge and 1 at the diameter.
                if (null != listener) listener.onPickerPosChanged(x / diameter);
                invalidate();
                return true;
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // 当布局参数设置为wrap_content时，设置一个默认值
        if (widthMode == MeasureSpec.AT_MOST) {
            // AT_MOST takes the dp default; EXACTLY and UNSPECIFIED take the spec size, which for
            // UNSPECIFIED can be 0.
            width = result;
        } else {
            width = widthSize;
        }
        if (heightMode == MeasureSpec.AT_MOST) {
            height = result;
        } else {
            height = heightSize;
        }
        setMeasuredDimension(width, height);
        // The disc uses the shorter side, so a 300 x 200 view holds a 200 px disc in its top-left
        // corner.
        diameter = Math.min(width, height);

        // Every measure pass recentres the dot, so a relayout discards the last picked position.
        dotX = diameter / 2;
        dotY = diameter / 2;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(!setShaderOver) {
            // The span runs from -iconRadius to diameter+iconRadius, past both edges of the disc,
            // so neither colour is reached inside it. Because the shader is built only once, a
            // later size change keeps the old span.
            LinearGradient linearGradient = new LinearGradient(-iconRadius, 0, diameter + iconRadius, 0, new int[] {
                    Color.argb(255, 242, 176, 42), Color.argb(255, 255, 255, 255) }, null, Shader.TileMode.CLAMP);
            paint.setShader(linearGradient);
            setShaderOver = true;
        }

        canvas.drawCircle(diameter/2, diameter/2, diameter/2, paint);
        // Offsetting by iconRadius puts the bitmap's centre on the dot.
        canvas.drawBitmap(iconBitMap, dotX - iconRadius, dotY - iconRadius, paint);
    }

    public int dp2px(int value) {
        // Adds 0.5 before truncating so the result rounds to nearest: 100 dp at density 2.625 is
        // 262.5, which becomes 263.
        return (int) (value * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Only one listener is held; a new call replaces it, and null stops the callbacks.
     */
    public void setOnPickerChangeListener(OnPickerChangeListener listener) {
        this.listener = listener;
    }

    public interface OnPickerChangeListener {
        void onPickerPosChanged(float pos);
    }
}
