/*
 * A plain View that prints a trace line to standard output for every touch event it dispatches and
 * every onTouchEvent call. Each event is then passed unchanged to the View defaults, so it handles
 * touches exactly as a plain View would.
 */
package am.doit.dohome.pro.Component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SwipeListViewItem extends View {

    public SwipeListViewItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        System.out.println("~~~> dispatchTouchEvent");
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        System.out.println("~~~>  onTouchEvent");
        return super.onTouchEvent(event);
    }
}
