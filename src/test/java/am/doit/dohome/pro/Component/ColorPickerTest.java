/*
 * Builds a ColorPicker inside a FrameLayout, lays it out at 480 by 480 and dispatches synthetic
 * touches to it. Every listener call is recorded as a string in one shared list, so a test can
 * compare the whole order of callbacks.
 */
package am.doit.dohome.pro.Component;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The colour wheel of the bulb's colour screen (ColorFragment, SceneItemColorFragment).
 */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {
    private ColorPicker picker;
    /**
     * All three listeners append to this one list, which keeps their calls in the order they
     * happened.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        picker = new ColorPicker(RuntimeEnvironment.getApplication(), null);
        parent.addView(picker);
        picker.layout(0, 0, 480, 480);   // ring centre line at radius 192
        picker.setOnColorChangedListener(color -> events.add("changed " + Integer.toHexString(color)));
        picker.setOnColorSelectedListener(color -> events.add("selected " + Integer.toHexString(color)));
        picker.setOnWarmColorBtnTouchedListener(index -> events.add("warm " + index));
    }

    @Test
    public void dragOnRingReportsHueUnderFinger() {
        // (432, 240) lies 192 px to the right of the centre (240, 240), on the ring's centre line
        // at angle 0.
        touch(MotionEvent.ACTION_DOWN, 432, 240);   // right of centre: red
        // 48 lies 192 px to the left of the centre, at angle 180, on the opposite side of the
        // wheel.
        touch(MotionEvent.ACTION_MOVE, 48, 240);    // left of centre: cyan
        touch(MotionEvent.ACTION_UP, 48, 240);

        // The down and the move each give one "changed" event, and the up adds one "selected" with
        // the last colour. Integer.toHexString includes the alpha byte ff.
        assertEquals(List.of("changed ffff0000", "changed ff00ffff", "selected ff00ffff"), events);
        assertEquals(Color.CYAN, picker.getColor());
    }

    @Test
    public void cornerButtonsReportWarmOrColdOnly() {
        touch(MotionEvent.ACTION_DOWN, 30, 450);    // lower left
        touch(MotionEvent.ACTION_UP, 30, 450);
        // Each corner lies about 297 px from the centre (210 px on both axes for (30, 450)),
        // outside the ring, so these taps yield only button indices and no colour events.
        touch(MotionEvent.ACTION_DOWN, 450, 450);   // lower right
        touch(MotionEvent.ACTION_UP, 450, 450);

        assertEquals(List.of("warm 1", "warm 2"), events);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and meta state is 0. Each event goes
        // straight to the picker, not through its parent.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
