/*
 * Starts TimerActivity with its extras nested in a Bundle under the "bundle" key, and checks that
 * a device id the app has not registered makes the screen finish.
 */
package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Device screens open TimerActivity on a given tab: 0 countdown, 1 timers, 2 time zone.
@RunWith(RobolectricTestRunner.class)
public class TimerActivityTest {

    /**
     * setup() drives the activity through create, start and resume, so the lookup of devId has run
     * before the activity is returned.
     */
    private TimerActivity open(String devId, int firstTab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("devId", devId);
        bundle.putInt("firstTab", firstTab);
        intent.putExtra("bundle", bundle);
        return Robolectric.buildActivity(TimerActivity.class, intent).setup().get();
    }

    @Test
    public void unknownDeviceClosesTheScreen() {
        // Nothing in this test registers a device, so this id is unknown; the tab index 1 has no
        // bearing on the result.
        assertTrue(open("nope_DOIT_DT-PLUG", 1).isFinishing());
    }
}
