/*
 * Inflates a device-list row into a FrameLayout parent and lays it out 1000 px wide. It takes the
 * menu width as the sum of the rename and delete buttons' measured widths. It then drags left by
 * exactly that width and expects the row to rest scrolled open by it. A following tap at x 100
 * must bring the scroll back to 0.
 */
package am.doit.dohome.pro.MyView.SwipeLayout;

import static org.junit.Assert.assertEquals;

import am.doit.dohome.pro.R;

import android.app.Activity;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A device row of the device list: swiping it left shows rename and delete; a tap on the row
 * closes it again.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeMenuLayoutTest {

    @Test
    public void swipeLeftOpensMenuAndTapOnRowClosesIt() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout list = new FrameLayout(activity);
        SwipeMenuLayout item = (SwipeMenuLayout) LayoutInflater.from(activity).inflate(R.layout.item_device_list, list, false);
        list.addView(item);
        // The width is exact at 1000 and the height unspecified, so the row takes its content
        // height, which the layout call below reuses.
        item.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        item.layout(0, 0, 1000, item.getMeasuredHeight());
        int menuWidth = item.findViewById(R.id.btn_device_rename).getMeasuredWidth()
                + item.findViewById(R.id.btn_device_delete).getMeasuredWidth();

        touch(item, MotionEvent.ACTION_DOWN, 800);
        // A first 100 px step left comes before the move to the full menu width; the up at that
        // same x ends the drag there.
        touch(item, MotionEvent.ACTION_MOVE, 700);
        touch(item, MotionEvent.ACTION_MOVE, 800 - menuWidth);
        touch(item, MotionEvent.ACTION_UP, 800 - menuWidth);
        assertEquals(menuWidth, item.getScrollX());

        // A down and up at the same x with no move between make a tap on the row's own area, far
        // left of the menu.
        touch(item, MotionEvent.ACTION_DOWN, 100);
        touch(item, MotionEvent.ACTION_UP, 100);
        assertEquals(0, item.getScrollX());
    }

    private void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both the current uptime; y is fixed at 20.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 20, 0));
    }
}
