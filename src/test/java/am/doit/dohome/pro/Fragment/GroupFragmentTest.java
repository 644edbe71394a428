package am.doit.dohome.pro.Fragment;

import static org.junit.Assert.assertEquals;

import am.doit.dohome.pro.Bean.BaseDeviceBean;
import am.doit.dohome.pro.Bean.DeviceBean;
import am.doit.dohome.pro.Bean.GroupBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.R;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

// A group's power buttons switch the whole group ("all") or only its lights, plugs or fans.
@RunWith(RobolectricTestRunner.class)
public class GroupFragmentTest {

    private final List<String> sent = new ArrayList<>();
    private GroupFragment fragment;

    private class RecordingDevice extends BaseDevice {
        RecordingDevice(String id) {
            super(new DeviceBean(id, "key", id, 1, 0));
        }
        @Override public boolean isTurnedOn() { return false; }
        @Override public String getState(Context ctx) { return ""; }
        @Override public void turnOn() { sent.add(getDevice_id() + " on"); }
        @Override public void turnOff() { sent.add(getDevice_id() + " off"); }
        @Override public void goToSceneActivity(Activity act, int pos, int from) { }
        @Override public void goToControlActivity(Context ctx) { }
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        String[] ids = {"aaaa_DOIT_LED", "bbbb_DOIT_DT-PLUG", "cccc_DOIT_WIND"};
        BaseDeviceBean[] members = new BaseDeviceBean[ids.length];
        for (int i = 0; i < ids.length; i++) {
            DeviceManager.shareInstance().deviceListAdd(new RecordingDevice(ids[i]));
            members[i] = new DeviceBean(ids[i], "key", ids[i], 1, 0);
        }

        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        FragmentActivity activity = controller.setup().get();
        fragment = new GroupFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        Parcel parcel = Parcel.obtain();
        parcel.writeString("g1");
        parcel.writeString("Living room");
        parcel.writeString(null);
        parcel.writeString(null);
        parcel.setDataPosition(0);
        ((List<GroupBean>) field("mGroups")).add(GroupBean.CREATOR.createFromParcel(parcel));
        ((Map<String, BaseDeviceBean[]>) field("mGroupMap")).put("g1", members);
    }

    @After
    public void tearDown() {
        DeviceManager.shareInstance().clearDeviceList();
    }

    private Object field(String name) throws Exception {
        Field f = GroupFragment.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(fragment);
    }

    @Test
    public void categorySwitchReachesOnlyThatCategory() {
        fragment.onGroupPowerClicked(0, "plug", true);
        assertEquals(Arrays.asList("bbbb_DOIT_DT-PLUG on"), sent);

        sent.clear();
        fragment.onGroupPowerClicked(0, "fan", false);
        assertEquals(Arrays.asList("cccc_DOIT_WIND off"), sent);

        sent.clear();
        fragment.onGroupPowerClicked(0, "all", false);
        assertEquals(3, sent.size());
    }
}
