package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertTrue;

import am.doit.dohome.pro.Bean.DeviceBean;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Fragment.StripColorFragment;
import am.doit.dohome.pro.Fragment.StripModeFragment;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MySpUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StripControlActivityTest {
    private static final String DEV_ID = "a1b2_STRIPE";

    @Test
    public void stripTabsOpenThePagesNamedInPageJson() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceManager.shareInstance().createDevice(new DeviceBean(DEV_ID, DEV_ID, DEV_ID, 1, 1));
        // The screen reopens the tab shown last; 1 is the "Mode" page.
        MySpUtil.putInt(context, "StateOn", DEV_ID + "__Key_Strip_Frag_Index", 1);
        Bundle bundle = new Bundle();
        bundle.putString("devId", DEV_ID);
        Intent intent = new Intent(context, StripControlActivity.class).putExtra("bundle", bundle);
        StripControlActivity activity = Robolectric.buildActivity(StripControlActivity.class, intent).setup().get();

        Fragment mode = activity.getActiveFragment();
        assertTrue(mode instanceof StripModeFragment);
        assertTrue(activity.isFragmentTop("Mode"));

        activity.findViewById(R.id.strip_tab_layout1).performClick();
        assertTrue(activity.getActiveFragment() instanceof StripColorFragment);
        assertTrue(activity.isFragmentTop("Color"));
        assertTrue(mode.isHidden());
    }
}
