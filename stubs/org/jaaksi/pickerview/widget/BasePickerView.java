// Stand-in for the jaaksi PickerView library (org.jaaksi.pickerview): a small working replacement written from this app's calls.
package org.jaaksi.pickerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import org.jaaksi.pickerview.adapter.WheelAdapter;

/**
 * A wheel of adapter items: drag or fling it, it settles on the item nearest the centre and then
 * reports that position to the OnSelectedListener (only when the position changed).
 */
public abstract class BasePickerView<T> extends View {
    public interface OnSelectedListener {
        void onSelected(BasePickerView pickerView, int position);
    }

    public interface Formatter {
        CharSequence format(BasePickerView pickerView, int position, CharSequence charSequence);
    }

    private static final int IDLE = 0, DRAG = 1, FLING = 2, SNAP = 3;

    protected WheelAdapter<? extends T> mAdapter;
    protected Formatter mFormatter;
    protected int mItemSize;
    private int mVisibleItemCount = 5;
    private boolean mIsCirculation;
    private boolean mHorizontal;
    private boolean mCanTap = true;
    private boolean mDisallowInterceptTouch;
    private int[] mShadowColors;
    private DefaultCenterDecoration mCenterDecoration;
    private OnSelectedListener mListener;

    /** Scroll position in px: item i sits in the centre when mPos == i * mItemSize. */
    private float mPos;
    private int mSelectedPosition;
    private int mState = IDLE;
    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private float mDownTouch;
    private float mLastTouch;
    private boolean mMoved;
    private final int mTouchSlop;
    private final int mMinFling;

    public BasePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        mMinFling = config.getScaledMinimumFlingVelocity();
        mItemSize = dp(40);
    }

    protected int dp(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Draws one item; distance is its signed offset in px from the centre line. */
    protected abstract void drawItem(Canvas canvas, CharSequence text, float distance, float center);

    public void setAdapter(WheelAdapter<? extends T> adapter) {
        mAdapter = adapter;
        setSelectedPosition(mSelectedPosition);
    }

    public void setFormatter(Formatter formatter) {
        mFormatter = formatter;
        invalidate();
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        mListener = listener;
    }

    public void setCenterDecoration(DefaultCenterDecoration decoration) {
        mCenterDecoration = decoration;
        invalidate();
    }

    /** Colours of the fade drawn over both ends of the wheel; null draws none. */
    public void setShadowsColors(int[] colors) {
        mShadowColors = colors;
        invalidate();
    }

    public void setCanTap(boolean canTap) {
        mCanTap = canTap;
    }

    public void setDisallowInterceptTouch(boolean disallow) {
        mDisallowInterceptTouch = disallow;
    }

    public void setHorizontal(boolean horizontal) {
        mHorizontal = horizontal;
        requestLayout();
    }

    public boolean isHorizontal() {
        return mHorizontal;
    }

    public void setIsCirculation(boolean circulation) {
        mIsCirculation = circulation;
    }

    public void setVisibleItemCount(int count) {
        mVisibleItemCount = count;
        requestLayout();
    }

    /** Height (width when horizontal) of one item, in dp. */
    public void setItemSize(int dp) {
        mItemSize = dp(dp);
        mPos = mSelectedPosition * mItemSize;
        requestLayout();
    }

    /** Moves straight to the position; the listener is not called. */
    public void setSelectedPosition(int position) {
        mScroller.forceFinished(true);
        mState = IDLE;
        int count = getCount();
        mSelectedPosition = count == 0 ? position : Math.max(0, Math.min(position, count - 1));
        mPos = mSelectedPosition * mItemSize;
        invalidate();
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    /** True while a finger or a fling moves the wheel. */
    public boolean isScrolling() {
        return mState != IDLE;
    }

    private int getCount() {
        return mAdapter == null ? 0 : mAdapter.getItemSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int length = mItemSize * mVisibleItemCount;
        int width = mHorizontal ? resolveSize(length, widthMeasureSpec) : getDefaultSize(dp(80), widthMeasureSpec);
        int height = mHorizontal ? getDefaultSize(mItemSize, heightMeasureSpec) : resolveSize(length, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        float center = (mHorizontal ? getWidth() : getHeight()) / 2f;
        int first = (int) Math.floor((mPos - center) / mItemSize) - 1;
        int last = (int) Math.ceil((mPos + center) / mItemSize) + 1;
        for (int i = first; i <= last; i++) {
            if (!mIsCirculation && (i < 0 || i >= count)) {
                continue;
            }
            int position = Math.floorMod(i, count);
            CharSequence text = String.valueOf(mAdapter.getItem(position));
            if (mFormatter != null) {
                text = mFormatter.format(this, position, text);
            }
            drawItem(canvas, text, i * mItemSize - mPos, center);
        }
        int half = mItemSize / 2;
        if (mCenterDecoration != null) {
            if (mHorizontal) {
                mCenterDecoration.drawIndicator(this, canvas, (int) center - half, 0, (int) center + half, getHeight());
            } else {
                mCenterDecoration.drawIndicator(this, canvas, 0, (int) center - half, getWidth(), (int) center + half);
            }
        }
        if (mShadowColors != null) {
            drawShadow(canvas, mHorizontal ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.TOP_BOTTOM,
                    0, (int) center - half);
            drawShadow(canvas, mHorizontal ? GradientDrawable.Orientation.RIGHT_LEFT : GradientDrawable.Orientation.BOTTOM_TOP,
                    (int) center + half, (int) (2 * center));
        }
    }

    private void drawShadow(Canvas canvas, GradientDrawable.Orientation orientation, int from, int to) {
        GradientDrawable shadow = new GradientDrawable(orientation, mShadowColors);
        if (mHorizontal) {
            shadow.setBounds(from, 0, to, getHeight());
        } else {
            shadow.setBounds(0, from, getWidth(), to);
        }
        shadow.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        float touch = mHorizontal ? event.getX() : event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mDisallowInterceptTouch && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                mScroller.forceFinished(true);
                mState = DRAG;
                mDownTouch = mLastTouch = touch;
                mMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mMoved && Math.abs(touch - mDownTouch) > mTouchSlop) {
                    mMoved = true;
                }
                if (mMoved) {
                    mPos = clamp(mPos - (touch - mLastTouch));
                    invalidate();
                }
                mLastTouch = touch;
                break;
            case MotionEvent.ACTION_UP:
                if (!mMoved) {
                    performClick();
                    float center = (mHorizontal ? getWidth() : getHeight()) / 2f;
                    int steps = mCanTap ? Math.round((touch - center) / mItemSize) : 0;
                    scrollTo(clamp((Math.round(mPos / mItemSize) + steps) * mItemSize));
                } else {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mHorizontal ? mVelocityTracker.getXVelocity() : mVelocityTracker.getYVelocity();
                    if (Math.abs(velocity) > mMinFling) {
                        int min = mIsCirculation ? Integer.MIN_VALUE / 2 : 0;
                        int max = mIsCirculation ? Integer.MAX_VALUE / 2 : (getCount() - 1) * mItemSize;
                        mScroller.fling(0, Math.round(mPos), 0, (int) -velocity, 0, 0, min, max);
                        mState = FLING;
                        invalidate();
                    } else {
                        snap();
                    }
                }
                recycleTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                snap();
                recycleTracker();
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void recycleTracker() {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
    }

    private float clamp(float pos) {
        if (mIsCirculation) {
            return pos;
        }
        return Math.max(0, Math.min(pos, (getCount() - 1) * mItemSize));
    }

    private void snap() {
        scrollTo(Math.round(mPos / mItemSize) * (float) mItemSize);
    }

    private void scrollTo(float target) {
        int from = Math.round(mPos);
        int to = Math.round(target);
        if (from == to) {
            settle();
            return;
        }
        mScroller.startScroll(0, from, 0, to - from, 200);
        mState = SNAP;
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mState != FLING && mState != SNAP) {
            return;
        }
        if (mScroller.computeScrollOffset()) {
            mPos = mScroller.getCurrY();
            postInvalidateOnAnimation();
        } else if (mState == FLING) {
            snap();
        } else {
            mPos = mScroller.getFinalY();
            settle();
        }
    }

    private void settle() {
        mState = IDLE;
        int position = Math.floorMod(Math.round(mPos / mItemSize), getCount());
        mPos = position * mItemSize;
        boolean changed = position != mSelectedPosition;
        mSelectedPosition = position;
        invalidate();
        if (changed && mListener != null) {
            mListener.onSelected(this, position);
        }
    }
}
