/*
 * Runs Wi-Fi setup in a two-page non-swiping pager, with a WifiInfoFragment on page 0 and a
 * DeviceWaitConfigFragment on page 1. The device main and sub types come as strings in the
 * intent's "bundle" extra and are parsed to ints. The pages call goToNextPage to advance and
 * setRouterInfo to store the router ssid and password. setRouterInfo also captures the current
 * BSSID, so it must run before getSsid, getPassword or getBssid return anything but null. Both the
 * top-bar back button and the system back key step back one page, and they finish only from page
 * 0.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.MainPagerViewAdapter;
import am.doit.dohome.pro.Component.NoScrollViewPager;
import am.doit.dohome.pro.Fragment.DeviceWaitConfigFragment;
import am.doit.dohome.pro.Fragment.WifiInfoFragment;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class WifiConfigActivity extends BaseFragmentActivity implements View.OnClickListener {

    private NoScrollViewPager mPager;
    private WifiInfoFragment tab0 = new WifiInfoFragment();
    private DeviceWaitConfigFragment tab1 = new DeviceWaitConfigFragment();
    private String ssid;
    private String password;
    private String bssid;
    /**
     * Stay 0 when the intent carries no bundle.
     */
    private int devMainType = 0;
    private int devSubType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_router_setup);

        Bundle bundle = getIntent().getBundleExtra("bundle");
        if (bundle != null) {
            // Integer.parseInt throws NumberFormatException if a type string is missing or not a
            // number.
            devMainType = Integer.parseInt(bundle.getString("mainType"));
            devSubType = Integer.parseInt(bundle.getString("subType"));
        }

        viewInit();
    }

    private void viewInit() {
        MyStatusBarUtil.setLightStatusBar(this, true);

        TextView title = findViewById(R.id.topbar_title);
        title.setTextColor(getResources().getColor(R.color.myTextColorBlack));
        title.setText(getString(R.string.wifi_config_title));

        ImageView leftBtn = findViewById(R.id.topbar_left);
        leftBtn.setImageResource(R.drawable.topbar_back_black);
        leftBtn.setOnClickListener(this);

        View rightBtn = findViewById(R.id.topbar_right);
        // INVISIBLE hides the button but keeps its space in the top-bar layout.
        rightBtn.setVisibility(View.INVISIBLE);

        mPager = (NoScrollViewPager) findViewById(R.id.router_setup_view_pager);
        ArrayList<Fragment> mFragments = new ArrayList<>();
        mFragments.add(tab0);
        mFragments.add(tab1);

        mPager.setAdapter(new MainPagerViewAdapter(getSupportFragmentManager(), mFragments));

    }


    /**
     * ViewPager clamps the index to the adapter's range, so with two pages any value above 1 shows
     * page 1.
     */
    public void goToNextPage(int page) {
        mPager.setCurrentItem(page);
    }


    public void setRouterInfo(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        // The BSSID is read from whatever network the phone is connected to at the moment the
        // router info is set.
        bssid = getCurBssid();
    }

    private String getCurBssid() {
        // Returned as "" when the Wi-Fi service or connection info is unavailable.
        String bssid = "";

        WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (mWifiManager != null) {
            WifiInfo info = mWifiManager.getConnectionInfo();

            if (info != null) {
                bssid = info.getBSSID();
            }
        }

        return bssid;

    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public String getBssid() {
        return bssid;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.topbar_left) {
            // Steps back one page, and finishes only from the first page.
            if (mPager.getCurrentItem() == 1) {
                mPager.setCurrentItem(0);
            } else if (mPager.getCurrentItem() == 2) {
                mPager.setCurrentItem(1);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (mPager.getCurrentItem() == 1) {
            mPager.setCurrentItem(0);
        } else if (mPager.getCurrentItem() == 2) {
            mPager.setCurrentItem(1);
        } else {
            // On the first page, back falls through to the normal behaviour, which closes the
            // activity.
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public int getDevMainType() {
        return devMainType;
    }

    public int getDevSubType() {
        return devSubType;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the activity's references to both page fragments after teardown.
        if (tab0 != null) {
            tab0 = null;
        }

        if (tab1 != null) {
            tab1 = null;
        }

    }
}
