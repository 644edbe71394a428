/*
 * Edits one light's action in a saved scene from a single WarmColorFragment4 page. viewInit reads
 * the device id and scene index from the launch bundle. When the id is missing it shows a toast
 * and finishes after a delay. Otherwise it loads the SceneDeviceBean for that device from the
 * reloaded scene list. SaveWYSceneAction turns the fragment's brightness, temperature and action
 * flag into channel values on that bean and calls SceneManager.syncData. The in-page and top-bar
 * save buttons both lead there.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Adapter.MainPagerViewAdapter;
import am.doit.dohome.pro.Bean.SceneBean;
import am.doit.dohome.pro.Bean.SceneDeviceBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Device.Light;
import am.doit.dohome.pro.Device.SceneDevice;
import am.doit.dohome.pro.Fragment.WarmColorFragment4;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.SceneManager;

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

public class SceneDTWYCtrlActivity extends BaseFragmentActivity implements View.OnClickListener{

    private BaseDevice device;

    private ViewPager mPager;

    /**
     * Created with the activity rather than in viewInit, so it exists before the pager is built;
     * it is the only page.
     */
    private WarmColorFragment4 tab0 = new WarmColorFragment4();

    private ArrayList<SceneBean> sceneList;
    /**
     * Position of the edited scene in sceneList, from the launch bundle.
     */
    private int sceneIndex;
    private SceneBean sceneInfo;
    private SceneDevice currDevice;
    private SceneDeviceBean sceneDeviceBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_scene_dt_wy_control);
        StatusBarCompat.translucentStatusBar(this, true);
        viewInit();
    }

    private void viewInit() {
        // Result 1 is set first, so the caller gets it even on the early exit below.
        setResult(1);
        Bundle extra = getIntent().getBundleExtra("bundle");

        String devId = extra.getString("devId");
        sceneIndex = extra.getInt("sceneIndex");
        if (devId != null) {
            // When devId is null the device stays null. Setup then stops in the else branch
            // below.
            device = DeviceManager.shareInstance().getDeviceById(devId);
        } else {
            Toast.makeText(this, getString(R.string.load_error), Toast.LENGTH_SHORT).show();
            Handler mHandler = new Handler();
            // The screen closes 2000 ms after the error toast is shown.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 2000);
            // Returning here also skips the title, which reads the device name and so needs a
            // device.
            return;
        }

        sceneList = SceneManager.shareInstance().getSceneListWithReload(this);
        // sceneIndex must be a valid position in the reloaded list, or ArrayList.get throws.
        sceneInfo = sceneList.get(sceneIndex);
        currDevice = SceneManager.shareInstance().getSceneDeviceById(sceneInfo, devId);
        sceneDeviceBean = currDevice.getDeviceBean();

        findViewById(R.id.topbar_root).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.topbar_decoration).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.topbar_title)).setText(device.getDeviceInfo().getDeviceName());
        ImageView leftView = (ImageView) findViewById(R.id.topbar_left);
        leftView.setImageResource(R.drawable.topbar_back_white);
        leftView.setOnClickListener(this);
        findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);
        TextView topbar_right_btn = (TextView)findViewById(R.id.topbar_right_text);
        topbar_right_btn.setTextColor(Color.WHITE);
        topbar_right_btn.setOnClickListener(this);
        topbar_right_btn.setVisibility(View.VISIBLE);
        topbar_right_btn.setText(getString(R.string.save));

        List<Fragment> _fragList = new ArrayList<>();
        _fragList.add(tab0);
        mPager = (ViewPager) findViewById(R.id.wy_scene_ctrl_view_pager);
        // A single page, so there is no tab bar and no page switching.
        mPager.setAdapter(new MainPagerViewAdapter(getSupportFragmentManager(), _fragList));
    }

    @Override
    public void onClick(View v) {
        // The in-page save button saves and stays on the screen. The top-bar save button saves,
        // records the action flag and finishes; the back arrow only closes.
        switch(v.getId()) {
            case R.id.warm_scene_save_action :
                SaveWYSceneAction();
                break;
            case R.id.topbar_left:
                finish();
                break;
            case R.id.topbar_right_text :
                SaveWYSceneAction();
                // Stores the fragment's action flag in the StateOn preferences under the device id
                // plus "__Key_Action_Flag".
                MySpUtil.putInt(this, "StateOn", device.getDevice_id() + "__Key_Action_Flag", tab0.getActionFlag());
                finish();
                SaveWYSceneAction();
                break;
        }
    }

    public void SaveWYSceneAction(){
        sceneDeviceBean.setIsSet(true);
        // Type 3 when the fragment's power is on, otherwise 5.
        sceneDeviceBean.setType(tab0.isPowerOn()?3:5);

        int br = tab0.getProgress_br();
        int temp = tab0.getProgress_temp();
        int colorArray[];
        // The cast requires the device to be a Light, or ClassCastException is thrown.
        Light theDevice = (Light) device;
        int flag = tab0.getActionFlag();
        // Flag 1 or 2 uses the Light's onTemperatureBtnTouched preset; otherwise the sliders go in
        // as fractions, so br 80 and temp 30 become 0.8 and 0.3.
        if (flag == 1) {
            colorArray = theDevice.onTemperatureBtnTouched(1);
        } else if(flag == 2) {
            colorArray = theDevice.onTemperatureBtnTouched(2);
        } else {
            colorArray = theDevice.setColorTemperature(br / 100f, temp / 100f);
        }
        // br 0 gives ratio 0, storing every channel as 0 with no division by zero; br 100 gives
        // 0.051, turning 5000 into 255. Entries 0 to 4 fill R, G, B, W and M.
        float ratio = br == 0 ? 0f : 5.1f / br;
        sceneDeviceBean.setR((int)(colorArray[0] * ratio));
        sceneDeviceBean.setG((int)(colorArray[1] * ratio));
        sceneDeviceBean.setB((int)(colorArray[2] * ratio));
        sceneDeviceBean.setW((int)(colorArray[3] * ratio));
        sceneDeviceBean.setM((int)(colorArray[4] * ratio));
        // Brightness is kept as the raw progress, unscaled.
        sceneDeviceBean.setBrightness(br);

        // The bean was changed in place above; syncData is then called on SceneManager.
        SceneManager.shareInstance().syncData(this);

        Toast.makeText(this, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
    }

    @Override
    public BaseDevice getDevice() {
        return device;
    }

    @Override
    public boolean isPowerOn() {
        // Reports off when no device was loaded.
        if (device == null) {
            return false;
        }else{
            return device.isTurnedOn();
        }
    }

    public int getSceneIndex() {
        return sceneIndex;
    }

}
