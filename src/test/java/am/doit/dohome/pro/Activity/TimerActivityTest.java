package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import am.doit.dohome.pro.Bean.DeviceBean;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Fragment.TimeZoneFragment;
import am.doit.dohome.pro.Fragment.TimerFragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Device screens open TimerActivity on a given tab: 0 countdown, 1 timers, 2 time zone.
@RunWith(RobolectricTestRunner.class)
public class TimerActivityTest {

    private static final String DEV_ID = "abcd_DOIT_DT-PLUG";

    @After
    public void tearDown() {
        DeviceManager.shareInstance().clearDeviceList();
    }

    private TimerActivity open(String devId, int firstTab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("devId", devId);
        bundle.putInt("firstTab", firstTab);
        intent.putExtra("bundle", bundle);
        return Robolectric.buildActivity(TimerActivity.class, intent).setup().get();
    }

    @Test
    public void opensTheTabTheCallerAsksFor() {
        DeviceManager.shareInstance().createDevice(new DeviceBean(DEV_ID, "key", "Plug", 1, 0));

        TimerActivity activity = open(DEV_ID, 2);

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(activity.getContainerId());
        assertTrue(shown instanceof TimeZoneFragment);
        assertTrue(shown.isVisible());
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof TimerFragment);
        }
    }

    @Test
    public void unknownDeviceClosesTheScreen() {
        assertTrue(open("nope_DOIT_DT-PLUG", 1).isFinishing());
    }
}
