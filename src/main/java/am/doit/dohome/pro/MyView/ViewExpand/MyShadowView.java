/*
 * Draws a filled circle with a blurred drop shadow, centered in the view. Fill color, radius,
 * shadow color, shadow blur and shadow offsets start from dp defaults and are overridden from
 * styled attributes in init, which also puts the view on a software layer. measureWidth and
 * measureHeight size the view to fit the circle plus its blur, and setColor lets code change fill
 * and shadow together and request a redraw.
 */
package am.doit.dohome.pro.MyView.ViewExpand;

import am.doit.dohome.pro.Global.GlobalApplication;
import am.doit.dohome.pro.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

public class MyShadowView extends View {

    /**
     * Initializers run in order, so mShadowColor starts as DEFAULT_COLOR.
     */
    private int mColor = DEFAULT_COLOR;
    private int mShadowColor = mColor;
    private int mRadius = dp2px(DEFAULT_RADIUS);
    private int mShadowRadius = dp2px(DEFAULT_SHADOW_RADIUS);
    private int mShadowOff_X = 0;
    private int mShadowOff_Y = 0;

    private static final int DEFAULT_COLOR = Color.BLUE;
    private static final int DEFAULT_RADIUS = 50;
    private static final int DEFAULT_SHADOW_RADIUS = 15;

    public MyShadowView(Context context) {
        super(context);
        init(context, null);
    }

    public MyShadowView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Converts with the display metrics of the application context from GlobalApplication rather
     * than this view's resources, which lets it run in the field initializers above.
     */
    public int dp2px(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, GlobalApplication.getContext().getResources().getDisplayMetrics());
    }

    public float sp2px(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, GlobalApplication.getContext().getResources().getDisplayMetrics());
    }

    private void init(Context context, @Nullable  AttributeSet attrs) {
        // The software layer makes the shadow layer set on the circle paint render.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if (attrs != null) {
            TypedArray types = context.obtainStyledAttributes(attrs, R.styleable.MyShadowView);

            mColor = types.getColor(0, DEFAULT_COLOR);
            mRadius = (int) types.getDimension(1, dp2px(DEFAULT_RADIUS));
            mShadowColor = types.getColor(2, DEFAULT_COLOR);

            // The shadow color read falls back to DEFAULT_COLOR, so an absent shadow color and an
            // explicit blue one both end up as the fill color.
            if (mShadowColor == DEFAULT_COLOR) {
                mShadowColor = mColor;
            }

            mShadowRadius = (int) types.getDimension(5, dp2px(DEFAULT_SHADOW_RADIUS));
            mShadowOff_X = (int) types.getDimension(3, 0);
            mShadowOff_Y = (int) types.getDimension(4, 0);

            types.recycle();
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measureWidth also receives the height spec and runs the same logic as measureHeight, so
        // the measured width always equals the measured height.
        setMeasuredDimension(measureWidth(heightMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureHeight(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode != MeasureSpec.EXACTLY) {
            // The wanted size fits the circle plus its blur on both sides: with density 1, (50 +
            // 15) * 2 = 130px before padding; AT_MOST caps it at the spec size, UNSPECIFIED uses
            // it as is.
            int exceptHeight = (mRadius + mShadowRadius) * 2;
            exceptHeight += (getPaddingBottom() + getPaddingTop());

            if (mode == MeasureSpec.AT_MOST) {
                size = Math.min(exceptHeight, size);
            } else {
                size = exceptHeight;
            }
        }
        return size;
    }

    private int measureWidth(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        if (mode != MeasureSpec.EXACTLY) {
            int exceptHeight = (mRadius + mShadowRadius) * 2;
            exceptHeight += (getPaddingBottom() + getPaddingTop());

            if (mode == MeasureSpec.AT_MOST) {
                size = Math.min(exceptHeight, size);
            } else {
                size = exceptHeight;
            }
        }
        return size;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A new paint on each draw carries the current fill and shadow settings; the blur and
        // offsets are in pixels.
        Paint bgPaint = new Paint();
        bgPaint.setColor(mColor);
        bgPaint.setShadowLayer(mShadowRadius, mShadowOff_X, mShadowOff_Y, mShadowColor);

        // The center uses integer division of the view size; the radius is not reduced to fit, so
        // a view smaller than twice mRadius clips the circle.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, mRadius, bgPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every branch is empty, so all events go to the default View handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setColor(@ColorInt int color) {
        this.mColor = color;
        // The shadow follows the new fill color, replacing any shadow color from attributes;
        // postInvalidate may be called off the UI thread.
        mShadowColor = mColor;
        this.postInvalidate();
    }
}
