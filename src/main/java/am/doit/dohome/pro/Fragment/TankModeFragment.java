/*
 * Drives a multi-channel fish tank light from a fragment. Six seek bars set the r, g, b, w and m
 * channel levels, and five tappable rows trigger effect commands; every command is a
 * newline-terminated JSON string sent through the device taken from the host activity. The device
 * is fetched in onActivityCreated, and onStart then reads the last received channel levels to
 * preset the bars, so inflation and the device lookup must both happen before onStart. While a bar
 * is dragged, commands go out at most every 200 ms with flag 0; on release the final value goes
 * out with flag 1, and low values are sent as zero. The master bar writes all five channels and
 * mirrors its value onto the other bars.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.FishTankBulbActivity;
import am.doit.dohome.pro.Bean.LightBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Registered in viewInit as the listener for every bar and row, so one onClick and one set of seek
 * bar callbacks dispatch on the view id.
 */
public class TankModeFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private final String TAG = "TankModeFragment";

    private View rootView;
    private BaseDevice device;
    /**
     * bFishTankModel controls the m channel: it is preset from the received m value and sends its
     * level in the m field.
     */
    private SeekBar allFishTankModel,redFishTankModel,greenFishTankModel,blueFishTankModel,bFishTankModel,whiteFishTankModel;
    private RelativeLayout rgbLoopModel,thunderModel,strobeModel,cloudyAModel,cloudyBModel;
    private TextView rgbText;
    /**
     * Time of the last command sent while dragging. Because it starts at construction time, a drag
     * change within 200 ms of creation is skipped.
     */
    private long LastCheckTime = System.currentTimeMillis();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_model_fishtank, null);
        viewInit();
        return rootView;
    }

    private void viewInit() {
        rgbLoopModel = (RelativeLayout) rootView.findViewById(R.id.rgb_loop_model);
        thunderModel = (RelativeLayout) rootView.findViewById(R.id.thunder_model);
        strobeModel = (RelativeLayout) rootView.findViewById(R.id.strobe_model);
        cloudyAModel = (RelativeLayout) rootView.findViewById(R.id.cloudy_a_model);
        cloudyBModel = (RelativeLayout) rootView.findViewById(R.id.cloudy_b_model);
        rgbText = (TextView) rootView.findViewById(R.id.rgb_text);
        allFishTankModel = (SeekBar) rootView.findViewById(R.id.all_fishtank_model);
        redFishTankModel = (SeekBar) rootView.findViewById(R.id.red_fishtank_model);
        greenFishTankModel = (SeekBar) rootView.findViewById(R.id.green_fishtank_model);
        blueFishTankModel = (SeekBar) rootView.findViewById(R.id.blue_fishtank_model);
        bFishTankModel = (SeekBar) rootView.findViewById(R.id.b_fishtank_model);
        whiteFishTankModel = (SeekBar) rootView.findViewById(R.id.white_fishtank_model);

        rgbLoopModel.setOnClickListener(this);
        thunderModel.setOnClickListener(this);
        strobeModel.setOnClickListener(this);
        cloudyAModel.setOnClickListener(this);
        cloudyBModel.setOnClickListener(this);
        allFishTankModel.setOnSeekBarChangeListener(this);
        redFishTankModel.setOnSeekBarChangeListener(this);
        greenFishTankModel.setOnSeekBarChangeListener(this);
        blueFishTankModel.setOnSeekBarChangeListener(this);
        bFishTankModel.setOnSeekBarChangeListener(this);
        whiteFishTankModel.setOnSeekBarChangeListener(this);
        // Every bar ranges over 0..100, and the commands multiply the level by 50, so the values
        // sent span 0..5000.
        allFishTankModel.setMax(100);
        redFishTankModel.setMax(100);
        greenFishTankModel.setMax(100);
        blueFishTankModel.setMax(100);
        bFishTankModel.setMax(100);
        whiteFishTankModel.setMax(100);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be FishTankBulbActivity or this cast throws. onStart reads this field, so
        // it relies on this callback running first.
        device = ((FishTankBulbActivity)getActivity()).getDevice();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The device info is cast to LightBean, and the bars are preset only when its stat is 1;
        // otherwise they keep their current positions.
        LightBean mLightBean = (LightBean) device.getDeviceInfo();
        if (mLightBean.getStat() == 1) {
            // scale received 0..255 channel values to the 0..100 seek bar range
            int r = mLightBean.getRecvR()*100 / 255;
            int g = mLightBean.getRecvG()*100 / 255;
            int b = mLightBean.getRecvB()*100 / 255;
            int w = mLightBean.getRecvW()*100 / 255;
            int m = mLightBean.getRecvM()*100 / 255;

            LogUtil.e(TAG,"~~> r=="+r+"g="+g+"b="+b+"w="+w+"m="+m);

            // A scaled value of zero leaves the bar untouched, so a channel reported as off keeps
            // whatever position the bar already had.
            if (r > 0 && r < 255)
                redFishTankModel.setProgress(r);
            if (g > 0 && g < 255)
                greenFishTankModel.setProgress(g);
            if (b > 0 && b < 255)
                blueFishTankModel.setProgress(b);
            if (w > 0 && w < 255)
                whiteFishTankModel.setProgress(w);
            if (m > 0 && m < 255)
                bFishTankModel.setProgress(m);
        }
    }

    @Override
    public void onClick(View v) {
        // Each row id maps to one fixed command; any other id sends nothing.
        switch (v.getId()) {
            case R.id.rgb_loop_model:
                // cycle through the loop speed steps
                if (rgbText.getText().equals("RGB循环")) {
                    rgbText.setText("Loop:25");
                    device.sendCommand("{\"cmd\":35,\"type\":0}\r\n",1);
                } else if (rgbText.getText().equals("Loop:25")) {
                    rgbText.setText("Loop:50");
                    device.sendCommand("{\"cmd\":35,\"type\":1}\r\n",1);
                } else if (rgbText.getText().equals("Loop:50")) {
                    rgbText.setText("Loop:75");
                    device.sendCommand("{\"cmd\":35,\"type\":2}\r\n",1);
                } else if (rgbText.getText().equals("Loop:75")) {
                    rgbText.setText("Loop:100");
                    device.sendCommand("{\"cmd\":35,\"type\":3}\r\n",1);
                } else if (rgbText.getText().equals("Loop:100")) {
                    rgbText.setText("Loop:25");
                    device.sendCommand("{\"cmd\":35,\"type\":0}\r\n",1);
                }
                break;
            case R.id.thunder_model:
                // The four effect rows share cmd 7 and differ only in index, 26 to 29, all with
                // freq 0.
                device.sendCommand("{\"cmd\":7,\"index\":26,\"freq\":0}\r\n",1);
                break;
            case R.id.strobe_model:
                device.sendCommand("{\"cmd\":7,\"index\":27,\"freq\":0}\r\n",1);
                break;
            case R.id.cloudy_a_model:
                device.sendCommand("{\"cmd\":7,\"index\":28,\"freq\":0}\r\n",1);
                break;
            case R.id.cloudy_b_model:
                device.sendCommand("{\"cmd\":7,\"index\":29,\"freq\":0}\r\n",1);
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // throttle commands while dragging to at most one per 200 ms
        if (fromUser && (System.currentTimeMillis() - LastCheckTime) > 200) {
            // The timestamp moves only when a command is sent, so a change 150 ms after the last
            // send is dropped. The bar's final value is left to onStopTrackingTouch.
            LastCheckTime = System.currentTimeMillis();
            switch (seekBar.getId()) {
                case R.id.all_fishtank_model:
                    // All five channels get the same level; for example, progress 40 sends 2000 in
                    // each field.
                    device.sendCommand(String.format("{\"cmd\":42,\"r\":%d,\"g\":%d,\"b\":%d,\"w\":%d,\"m\":%d}\r\n", progress * 50, progress * 50, progress * 50, progress * 50, progress * 50), 0);
                    // Programmatic setProgress reports fromUser as false, so mirroring onto the
                    // other bars triggers no further commands from this method.
                    redFishTankModel.setProgress(progress);
                    greenFishTankModel.setProgress(progress);
                    blueFishTankModel.setProgress(progress);
                    bFishTankModel.setProgress(progress);
                    whiteFishTankModel.setProgress(progress);
                    break;
                case R.id.red_fishtank_model:
                    // Each single-channel bar has its own cmd number and puts its level in its own
                    // field, with the other four set to 0.
                    device.sendCommand(String.format("{\"cmd\":39,\"r\":%d,\"g\":0,\"b\":0,\"w\":0,\"m\":0}\r\n", progress * 50), 0);
                    break;
                case R.id.green_fishtank_model:
                    device.sendCommand(String.format("{\"cmd\":41,\"r\":0,\"g\":%d,\"b\":0,\"w\":0,\"m\":0}\r\n", progress * 50), 0);
                    break;
                case R.id.blue_fishtank_model:
                    device.sendCommand(String.format("{\"cmd\":40,\"r\":0,\"g\":0,\"b\":%d,\"w\":0,\"m\":0}\r\n", progress * 50), 0);
                    break;
                case R.id.b_fishtank_model:
                    device.sendCommand(String.format("{\"cmd\":38,\"r\":0,\"g\":0,\"b\":0,\"w\":0,\"m\":%d}\r\n", progress * 50), 0);
                    break;
                case R.id.white_fishtank_model:
                    device.sendCommand(String.format("{\"cmd\":37,\"r\":0,\"g\":0,\"b\":0,\"w\":%d,\"m\":0}\r\n", progress * 50), 0);
                    break;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // a progress of 3 or less switches the channel off
        int progress = seekBar.getProgress();
        switch (seekBar.getId()) {
            case R.id.all_fishtank_model:
                // For example, a release at 3 sends zeros in all fields, while a release at 4
                // sends 200 in each.
                if (allFishTankModel.getProgress() <= 3) {
                    device.sendCommand("{\"cmd\":42,\"r\":0,\"g\":0,\"b\":0,\"w\":0,\"m\":0}\r\n",1);
                }else{
                    device.sendCommand("{\"cmd\":42,\"r\":" + progress * 50 + ",\"g\":" + progress * 50 + ",\"b\":" + progress * 50 + ",\"w\":" + progress * 50 + ",\"m\":" + progress * 50 + "}\r\n", 1);
                }
                // The mirrored bars are updated whether or not the level was sent as zero, so a
                // release at 2 shows 2 on every bar while the device receives 0.
                redFishTankModel.setProgress(progress);
                greenFishTankModel.setProgress(progress);
                blueFishTankModel.setProgress(progress);
                whiteFishTankModel.setProgress(progress);
                bFishTankModel.setProgress(progress);
                break;
            case R.id.red_fishtank_model:
                // Every release sends a command, so the last value reaches the device even if the
                // throttle skipped it during the drag.
                if (redFishTankModel.getProgress() <= 3) {
                    device.sendCommand("{\"cmd\":39,\"r\":0,\"g\":0,\"b\":0,\"w\":0,\"m\":0}\r\n",1);
                }else{
                    device.sendCommand("{\"cmd\":39,\"r\":" + progress * 50 + ",\"g\":0,\"b\":0,\"w\":0,\"m\":0}\r\n", 1);
                }
                break;
            case R.id.green_fishtank_model:
                if (greenFishTankModel.getProgress() <= 3) {
                    device.sendCommand("{\"cmd\":41,\"r\":0,\"g\":0,\"b\":0,\"w\":0,\"m\":0}\r\n",1);
                }else{
                    device.sendCommand("{\"cmd\":41,\"r\":0,\"g\":" + progress * 50 + ",\"b\":0,\"w\":0,\"m\":0}\r\n", 1);
                }
                break;
            case R.id.blue_fishtank_model:
                if (blueFishTankModel.getProgress() <= 3) {
                    device.sendCommand("{\"cmd\":40,\"r\":0,\"g\":0,\"b\":0,\"w\":0,\"m\":0}\r\n",1);
                }else{
                    device.sendCommand("{\"cmd\":40,\"r\":0,\"g\":0,\"b\":" + progress * 50 + ",\"w\":0,\"m\":0}\r\n", 1);
                }
                break;
            case R.id.b_fishtank_model:
                if (bFishTankModel.getProgress() <= 3) {
                    device.sendCommand("{\"cmd\":38,\"r\":0,\"g\":0,\"b\":0,\"w\":0,\"m\":0}\r\n",1);
                }else{
                    device.sendCommand("{\"cmd\":38,\"r\":0,\"g\":0,\"b\":0,\"w\":0,\"m\":" + progress * 50 + "}\r\n", 1);
                }
                break;
            case R.id.white_fishtank_model:
                if (whiteFishTankModel.getProgress() <= 3) {
                    device.sendCommand("{\"cmd\":37,\"r\":0,\"g\":0,\"b\":0,\"w\":0,\"m\":0}\r\n",1);
                }else{
                    device.sendCommand("{\"cmd\":37,\"r\":0,\"g\":0,\"b\":0,\"w\":" + progress * 50 + ",\"m\":0}\r\n", 1);
                }
                break;
        }
    }
}
