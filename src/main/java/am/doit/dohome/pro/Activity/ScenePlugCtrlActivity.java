/*
 * Edits one device's on/off action inside a saved scene. viewInit reads devId and sceneIndex from
 * the "bundle" extra, reloads the scene list, resolves the live device and its entry in that
 * scene, then draws the stored power state. Tapping the power button flips isPowerOn, redraws the
 * icon and sends turnOn or turnOff to the real device, so the user sees the effect at once.
 * SavePlugAction writes the chosen state into the scene's device bean and asks the scene manager
 * to sync; the top-bar save text also closes the screen afterwards.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Bean.SceneBean;
import am.doit.dohome.pro.Bean.SceneDeviceBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.SceneManager;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class ScenePlugCtrlActivity extends BaseActivity implements View.OnClickListener{

    private BaseDevice device;
    private boolean isPowerOn = false;
    private SceneDeviceBean sceneDeviceBean;
    private ImageView powerBtn;
    private long LastCheckTime = System.currentTimeMillis();//用啊搜集上一次点击时间
    private RelativeLayout bg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_scene_plug_control);
        viewInit();
    }

    private void viewInit(){
        // Set before any check, so the caller gets result code 1 on every exit, including the
        // error path below.
        setResult(1);
        Intent intency = getIntent();
        Bundle bundle = intency.getBundleExtra("bundle");
        String devId = bundle.getString("devId");
        int sceneIndex = bundle.getInt("sceneIndex");
        List<SceneBean> sceneList = SceneManager.shareInstance().getSceneListWithReload(this);
        // sceneIndex must be a valid position in the freshly reloaded list (getInt yields 0 when
        // the key is absent); get throws for an out-of-range index before the null check is
        // reached.
        SceneBean sceneBean = sceneList.get(sceneIndex);
        // A missing devId, a null scene or a device no longer known to the device manager takes
        // this error path.
        if (devId == null || sceneBean == null || DeviceManager.shareInstance().getDeviceById(devId) == null){
            Toast.makeText(this, getString(R.string.load_error), Toast.LENGTH_SHORT).show();
            // The screen closes two seconds after the toast; the early return leaves device,
            // sceneDeviceBean and powerBtn unset and attaches no listeners.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
            return;
        }else {
            device = DeviceManager.shareInstance().getDeviceById(devId);
        }
        // Finds this device's entry in the scene by the device-info id; the returned bean is the
        // object SavePlugAction later mutates before syncing.
        sceneDeviceBean = SceneManager.shareInstance().getSceneDeviceById(sceneBean,device.getDeviceInfo().getDeviceId()).getDeviceBean();

        View topbar = findViewById(R.id.topbar_root);
        topbar.setBackgroundColor(Color.TRANSPARENT);
        TextView title = (TextView)findViewById(R.id.topbar_title);
        title.setText(device.getDeviceInfo().getDeviceName());
        findViewById(R.id.topbar_decoration).setVisibility(View.GONE);
        findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);
        TextView rightText = (TextView)findViewById(R.id.topbar_right_text);
        rightText.setTextColor(Color.WHITE);
        rightText.setOnClickListener(this);
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(getString(R.string.save));

        ImageView topbarLeft = (ImageView)findViewById(R.id.topbar_left);
        topbarLeft.setImageResource(R.drawable.topbar_back_white);
        topbarLeft.setOnClickListener(this);

        powerBtn = (ImageView)findViewById(R.id.scene_item_plug_view_power_btn);
        powerBtn.setOnClickListener(this);
        bg = findViewById(R.id.plug_scene_state_bg);

        // The initial state comes from the "StateOn" preferences under the key device_id +
        // "__PowerOnTemp", defaulting to off when nothing is stored.
        isPowerOn = MySpUtil.getBoolean(this, "StateOn", device.getDevice_id() + "__PowerOnTemp", false);
        if (isPowerOn){
            SetPowerChecked(true);
        }else {
            SetPowerChecked(false);
        }

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.topbar_left){
            finish();
        }else if (view.getId() == R.id.topbar_right_text){
            // Top-bar save stores the action and closes; the button branch below stores without
            // closing.
            SavePlugAction();
            finish();
        }else if (view.getId() == R.id.scene_item_plug_save_action_btn){
            SavePlugAction();
        }else if (view.getId() == R.id.scene_item_plug_view_power_btn){
            // LastCheckTime starts at activity creation, so a tap within 300 ms of opening is
            // ignored as well as one within 300 ms of the last accepted toggle.
            long currentTime = System.currentTimeMillis();
            if (currentTime - LastCheckTime < 300){//防止多次重复点击
                return;
            }
            isPowerOn = !isPowerOn;
            SetPowerChecked(isPowerOn);
            if (isPowerOn){
                device.turnOn();
            }else {
                device.turnOff();
            }
            // Updated only after an accepted toggle, so rejected taps do not extend the 300 ms
            // window.
            LastCheckTime = System.currentTimeMillis();
        }
    }

    /**
     * Type 4 is paired with onOff 1 and type 5 with onOff 0; setIsSet marks the entry as
     * configured before syncData is called with the whole scene manager state.
     */
    public void SavePlugAction(){
        if (isPowerOn){
            sceneDeviceBean.setOnOff(1);
            sceneDeviceBean.setType(4);
        }else {
            sceneDeviceBean.setOnOff(0);
            sceneDeviceBean.setType(5);
        }
        sceneDeviceBean.setIsSet(true);
        SceneManager.shareInstance().syncData(this);
        Toast.makeText(this, getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
    }

    /**
     * The button's background image alone shows the state; no other view is changed here.
     */
    private void SetPowerChecked(boolean isOn){
       int ResId = isOn?R.drawable.ui4_plug_on:R.drawable.ui4_plug_off;
       powerBtn.setBackgroundResource(ResId);
    }
}
