/*
 * Builds a top bar with a centered title and left and right buttons, each a MyTextView configured
 * from the MyTopBar XML attributes. The constructor must run getAttr before setTopBar: getAttr
 * copies every attribute into the fields, and setTopBar reads those fields to create, style and
 * position the three children. Clicks on the left and right buttons are forwarded to the
 * topBarClickListener given through setClickListener. setVisibility lets callers show or hide the
 * three children afterwards.
 */
package am.doit.dohome.pro.MyView.Widget;

import am.doit.dohome.pro.MyView.TextView.MyTextView;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * 自定义topbar
 */

public class MyTopBar extends RelativeLayout {
    // 标题
    private String midText;
    /**
     * Title text size in pixels as returned by getDimension; the default is 10 dp scaled by screen
     * density.
     */
    private float midTextSize;
    private int midTextColor;
    /**
     * Read as a plain int with default 0 and handed to MyTextView.SetState together with the
     * clickable flag.
     */
    private int midVisiable;
    private boolean midClickable;
    private Drawable midDrawable;
    /**
     * Pixel size of the title drawable; width and height share the same 40 dp default.
     */
    private int midDrawableWidth;
    private int midDrawableHeight;

    // 左按钮
    private String leftText;
    private float leftTextSize;
    private int leftTextColor;
    /**
     * Default 0 equals View.VISIBLE; this value is also passed straight to the left button's
     * setVisibility.
     */
    private int leftVisiable;
    private boolean leftClickable;
    private Drawable leftDrawable;
    private int leftDrawableWidth;
    private int leftDrawableHeight;

    // 右按钮
    private String rightText;
    private float rightTextSize;
    private int rightTextColor;
    private int rightVisiable;
    private boolean rightClickable;
    private Drawable rightDrawable;
    private int rightDrawableWidth;
    private int rightDrawableHeight;

    private MyTextView mLeftButton;    // 左button
    private MyTextView mRightButton;    // 右button
    private MyTextView mTitle;    // 标题
    private Context mContext;   //上下文

    private topBarClickListener mListener;  // 监听器

    /**
     * Only the XML constructor exists. mContext is set first because getAttr obtains the styled
     * attributes through it.
     */
    public MyTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // 获取自定义属性
        getAttr(attrs);

        // 设置组件样式
        setTopBar();
    }

    // 获取自定义属性
    private void getAttr(AttributeSet attrs) {
        Resources res = getResources();
        // density converts dp to pixels; at 2.0 the defaults below become 20 px title text, 80 px
        // drawables and 16 px button text.
        float scale = res.getDisplayMetrics().density;  // 屏幕密度
        LogUtil.e("MyText", "=========== Scale = " + scale);

        float Default_TextSize = 10 * scale;    // 默认字号
        LogUtil.e("MyText", "=========== Default_TextSize = " + Default_TextSize);
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating; at
        // density 1.5 the value is 40 * 1.5 + 0.5 = 60.5, which gives 60.
        int Default_Drawable_Width = (int) (40 * scale + 0.5f);
        LogUtil.e("MyText", "=========== Default_Drawable_Width = " + Default_Drawable_Width);
        float Default_R_Text_Size = 8 * scale;    // 左右按钮默认字号

        // Values are read by index into R.styleable.MyTopBar. A missing attribute yields the
        // default given as the second argument, and a missing string or drawable yields null.
        TypedArray array = mContext.obtainStyledAttributes(attrs, R.styleable.MyTopBar);

        midText = array.getString(16); // text
        midTextSize = array.getDimension(22, Default_TextSize); // textSize
        midTextColor = array.getColor(21, Color.BLACK); // textColor
        midVisiable = array.getInt(23, 0);
        // The title is not clickable by default, while both side buttons default to clickable.
        midClickable = array.getBoolean(17, false); // true/false
        midDrawable = array.getDrawable(18);
        // getDimensionPixelSize returns a whole pixel count, and its default is already in pixels.
        midDrawableWidth = array.getDimensionPixelSize(20, Default_Drawable_Width);
        midDrawableHeight = array.getDimensionPixelSize(19, Default_Drawable_Width);

        leftText = array.getString(4); // text
        leftTextSize = array.getDimension(6, Default_R_Text_Size); // textSize
        leftTextColor = array.getColor(5, Color.BLACK); // textColor
        leftVisiable = array.getInt(7, 0);
        leftClickable = array.getBoolean(0, true); // true/false
        leftDrawable = array.getDrawable(1);
        leftDrawableWidth = array.getDimensionPixelSize(3, Default_Drawable_Width);
        leftDrawableHeight = array.getDimensionPixelSize(2, Default_Drawable_Width);

        rightText = array.getString(12); // text
        rightTextSize = array.getDimension(14, Default_R_Text_Size); // textSize
        rightTextColor = array.getColor(13, Color.BLACK); // textColor
        rightVisiable = array.getInt(15, 0);
        rightClickable = array.getBoolean(8, true); // true/false
        rightDrawable = array.getDrawable(9);
        rightDrawableWidth = array.getDimensionPixelSize(11, Default_Drawable_Width);
        rightDrawableHeight = array.getDimensionPixelSize(10, Default_Drawable_Width);

        // Recycling returns the TypedArray to the system pool, so no read may follow it.
        array.recycle();
    }

    /**
     * Takes View visibility constants in left, title, right order; it works only after the
     * constructor has built the three children.
     */
    public void setVisibility(int LV, int TV, int RV) {
        mLeftButton.setVisibility(LV);
        mTitle.setVisibility(TV);
        mRightButton.setVisibility(RV);
    }


    // 设置组件样式
    private void setTopBar() {
        Resources res = getResources();
        float scale = res.getDisplayMetrics().density;  // 屏幕密度
        // Side margin for the buttons, 5 dp rounded to pixels; at density 1.5 the value is (int)
        // (7.5 + 0.5) = 8.
        int Default_margin = (int) (5 * scale + 0.5f);

        // 标题（中间）
        mTitle = new MyTextView(mContext);
        // The title's visibility and clickability go only through SetState, while the left button
        // also sets them on the View directly.
        mTitle.SetState(midVisiable, midClickable);
        mTitle.SetText(midText, midTextColor, midTextSize, false);
        mTitle.SetDrawable(midDrawable, midDrawable, midDrawableWidth, midDrawableHeight, 1, false);
        mTitle.SetSelected(false);
        LayoutParams mTitle_lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // CENTER_IN_PARENT already centers both ways; the added CENTER_VERTICAL repeats the
        // vertical part.
        mTitle_lp.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);   // 中心居中
        mTitle_lp.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
        // The title is added first, so the buttons added later are drawn above it where they
        // overlap.
        this.addView(mTitle, mTitle_lp);

        // 左按钮
        mLeftButton = new MyTextView(mContext);
        mLeftButton.SetState(leftVisiable, leftClickable);
        mLeftButton.setVisibility(leftVisiable);
        mLeftButton.setClickable(leftClickable);
        mLeftButton.SetText(leftText, leftTextColor, leftTextSize, false);
        mLeftButton.SetDrawable(leftDrawable, leftDrawable, leftDrawableWidth, leftDrawableHeight, 1, false);
        LogUtil.e("MyText", "=========== Left_Drawable_Width = " + leftDrawableWidth);
        mLeftButton.SetSelected(false);
        LayoutParams mLeftButton_lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mLeftButton_lp.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);   // 居左
        mLeftButton_lp.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
        // Only the outer edge gets the margin: left here, right for the right button.
        mLeftButton_lp.setMargins(Default_margin, 0, 0, 0);
        this.addView(mLeftButton, mLeftButton_lp);

        // 右按钮
        mRightButton = new MyTextView(mContext);
        mRightButton.SetState(rightVisiable, rightClickable);
        mRightButton.SetText(rightText, rightTextColor, rightTextSize, false);
        mRightButton.SetDrawable(rightDrawable, rightDrawable, rightDrawableWidth, rightDrawableHeight, 3, false);
        LogUtil.e("MyText", "=========== Right_Drawable_Width = " + rightDrawableWidth);
        mRightButton.SetSelected(false);
        LayoutParams mRightButton_lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mRightButton_lp.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);   // 居右
        mRightButton_lp.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
        mRightButton_lp.setMargins(0, 0, Default_margin, 0);
        this.addView(mRightButton, mRightButton_lp);


        // 监听
        mLeftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.leftClick();
            }
        });
        mRightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.rightClick();
            }
        });
    }

    // 设置左右按钮点击监听器
    public void setClickListener(topBarClickListener listener) {
        mListener = listener;
    }

    // 定义点击监听器接口
    public interface topBarClickListener {
        void leftClick();

        void rightClick();
    }

}
