/*
 * Lets the user set what one bulb does in a saved scene, through a color tab and a warm-white tab
 * shown in a ViewPager and switched by a JPTabBar. viewInit reads the device id and scene index
 * from the launch bundle, reloads the scene list and takes the SceneDeviceBean for that device in
 * that scene. Each save method writes the chosen tab's values into that bean in place, calls
 * SceneManager.syncData and shows a toast. The top-bar save button picks the save method from the
 * selected tab and then closes the screen.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.MainPagerViewAdapter;
import am.doit.dohome.pro.Bean.SceneBean;
import am.doit.dohome.pro.Bean.SceneDeviceBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Device.Light;
import am.doit.dohome.pro.Device.SceneDevice;
import am.doit.dohome.pro.Fragment.ColorFragment4;
import am.doit.dohome.pro.Fragment.WarmColorFragment4;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.SceneManager;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jpeng.jptabbar.JPTabBar;
import com.jpeng.jptabbar.OnTabSelectListener;

import java.util.ArrayList;
import java.util.List;

import qiu.niorgai.StatusBarCompat;

public class SceneBulbCtrlActivity extends BaseFragmentActivity implements View.OnClickListener, OnTabSelectListener{

    private BaseDevice device;

    private ViewPager mPager;
    private JPTabBar mTabbar;

    private ColorFragment4 tab0 = null;
    private WarmColorFragment4 tab1 = null;

    private ArrayList<SceneBean> sceneList;
    /**
     * Position of the edited scene in sceneList, taken from the launch bundle.
     */
    private int sceneIndex;
    private SceneBean sceneInfo;
    private SceneDevice currDevice;
    /**
     * Settings record for this device within the scene; both save methods write their values here.
     */
    private SceneDeviceBean sceneDeviceBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_scene_bulb_control);
        StatusBarCompat.translucentStatusBar(this, true);
        viewInit();
    }

    private void viewInit() {
        // Result code 1 is set before any check, so the caller gets it however the screen closes,
        // the back arrow included.
        setResult(1);
        Bundle extra = getIntent().getBundleExtra("bundle");

        // devId is the lookup key for DeviceManager and also for the scene's device entry below.
        String devId = extra.getString("devId");
        sceneIndex = extra.getInt("sceneIndex");
        if (devId != null) {
            device = DeviceManager.shareInstance().getDeviceById(devId);
        } else {
            Toast.makeText(this, getString(R.string.load_error), Toast.LENGTH_SHORT).show();
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 2000);
        }

        sceneList = SceneManager.shareInstance().getSceneListWithReload(this);
        // sceneIndex must be a valid position in the freshly reloaded list, or ArrayList.get
        // throws.
        sceneInfo = sceneList.get(sceneIndex);
        currDevice = SceneManager.shareInstance().getSceneDeviceById(sceneInfo, devId);
        sceneDeviceBean = currDevice.getDeviceBean();

        findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);
        ((TextView)findViewById(R.id.topbar_title)).setText(getString(R.string.scene_action_set));
        findViewById(R.id.topbar_decoration).setVisibility(View.GONE);
        findViewById(R.id.topbar_left).setOnClickListener(this);
        // The right icon slot is hidden and the text slot is reused as the Save button, handled in
        // onClick.
        findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);
        TextView topbar_right_btn = (TextView)findViewById(R.id.topbar_right_text);
        topbar_right_btn.setTextColor(Color.WHITE);
        topbar_right_btn.setOnClickListener(this);
        topbar_right_btn.setVisibility(View.VISIBLE);
        topbar_right_btn.setText(getString(R.string.save));

        mTabbar = (JPTabBar) findViewById(R.id.scene_item_ctrl_view_tabbar);
        mTabbar.setTabListener(this);
        String[] titles = new String[]{getString(R.string.color_view),getString(R.string.warm_color)};
        mTabbar.setTitles(titles)
                .setNormalIcons(R.drawable.tab_color,R.drawable.tab_warm)
                .setSelectedIcons(R.drawable.tab_color_pressed,R.drawable.tab_warm_pressed)
                .generate();

        mTabbar.setGradientEnable(true);
        mTabbar.setPageAnimateEnable(true);

        List<Fragment> _fragList = new ArrayList<>();
        tab0 = new ColorFragment4();
        tab1 = new WarmColorFragment4();
        _fragList.add(tab0);
        _fragList.add(tab1);
        mPager = (ViewPager) findViewById(R.id.scene_item_ctrl_view_pager);
        // Page order matches tab order: page 0 is the color fragment and page 1 the warm one,
        // which onTabSelect and the save switch in onClick both rely on.
        mPager.setAdapter(new MainPagerViewAdapter(getSupportFragmentManager(), _fragList));
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.topbar_left :
                finish();
                break;
            case R.id.color_scene_save_action :
            case R.id.ui4_color_scene_save_action:
                SaveColorSceneAction();
                break;
            case R.id.warm_scene_save_action :
                SaveWarmSceneAction();
                break;
            case R.id.topbar_right_text :
                // Only the selected tab's values are saved by this button; edits on the other tab
                // are not written.
                int currentTab = mTabbar.getSelectPosition();
                switch (currentTab) {
                    case 0:
                        SaveColorSceneAction();
                        break;
                    case 1:
                        SaveWarmSceneAction();
                        // Only the warm tab stores its action flag, in the StateOn preferences
                        // under the device id plus "__Key_Action_Flag".
                        MySpUtil.putInt(this, "StateOn", device.getDevice_id() + "__Key_Action_Flag", tab1.getActionFlag());
                        break;
                }
                finish();
                break;
        }
    }

    public void SaveWarmSceneAction(){
        sceneDeviceBean.setIsSet(true);
        // Type is 3 when the warm tab's power is on, otherwise 5.
        sceneDeviceBean.setType(tab1.isPowerOn()?3:5);

        int br = tab1.getProgress_br();
        int temp = tab1.getProgress_temp();
        int colorArray[];
        // The cast requires the device to be a Light; any other BaseDevice throws
        // ClassCastException.
        Light theDevice = (Light) device;
        int actionFlag = tab1.getActionFlag();
        // Action flag 1 or 2 takes channel values from the Light's onTemperatureBtnTouched preset;
        // any other flag computes them from the sliders passed as fractions, so progress 40
        // becomes 0.4.
        if (actionFlag == 1) {
            colorArray = theDevice.onTemperatureBtnTouched(1);
        } else if(actionFlag == 2) {
            colorArray = theDevice.onTemperatureBtnTouched(2);
        } else {
            colorArray = theDevice.setColorTemperature(br / 100f, temp / 100f);
        }

        // Each channel is scaled by 5.1/br, and br 0 gives ratio 0 so every channel is stored as 0
        // with no division by zero. Example: br 100 gives 0.051, so 5000 becomes 255; br 50 gives
        // 0.102 and the cast truncates 2450 × 0.102 = 249.9 to 249. Indices 0 to 4 fill R, G, B, W
        // and M, so the array needs at least five entries.
        float ratio = br == 0 ? 0f : 5.1f / br;
        sceneDeviceBean.setR((int)(colorArray[0] * ratio));
        sceneDeviceBean.setG((int)(colorArray[1] * ratio));
        sceneDeviceBean.setB((int)(colorArray[2] * ratio));
        sceneDeviceBean.setW((int)(colorArray[3] * ratio));
        sceneDeviceBean.setM((int)(colorArray[4] * ratio));
        // Brightness is stored as the raw slider progress, not scaled.
        sceneDeviceBean.setBrightness(br);

        SceneManager.shareInstance().syncData(this);
        Toast.makeText(this, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies the color fragment's values as they are, with no ratio. Type is 1 when powered, else
     * 5, and unlike the warm path it also stores the on/off value.
     */
    public void SaveColorSceneAction(){
        sceneDeviceBean.setIsSet(true);
        boolean isPower = tab0.isPowerOn();
        sceneDeviceBean.setOnOff(tab0.getPowerOn());
        sceneDeviceBean.setType(isPower?1:5);
        sceneDeviceBean.setR(tab0.getCurR255());
        sceneDeviceBean.setG(tab0.getCurG255());
        sceneDeviceBean.setB(tab0.getCurB255());
        sceneDeviceBean.setW(tab0.getCurWhite5000());
        sceneDeviceBean.setM(tab0.getCurWarm5000());
        sceneDeviceBean.setBrightness(tab0.getCurProgress());

        SceneManager.shareInstance().syncData(this);
        Toast.makeText(this, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTabSelect(int index) {
        switch (index){
            case 0:
                mPager.setCurrentItem(0);
                break;
            case 1:
                mPager.setCurrentItem(1);
                break;
        }
    }

    /**
     * Returns the device found in viewInit; it stays null when devId was missing.
     */
    @Override
    public BaseDevice getDevice() {
        return device;
    }

    @Override
    public boolean isPowerOn() {
        if (device == null) {
            return false;
        } else {
            return device.isTurnedOn();
        }
    }

    @Override
    public boolean onInterruptSelect(int index) {
        return false;
    }

    public int getSceneIndex() {
        return sceneIndex;
    }

}
