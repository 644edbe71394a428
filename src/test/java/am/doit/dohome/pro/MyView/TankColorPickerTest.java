package am.doit.dohome.pro.MyView;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The fish tank's colour disc (TankColorFragment): the finger picks hue and saturation; a colour
 * set in code is not reported back, since the fragment sends presets itself.
 */
@RunWith(RobolectricTestRunner.class)
public class TankColorPickerTest {

    @Test
    public void touchReportsColourUnderFingerAndSetColorStaysQuiet() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        TankColorPicker picker = new TankColorPicker(RuntimeEnvironment.getApplication(), null);
        parent.addView(picker);
        // A 400 by 400 layout puts the disc's centre at (200, 200), where the touches below aim.
        picker.layout(0, 0, 400, 400);
        List<Integer> reported = new ArrayList<>();
        picker.setOnSeekColorListener(reported::add);

        // Set in code: it must leave no entry in reported, so the first entry comes from the
        // touch.
        picker.setColor(Color.rgb(128, 255, 0));
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 200, 0));   // centre: white
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200, 399, 0));   // below, past the edge: hue 90

        // Only the two touches, in order; setColor added nothing.
        assertEquals(List.of(Color.WHITE, Color.HSVToColor(new float[]{90f, 1f, 1f})), reported);
        // getColor follows the last touch, not the colour set in code.
        assertEquals(Color.HSVToColor(new float[]{90f, 1f, 1f}), picker.getColor());
    }
}
