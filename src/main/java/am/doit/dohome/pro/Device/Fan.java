/*
 * Drives a fan by sending newline-terminated JSON commands, cmd 5 with op 1 or 0 to switch it and
 * cmd 204 to ask for status. Replies to cmd 204 are parsed into the FanBean's fan and light
 * levels. The generic device stat is mapped onto the fan level, and local polling opens a TCP
 * connection first when none exists. Scenes are not supported, and the control screen is opened
 * with the device id.
 */
package am.doit.dohome.pro.Device;

import am.doit.dohome.pro.Activity.FanControlActivity;
import am.doit.dohome.pro.Bean.FanBean;
import am.doit.dohome.pro.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;

public class Fan extends BaseDevice {
    public Fan(FanBean d) {
        super(d);
        devIconId = R.drawable.ic_fan;
        sceneItemIconId = R.drawable.scene_fan;
    }

    @Override
    public void turnOn() {
        sendCommand("{\"cmd\":5,\"op\":1}\r\n", 1);
    }

    @Override
    public void turnOff() {
        sendCommand("{\"cmd\":5,\"op\":0}\r\n", 1);
    }

    /**
     * The generic stat is stored as the fan level; it is ignored when the device has no bean.
     */
    @Override
    public void setDeviceStat(int stat) {
        FanBean lightBean = (FanBean) getDeviceInfo();
        if (lightBean != null) lightBean.setFanLevel(stat);
    }

    @Override
    public int getDeviceStat() {
        FanBean lightBean = (FanBean) getDeviceInfo();
        return lightBean != null ? lightBean.getFanLevel() : 0;
    }

    @Override
    public boolean isTurnedOn() {
        FanBean fanBean = (FanBean) getDeviceInfo();
        // Reports on only when the bean's stat is non-zero and its fan-on flag is also set.
        return !(fanBean.getDeviceStat() == 0) && fanBean.isFanOn();
    }

    @Override
    public String getState(Context c) {
        FanBean fanBean = (FanBean) getDeviceInfo();
        // A positive level shows as the label plus the number, for example level 3 becomes
        // "<fan_level text>: 3". Otherwise it falls back to the on/off string.
        if (fanBean.getFanLevel() > 0) {
            return c.getString(R.string.fan_level) + ": " + fanBean.getFanLevel();
        }

        return c.getString(fanBean.isFanOn() ? R.string.on : R.string.off);
    }

    @Override
    public void goToControlActivity(Context c) {
        Intent i = new Intent();
        i.setClass(c, FanControlActivity.class);
        // The control activity finds the id under "devId" inside a bundle stored as the "bundle"
        // extra.
        Bundle bundle = new Bundle();
        bundle.putString("devId", getDeviceInfo().getDeviceId());
        i.putExtra("bundle", bundle);

        c.startActivity(i);
    }

    @Override
    public void goToSceneActivity(Activity ctx, int shorter, int count) {
        Toast.makeText(ctx, ctx.getString(R.string.un_supported_device), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void parseState(String responseStr, boolean isLocal) {
        FanBean fanBean = (FanBean) getDeviceInfo();
        // Only replies containing "\"cmd\":204" are parsed; others leave the bean unchanged. For
        // example, {"cmd":204,"fan_status":2,"light_level":50} sets fan level 2 and light level
        // 50.
        if (responseStr.contains("\"cmd\":204")) {
            FanStatBean fanStat;
            Gson gson = new Gson();
            fanStat = gson.fromJson(responseStr, FanStatBean.class);
            fanBean.setFanLevel(fanStat.getFan_status());
            fanBean.setLightLevel(fanStat.getLight_level());
        }
    }

    @Override
    public void localSend() {
        // Opens the connection on first use so that the status request that follows has a channel
        // to go out on.
        if (tcpConn == null) {
            createTcpConnection();
        }
        sendCommand("{\"cmd\":204}\r\n");
    }

    /**
     * Only makes sure a connection exists; it sends nothing.
     */
    @Override
    public void localInfoSend() {
        if (tcpConn == null) {
            createTcpConnection();
        }
    }

    /**
     * Gson target for cmd 204 replies; the field names fan_status and light_level must match the
     * JSON keys exactly for Gson to fill them.
     */
    private class FanStatBean {
        private int res = 0;
        private int cmd = 204;
        private int fan_status;
        private int light_level;

        public void setRes(int res) {
            this.res = res;
        }

        public int getRes() {
            return res;
        }

        public int getCmd() {
            return cmd;
        }

        public void setCmd(int cmd) {
            this.cmd = cmd;
        }

        public int getFan_status() {
            return fan_status;
        }

        public void setFan_status(int fan_status) {
            this.fan_status = fan_status;
        }

        public int getLight_level() {
            return light_level;
        }

        public void setLight_level(int light_level) {
            this.light_level = light_level;
        }
    }


}
