/*
 * Gives one light in a scene a warm-to-cool white tone and a brightness. The picker and slider
 * preview the mix on the device as they move, and the save button writes it into the scene's entry
 * for this device. The picker proportion and the slider percentage are kept in fields that the
 * listener callbacks share. changeColor turns them into rgbw values through the device and sends
 * command 6. Sends during a drag are throttled by one shared 300 ms timestamp. onActivityCreated
 * must run before any callback, because it fetches the device, the scene entry and the views.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.SceneBulbCtrlActivity;
import am.doit.dohome.pro.Bean.SceneBean;
import am.doit.dohome.pro.Bean.SceneDeviceBean;
import am.doit.dohome.pro.Component.WarmColorPicker;
import am.doit.dohome.pro.Device.Light;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.SceneManager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class SceneItemWarmColorFragment extends Fragment implements WarmColorPicker.OnPickerChangeListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    protected Light device;

    private View rootView;

    private WarmColorPicker sceneWarmColorPicker;
    private TextView brValueLabel;
    private SeekBar brSlider;
    /**
     * Brightness in percent, as shown by the label; it starts at 100 and is pushed into the slider
     * during setup.
     */
    private int currBr = 100;
    private float currProportion;
    private Button saveBtn;
    private SceneDeviceBean sceneDeviceBean;
    /**
     * Time of the last preview send; the picker and the slider share it, so together they send at
     * most once per 300 ms.
     */
    private long lastSendTime = 0;
    /**
     * One-shot flag: while it is set, the next changeColor call sends nothing and clears it.
     */
    private boolean skipColorChange = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.scene_item_warm_color_fragment,null);
        return rootView;
    }

    protected int getSceneIndex() {
        return ((SceneBulbCtrlActivity)getActivity()).getSceneIndex();
    }

    protected void getDevice() {
        device = (Light)((SceneBulbCtrlActivity)getActivity()).getDevice();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDevice();
        int index = getSceneIndex();
        SceneBean sceneBean = SceneManager.shareInstance().getSceneListWithReload(getContext()).get(index);
        sceneDeviceBean = SceneManager.shareInstance().getSceneDeviceById(sceneBean,device.getDeviceInfo().getDeviceId()).getDeviceBean();

        sceneWarmColorPicker = rootView.findViewById(R.id.scene_item_warm_color_picker);
        sceneWarmColorPicker.setOnPickerChangeListener(this);

        brValueLabel = rootView.findViewById(R.id.scene_item_warm_color_br_slider_val);
        brSlider = rootView.findViewById(R.id.scene_item_warm_color_brightness_slider);
        brSlider.setOnSeekBarChangeListener(this);
        // Set just before setProgress, so a change callback that setProgress triggers during setup
        // sends nothing to the device.
        skipColorChange = true;
        brSlider.setProgress(currBr);

        saveBtn = rootView.findViewById(R.id.scene_item_warm_color_save_action_btn);
        saveBtn.setOnClickListener(this);
    }

    private void changeColor() {
        if (skipColorChange) {
            skipColorChange = false;
            return;
        }
        // Brightness goes in as a fraction, so currBr 40 becomes 0.4. The returned array supplies
        // r, g, b, w and m in that order.
        int[] rgbw = device.setColorTemperature(currBr / 100.0F, currProportion);
        device.setCurrOperation(1);
        String cmd = "{\"cmd\":6,\"r\":" + rgbw[0] + ",\"g\":" + rgbw[1] + ",\"b\":" + rgbw[2] + ",\"w\":" + rgbw[3]
                + ",\"m\":" + rgbw[4] + ",\"temp\":1}\r\n";
        device.sendCommand(cmd, 1);
    }

    @Override
    public void onPickerPosChanged(float newProportion) {
        currProportion = newProportion;
        // A position inside the 300 ms window only updates currProportion; it reaches the device
        // only if a later call passes this check.
        if(System.currentTimeMillis() - lastSendTime> 300L){
            lastSendTime = System.currentTimeMillis();
            changeColor();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends without the throttle, so the final slider position reaches the device even if a
        // send was dropped during the drag.
        currBr = seekBar.getProgress();
        brValueLabel.setText(currBr + "%");
        changeColor();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        currBr = progress;
        brValueLabel.setText(currBr + "%");
        if(System.currentTimeMillis() - lastSendTime> 300L){
            lastSendTime = System.currentTimeMillis();
            changeColor();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.scene_item_warm_color_save_action_btn) {
            // Recomputes the values from the current state rather than reusing the last sent ones,
            // so what is saved matches the controls even if a throttled preview was dropped. They
            // are stored at full brightness on 0..255, as performAction scales them by brightness.
            int[] rgbw = device.setColorTemperature(1.0F, currProportion);
            // Integer scaling from 5000 to 255: 5000 gives 255, and 2500 gives 127 because 637500
            // / 5000 truncates 127.5.
            sceneDeviceBean.setR(rgbw[0] * 255 / 5000);
            sceneDeviceBean.setG(rgbw[1] * 255 / 5000);
            sceneDeviceBean.setB(rgbw[2] * 255 / 5000);
            sceneDeviceBean.setW(rgbw[3] * 255 / 5000);
            sceneDeviceBean.setM(rgbw[4] * 255 / 5000);

            sceneDeviceBean.setType(3);
            sceneDeviceBean.setBrightness(currBr);
            sceneDeviceBean.setIsSet(true);
            SceneManager.shareInstance().syncData(getContext());
            Toast.makeText(getContext(), getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
        }
    }
}
