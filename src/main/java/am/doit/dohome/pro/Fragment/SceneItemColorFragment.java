/*
 * Edits the colour and brightness that one device stores for one scene, and previews each change
 * live on that device. The host activity supplies the device and the scene index. The scene's
 * entry for the device is then found through SceneManager, and its bean is updated in place. The
 * picker and brightness slider both send cmd 6 lines, scaled to the 0-5000 range and throttled by
 * lastSendTime. The warm-light buttons switch the entry to type 3 and set isSetTemp, and picking a
 * colour switches it back. Save marks the entry as set and has SceneManager sync its data.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.SceneBulbCtrlActivity;
import am.doit.dohome.pro.Bean.SceneBean;
import am.doit.dohome.pro.Bean.SceneDeviceBean;
import am.doit.dohome.pro.Component.ColorPicker;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.Light;
import am.doit.dohome.pro.Device.SceneDevice;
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class SceneItemColorFragment extends Fragment implements ColorPicker.OnColorChangedListener, ColorPicker.OnWarmColorBtnTouchedListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener, ColorPicker.OnColorSelectedListener {
    private SceneDevice currDevice;
    private View rootView;
    private ColorPicker sceneColorPicker;
    private TextView brValueLabel;
    private SeekBar brSlider;
    private Button saveBtn;
    private BaseDevice device;
    private int sceneIndex;
    private int currBr = 100;
    private SceneBean sceneInfo;
    /**
     * True after a warm-light button is used and false after a colour pick; it decides which type
     * Save keeps.
     */
    private boolean isSetTemp = false;
    private SceneDeviceBean sceneDeviceBean;
    /**
     * Shared by the slider and the picker, so a send from one also delays the other's next send.
     */
    private long lastSendTime = 0;
    /**
     * Set after a warm button so that the next colour callback leaves the temperature values
     * untouched.
     */
    private boolean skipColorChange = false;
    /**
     * Set before a programmatic setProgress so that the resulting callback updates the label and
     * bean without sending a command.
     */
    private boolean skipProgressChange = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.scene_item_color_fragment_new, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SceneBulbCtrlActivity parent = (SceneBulbCtrlActivity) getActivity();
        device = parent.getDevice();
        sceneIndex = parent.getSceneIndex();

        // The scene index comes from the host activity and must be valid in the reloaded list, and
        // this device must belong to that scene, or the lookups below fail.
        sceneInfo = SceneManager.shareInstance().getSceneListWithReload(getContext()).get(sceneIndex);
        currDevice = SceneManager.shareInstance().getSceneDeviceById(sceneInfo, device.getDeviceInfo().getDeviceId());
        sceneDeviceBean = currDevice.getDeviceBean();

        sceneColorPicker = (ColorPicker) rootView.findViewById(R.id.scene_item_color_picker);
        sceneColorPicker.setOnColorChangedListener(this);
        sceneColorPicker.setOnColorSelectedListener(this);
        sceneColorPicker.setOnWarmColorBtnTouchedListener(this);

        brValueLabel = (TextView) rootView.findViewById(R.id.scene_item_color_br_slider_val);
        brSlider = (SeekBar) rootView.findViewById(R.id.scene_item_color_brightness_slider);
        brSlider.setOnSeekBarChangeListener(this);

        skipProgressChange = true;
        brSlider.setProgress(currBr);
        brValueLabel.setText(currBr + "%");
        sceneDeviceBean.setBrightness(currBr);

        saveBtn = (Button) rootView.findViewById(R.id.scene_item_save_action_btn);
        saveBtn.setOnClickListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        currBr = progress;
        brValueLabel.setText(currBr + "%");
        sceneDeviceBean.setBrightness(currBr);

        if (skipProgressChange) {
            skipProgressChange = false;
            return;
        }

        // Sends at most one preview every 200 ms while dragging. Example: r 255 at brightness 100
        // gives 255*100*50/255 = 5000, and at 40 it gives 2000.
        if (System.currentTimeMillis() - lastSendTime > 200) {
            lastSendTime = System.currentTimeMillis();
            device.sendCommand("{\"cmd\":6,\"r\":" + sceneDeviceBean.getR() * currBr * 50 / 255
                    + ",\"g\":" + sceneDeviceBean.getG() * currBr * 50 / 255
                    + ",\"b\":" + sceneDeviceBean.getB() * currBr * 50 / 255
                    + ",\"w\":0,\"m\":0}\r\n");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        currBr = seekBar.getProgress();
        brValueLabel.setText(currBr + "%");
        sceneDeviceBean.setBrightness(currBr);

        if (skipProgressChange) {
            skipProgressChange = false;
            return;
        }

        // Sent without the throttle so that the final slider position always reaches the device,
        // even if the last drag update was skipped.
        device.sendCommand("{\"cmd\":6,\"r\":" + sceneDeviceBean.getR() * currBr * 50 / 255
                + ",\"g\":" + sceneDeviceBean.getG() * currBr * 50 / 255
                + ",\"b\":" + sceneDeviceBean.getB() * currBr * 50 / 255
                + ",\"w\":0,\"m\":0}\r\n");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.scene_item_save_action_btn) {
            sceneDeviceBean.setIsSet(true);

            // In temperature mode the warm button has already set type 3 and the converted
            // channels, so Save only marks the entry and syncs.
            if (isSetTemp) {
                SceneManager.shareInstance().syncData(getContext());
                Toast.makeText(getContext(), getString(R.string.action_ok) + "2", Toast.LENGTH_SHORT).show();
                return;
            }

            sceneDeviceBean.setBrightness(currBr);
            sceneDeviceBean.setType(1);

            SceneManager.shareInstance().syncData(getContext());
            Toast.makeText(getContext(), getString(R.string.action_ok), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onWarmColorBtnTouched(int num) {
        currDevice.getDeviceBean().setType(3);
        // The cast requires the controlled device to be a Light, and the returned array is read as
        // r, g, b, w, m.
        Light tempLt = (Light) device;
        int rgbwm[] = null;

        if (num == 1) {
            rgbwm = tempLt.onTemperatureBtnTouched(num);
        } else {
            rgbwm = tempLt.onTemperatureBtnTouched(num);
        }

        tempLt.sendCommand("{\"cmd\":6,\"r\":" + rgbwm[0] + ",\"g\":" + rgbwm[1] + ",\"b\":" + rgbwm[2] + ",\"w\":" + rgbwm[3] + ",\"m\":" + rgbwm[4] + ",\"temp\":1}\r\n", 1);

        // Converts the device's 0-5000 values back to the bean's 0-255 range. Example: 5000
        // becomes 255 and 2500 becomes 127.
        sceneDeviceBean.setR(rgbwm[0] * 255 / 5000);
        sceneDeviceBean.setG(rgbwm[1] * 255 / 5000);
        sceneDeviceBean.setB(rgbwm[2] * 255 / 5000);
        sceneDeviceBean.setW(rgbwm[3] * 255 / 5000);
        sceneDeviceBean.setM(rgbwm[4] * 255 / 5000);
        sceneDeviceBean.setBrightness(currBr);
        sceneDeviceBean.setType(3);
        isSetTemp = true;
        skipColorChange = true;
    }

    @Override
    public void onColorSelected(int color) {
        // A final selection goes through the same path as a live change, so it is also subject to
        // the 300 ms throttle.
        onColorChanged(color);
    }

    @Override
    public void onColorChanged(int color) {
        if (skipColorChange) {
            skipColorChange = false;
            return;
        }

        // Splits a packed RGB int into channels. Example: 0xFF8040 gives r 255, g 128, b 64; the
        // alpha byte is ignored.
        sceneDeviceBean.setR((color & 0xff0000) >> 16);
        sceneDeviceBean.setG((color & 0xff00) >> 8);
        sceneDeviceBean.setB((color & 0xff));

        // Picking a colour clears any highlighted warm button and leaves temperature mode, so Save
        // then stores type 1.
        sceneColorPicker.warmColorBtnReset(0);
        isSetTemp = false;

        // The picker throttle is 300 ms, which is longer than the slider's 200 ms.
        if (System.currentTimeMillis() - lastSendTime > 300) {
            lastSendTime = System.currentTimeMillis();
            device.sendCommand("{\"cmd\":6,\"r\":" + sceneDeviceBean.getR() * currBr * 50 / 255
                    + ",\"g\":" + sceneDeviceBean.getG() * currBr * 50 / 255
                    + ",\"b\":" + sceneDeviceBean.getB() * currBr * 50 / 255
                    + ",\"w\":0,\"m\":0}\r\n", 1);
            device.setCurrOperation(0);
        }
    }
}
