/*
 * Runs the control screen for a fish tank bulb: three fragments (color, mode, sequence) sit in a
 * ViewPager, and a JPTabBar picks the page. The device is looked up by the id in the "bundle"
 * extra; if it or its info is missing, a toast shows and the activity finishes after 2000 ms
 * without building the tabs. The fragments can reach the device through the getDevice and
 * isPowerOn overrides. The clock button in the top bar opens TimerActivity for the same device.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.MainPagerViewAdapter;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Fragment.TankColorFragment;
import am.doit.dohome.pro.Fragment.TankModeFragment;
import am.doit.dohome.pro.Fragment.TankSequenceFragment;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jpeng.jptabbar.JPTabBar;
import com.jpeng.jptabbar.OnTabSelectListener;

import java.util.ArrayList;
import java.util.List;

public class FishTankBulbActivity extends BaseFragmentActivity implements View.OnClickListener, OnTabSelectListener {

    private TankColorFragment tab0 = new TankColorFragment();
    private TankModeFragment tab1 = new TankModeFragment();
    private TankSequenceFragment tab2 = new TankSequenceFragment();

    private BaseDevice device;
    private ViewPager mPager;
    private JPTabBar mTabbar;
    /**
     * The page order has to match the tab order, because onTabSelect uses a tab's index directly
     * as the page index.
     */
    private List<Fragment> mPageList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui4_layout_device_control);

        viewInit();
    }

    private void viewInit() {
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("bundle");
        String devId = bundle.getString("devId");
        if(devId != null) {
            device = DeviceManager.shareInstance().getDeviceById(devId);
        }

        // Covers both an absent id and an id that DeviceManager cannot resolve, since in both
        // cases device stays null.
        if(device == null || device.getDeviceInfo() == null){
            Toast.makeText(this, getString(R.string.load_error), Toast.LENGTH_SHORT).show();
            Handler delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
            return;
        } else {
            // initTopbar reads the device name, so it is called only after the null check has
            // passed.
            initTopbar(false);
        }

        mPager = findViewById(R.id.dev_ctrl_view_pager);
        mTabbar = findViewById(R.id.dev_ctrl_view_tabbar);

        mPageList.add(tab0);
        mPageList.add(tab1);
        mPageList.add(tab2);

        String[] titles = {getString(R.string.color_view), getString(R.string.mode), getString(R.string.sequence) };
        // These arrays run parallel to the titles, and the same icons serve as both normal and
        // selected icons.
        int[] iconResIds = {R.drawable.tab_color, R.drawable.tab_warm, R.drawable.topbar_more_black };

        mTabbar.setTitles(titles).setNormalIcons(iconResIds).setSelectedIcons(iconResIds).generate();
        mTabbar.setGradientEnable(true);
        mTabbar.setPageAnimateEnable(true);
        mTabbar.setTabListener(this);

        MainPagerViewAdapter mpa = new MainPagerViewAdapter(getSupportFragmentManager(), mPageList);
        mPager.setAdapter(mpa);
    }

    /**
     * The flag picks dark text with a black back arrow, or white text with a white arrow; the only
     * call here passes false. The clock icon is white either way.
     */
    public void initTopbar(boolean isTextColorDark){
        MyStatusBarUtil.setLightStatusBar(this, isTextColorDark);
        findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);
        TextView titleText = findViewById(R.id.topbar_title);
        titleText.setTextColor(isTextColorDark ? Color.BLACK : Color.WHITE);
        titleText.setText(device.getDevice_name());
        ImageView leftBtn = findViewById(R.id.topbar_left);
        leftBtn.setImageResource(isTextColorDark ? R.drawable.topbar_back_black : R.drawable.topbar_back_white);
        leftBtn.setOnClickListener(this);
        ImageView rightBtn = findViewById(R.id.topbar_right);
        rightBtn.setImageResource(R.drawable.topbar_clock_white);
        rightBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.topbar_left){
            finish();
        } else if(v.getId() == R.id.topbar_right){
            Intent timerIntent = new Intent(this, TimerActivity.class);
            Bundle bundle = new Bundle();
            // Passes the id under the same "bundle" extra and "devId" key that this activity
            // reads, along with firstTab 1.
            bundle.putString("devId", device.getDevice_id());
            bundle.putInt("firstTab", 1);
            timerIntent.putExtra("bundle", bundle);
            startActivity(timerIntent);
        }
    }

    @Override
    public boolean onInterruptSelect(int index) {
        // Returning false lets the tab bar go on with every selection.
        return false;
    }

    @Override
    public void onTabSelect(int index) {
        switch (index){
            case 0:
                // Passing false switches the page without a smooth-scroll animation.
                mPager.setCurrentItem(0, false);
                break;
            case 1:
                mPager.setCurrentItem(1, false);
                break;
            case 2:
                mPager.setCurrentItem(2, false);
                break;
        }
    }

    @Override
    public BaseDevice getDevice(){
        return device;
    }

    @Override
    public boolean isPowerOn(){
        // Reports off while no device is loaded rather than calling into a null device.
        if(device == null) return false;
        else return device.isTurnedOn();
    }
}
