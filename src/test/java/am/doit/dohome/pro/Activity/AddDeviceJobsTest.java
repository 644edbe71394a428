package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Service.Configure.ConfigureActivity;
import am.doit.dohome.pro.Utilities.Constants;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.Storage;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/**
 * The "+" flow of tab 0: picking a device type, the router page, the wait page, the screen that
 * waits for the phone to join the device's access point, the help screens, and the remote-control
 * lights that are added without pairing.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceJobsTest {
    /** The prefix of the devices' own access points, as the app names it. */
    private static final String AP_PREFIX = MySpUtil.FILE_DOHOME + "_";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Android reports the connected network's name only to apps holding location permission,
        // so the router page could not read the SSID that joinWifi sets without this grant.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The phone is on this Wi-Fi network with this address. */
    private static void joinWifi(String ssid, String ip) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // Every network joined here gets this same BSSID, so the pairing bundle's bssid equals it
        // whether it was read on the router or on the device's access point.
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:01");
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The connectivity service must also report Wi-Fi as connected, separately from the
        // WifiManager's connection info.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs work the activity posted to the main looper during setup, so its pages and popups
        // exist before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the list row at this position. */
    private static void tapRow(Activity activity, int listId, int pos, int rootId) {
        RecyclerView list = activity.findViewById(listId);
        // With no layout pass the RecyclerView binds no rows and findViewHolderForAdapterPosition
        // returns null; 1080x2000 is simply large enough to bind the tapped row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        list.findViewHolderForAdapterPosition(pos).itemView.findViewById(rootId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View topPopup(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The last child of the content view is the popup added most recently.
        return content.getChildAt(content.getChildCount() - 1);
    }

    /**
     * The page reads mainType and subType as strings from a bundle under the "bundle" extra; "1"
     * is the plug and "2" the fan in these tests.
     */
    private static WifiConfigActivity routerPage(String mainType, String subType) {
        Bundle bundle = new Bundle();
        bundle.putString("mainType", mainType);
        bundle.putString("subType", subType);
        return start(WifiConfigActivity.class, new Intent(RuntimeEnvironment.getApplication(), WifiConfigActivity.class)
                .putExtra("bundle", bundle));
    }

    // Plug chosen under "electrical", router name read from the phone, password typed,
    // then the wait page; once the phone is on the device's access point, pairing starts with the
    // router's name and password and the id from the access point's name.
    @Test
    public void wifiPlugGoesFromRouterPageToPairing() throws Exception {
        joinWifi("HomeNet", "192.168.1.20");
        AddDeviceActivity_New add = start(AddDeviceActivity_New.class, null);
        // Row 1 of the main types gives main type 1 (checked on the router page), and row 0 of its
        // sub types is the plug.
        tapRow(add, R.id.rv_device_main_type_list, 1, R.id.item_main_type_root);
        tapRow(add, R.id.rv_type_wifi_dev_list, 0, R.id.item_sub_type_root);

        // Replays the intent that the add screen started, so the router page gets the same extras.
        WifiConfigActivity router = start(WifiConfigActivity.class, shadowOf(add).getNextStartedActivity());
        assertEquals(1, router.getDevMainType());
        assertEquals("HomeNet", ((EditText) router.findViewById(R.id.ssid_input)).getText().toString());
        ((EditText) router.findViewById(R.id.pswd_input)).setText("secret");
        router.findViewById(R.id.wifi_config_next_btn).performClick();
        // The typed password is stored under "keyUser", keyed by the router's SSID.
        assertEquals("secret", Storage.getData(app, "keyUser", "HomeNet"));
        router.findViewById(R.id.dev_wait_view_next_btn).performClick();

        Intent toConnect = shadowOf(router).getNextStartedActivity();
        assertEquals(DeviceConnectActivity.class.getName(), toConnect.getComponent().getClassName());
        // The phone must be on the device's access point before the connect screen starts; from
        // AP_PREFIX + "0171" the screen takes "0171" as bakDevId.
        joinWifi(AP_PREFIX + "0171", "192.168.4.2");
        DeviceConnectActivity connect = start(DeviceConnectActivity.class, toConnect);

        // Already on the access point, the connect screen goes straight to pairing.
        Intent toPairing = shadowOf(connect).getNextStartedActivity();
        assertEquals(ConfigureActivity.class.getName(), toPairing.getComponent().getClassName());
        Bundle pairing = toPairing.getBundleExtra("bundle");
        assertEquals("HomeNet", pairing.getString("ssid"));
        assertEquals("secret", pairing.getString("password"));
        assertEquals("aa:bb:cc:dd:ee:01", pairing.getString("bssid"));
        assertEquals("0171", pairing.getString("bakDevId"));
    }

    // The router page refuses a 5 GHz network, and moves on only with a password.
    @Test
    public void routerPageRefuses5GhzNetworkAndEmptyPassword() throws Exception {
        // Only the name marks this network as 5 GHz; joinWifi sets no frequency.
        joinWifi("HomeNet_5G", "192.168.1.20");
        WifiConfigActivity router = routerPage("0", "0");
        assertEquals(router.getString(R.string.wifi_24g_only),
                ((TextView) topPopup(router).findViewById(R.id.tv_content)).getText().toString());
        topPopup(router).findViewById(R.id.tv_cancel).performClick();
        // Cancelling the 2.4 GHz warning closes the router page.
        assertTrue(router.isFinishing());

        joinWifi("HomeNet", "192.168.1.20");
        // A new page is needed because the previous one finished.
        router = routerPage("0", "0");
        router.findViewById(R.id.wifi_config_next_btn).performClick();
        assertEquals(router.getString(R.string.not_input_password),
                ((TextView) topPopup(router).findViewById(R.id.tv_title)).getText().toString());
        // Without a password the pager stays on its first page.
        assertEquals(0, ((ViewPager) router.findViewById(R.id.router_setup_view_pager)).getCurrentItem());
    }

    // The wait page's help opens the plug reset guide (whose help opens the
    // trouble-shooting page), and for a fan the help page directly.
    @Test
    public void waitPageHelpOpensResetGuideOrHelpPage() {
        WifiConfigActivity plugWait = routerPage("1", "0");
        plugWait.findViewById(R.id.no_wait_config_state_btn).performClick();
        ResetDeviceActivity reset = start(ResetDeviceActivity.class, shadowOf(plugWait).getNextStartedActivity());
        ImageView picture = reset.findViewById(R.id.reset_view_gif_image);
        assertEquals(R.drawable.ui4_plug, shadowOf(picture.getDrawable()).getCreatedFromResId());

        reset.findViewById(R.id.reset_view_state_btn).performClick();
        SpeakerActivity help = start(SpeakerActivity.class, shadowOf(reset).getNextStartedActivity());
        // The plug reset guide's help loads entry 8; the fan's wait page instead passes index 7
        // for the help page to look up.
        assertEquals(Constants.SPEAKER_URL[8], shadowOf((WebView) help.findViewById(R.id.speaker_webview)).getLastLoadedUrl());
        assertEquals(help.getString(R.string.trouble_shooting), ((TextView) help.findViewById(R.id.topbar_title)).getText().toString());

        WifiConfigActivity fanWait = routerPage("2", "0");
        fanWait.findViewById(R.id.no_wait_config_state_btn).performClick();
        Intent fanHelp = shadowOf(fanWait).getNextStartedActivity();
        assertEquals(SpeakerActivity.class.getName(), fanHelp.getComponent().getClassName());
        assertEquals(7, fanHelp.getBundleExtra("bundle").getInt("speakerIndex"));
    }

    // An RF colour light is added as a virtual device (group id 0xFF in prefs) and the app
    // goes back to the device list; adding it a second time only says it exists.
    @Test
    public void remoteControlLightIsAddedOnceWithoutPairing() {
        AddDeviceActivity_New add = start(AddDeviceActivity_New.class, null);
        // The RF list is used without choosing a main type first; row 0 is the colour light.
        tapRow(add, R.id.rv_type_rf_dev_list, 0, R.id.item_sub_type_root);
        add.findViewById(R.id.dev_wait_view_next_btn).performClick();

        assertEquals(0xFF, MySpUtil.getInt(add, "Otp", "color_otp_group_id", 0));
        assertEquals(add.getString(R.string.add_dev_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());

        // A second tap on the same page finds the group already stored.
        add.findViewById(R.id.dev_wait_view_next_btn).performClick();
        assertEquals(add.getString(R.string.otp_exist), ShadowToast.getTextOfLatestToast());
    }
}
