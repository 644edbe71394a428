/*
 * A TextView that sets aside fixed-size room for its compound drawables around the text, then
 * recolours the text and all four drawables on every draw, green-toned when selected and another
 * colour when not. onMeasure stores the text's glyph bounds and current compound drawables, and
 * the two measure helpers add one icon plus a gap for each side that has a drawable. onDraw calls
 * toTint, which tints each drawable, sets its bounds around the text area, may shift the canvas,
 * and reinstalls the drawables before TextView draws. setDrawableParams changes icon size and gap
 * in dp; it does not request a layout, so new sizes apply only from the next measure.
 */
package am.doit.dohome.pro.MyView.TextView;

import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class MyTextViewTint extends TextView {

    //drawable默认边长
    private static final int DEFAULT_SIZE = 50;
    //drawable和文字之间的间距 默认0dp
    private static final int DEFAULT_PADDING = 0;

    /**
     * Gap in pixels between each icon and the text, also reused as the compound drawable padding.
     */
    private int padding = dp2px(DEFAULT_PADDING);

    //drawable图标宽度的一半
    private int half_width = dp2px(DEFAULT_SIZE / 2);
    //drawable图标高度的一半
    private int half_height = dp2px(DEFAULT_SIZE / 2);

    /**
     * Compound drawables in the order left, top, right, bottom, refreshed on each measure.
     */
    private Drawable[] mDrawables;

    /**
     * Mirrors the selection flag so onDraw can pick the tint colour.
     */
    private boolean isSelected = false;

    private Drawable drawableLeft;

    private Drawable drawableRight;

    private Drawable drawableTop;

    private Drawable drawableBottom;

    private Point textCentral =new Point();
    /**
     * How far half an icon exceeds half the text, vertically and horizontally; reset at the start
     * of each toTint.
     */
    private int off_height;
    private int off_width;

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        isSelected = selected;
    }

    /**
     * Takes dp values; odd sizes lose half a dp to integer division, e.g. width 31 becomes a half
     * width of 15dp, and it returns true in every case.
     */
    public boolean setDrawableParams(int width_dp,int height_dp,int padding_dp){
        padding = dp2px(padding_dp);
        half_width = dp2px(width_dp / 2);
        half_height = dp2px(height_dp / 2);
        return  true;
    }

    //屏幕显示适配中的dp转化为px
    protected int dp2px(int dp) {
        // The cast truncates, e.g. 25dp at density 1.5 gives 37.5, stored as 37.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    //屏幕显示适配中的sp转化为px
    protected int sp2px(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    public MyTextViewTint(Context context) {
        this(context, null);
    }

    public MyTextViewTint(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyTextViewTint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setClickable(true);

        //icon和text之间的对齐方式
        setGravity(4);
    }
    private int textWidth;
    private int textHeight;

    /**
     * Measures the tight glyph bounds of the current text with the view's paint rather than the
     * line height; empty text gives 0 by 0.
     */
    private void getTextBounds(){
        Rect rect =new Rect();
        String sss = getText().toString();
        TextPaint textPaint = getPaint();
        textPaint.getTextBounds(sss,0,sss.length(),rect);
        textWidth = rect.width();
        textHeight = rect.height();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        getTextBounds();

        // Cached for the measure helpers and toTint; super.onMeasure is not called, so the size
        // comes only from the two helpers below.
        mDrawables = getCompoundDrawables();
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * EXACTLY takes the spec size; otherwise it adds vertical padding, text height, and one icon
     * plus gap for each of top and bottom. E.g. text 20, half_height 25, gap 0, top icon only
     * gives 70, max(70, 50) = 70, then AT_MOST caps it.
     */
    private int measureHeight(int measureSpec) {
        int mySize = 0;
        int mode = MeasureSpec.getMode(measureSpec);
        int val = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.EXACTLY) {
            mySize = val;
        } else {
            int wanted = getPaddingBottom() + getPaddingTop() + textHeight;
            if (mDrawables[1] != null) wanted += half_height*2 + padding;
            int desired = (mDrawables[3] == null ? wanted + 0 :
                    wanted + (half_height*2 + padding));
            mySize = Math.max(desired,half_height*2);

            if (mode == MeasureSpec.AT_MOST) {
                mySize = Math.min(mySize, val);
            }
        }
        return mySize;
    }

    /**
     * Same rule across the width with left and right icons, e.g. text 40, half_width 25, gap 10
     * and both icons: 40 + 60 + 60 = 160.
     */
    private int measureWidth(int measureSpec) {
        int mySize = 0;
        int mode = MeasureSpec.getMode(measureSpec);
        int val = MeasureSpec.getSize(measureSpec);

        if (mode == MeasureSpec.EXACTLY) {
            mySize = val;
        } else {
            int wanted = getPaddingLeft() + getPaddingRight() + textWidth;
            wanted = (mDrawables[0] == null ? wanted + 0 : wanted + (half_width*2 + padding));

            wanted = (mDrawables[2] == null ? wanted + 0 :
                    wanted +  (half_width*2 + padding));
            mySize = Math.max(wanted,half_width*2);

            if (mode == MeasureSpec.AT_MOST) {
                mySize = Math.min(mySize, val);
            }
        }
        return mySize;
    }

    //给四个方向的drawable着色并摆放在文字周围
    private void toTint(Canvas canvas,int color){
        int left = getPaddingLeft();
        int top = getPaddingTop();
        off_height = 0;
        off_width = 0;
        // Covers a draw that happens before any measure.
        if(mDrawables == null) mDrawables = getCompoundDrawables();
        // Room taken by a left or top icon; left and top then mark the top-left corner of the text
        // area.
        int l_width = mDrawables[0] == null ? 0 : half_width*2 + padding;
        int t_height = mDrawables[1] == null ? 0 : half_height*2 + padding;
        left = left+l_width;
        top = top+t_height;
        if(mDrawables[0]!=null) {
            drawableLeft = ColorUtil.DrawableTint(mDrawables[0], color);
            int l = getPaddingLeft();
            int r = l+half_width*2;
            // Centres the icon on the text's middle, e.g. top 0, textHeight 20, half_height 25
            // gives t = -15 and b = 35.
            int t = top+textHeight/2 - half_height;
            int b = t + half_height*2;
            // Positive when the icon is taller than the text; in the example above 25 - 10 = 15,
            // so the canvas moves up by 15.
            off_height = half_height - textHeight/2;
            if (off_height > 0) canvas.translate(0, -off_height);
            drawableLeft.setBounds(l, t, r, b);
        }else
            drawableLeft = null;

        if(mDrawables[1]!=null) {
            drawableTop = ColorUtil.DrawableTint(mDrawables[1], color);
            int t = getPaddingTop();
            int b = t + half_height * 2;
            int r = left+textWidth/2 + half_width;
            int l = left+textWidth/2 - half_width;
            // Same idea horizontally: a top icon wider than the text shifts the canvas left by the
            // difference.
            off_width = half_width - textWidth/2;
            if (off_width > 0) canvas.translate(-off_width, 0);
            drawableTop.setBounds(l, t, r, b);
        }else
            drawableTop = null;

        if(mDrawables[2]!=null) {
            drawableRight = ColorUtil.DrawableTint(mDrawables[2], color);
            int l = left+textWidth + padding;
            int r = l + half_width * 2;
            int t = top+textHeight/2 - half_height;
            int b = t + half_height * 2;
            // Only shifts when off_height is still zero, so a left and a right icon together move
            // the canvas vertically at most once.
            if (off_height == 0) {
                off_height = half_height - textHeight / 2;
                if (off_height > 0) canvas.translate(0, -off_height);
            }
            drawableRight.setBounds(l, t, r, b);
        }else
            drawableRight = null;

        if(mDrawables[3]!=null) {
            drawableBottom = ColorUtil.DrawableTint(mDrawables[3], color);
            int t = top+textHeight + padding;
            int b = t + half_height * 2;
            int r = left+textWidth/2 + half_width;
            int l = left+textWidth/2 - half_width;
            // Likewise a top and a bottom icon together shift the canvas horizontally at most
            // once.
            if (off_width == 0) {
                off_width = half_width - textWidth/2;
                if (off_width > 0) canvas.translate(-off_width, 0);
            }
            drawableBottom.setBounds(l, t, r, b);
        }else
            drawableBottom = null;

        // Installs the tinted drawables with the bounds computed above, and gives the text the
        // same colour.
        setCompoundDrawablePadding(padding);
        setCompoundDrawables(drawableLeft,drawableTop,drawableRight,drawableBottom);
        setTextColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The colour is chosen on every draw from the mirrored selection flag.
        toTint(canvas,getResources().
                getColor(isSelected? R.color.myGreen : R.color.myNaviColor));
        // Drawn after toTint, so any canvas shift applies to the text and the drawables alike.
        super.onDraw(canvas);
    }
}
