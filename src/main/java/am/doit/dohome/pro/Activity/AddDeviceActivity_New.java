/*
 * Two-page device-adding flow: page 0 is a device-type selection fragment and page 1 a
 * waiting-for-configuration fragment. goToWaitConfig picks the waiting page's pictures from the
 * device type and then switches to page 1. The arrow and system back both return from page 1 to
 * page 0. On page 0 they differ: the arrow calls finish(), and system back uses the default back
 * handling.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.MainPagerViewAdapter;
import am.doit.dohome.pro.Component.NoScrollViewPager;
import am.doit.dohome.pro.Fragment.DeviceWaitConfigFragment;
import am.doit.dohome.pro.Fragment.SelectDeviceFragment_New;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class AddDeviceActivity_New extends BaseFragmentActivity implements View.OnClickListener{

    /**
     * Both fragments are built with the activity and reused, so reSetContent on tab1 changes the
     * page the pager already holds.
     */
    private SelectDeviceFragment_New tab0 = new SelectDeviceFragment_New();
    private DeviceWaitConfigFragment tab1 = new DeviceWaitConfigFragment();

    private NoScrollViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_select_dev_view_pager);
        viewInit();
    }

    private void viewInit(){
        initTopbar(true);
        mPager = findViewById(R.id.dev_select_view_pager);
        ArrayList<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(tab0);
        fragmentList.add(tab1);
        // There is no null check here, so the layout must contain dev_select_view_pager; the back
        // handlers and goToWaitConfig use mPager directly.
        mPager.setAdapter(new MainPagerViewAdapter(getSupportFragmentManager(),fragmentList));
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
    public void onClick(View v) {
        if(v.getId() == R.id.topbar_left){
            // The arrow steps back one page from the waiting page and closes the screen from the
            // first page.
            if(mPager.getCurrentItem() == 1){
                mPager.setCurrentItem(0);
            }
            else{
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if(mPager.getCurrentItem() == 1){
            mPager.setCurrentItem(0);
        }
        else{
            // On the first page, back goes to the default activity handling instead of the
            // explicit finish() used by the arrow.
            super.onBackPressed();
        }
    }

    /**
     * 跳转到设备配网界面
     */
    public void goToWaitConfig(int devType){
        // 103: strip device type
        if(devType == 103){
            // The pictures are reset before the page switch, so the waiting page already shows the
            // right image when it appears. Both branches pass the same animation resource and
            // differ only in the first picture.
            tab1.reSetContent(R.drawable.ui4_strip_wait01, R.drawable.ui4_strip_wait_anim03);
        }
        else{
            tab1.reSetContent(R.drawable.ui4_light_wait_pic1, R.drawable.ui4_strip_wait_anim03);
        }
        mPager.setCurrentItem(1);
    }
}
