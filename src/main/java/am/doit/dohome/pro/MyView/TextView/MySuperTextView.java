/*
 * Draws one string with up to four optional drawables placed to its left, top, right and bottom,
 * all in one color that switches between a normal and a selected value. init reads the text,
 * colors, sizes, paddings and drawables from the MySuperTextView styleable and fills per-side
 * defaults. onMeasure measures the text, then measureWidth and measureHeight work out the content
 * size and store it in mWidth, mHeight, mMaxDrawableWidth_TB and mMaxDrawableHeight_LR. onDraw
 * reads those fields to place the text baseline and each drawable, so it relies on a measure pass
 * having run first.
 */
package am.doit.dohome.pro.MyView.TextView;

import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

//自定义TextView  TextView的drawableTop上下位置会自动顶到文字, 自定义TextView使用drawable的paddingLeft Top ,下面类似
public class MySuperTextView extends View {
    private static final int DEFAULT_NORMAL_COLOR = 0xffcccccc;//灰色
    private static final int DEFAULT_SELECT_COLOR = 0xff00ff00;//绿色
    private static final int COLOR_GOLD = 0xffcd7f32;//金色
    private static final int DEFAULT_PADDING = 0;
    private static final int DEFAULT_TEXT_SIZE = 12;
    private static final int DEFAULT_DRAWABLE_SIZE = 50;

    private int mNormalColor = DEFAULT_NORMAL_COLOR;//默认灰色
    private int mSelectColor = DEFAULT_SELECT_COLOR;//默认绿色
    /**
     * Field initializers run after the View constructor, so getResources() already works here;
     * init then overwrites these values from attributes.
     */
    private int mTextSize = sp2px(DEFAULT_TEXT_SIZE);

    /**
     * Fallback width and height for any side drawable whose own size attribute is zero or missing.
     */
    private int mDrawableSize = dp2px(DEFAULT_DRAWABLE_SIZE);//默认大小
    private int mDrawableLeftWidth = 0, mDrawableLeftHeight = 0;
    private int mDrawableTopWidth = 0, mDrawableTopHeight = 0;
    private int mDrawableRightWidth = 0, mDrawableRightHeight = 0;
    private int mDrawableBottomWidth = 0, mDrawableBottomHeight = 0;

    /**
     * Shared gap that is used for a side whose own padding attribute is zero.
     */
    private int mDrawablePadding = dp2px(DEFAULT_PADDING);
    private int mDrawablePaddingLeft = 0;
    private int mDrawablePaddingTop = 0;
    private int mDrawablePaddingRight = 0;
    private int mDrawablePaddingBottom = 0;

    private Drawable mDrawableLeft=null;
    private Drawable mDrawableTop=null;
    private Drawable mDrawableRight=null;
    private Drawable mDrawableBottom=null;

    private String mText = "";

    private int half_width = dp2px(25);
    private int half_height = half_width;

    private Point textCentral = new Point();

    private Paint mImagePaint;
    private Paint mTextPaint;

    /**
     * Content size in pixels without the view's own padding, written during measuring and read by
     * onDraw.
     */
    private int mWidth, mHeight;//整个view
    /**
     * The wider of the top and bottom drawable widths; the field below holds the taller of the
     * left and right heights.
     */
    private int mMaxDrawableWidth_TB;
    private int mMaxDrawableHeight_LR;

    /**
     * Pixel size of the text's bounding box, set by getTextBounds and 0 when the text is empty.
     */
    private int textWidth;
    private int textHeight;

    private Rect mTextBound;
    private boolean mShowTextBound;

    public MySuperTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public MySuperTextView(Context context) {
        this(context, null);
    }

    public MySuperTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs) {
        // The numeric indices below are positions in the R.styleable.MySuperTextView array, so
        // each read only matches its attribute while that array keeps its order.
        TypedArray array = context.obtainStyledAttributes(attrs,R.styleable.MySuperTextView);
        mText = array.getString(20);
        // Missing or empty text falls back to a fixed placeholder, so mText is never empty after
        // init.
        if(mText == null || mText.equals("")){
            mText = "测试测试\n测试测试";
        }
        mShowTextBound = array.getBoolean(21, false);

        mNormalColor = array.getColor(18, mNormalColor);
        mSelectColor = array.getColor(19, mSelectColor);
        // getDimension returns pixels as a float; the cast drops the fraction.
        mTextSize = (int) array.getDimension(22, sp2px(DEFAULT_TEXT_SIZE));

        mDrawableSize = (int) array.getDimension(14, dp2px(DEFAULT_DRAWABLE_SIZE));

        mDrawableLeftWidth = (int) array.getDimension(5, 0);
        mDrawableLeftHeight = (int) array.getDimension(4, 0);

        mDrawableTopWidth = (int) array.getDimension(17, 0);
        mDrawableTopHeight = (int) array.getDimension(16, 0);

        mDrawableRightWidth = (int) array.getDimension(13, 0);
        mDrawableRightHeight = (int) array.getDimension(12,0);

        mDrawableBottomWidth = (int) array.getDimension(2, 0);
        mDrawableBottomHeight = (int) array.getDimension(1, 0);

        mDrawablePadding = (int) array.getDimension(6, 0);
        mDrawablePaddingLeft = (int) array.getDimension(8, 0);
        mDrawablePaddingTop = (int) array.getDimension(10, 0);
        mDrawablePaddingRight = (int) array.getDimension(9, 0);
        mDrawablePaddingBottom = (int) array.getDimension(7, 0);

        mDrawableLeft = array.getDrawable(3);
        mDrawableTop = array.getDrawable(15);
        mDrawableRight = array.getDrawable(11);
        mDrawableBottom = array.getDrawable(0);
        // The TypedArray must not be read after recycle, so every value is copied out first.
        array.recycle();

        // A drawable with no size given gets mDrawableSize on both axes: at density 2 the default
        // 50dp gives a 100 by 100 pixel box, and a zero side padding takes mDrawablePadding.
        if(mDrawableLeft!=null){
            if(mDrawableLeftWidth ==0)
                mDrawableLeftWidth = mDrawableSize;
            if(mDrawableLeftHeight ==0 )
                mDrawableLeftHeight = mDrawableSize;
            if(mDrawablePaddingLeft ==0){
                mDrawablePaddingLeft = mDrawablePadding;
            }
        }

        if(mDrawableTop!=null) {
            if(mDrawableTopWidth ==0 )
                mDrawableTopWidth = mDrawableSize;
            if(mDrawableTopHeight ==0 )
                mDrawableTopHeight = mDrawableSize;
            if(mDrawablePaddingTop ==0){
                mDrawablePaddingTop = mDrawablePadding;
            }
        }

        if(mDrawableRight!=null) {
            if(mDrawableRightWidth ==0 )
                mDrawableRightWidth = mDrawableSize;
            if(mDrawableRightHeight ==0 )
                mDrawableRightHeight = mDrawableSize;
            if(mDrawablePaddingRight ==0){
                mDrawablePaddingRight = mDrawablePadding;
            }
        }

        if(mDrawableBottom!=null) {
            if(mDrawableBottomWidth ==0 )
                mDrawableBottomWidth = mDrawableSize;
            if(mDrawableBottomHeight ==0 )
                mDrawableBottomHeight = mDrawableSize;
            if(mDrawablePaddingBottom ==0){
                mDrawablePaddingBottom = mDrawablePadding;
            }
        }

        mImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void setSelected(boolean selected) {
        // The flag is stored before calling super, so a redraw that the base call triggers already
        // sees the new color.
        isSelected = selected;
        super.setSelected(selected);
    }

    public boolean setDrawableParms(int w,int h,int spare){
        half_width = dp2px(w/2);
        half_height = dp2px(h/2);
        return true;
    }

    public int dp2px(int dpVal){
        // The result is truncated: 25dp at density 1.5 is 37.5, which becomes 37 pixels.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dpVal,this.getResources().getDisplayMetrics());
    }

    public int sp2px(int spVal){
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,spVal,this.getResources().getDisplayMetrics());
    }

    /**
     * Measures the whole string at mTextSize and stores its bounding box in textWidth and
     * textHeight; the Rect and Paint are created on first use and reused after that.
     */
    public void getTextBounds() {
        if (mTextBound == null) {
            mTextBound = new Rect();
        }

        // Empty text measures as 0 by 0, so only the drawables and padding add to the size.
        if (mText ==null || "".equals(mText)) {
            textHeight = textWidth = 0;
        } else {
            if (null == mTextPaint)
                mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mTextPaint.setStyle(Paint.Style.FILL);
            mTextPaint.setTextSize(mTextSize);
            //Rect包围盒：左上角为坐标零点，所以只有width  , height值
            mTextPaint.getTextBounds(mText, 0, mText.length(), mTextBound);
            textWidth = mTextBound.width();
            // The height is the box from the tallest ascent to the lowest descent, not the font's
            // line height.
            textHeight = mTextBound.height();
        }
    }

    private boolean isSelected = false;//这里使用选中代替颜色变化

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The text must be measured first, because measureWidth and measureHeight read textWidth
        // and textHeight.
        getTextBounds();
        int width = measureWidth(widthMeasureSpec);//测量宽度
        int height = measureHeight(heightMeasureSpec);//测量高度
        setMeasuredDimension(width, height);
    }

    //处理图片和字体除去padding后总宽度
    private int measureWidth(int widthMeasureSpec) {
        int measureMode = MeasureSpec.getMode(widthMeasureSpec);
        int measureSize = MeasureSpec.getSize(widthMeasureSpec);

        // mWidth and mMaxDrawableWidth_TB are updated in every mode, as onDraw uses them.
        mWidth = textWidth;
        if (mDrawableLeft != null) {
            // Side drawables add up horizontally: text 80 plus a left drawable of 40 with padding
            // 8 gives 128.
            mWidth = mWidth +mDrawableLeftWidth +mDrawablePaddingLeft;
        }
        if (mDrawableRight != null) {
            mWidth = mWidth +mDrawableRightWidth +mDrawablePaddingRight;
        }

        // Top and bottom widths count here whether or not their drawable exists; they stay 0
        // unless they are set in XML.
        mMaxDrawableWidth_TB = Math.max(mDrawableTopWidth, mDrawableBottomWidth);//上下drawable比较
        mWidth = Math.max(mWidth, mMaxDrawableWidth_TB);//图片总宽度 和 text宽度比较

        // EXACTLY keeps the given size, AT_MOST caps the desired size at the limit, and
        // UNSPECIFIED takes the desired size as it is.
        if (measureMode != MeasureSpec.EXACTLY) {
            int desired = getPaddingLeft() + getPaddingRight() + mWidth;//期望值
            if (measureMode == MeasureSpec.AT_MOST)//包裹内容
                measureSize = Math.min(desired,measureSize);
            else
                measureSize = desired;
        }

        return measureSize;
    }

    private int measureHeight(int heightMeasureSpec) {
        int measureMode = MeasureSpec.getMode(heightMeasureSpec);
        int measureSize = MeasureSpec.getSize(heightMeasureSpec);
        mHeight = textHeight;

        if (mDrawableTop != null) {
            // Top and bottom drawables stack vertically with the text, while left and right only
            // need to fit within this height.
            mHeight = mHeight + mDrawableTopHeight +mDrawablePaddingTop;
        }
        if (mDrawableBottom != null) {
            mHeight = mHeight + mDrawableBottomHeight +mDrawablePaddingBottom;
        }

        mMaxDrawableHeight_LR = Math.max(mDrawableLeftHeight,mDrawableRightHeight);//左右drawable比较高度
        mHeight = Math.max(mHeight, mMaxDrawableHeight_LR);//图片总高度 和 text高度比较
        if (measureMode != MeasureSpec.EXACTLY) {
            int desired = getPaddingBottom() + getPaddingTop() + mHeight;

            if (measureMode == MeasureSpec.AT_MOST) //包裹内容
                measureSize = Math.min(desired,measureSize);
            else
                measureSize = desired;
        }

        return measureSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //左上角为初始坐标，向右x前进，y向下前进
        int x = getPaddingLeft();
        // y ends up as the text baseline, because drawText places text with its baseline at y.
        int y = getPaddingTop();

        if (mText != null && !"".equals(mText) ) {
            if (mTextPaint == null)
                mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // When the content is wider than the top and bottom drawables, the text follows the
            // left drawable and its padding; when they are equal or wider, it is centered under
            // them.
            if (mMaxDrawableWidth_TB < mWidth) {
                if (mDrawableLeft != null) { // 上下Drawable的最大宽度 比 drawable left + right要小
                    x += mDrawableLeftWidth + mDrawablePaddingLeft;
                }
            } else {
                // With mMaxDrawableWidth_TB 100 and textWidth 60, x moves 50 - 30 = 20 pixels past
                // the left padding.
                x += mMaxDrawableWidth_TB / 2 - textWidth / 2;
            }

            if (mMaxDrawableHeight_LR < mHeight) {// 左右drawable的最大高度 比 drawable top + bottom要小
                y += textHeight;// 原点在左下角
                if (mDrawableTop != null) {
                    y += mDrawableTopHeight + mDrawablePaddingTop;
                }
            } else {
                // When the left or right drawable is at least as tall as the content, the text is
                // centered on it vertically: with a height of 100 and textHeight 20, the baseline
                // is 60 below the top padding.
                y += mMaxDrawableHeight_LR / 2 + textHeight / 2;
            }

            mTextPaint.setStyle(Paint.Style.FILL);
            mTextPaint.setTextSize(mTextSize);

            // The text and every drawable share one color, chosen by the isSelected flag.
            mTextPaint.setColor(isSelected ? mSelectColor : mNormalColor);
            canvas.drawText(mText, x, y, mTextPaint);

            //绘制文本范围
            if (mShowTextBound) {
                mTextPaint.setStyle(Paint.Style.STROKE);
                mTextPaint.setColor(COLOR_GOLD);
                // This debug outline adds 10 pixels on each side of the text box measured up from
                // the baseline.
                canvas.drawRect(new Rect(x - 10, y - textHeight - 10,
                        x + textWidth + 10, y + 10), mTextPaint);
            }
        }

        if (mDrawableLeft != null) {
            int left = getPaddingLeft();
            // The left drawable sits at the left padding and is centered vertically on the text's
            // middle, y - textHeight / 2.
            int top = y - textHeight / 2 - mDrawableLeftHeight /2;
            Drawable temp = ColorUtil.DrawableTint(mDrawableLeft,(isSelected ? mSelectColor : mNormalColor));
            temp.setBounds(left, top, left + mDrawableLeftWidth, top + mDrawableLeftHeight);
            temp.draw(canvas);
        }

        if (mDrawableTop != null) {
            // The top drawable is centered horizontally on the text's middle and is pinned to the
            // top padding.
            int left = x + textWidth / 2 - mDrawableTopWidth / 2;
            int top = getPaddingTop();
            Drawable temp = ColorUtil.DrawableTint(mDrawableTop,(isSelected ? mSelectColor : mNormalColor));
            temp.setBounds(left, top, left + mDrawableTopWidth, top + mDrawableTopHeight);
            temp.draw(canvas);
        }
        if (mDrawableRight != null) {
            // The right drawable starts right after the text's right edge plus its padding, so it
            // depends on x already including the left drawable.
            int left = x + textWidth +mDrawablePaddingRight;
            int top = y - textHeight / 2 - mDrawableRightHeight /2;
            Drawable temp = ColorUtil.DrawableTint(mDrawableRight,(isSelected ? mSelectColor : mNormalColor));
            temp.setBounds(left, top, left + mDrawableRightWidth, top + mDrawableRightHeight);
            temp.draw(canvas);

        }
        if (mDrawableBottom != null) {
            int left = x + textWidth / 2 - mDrawableBottomWidth / 2;
            // The bottom drawable starts its padding below the baseline, so descenders of the text
            // can reach into that gap.
            int top = y +mDrawablePaddingBottom;
            Drawable temp = ColorUtil.DrawableTint(mDrawableBottom,(isSelected ? mSelectColor : mNormalColor));
            temp.setBounds(left, top, left + mDrawableBottomWidth, top + mDrawableBottomHeight);
            temp.draw(canvas);
        }
    }
}
