/*
 * A warm/white light that splits colour temperature between slot 3 (white) and slot 4 (yellow) of
 * a five-slot array. Its control and scene screens are the two-colour activities, which receive
 * the device id in a Bundle stored under the "bundle" extra.
 */
package am.doit.dohome.pro.Device;

import am.doit.dohome.pro.Activity.SceneDTWYCtrlActivity;
import am.doit.dohome.pro.Activity.TwoColorBulbActivity;
import am.doit.dohome.pro.Bean.LightBean;
import am.doit.dohome.pro.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class DTWY extends Light {

    public DTWY(LightBean lightBean) {
        super(lightBean);
        devIconId = R.drawable.ui4_light_wy;
        sceneItemIconId = R.drawable.ui4_light_wy;
    }

    @Override
    public int[] setColorTemperature(float br, float colorTemp) {

        int[] rgb = {0, 0, 0, 0, 0};

        // Values within 0.02 of either end snap to it, so an edge position gives a single pure
        // channel: 0.99 becomes 1.
        if (colorTemp > 0.98) {
            colorTemp = 1;
        }
        if (colorTemp < 0.02) {
            colorTemp = 0;
        }

        // colorTemp,1为白色，0为黄色
        rgb[3] = (int) (5000 * colorTemp * br);
        // The two slots together come to about 5000*br: 0.3 at br 0.8 gives about 1200 white and
        // 2800 yellow.
        rgb[4] = (int) (5000 * (1 - colorTemp) * br);

        return rgb;
    }

    @Override
    public void goToControlActivity(Context activity) {
        Intent intent = new Intent();
        intent.setClass(activity, TwoColorBulbActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("devId", this.getDeviceInfo().getDeviceId());
        intent.putExtra("bundle", bundle);// 借助bundle对象将参数带入activity
        activity.startActivity(intent);
    }

    @Override
    public void goToSceneActivity(Activity activity, int sceneId, int cmdId) {
        Intent intent = new Intent();
        intent.setClass(activity, SceneDTWYCtrlActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("devId", this.getDeviceInfo().getDeviceId());
        bundle.putInt("sceneIndex", sceneId);
        intent.putExtra("bundle", bundle);// 借助bundle对象将参数带入activity
        activity.startActivityForResult(intent, cmdId);
    }

    @Override
    public int[] onTemperatureBtnTouched(int index) {

        int[] rgb = {0, 0, 0, 0, 0};

        // Index 1 is full yellow, index 2 is full white, and any other index leaves everything
        // off.
        if (index == 1) {
            rgb[4] = 5000;
        } else if (index == 2) {
            rgb[3] = 5000;
        }

        return rgb;
    }
}
