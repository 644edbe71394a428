/*
 * Switches a plain device on and off by sending cmd 5 with op 1 or 0; it offers no control or
 * scene screen, reports itself as never on, and always shows an unknown state.
 */
package am.doit.dohome.pro.Device;

import am.doit.dohome.pro.Bean.DeviceBean;
import am.doit.dohome.pro.R;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class Wind extends BaseDevice {
    public Wind(DeviceBean deviceBean) {
        super(deviceBean);
        devIconId = R.drawable.fan_icon;
        sceneItemIconId = R.drawable.fan_icon;
    }

    @Override
    public void turnOn() {
        // Both switch commands are JSON ended by CRLF and use the same second argument, 1.
        String cmdW = "{\"cmd\":5,\"op\":1}\r\n";
        sendCommand(cmdW, 1);
    }

    @Override
    public void turnOff() {
        String cmdW = "{\"cmd\":5,\"op\":0}\r\n";
        sendCommand(cmdW, 1);
    }

    @Override
    public void goToControlActivity(Context context) {
        Toast.makeText(context, context.getString(R.string.un_supported_device), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void goToSceneActivity(Activity activity, int devColor, int type) {
        Toast.makeText(activity, activity.getString(R.string.un_supported_device), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean isTurnedOn() {
        // Fixed false, whatever command was last sent.
        return false;
    }


    @Override
    public String getState(Context context) {
        return context.getString(R.string.unknown);
    }
}
