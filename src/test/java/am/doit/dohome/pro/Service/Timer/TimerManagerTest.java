/*
 * Checks TimerManager's shared instance against two absolute targets in epoch seconds: one a
 * minute in the past, which StartTimer must refuse without calling back, and one an hour ahead,
 * which it must accept and announce once through onTimerStart.
 */
package am.doit.dohome.pro.Service.Timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The strip timer job schedules on/off at an absolute time through TimerManager.
@RunWith(RobolectricTestRunner.class)
public class TimerManagerTest {

    @Test
    public void startTimerRefusesAPastTargetAndAnnouncesAFutureOne() {
        final List<String> events = new ArrayList<>();
        TimerManager.TimerCallBack callBack = new TimerManager.TimerCallBack() {
            @Override public void onTimerStart(boolean turnOn, int timeInSeconds) { events.add("start " + turnOn); }
            @Override public void onTimerFinish(boolean turnOn, int timeInSeconds) { events.add("finish " + turnOn); }
        };
        // Epoch seconds, the same scale as the absolute target StartTimer takes, so now - 60 lies
        // a minute in the past and now + 3600 an hour ahead.
        int now = (int) (System.currentTimeMillis() / 1000);

        assertFalse(TimerManager.getInstance().StartTimer(true, now - 60, callBack));
        assertTrue(events.isEmpty());

        assertTrue(TimerManager.getInstance().StartTimer(false, now + 3600, callBack));
        // Stopping at once keeps the hour-long timer from outliving the test, and the list check
        // after it shows that the stop sends no onTimerFinish.
        TimerManager.getInstance().StopTimer();
        assertEquals(List.of("start false"), events);
    }
}
