/*
 * Shows the control screen for one device, which is looked up by the "devId" string in the
 * intent's "bundle" extra. It builds a transparent top bar with the device name, back and info
 * buttons, a ViewPager whose only page is a WarmColorFragment4, and an offline mask. onClick
 * routes taps: back finishes, the right button opens DevInfoActivity, the second tab opens
 * TimerActivity, and the mask shows an offline toast. getDevice and isPowerOn override base-class
 * hooks; both return the device field, which stays null when the lookup fails.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.MainPagerViewAdapter;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Fragment.WarmColorFragment4;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ToastUtil;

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

import java.util.ArrayList;
import java.util.List;

import qiu.niorgai.StatusBarCompat;

public class TwoColorBulbActivity extends BaseFragmentActivity implements View.OnClickListener {

    private BaseDevice device;

    private View mMaskView;

    private ViewPager mPager;

    /**
     * Created when the activity is constructed, and the pager's only page; the same instance is
     * handed to the adapter.
     */
    private WarmColorFragment4 tab0 = new WarmColorFragment4();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_wy_bulb_control);
        StatusBarCompat.translucentStatusBar(this, true);
        viewInit();
    }

    private void viewInit() {

        /*设置一下是不是有效的设备*/
        Bundle bundle = getIntent().getBundleExtra("bundle");
        String devId = bundle.getString("devId");
        // A missing or unknown id schedules finish() two seconds later and returns before the
        // views below use device.
        if (devId == null || DeviceManager.shareInstance().getDeviceById(devId) == null) {
            Toast.makeText(this, getString(R.string.load_error), Toast.LENGTH_SHORT).show();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
            return;
        } else {
            // The lookup runs a second time here; the check above has already shown it returns
            // non-null.
            device = DeviceManager.shareInstance().getDeviceById(devId);
        }

        findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);

        TextView title = findViewById(R.id.topbar_title);
        title.setText(device.getDeviceInfo().getDeviceName());

        ImageView leftBtn = findViewById(R.id.topbar_left);
        leftBtn.setImageResource(R.drawable.topbar_back_white);
        leftBtn.setOnClickListener(this);

        View rightBtn = findViewById(R.id.topbar_right);
        rightBtn.setOnClickListener(this);

        findViewById(R.id.topbar_decoration).setVisibility(View.GONE);

        mPager = (ViewPager) findViewById(R.id.wy_dev_ctrl_view_pager);
        List<Fragment> mFragments = new ArrayList<>();

        mFragments.add(tab0);

        mPager.setAdapter(new MainPagerViewAdapter(getSupportFragmentManager(), mFragments));

        findViewById(R.id.ui4_wy_tab_layout1).setOnClickListener(this);
        findViewById(R.id.ui4_wy_tab_layout2).setOnClickListener(this);

        mMaskView = findViewById(R.id.mask_off_line_root);
        mMaskView.setOnClickListener(this);
        // The mask's visibility is set here once, from isOnline at creation; nothing else in this
        // class changes it.
        mMaskView.setVisibility(device.isOnline() ? View.GONE : View.VISIBLE);

    }

    @Override
    public void onClick(View v) {
        // Ids that are not listed fall through with no action.
        switch (v.getId()) {
            case R.id.topbar_left:
                finish();
                break;
            case R.id.topbar_right:
                Intent infoIntent = new Intent(this, DevInfoActivity.class);
                Bundle infoBundle = new Bundle();
                infoBundle.putString("devId", device.getDeviceInfo().getDeviceId());
                infoIntent.putExtra("bundle", infoBundle);
                startActivity(infoIntent);
                break;
            case R.id.ui4_wy_tab_layout1:
                // The first tab has no action here.
                break;
            case R.id.ui4_wy_tab_layout2:
                // Passes 1 as the tab the timer screen should open on first.
                goTimerActivity(1);
                break;
            case R.id.mask_off_line_root:
                ToastUtil.showToast(this, R.string.offline);
                break;
        }
    }

    /**
     * Sends the device id and currentTab as "devId" and "firstTab" inside a "bundle" extra, the
     * same extra shape this activity reads its own id from.
     */
    public void goTimerActivity(int currentTab) {

        Intent intent = new Intent(this, TimerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("devId", device.getDevice_id());
        bundle.putInt("firstTab", currentTab);
        intent.putExtra("bundle", bundle);
        startActivity(intent);

    }

    @Override
    public BaseDevice getDevice() {
        return device;
    }


    @Override
    public boolean isPowerOn() {

        // device is null when the id lookup failed, so this reports off instead of dereferencing
        // it.
        if (device == null) {
            return false;
        }

        return device.isTurnedOn();

    }


}
