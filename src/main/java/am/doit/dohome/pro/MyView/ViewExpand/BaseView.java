package am.doit.dohome.pro.MyView.ViewExpand;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Custom view made of an inflated layout. A press and its release are handed to the listener
 * together with the layout's ViewHolder, so the listener restyles the view and acts on release.
 */
public class BaseView extends FrameLayout implements View.OnTouchListener {
    protected View rootView;
    protected ViewHolder Viewholder;
    private Listener mListener;

    public BaseView(@NonNull Context context, @Nullable AttributeSet attrs, @LayoutRes int layoutId) {
        super(context, attrs);

        // The layout is inflated against this view for its layout params but attached only by
        // addView, so it is added once.
        rootView = LayoutInflater.from(context).inflate(layoutId, this, false);
        Viewholder = new ViewHolder(rootView);
        addView(rootView);

        // Every touch on this view reaches onTouch, which always consumes it.
        setOnTouchListener(this);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mListener == null) {
            // Without a listener, touches are still consumed and nothing happens.
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The parent may not take the gesture over, so every press gets its release.
                getParent().requestDisallowInterceptTouchEvent(true);
                mListener.onTouchDown(this, Viewholder);
                break;
            // Only ACTION_UP reports a release; moves and cancels are ignored.
            case MotionEvent.ACTION_UP:
                mListener.onTouchUp(this, Viewholder);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Children never get touches; they all come to onTouch.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    public interface Listener {
        void onTouchDown(BaseView view, ViewHolder holder);

        void onTouchUp(BaseView view, ViewHolder holder);
    }

    /**
     * Empty base, so a listener overrides only the callback it needs.
     */
    public static class SimpleListener implements Listener {
        @Override
        public void onTouchDown(BaseView view, ViewHolder holder) {
        }

        @Override
        public void onTouchUp(BaseView view, ViewHolder holder) {
        }
    }
}
