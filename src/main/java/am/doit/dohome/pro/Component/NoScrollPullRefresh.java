package am.doit.dohome.pro.Component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.baoyz.widget.PullRefreshLayout;

/**
 * PullRefreshLayout that can be frozen: with setCanScroll(false) (while a refresh runs) every
 * touch is swallowed, so neither a new pull nor the list inside moves.
 */
public class NoScrollPullRefresh extends PullRefreshLayout {
    private boolean canScroll = true;

    public NoScrollPullRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        // Must be set back to true when the refresh ends, or the layout stays frozen.
        this.canScroll = canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canScroll) {
            // Intercepting keeps the children from seeing the touch, and onTouchEvent then
            // consumes it, so the event goes nowhere.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canScroll) {
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
