/*
 * Runs the control screen for one fan: it reads a device id from the "bundle" intent extra, looks
 * the device up in DeviceManager and wires the top bar, a touch pad and buttons that each send a
 * JSON command line through that device. Where the pad is touched sets the fan speed (cmd 200),
 * the off button sends fan_status 0, and the light button opens LightLevelPopup, whose slider
 * sends light levels (cmd 202). The popup is an inner class and shares the activity's
 * prevTimestamps field to space out its slider commands.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.R;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BottomPopupView;

public class FanControlActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    public final static int DEFAULT_LIGHT_LEVEL = 1;

    private BaseDevice device;

    private EditText nameText;
    private Button lightBtn;
    private ImageView padButtons;
    private Button offBtn;
    private Button setBtn;

    private int selLightLevel = DEFAULT_LIGHT_LEVEL;
    /**
     * Time in ms of the last light command sent while sliding; the inner popup reads and writes
     * it, so the 250 ms spacing carries over between popups opened from the same activity.
     */
    private long prevTimestamps = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before viewInit, which finds every view by id.
        setContentView(R.layout.layout_fan_control);

        viewInit();
    }

    private void viewInit() {
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("bundle");
        String devId = bundle.getString("devId");
        if(devId != null) {
            device = DeviceManager.shareInstance().getDeviceById(devId);
        } else {
            // With no id, a toast shows and the activity finishes 2000 ms later; the return leaves
            // all views unwired, so no control can send a command in the meantime.
            Toast.makeText(this, getString(R.string.load_error), Toast.LENGTH_SHORT).show();
            Handler delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
            return;
        }

        TextView titleText = findViewById(R.id.topbar_title);
        titleText.setText(device.getDeviceInfo().getDeviceName());
        ImageView leftBtn = findViewById(R.id.topbar_left);
        leftBtn.setImageResource(R.drawable.topbar_back_black);
        leftBtn.setOnClickListener(this);
        findViewById(R.id.topbar_right).setVisibility(View.GONE);

        nameText = findViewById(R.id.asped_name_edit);
        // The device name fills both the title and the editable name field.
        nameText.setText(device.getDeviceInfo().getDeviceName());

        lightBtn = findViewById(R.id.asped_light_btn);
        lightBtn.setOnClickListener(this);

        padButtons = findViewById(R.id.asped_pad);
        // A touch listener is used instead of a click listener because the touch position picks
        // the speed.
        padButtons.setOnTouchListener(this);

        offBtn = findViewById(R.id.asped_off_btn);
        offBtn.setOnClickListener(this);

        setBtn = findViewById(R.id.asped_set_btn);
        setBtn.setOnClickListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The return value comes from the activity's own onTouchEvent, not from the pad, and tells
        // the framework whether the pad consumed the event.
        boolean ret = super.onTouchEvent(event);
        int x = (int) event.getX();
        int y = (int) event.getY();
        System.out.println("~~~>  super.onTouchEvent: x:"+x+" y:"+y+" event: "+event.getAction());
        // The pad is split into thirds: left = high, middle = medium, right = low
        if(x < v.getWidth() / 3){
            device.sendCommandSingle("{\"cmd\":200,\"fan_status\":3}\r\n", 1);
            System.out.println("~~~>  fan level high");
        } else if(x < v.getWidth() * 2 / 3){
            device.sendCommandSingle("{\"cmd\":200,\"fan_status\":2}\r\n", 1);
            System.out.println("~~~>  fan level medium");
        } else {
            device.sendCommandSingle("{\"cmd\":200,\"fan_status\":1}\r\n", 1);
            System.out.println("~~~>  fan level low");
        }

        return ret;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.topbar_left){
            finish();
        } else if(v.getId() == R.id.asped_light_btn){
            // The popup gets this activity's device, so its commands go to the same fan.
            new XPopup.Builder(this)
                    .asCustom(new LightLevelPopup(this, device))
                    .show();
        } else if(v.getId() == R.id.asped_off_btn){
            device.sendCommandSingle("{\"cmd\":200,\"fan_status\":0}\r\n", 1);
        } else if(v.getId() == R.id.asped_set_btn){

        }
    }

    private class LightLevelPopup extends BottomPopupView implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

        private Context mContext;
        private BaseDevice mDevice;

        private Button confirmBtn;
        private Button cancelBtn;

        private TextView levelText;
        private SeekBar levelSlider;
        /**
         * Starts at 0 for each new popup, so the label reads 0 until the slider moves.
         */
        private int currLightLevel = 0;

        public LightLevelPopup(@NonNull Context context, BaseDevice device) {
            super(context);
            mContext = context;
            mDevice = device;
        }

        @Override
        protected void onCreate() {
            super.onCreate();
            // These lookups go through the popup's own layout.
            confirmBtn = findViewById(R.id.fan_light_confirm_button);
            confirmBtn.setOnClickListener(this);
            cancelBtn = findViewById(R.id.fan_light_cancel_button);
            cancelBtn.setOnClickListener(this);

            levelText = findViewById(R.id.fan_light_level_text);
            levelText.setText(getString(R.string.fan_level) + " " + currLightLevel);
            levelSlider = findViewById(R.id.fan_light_level_slider);
            levelSlider.setOnSeekBarChangeListener(this);
        }

        @Override
        protected int getImplLayoutId() {
            return R.layout.layout_fan_light_level;
        }

        @Override
        protected int getMaxWidth() {
            return super.getMaxWidth();
        }

        @Override
        protected int getMaxHeight() {
            return super.getMaxHeight();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            currLightLevel = progress;
            // The label follows every change, but a command goes out only when more than 250 ms
            // have passed.
            levelText.setText(getString(R.string.fan_level) + " " + currLightLevel);
            // Throttle commands while sliding to at most one every 250 ms
            long currTimestamps = System.currentTimeMillis();
            // Example: with prevTimestamps at 1000, a change at 1200 ms only updates the label,
            // while one at 1251 ms sends its level and moves the mark to 1251.
            if(currTimestamps - prevTimestamps > 250) {
                prevTimestamps = System.currentTimeMillis();
                mDevice.sendCommand("{\"cmd\":202,\"light_level\":" + currLightLevel + "}\r\n");
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            System.out.println("~~~>  Fan slider stop swiping");
            // Sends the final level once more, because the throttle may have dropped the last
            // change made while sliding.
            mDevice.sendCommandSingle("{\"cmd\":202,\"light_level\":" + currLightLevel + "}\r\n", 1);
        }

        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.fan_light_cancel_button){
                // Cancel only closes the popup; levels already sent while sliding stay sent.
                dismiss();
            } else if(v.getId() == R.id.fan_light_confirm_button){
                // Confirm sends the current level one more time before closing.
                mDevice.sendCommandSingle("{\"cmd\":202,\"light_level\":" + currLightLevel + "}\r\n", 1);
                dismiss();
            } else if(v.getId() == R.id.asped_off_btn){
                mDevice.sendCommandSingle("{\"cmd\":200,\"fan_status\":0}\r\n", 1);
            }
        }
    }

}
