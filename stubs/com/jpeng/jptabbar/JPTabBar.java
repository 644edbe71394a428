// Stand-in for the JPTabBar library (com.jpeng.jptabbar): a small working replacement written from this app's calls.
package com.jpeng.jptabbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Bottom tab bar: one cell per title with its normal or selected icon above the title. A tap asks
 * the listener's onInterruptSelect first, then selects the tab and calls onTabSelect.
 */
public class JPTabBar extends View {
    private static final int NORMAL_COLOR = 0xFF8A8A8A;
    private static final int SELECTED_COLOR = 0xFF1E88E5;

    private String[] mTitles = new String[0];
    private int[] mNormalIcons = new int[0];
    private int[] mSelectedIcons = new int[0];
    private Drawable[] mNormalDrawables = new Drawable[0];
    private Drawable[] mSelectedDrawables = new Drawable[0];
    private int mSelectPosition;
    private OnTabSelectListener mListener;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    /**
     * The attributes go only to View, so the grey and blue title colours, the 12dp text, the 24dp
     * icons and the 56dp preferred height are fixed here. In the library, tab colours and sizes
     * can be set with its own XML attributes.
     */
    public JPTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mTextPaint.setTextSize(12 * mDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public JPTabBar setTitles(String... titles) {
        mTitles = titles;
        return this;
    }

    public JPTabBar setNormalIcons(int... icons) {
        mNormalIcons = icons;
        return this;
    }

    public JPTabBar setSelectedIcons(int... icons) {
        mSelectedIcons = icons;
        return this;
    }

    /** Loads the icons set before and redraws the bar with the first tab selected. */
    public void generate() {
        mNormalDrawables = loadIcons(mNormalIcons);
        mSelectedDrawables = loadIcons(mSelectedIcons);
        mSelectPosition = 0;
        invalidate();
    }

    private Drawable[] loadIcons(int[] ids) {
        Drawable[] drawables = new Drawable[mTitles.length];
        for (int i = 0; i < drawables.length && i < ids.length; i++) {
            drawables[i] = ContextCompat.getDrawable(getContext(), ids[i]);
        }
        return drawables;
    }

    /** Ignored: this bar is not tied to a pager, so there is no page-scroll gradient or animation. */
    public void setGradientEnable(boolean enable) {
    }

    public void setPageAnimateEnable(boolean enable) {
    }

    public void setTabListener(OnTabSelectListener listener) {
        mListener = listener;
    }

    public int getSelectPosition() {
        return mSelectPosition;
    }

    /** Marks a tab selected without calling the listener; indexes outside the bar are ignored. */
    public void setSelectTab(int index) {
        if (index < 0 || index >= mTitles.length) {
            return;
        }
        mSelectPosition = index;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (56 * mDensity), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = mTitles.length;
        if (count == 0) {
            return;
        }
        float cell = (float) getWidth() / count;
        int iconSize = (int) (24 * mDensity);
        int iconTop = (int) (6 * mDensity);
        float textY = getHeight() - 8 * mDensity;
        for (int i = 0; i < count; i++) {
            boolean selected = i == mSelectPosition;
            Drawable icon = selected && mSelectedDrawables[i] != null ? mSelectedDrawables[i] : mNormalDrawables[i];
            int cx = (int) (cell * i + cell / 2);
            if (icon != null) {
                icon.setBounds(cx - iconSize / 2, iconTop, cx + iconSize / 2, iconTop + iconSize);
                icon.draw(canvas);
            }
            mTextPaint.setColor(selected ? SELECTED_COLOR : NORMAL_COLOR);
            if (mTitles[i] != null) {
                canvas.drawText(mTitles[i], cx, textY, mTextPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTitles.length == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            if (x >= 0 && x < getWidth() && event.getY() >= 0 && event.getY() < getHeight()) {
                performClick();
                int index = (int) (x * mTitles.length / getWidth());
                if (mListener != null && mListener.onInterruptSelect(index)) {
                    return true;
                }
                mSelectPosition = index;
                invalidate();
                if (mListener != null) {
                    mListener.onTabSelect(index);
                }
            }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
