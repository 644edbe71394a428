// Stand-in for the DropDownMenu library (com.yyydjk.library): a small working replacement written from this app's calls.
package com.yyydjk.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of tabs over the content. Tapping a tab opens its popup view over the content, with a dim
 * mask below it; tapping the same tab or the mask, or closeMenu(), closes it. setTabText renames
 * the tab whose popup is open.
 */
public class DropDownMenu extends LinearLayout {
    /**
     * These colours are fixed. The stub reads none of the DropDownMenu XML attributes for text,
     * selected, mask, divider or background colour, or for tab icons and text size.
     */
    private static final int TEXT_COLOR = 0xFF333333;
    private static final int SELECTED_COLOR = 0xFF1E88E5;
    private static final int MASK_COLOR = 0x88000000;

    private final LinearLayout mTabMenuView;
    private final FrameLayout mContainerView;
    private final FrameLayout mPopupMenuViews;
    private final View mMaskView;
    private final List<TextView> mTabs = new ArrayList<>();
    private int mCurrentTabPosition = -1;
    private final Paint mLinePaint = new Paint();

    public DropDownMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTabMenuView = new LinearLayout(context);
        addView(mTabMenuView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mContainerView = new FrameLayout(context);
        addView(mContainerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mMaskView = new View(context);
        mMaskView.setBackgroundColor(MASK_COLOR);
        mMaskView.setVisibility(GONE);
        mMaskView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });
        mPopupMenuViews = new FrameLayout(context);
        mPopupMenuViews.setVisibility(GONE);
        mLinePaint.setColor(0xFFDDDDDD);
    }

    public void setDropDownMenu(List<String> tabTexts, List<View> popupViews, View contentView) {
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        // The stub does not check that tabTexts and popupViews have the same size, which
        // DropDownMenu enforces by throwing an IllegalArgumentException. Extra tabs simply open no
        // popup.
        for (int i = 0; i < tabTexts.size(); i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(tabTexts.get(i));
            tab.setTextColor(TEXT_COLOR);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setPadding(pad, pad, pad, pad);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchMenu(index);
                }
            });
            mTabs.add(tab);
            mTabMenuView.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        mContainerView.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mContainerView.addView(mMaskView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mContainerView.addView(mPopupMenuViews, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (View popup : popupViews) {
            popup.setVisibility(GONE);
            mPopupMenuViews.addView(popup, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void switchMenu(int index) {
        if (index == mCurrentTabPosition) {
            closeMenu();
            return;
        }
        for (int i = 0; i < mTabs.size(); i++) {
            mTabs.get(i).setTextColor(i == index ? SELECTED_COLOR : TEXT_COLOR);
            if (i < mPopupMenuViews.getChildCount()) {
                mPopupMenuViews.getChildAt(i).setVisibility(i == index ? VISIBLE : GONE);
            }
        }
        // The popup and the mask appear and vanish at once, with no slide or fade. DropDownMenu
        // animates both when opening and closing.
        mPopupMenuViews.setVisibility(VISIBLE);
        mMaskView.setVisibility(VISIBLE);
        mCurrentTabPosition = index;
    }

    /** Renames the tab whose popup is open; does nothing when none is open. */
    public void setTabText(String text) {
        if (mCurrentTabPosition >= 0) {
            mTabs.get(mCurrentTabPosition).setText(text);
        }
    }

    public void closeMenu() {
        if (mCurrentTabPosition < 0) {
            return;
        }
        mTabs.get(mCurrentTabPosition).setTextColor(TEXT_COLOR);
        mPopupMenuViews.setVisibility(GONE);
        mMaskView.setVisibility(GONE);
        mCurrentTabPosition = -1;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // A divider along the bottom of the tab row.
        float y = mTabMenuView.getBottom() - 1;
        canvas.drawLine(0, y, getWidth(), y, mLinePaint);
    }
}
