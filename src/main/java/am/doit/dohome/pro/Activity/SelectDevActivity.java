/*
 * Hosts three device-selection pages in one pager: page 0 picks a main device type, page 1 a
 * sub-device, page 2 waits for configuration. goToSelectSubDevice and goToWaitConfig are the
 * public ways forward, while the back arrow and the system back key both step one page back and
 * only leave the activity from page 0.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.MainPagerViewAdapter;
import am.doit.dohome.pro.Component.NoScrollViewPager;
import am.doit.dohome.pro.Fragment.DeviceWaitConfigFragment;
import am.doit.dohome.pro.Fragment.SelectDeviceFragment;
import am.doit.dohome.pro.Fragment.SelectSubDeviceFragment;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class SelectDevActivity extends BaseFragmentActivity implements View.OnClickListener {

    private NoScrollViewPager mPager;
    /**
     * The tabs are created as fields so the same instances go into the adapter and stay reachable
     * later, as tab1 is in goToSelectSubDevice; their order in the list below fixes page indices
     * 0, 1 and 2.
     */
    private SelectDeviceFragment tab0 = new SelectDeviceFragment();
    private SelectSubDeviceFragment tab1 = new SelectSubDeviceFragment();
    private DeviceWaitConfigFragment tab2 = new DeviceWaitConfigFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_select_dev_view_pager);

        viewInit();
    }



    private void viewInit(){
        initTopbar(true);
        mPager = (NoScrollViewPager) findViewById(R.id.dev_select_view_pager);
        ArrayList<Fragment> list = new ArrayList<>();
        list.add(tab0);
        list.add(tab1);
        list.add(tab2);
        MainPagerViewAdapter mainAdapter = new MainPagerViewAdapter(getSupportFragmentManager(), list);

        mPager.setAdapter(mainAdapter);
    }

    /**
     * Sets a light status bar with a black title and back arrow and hides the right-hand button;
     * the flag argument does not change the result.
     */
    private void initTopbar(boolean blackText){
        MyStatusBarUtil.setLightStatusBar(this, true);
        TextView title = findViewById(R.id.topbar_title);
        title.setTextColor(getResources().getColor(R.color.myTextColorBlack));
        title.setText(getString(R.string.select_device_type));
        ImageView left = findViewById(R.id.topbar_left);
        left.setImageResource(R.drawable.topbar_back_black);
        left.setOnClickListener(this);
        findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {

        // Page 2 goes to 1, page 1 goes to 0, and only page 0 finishes; onBackPressed applies the
        // same mapping.
        if (view.getId() == R.id.topbar_left) {
            if (mPager.getCurrentItem() == 1){
                mPager.setCurrentItem(0);
                return;
            }
            if (mPager.getCurrentItem() == 2){
                mPager.setCurrentItem(1);
                return;
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {

        if (mPager.getCurrentItem() == 1){
            mPager.setCurrentItem(0);
            return;
        }
        if (mPager.getCurrentItem() == 2){
            mPager.setCurrentItem(1);
            return;
        }
       super.onBackPressed();

    }

    /**
     * The pager moves first, then tab1 receives the main type and refreshes, so page 1 lists
     * entries for that type.
     */
    public void goToSelectSubDevice(int mainType){
        mPager.setCurrentItem(1);
        tab1.setDeviceMainType(mainType);
        tab1.refreshList();
    }

    public void goToWaitConfig(){
        mPager.setCurrentItem(2);
    }
}
