// Stand-in for the AndroidSwipeLayout library (com.daimajia.swipe): a small working replacement written from this app's calls.
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Row whose last child (the surface) slides left under the finger to uncover the first child (the
 * bottom view, laid at the right edge). Let go past half the bottom view's width and it stays
 * open; close() slides it back.
 */
public class SwipeLayout extends FrameLayout {
    private int mOffset;
    private float mDownX;
    private float mDownY;
    private int mDownOffset;
    private boolean mDragging;
    private final int mTouchSlop;
    private ValueAnimator mAnimator;

    /**
     * The attributes go only to FrameLayout, so this row always opens toward the left with the
     * bottom view fixed at the right edge. The library instead reads the drag edge and show mode
     * from its own XML attributes; in pull-out mode, for example, the bottom view moves with the
     * surface.
     */
    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void close() {
        slideTo(0);
    }

    private int getBottomWidth() {
        return getChildCount() < 2 ? 0 : getChildAt(0).getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (i == getChildCount() - 1) {
                child.layout(-mOffset, 0, -mOffset + w, h);
            } else {
                child.layout(width - w, 0, width, h);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownOffset = mOffset;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
                    startDrag();
                }
                break;
        }
        return mDragging;
    }

    private void startDrag() {
        mDragging = true;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownOffset = mOffset;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startDrag();
                }
                if (mDragging) {
                    setOffset((int) Math.max(0, Math.min(getBottomWidth(), mDownOffset + mDownX - ev.getX())));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    slideTo(mOffset > getBottomWidth() / 2 ? getBottomWidth() : 0);
                } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return true;
        }
        return false;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void slideTo(int offset) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofInt(mOffset, offset);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private void setOffset(int offset) {
        mOffset = offset;
        requestLayout();
    }
}
