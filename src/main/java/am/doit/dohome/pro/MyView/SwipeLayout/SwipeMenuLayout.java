/*
 * Lays out a content view at full width with the menu views in a row to its right, then reveals
 * them by scrolling the layout itself horizontally. onMeasure records the menus' total width in
 * mMenuWidth, which bounds every scroll. onInterceptTouchEvent decides when a gesture becomes a
 * swipe. onTouchEvent then follows the finger and, on release, snaps fully open or fully closed.
 * isSwiping and the press and last positions are shared between the two touch methods.
 */
package am.doit.dohome.pro.MyView.SwipeLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * List item whose first child is the content and whose other children (the rename and delete
 * buttons) wait beyond its right edge. Swiping the item left shows them; letting go past half their
 * width leaves it open, otherwise it snaps back. A tap on the content of an open item closes it.
 */
public class SwipeMenuLayout extends ViewGroup {
    private int mTouchSlop;
    private int mMenuWidth;
    private float mDownX, mDownY, mLastX;
    private boolean isSwiping;

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movement shorter than this many pixels still counts as a tap.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Swiping is always on for these items.
     */
    public boolean isSwipeEnable() {
        return true;
    }

    /**
     * Closes the menu at once, without animation.
     */
    public void quickClose() {
        scrollTo(0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        View content = getChildAt(0);
        // The content gets exactly the layout's inner width, so the menus start outside the
        // visible area until the layout is scrolled.
        content.measure(MeasureSpec.makeMeasureSpec(width - hPadding, MeasureSpec.EXACTLY),
                getChildMeasureSpec(heightMeasureSpec, vPadding, content.getLayoutParams().height));
        int height = content.getMeasuredHeight();

        // The buttons take their own width and the content's height.
        mMenuWidth = 0;
        for (int i = 1; i < getChildCount(); i++) {
            View menu = getChildAt(i);
            if (menu.getVisibility() == GONE) {
                continue;
            }
            menu.measure(getChildMeasureSpec(widthMeasureSpec, hPadding, menu.getLayoutParams().width),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            mMenuWidth += menu.getMeasuredWidth();
        }
        // Only the content's height counts, and the menus add nothing to the measured width.
        setMeasuredDimension(width, resolveSize(height + vPadding, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each visible child starts where the previous one ended; e.g. content 1000 wide and
            // two buttons 150 wide sit at 0, 1000 and 1150, plus the left padding.
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clearing isSwiping here keeps state from the previous gesture out of this one.
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                isSwiping = false;
                // On an open item the content only closes it.
                return getScrollX() > 0 && ev.getX() < getWidth() - getScrollX();
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                // Only a move longer than the slop and more horizontal than vertical is taken, so
                // vertical scrolling still reaches the enclosing list.
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    isSwiping = true;
                    // Scrolling is measured from this point rather than from the press, so the
                    // item does not jump by the slop distance.
                    mLastX = ev.getX();
                    // Keeps the enclosing list from taking the gesture back to scroll.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Claims the gesture when no child took the press, so the later moves arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Reached when no child consumed the press; this check looks only at the
                // horizontal distance.
                if (!isSwiping && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    isSwiping = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (isSwiping) {
                    // A finger moving left opens further; e.g. scrollX 40, last x 300 and now 280
                    // give 60, clamped to 0..mMenuWidth.
                    int x = getScrollX() + (int) (mLastX - ev.getX());
                    scrollTo(Math.max(0, Math.min(mMenuWidth, x)), 0);
                }
                mLastX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // With mMenuWidth 200, scrollX 120 opens fully and 80 closes. A tap on open
                // content that was intercepted at the press ends here with isSwiping false, so it
                // closes the item.
                if (isSwiping && getScrollX() > mMenuWidth / 2) {
                    scrollTo(mMenuWidth, 0);
                } else {
                    scrollTo(0, 0);
                }
                isSwiping = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
