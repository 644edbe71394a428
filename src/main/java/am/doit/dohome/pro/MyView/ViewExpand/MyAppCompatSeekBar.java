/*
 * Seek bar that hands each touch event to an optional listener before handling it as usual.
 */
package am.doit.dohome.pro.MyView.ViewExpand;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class MyAppCompatSeekBar extends AppCompatSeekBar {

    public interface MyListener {
        void onSeekBarTouched(MyAppCompatSeekBar seekBar, MotionEvent event);
    }

    private MyListener listener;

    public void setListener(MyListener listener) {
        this.listener = listener;
    }

    public MyAppCompatSeekBar(Context context) {
        this(context, null);
    }

    public MyAppCompatSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public MyAppCompatSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null) {
            // Called before super.onTouchEvent, so the listener sees the progress as it was before
            // this event is applied; with no listener set the bar behaves like its parent.
            listener.onSeekBarTouched(this, event);
        }
        return super.onTouchEvent(event);
    }
}
