/*
 * A TextView that keeps two looks, normal and selected, each with its own text, text colour, text
 * size, background colour and compound drawable. The constructor reads these from XML attributes,
 * creates the per-state GradientDrawables and state arrays, then shows the normal look. From then
 * on, SetSelected copies whichever look is chosen into the TextView, and each finger lift toggles
 * it. The public Set* methods overwrite one look and apply it at once, while the private helpers
 * push stored border, radius and colour values into the GradientDrawables and selectors.
 */
package am.doit.dohome.pro.MyView.TextView;

import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

@SuppressLint("AppCompatCustomView")
public class MyTextView extends TextView {


    /**
     * Sides for the compound drawable, used by setDrawable(Drawable,int,int,int); any other value
     * places nothing, and 1 is also the default read from drawable_direction.
     */
    public static final int ICON_DIR_LEFT = 1;
    public static final int ICON_DIR_TOP = 2;
    public static final int ICON_DIR_RIGHT = 3;
    public static final int ICON_DIR_BOTTOM = 4;

    public static final int STATE_MODE_NORMAL = 0;
    public static final int STATE_MODE_SELECT = 1;
    public static final int STATE_MODE_PRESS = 2;

    public static final int DEFAULT_COLOR_PS = 0xff888888;
    public static final int DEFAULT_COLOR_BG = 0xffffffff;


    /**
     * Values come in normal/selected pairs; in SetSelected(true) a null selected text, or a
     * selected colour, size or background of 0, falls back to the normal value.
     */
    private String mText_Normal;
    private String mText_Selected;
    private int mTextColor_Normal;
    private int mTextColor_Selected;
    private int mBackgroundColor_Normal;
    private int mBackgroundColor_Selected;
    /**
     * The drawable currently picked for display, reassigned by SetSelected and
     * setDrawable(boolean).
     */
    private Drawable mDrawable;
    private Drawable mDrawable_Normal;
    private Drawable mDrawable_Selected;
    /**
     * Sizes are in sp, because they are handed to setTextSize.
     */
    private float mTextSize_Normal = 12;
    private float mTextSize_Selected = 12;
    private int mDrawable_Direction = ICON_DIR_LEFT;
    /**
     * Pixel sizes; a 0 here is replaced by the drawable's intrinsic size the first time
     * setDrawable(boolean) runs, and that size is kept for later drawables.
     */
    private int mDrawable_Width;
    private int mDrawable_Height;

    /**
     * One GradientDrawable per state; colours, strokes and corner radii are written into them, and
     * initStateList combines them in mBackground_Selector.
     */
    private GradientDrawable mBackground_Normal;
    private GradientDrawable mBackground_Selected;
    private StateListDrawable mBackground_Selector;

    private ColorStateList mTextColor_Selector;

    /**
     * states[0] matches selected and states[1] matches not selected; both selectors share this
     * order, so colour arrays must list the selected value first.
     */
    private int[][] states = new int[2][];

    private int mBorder_Color_Normal;
    private int mBorder_Color_Selected;
    private int mBorder_Dash_Width;
    private int mBorder_Dash_Gap;

    private int mBorder_Width_Normal;
    private int mBorder_Width_Selected;

    /**
     * The default of -1 when no radius attribute is set makes setRadius return early; mBorderRadii
     * holds an x and a y radius for each of the four corners.
     */
    private float mCornerRadius;
    private float[] mBorderRadii = new float[8];


    public MyTextView(Context context) {
        this(context, null);
    }

    public MyTextView(Context context,
                      @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Attributes must be read before initData and SetSelected use the fields they fill.
        getAttrSet(context, attrs);
        initData();
        // Shows the normal look, so the view starts unselected whatever the XML said.
        SetSelected(false);
    }


    /**
     * 获取属性
     */
    private void getAttrSet(Context context,
                                      @Nullable AttributeSet attrs) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        // 40dp rounded to pixels, e.g. density 2.0 gives 80 + 0.5 = 80.5, truncated to 80.
        int default_drawableSize = (int) (40 * density + 0.5f);

        // Every attribute is read from this TypedArray, which is recycled at the end and must not
        // be used after that.
        TypedArray tArr = context.obtainStyledAttributes(attrs, R.styleable.MyTextView);


        //region textView
        mText_Normal = tArr.getString(R.styleable.MyTextView_text_normal);
        mText_Selected = tArr.getString(R.styleable.MyTextView_text_selected);
        // Attribute sizes come back in pixels and are turned back into sp, since SetSelected
        // passes them to setTextSize, which reads sp.
        float default_TextSize = 12 * dm.scaledDensity;
        // Example: textsize_normal of 16sp with scaledDensity 3 comes back as 48px, and 48 / 3
        // gives 16 again.
        mTextSize_Normal = tArr.getDimension(R.styleable.MyTextView_textsize_normal, default_TextSize) / dm.scaledDensity;
        mTextSize_Selected = tArr.getDimension(R.styleable.MyTextView_textsize_selected, default_TextSize) / dm.scaledDensity;
        // Falls back to the colour the TextView already took from its own text colour attribute.
        mTextColor_Normal = tArr.getColor(R.styleable.MyTextView_textcolor_normal, getCurrentTextColor());
        mTextColor_Selected = tArr.getColor(R.styleable.MyTextView_textcolor_selected, getCurrentTextColor());
        //endregion


        //region background
        mBackgroundColor_Normal = tArr.getColor(R.styleable.MyTextView_bg_color_normal, 0);
        mBackgroundColor_Selected = tArr.getColor(R.styleable.MyTextView_bg_color_selected, 0);
        //endregion


        //region drawable
        mDrawable_Width = tArr.getDimensionPixelSize(R.styleable.MyTextView_drawable_width, default_drawableSize);
        mDrawable_Height = tArr.getDimensionPixelSize(R.styleable.MyTextView_drawable_height, default_drawableSize);
        mDrawable_Direction = tArr.getInt(R.styleable.MyTextView_drawable_direction, ICON_DIR_LEFT);
        // From API 21 the TypedArray loads the drawable directly; older versions look up the
        // resource id and load it through AppCompatResources, with -1 meaning the attribute is
        // absent.
        if (Build.VERSION.SDK_INT >= 21) {
            mDrawable_Normal = tArr.getDrawable(R.styleable.MyTextView_drawable_normal);
            mDrawable_Selected = tArr.getDrawable(R.styleable.MyTextView_drawable_selected);
        } else {
            int drawableResId1 = tArr.getResourceId(R.styleable.MyTextView_drawable_normal, -1);
            int drawableResId2 = tArr.getResourceId(R.styleable.MyTextView_drawable_selected, -1);
            if (drawableResId1 != -1) {
                mDrawable_Normal = AppCompatResources.getDrawable(context, drawableResId1);
            }
            if (drawableResId2 != -1) {
                mDrawable_Selected = AppCompatResources.getDrawable(context, drawableResId2);
            }
        }
        //endregion

        //region border
        mCornerRadius = tArr.getDimensionPixelSize(R.styleable.MyTextView_border_radius, -1);
        mBorder_Dash_Gap = tArr.getDimensionPixelSize(R.styleable.MyTextView_border_dash_gap, 0);
        mBorder_Dash_Width = tArr.getDimensionPixelSize(R.styleable.MyTextView_border_dash_width, 0);
        mBorder_Width_Normal = tArr.getDimensionPixelSize(R.styleable.MyTextView_border_width_normal, 0);
        mBorder_Width_Selected = tArr.getDimensionPixelSize(R.styleable.MyTextView_border_width_selected, 0);

        mBorder_Color_Normal = tArr.getColor(R.styleable.MyTextView_border_color_normal, 0);
        mBorder_Color_Selected = tArr.getColor(R.styleable.MyTextView_border_color_selected, 0);
        //endregion


        tArr.recycle();
    }
    /**
     * Sets visibility and clickability in one call; a view that is not clickable may not receive
     * the finger lift that toggles selection.
     */
    public void SetState(int visibility, boolean clickable) {
        setVisibility(visibility);
        setClickable(clickable);
    }
    /**
     * Overwrites one look and applies it immediately, whatever the current selection state;
     * txtsize is in sp, and isSelected() itself is not changed.
     */
    public void SetText(String text, int txtcolor, float txtsize, boolean isSelected) {
        LogUtil.e("MyText", "=========== TextSize = " + txtsize);
        if (isSelected) {
            mText_Selected = text;
            mTextColor_Selected = txtcolor;
            mTextSize_Selected = txtsize;
            setText(mText_Selected);
            setTextColor(mTextColor_Selected);
            setTextSize(mTextSize_Selected);
        } else {
            mText_Normal = text;
            mTextColor_Normal = txtcolor;
            mTextSize_Normal = txtsize;
            setText(mText_Normal);
            setTextColor(mTextColor_Normal);
            setTextSize(mTextSize_Normal);
        }
    }

    /**
     * Changes the selection flag first, then stores and applies only the background colour; text
     * and drawable are not refreshed here.
     */
    public void SetBackground(int backgroundColor, boolean isSelected) {
        setSelected(isSelected);
        if (isSelected) {
            mBackgroundColor_Selected = backgroundColor;
            setBackgroundColor(mBackgroundColor_Selected);
        } else {
            mBackgroundColor_Normal = backgroundColor;
            setBackgroundColor(mBackgroundColor_Normal);
        }
    }

    /**
     * Replaces both drawables and the shared size and side, then shows the one for isSelected; a
     * width or height of 0 is filled from the intrinsic size.
     */
    public void SetDrawable(Drawable d_n, Drawable d_s, int width, int height, int direction, boolean isSelected) {
        setSelected(isSelected);
        mDrawable_Normal = d_n;
        mDrawable_Selected = d_s;
        mDrawable_Width = width;
        mDrawable_Height = height;
        mDrawable_Direction = direction;
        setDrawable(isSelected);
    }

    /**
     * Sets the selection flag, then pushes the matching stored look into the TextView; only the
     * selected branch falls back to normal values.
     */
    public void SetSelected(boolean isSelected) {
        setSelected(isSelected);
        if (isSelected) {
            // setDrawable below reassigns mDrawable from mDrawable_Selected alone; when that is
            // null it returns early, and whatever compound drawable the view already has stays in
            // place.
            mDrawable = mDrawable_Selected == null ? mDrawable_Normal : mDrawable_Selected;
            setText(mText_Selected == null ? mText_Normal : mText_Selected);
            setTextColor(mTextColor_Selected == 0 ? mTextColor_Normal : mTextColor_Selected);
            setTextSize(mTextSize_Selected == 0 ? mTextSize_Normal : mTextSize_Selected);
            setBackgroundColor(mBackgroundColor_Selected == 0 ? mBackgroundColor_Normal : mBackgroundColor_Selected);
            setDrawable(isSelected);
        } else {
            mDrawable = mDrawable_Normal;
            setText(mText_Normal);
            setTextColor(mTextColor_Normal);
            setTextSize(mTextSize_Normal);
            setBackgroundColor(mBackgroundColor_Normal);
            setDrawable(isSelected);
        }
    }

    /**
     * 重新实例View信息
     */
    private void reSetView1(boolean isSelected) {
        setTextAndColor();
        setBackground();
        setDrawable(isSelected);
        setBorder();
        setRadius();
    }

    /**
     * 普通数据初始化
     */
    private void initData() {
        // Makes TextView consume ACTION_DOWN so the following ACTION_UP reaches onTouchEvent and
        // toggles the selection.
        setClickable(true);
        initStateList();
        mBackground_Normal = new GradientDrawable();
        mBackground_Selected = new GradientDrawable();


    }


    /**
     * 初始化 StateList
     */
    private void initStateList() {
        states[0] = new int[]{android.R.attr.state_selected};
        states[1] = new int[]{-android.R.attr.state_selected};

        // The selected entry is added first, because StateListDrawable uses the first entry whose
        // states match.
        mBackground_Selector = new StateListDrawable();
        mBackground_Selector.addState(states[0], mBackground_Selected);
        mBackground_Selector.addState(states[1], mBackground_Normal);
    }


    /**
     * 设置文字颜色选择器
     */
    public void setTextColor(int normalColor, int selectColor) {
        // Stores both colours and installs a ColorStateList, so the text colour then follows the
        // selection flag without SetSelected.
        mTextColor_Normal = normalColor;
        mTextColor_Selected = selectColor;
        setTextColor();
    }

    /**
     * 设置文字颜色选择器
     */
    private void setTextColor() {
        // The order matches states: index 0 is the selected colour and index 1 the unselected one.
        int[] colors = new int[]{mTextColor_Selected, mTextColor_Normal};
        mTextColor_Selector = new ColorStateList(states, colors);
        setTextColor(mTextColor_Selector);
    }

    /**
     * 设置文字和颜色
     */
    private void setTextAndColor() {
        // Reads the view's own selection flag instead of taking a parameter.
        if (isSelected()) {
            setText(mText_Selected);
            setTextColor(mTextColor_Selected);
        } else {
            setText(mText_Normal);
            setTextColor(mTextColor_Normal);
        }
    }

    /**
     * 设置边框
     */
    private void setBorder() {
        // setStroke takes width, colour, dash width and dash gap; a width of 0 draws no border.
        mBackground_Normal.setStroke(mBorder_Width_Normal, mBorder_Color_Normal, mBorder_Dash_Width, mBorder_Dash_Gap);
        mBackground_Selected.setStroke(mBorder_Width_Selected, mBorder_Color_Selected, mBorder_Dash_Width, mBorder_Dash_Gap);
    }


    private void setBackground() {
    }

    // 不同状态设置不同的背景颜色
    public MyTextView setStateBackgroundColor(int normalColor,int selectColor){
        mBackgroundColor_Normal = normalColor;
        mBackgroundColor_Selected = selectColor;
        mBackground_Normal.setColor(mBackgroundColor_Normal);
        mBackground_Selected.setColor(mBackgroundColor_Selected);
        return this;
    }

    /**
     * 设置Drawable
     */
    private void setDrawable(boolean isSelected) {
        //获取Drawable
        mDrawable = isSelected ? mDrawable_Selected : mDrawable_Normal;
        // With no drawable for this state, the compound drawables are left as they were.
        if (mDrawable == null) return;
        //设置宽高
        if (mDrawable_Width == 0) {
            // Storing the intrinsic size in the field means later calls reuse it, even for a
            // different drawable.
            mDrawable_Width = mDrawable.getIntrinsicWidth();
        }
        if (mDrawable_Height == 0) {
            mDrawable_Height = mDrawable.getIntrinsicHeight();
        }
        //设置大小
        setDrawable(mDrawable, mDrawable_Width, mDrawable_Height, mDrawable_Direction);
    }

    /**
     * 设置Drawable
     */
    private void setDrawable(Drawable d, int width, int height, int dir) {
        // setCompoundDrawables uses each drawable's existing bounds, so bounds are set first; if
        // width or height is 0 the old bounds remain.
        if (d == null) return;
        if (width != 0 && height != 0) {
            d.setBounds(0, 0, width, height);
        }
        // Each side puts d there and clears the other three; an unknown dir leaves all four
        // unchanged.
        switch (dir) {
            case ICON_DIR_LEFT:
                setCompoundDrawables(d, null, null, null);
                break;
            case ICON_DIR_TOP:
                setCompoundDrawables(null, d, null, null);
                break;
            case ICON_DIR_RIGHT:
                setCompoundDrawables(null, null, d, null);
                break;
            case ICON_DIR_BOTTOM:
                setCompoundDrawables(null, null, null, d);
                break;
        }
    }

    /**
     * 设置圆角半径
     */
    private void setRadius() {
        // A radius of 0 or the -1 default leaves the shapes' corners as they are; otherwise all
        // four corners get the same radius.
        if (mCornerRadius <= 0) return;
        mBorderRadii[0] = mCornerRadius;      //左上角
        mBorderRadii[1] = mCornerRadius;      //左上角
        mBorderRadii[2] = mCornerRadius;      //右上角
        mBorderRadii[3] = mCornerRadius;      //右上角
        mBorderRadii[4] = mCornerRadius;      //右下角
        mBorderRadii[5] = mCornerRadius;      //右下角
        mBorderRadii[6] = mCornerRadius;      //左下角
        mBorderRadii[7] = mCornerRadius;      //左下角
        mBackground_Normal.setCornerRadii(mBorderRadii);
        mBackground_Selected.setCornerRadii(mBorderRadii);
    }


    //region Touch触摸事件


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //不可用不接收点击事件
        if (!isEnabled()) {
            // A disabled view consumes the event without toggling and without passing it to
            // TextView.
            return true;
        }
        switch (event.getAction()) {
            //抬起时切换选中状态
            case MotionEvent.ACTION_UP:
                // Every finger lift toggles the look, even one TextView would not count as a
                // click; it runs before super handles the lift, so a click listener sees the new
                // state, while ACTION_CANCEL changes nothing.
                SetSelected(!isSelected());
                break;
        }
        return super.onTouchEvent(event);

    }


    //endregion
}
