/*
 * Hosts a two-page pager for adding a device: page 0 lists device types and page 1 waits for the
 * device to be configured. A caller moves forward with goToWaitConfig. Both the top-bar arrow and
 * system back go through goBack, which steps from page 1 to page 0 and only closes the activity
 * from page 0.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.MainPagerViewAdapter;
import am.doit.dohome.pro.Component.NoScrollViewPager;
import am.doit.dohome.pro.Fragment.AddDeviceFragment;
import am.doit.dohome.pro.Fragment.DeviceWaitConfigFragment;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class AddDeviceActivity extends BaseFragmentActivity implements View.OnClickListener{

    /**
     * Both pages are created once, with the activity, and handed to the adapter, so goToWaitConfig
     * always shows this same waiting-page instance.
     */
    private AddDeviceFragment tab0 = new AddDeviceFragment();
    private DeviceWaitConfigFragment tab1 = new DeviceWaitConfigFragment();

    private NoScrollViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        initView();
    }

    private void initView(){
        initTopbar(true);
        mPager = findViewById(R.id.view_pager_add_dev);
        ArrayList<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(tab0);
        fragmentList.add(tab1);

        // The adapter is set only when the layout has the pager view; goBack and goToWaitConfig
        // still use mPager without a check.
        if(mPager != null){
            mPager.setAdapter(new MainPagerViewAdapter(getSupportFragmentManager(),fragmentList));
        }
    }

    private void initTopbar(boolean show){
        MyStatusBarUtil.setLightStatusBar(this,true);

        TextView textView = findViewById(R.id.topbar_title);
        textView.setTextColor(getResources().getColor(R.color.myTextColorBlack));
        textView.setText(getString(R.string.select_device_type));
        ImageView imageView = findViewById(R.id.topbar_left);
        imageView.setImageResource(R.drawable.topbar_back_black);
        imageView.setOnClickListener(this);
        findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // System back is routed to the same logic as the arrow, so it also returns to the first
        // page before leaving.
        goBack();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.topbar_left){
            goBack();
        }
    }

    private void goBack(){
        // From the waiting page, back returns to the type list; e.g. current item 1 becomes 0,
        // while a second press at 0 calls finish().
        if(mPager.getCurrentItem() == 1){
            mPager.setCurrentItem(0);
        }
        else{
            finish();
        }
    }


    /**
     * 跳转到设备配网界面
     */
    public void goToWaitConfig(){
        // Page 1 is the DeviceWaitConfigFragment, added second in initView.
        mPager.setCurrentItem(1);
    }
}
