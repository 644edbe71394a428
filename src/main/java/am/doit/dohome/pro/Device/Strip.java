/*
 * Turns a colour-temperature position and a brightness into five PWM channel values for LED
 * strips. The channel layout is read from tags in the device id: WYRGB strips drive their two
 * white channels directly, and every other layout mixes the temperature from the first three
 * channels along piecewise-linear curves.
 */
package am.doit.dohome.pro.Device;

import am.doit.dohome.pro.Activity.StripControlActivity;
import am.doit.dohome.pro.Bean.LightBean;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Strip extends Light {
    public Strip(LightBean deviceBean) {
        super(deviceBean);
        devIconId = R.drawable.ui4_strip_color;
        sceneItemIconId = R.drawable.ui4_strip_color;

    }

    @Override
    public int[] setColorTemperature(float V, float S) {
        int[] PWM = new int[]{0,0,0,0,0};//c1 c2 c3 c4 c5
        LogUtil.e("Strip", "proportion: "+S);
        // the colour temperature below uses the unclamped proportion
        float proportion = S;
        if (S > 0.91) S = 1;
        if (S < 0.09) S = 0;

        if (getLedType() == 5)
        {
            // Example with V 1 and S 0.25: warm gets 1250 and cold gets 3750.
            PWM[3] = (int)(5000 * S * V);   //  Y    WARM
            PWM[4] = (int)(5000 * (1 - S) * V); //  W    COLD
        }
        else {
            // T runs from 2000 to 9000 as proportion goes from 0 to 1, and each band rebases T
            // before its line; proportion 0.5 gives T 5500, rebased to 2000 in the middle band, so
            // C2 is 4615, C3 is 4228 and C1 stays 5000.
            int T = 2000 + (int) (7000 * proportion);

            int C1 = 5000;
            int C2 = 5000;
            int C3 = 5000;

            // At proportion 0, T rebases to 0 and the mix is 5000, 2686, 549.
            if (S < 0.21) {
                T = T - 2000;
                C2 = (int) (2686 + 0.771 * T);
                if (C2 < 0) C2 = 0;
                if (C2 > 5000) C2 = 5000;

                C3 = (int) (549 + 1.425 * T);
                if (C3 < 0) C3 = 0;
                if (C3 > 5000) C3 = 5000;
            } else if (S < 0.64) {
                T = T - 3500;
                C2 = (int) (3843 + 0.386 * T);
                if (C2 < 0) C2 = 0;
                if (C2 > 5000) C2 = 5000;

                C3 = (int) (2686 + 0.771 * T);
                if (C3 < 0) C3 = 0;
                if (C3 > 5000) C3 = 5000;
            } else {
                // Example proportion 1: T 9000 rebases to 2500, giving C1 4195 and C2 4412.
                T = T - 6500;
                C1 = (int) (5000 - 0.322 * T);
                if (C1 < 0) C1 = 0;
                if (C1 > 5000) C1 = 5000;

                C2 = (int) (5000 - 0.235 * T);
                if (C2 < 0) C2 = 0;
                if (C2 > 5000) C2 = 5000;

                C3 = 5000;
            }

            PWM[0] = (int)(C1 * V);
            PWM[1] = (int)(C2 * V);
            PWM[2] = (int)(C3 * V);
        }

        return PWM;

    }

    @Override
    public int[] onTemperatureBtnTouched(int id) {
        int[] PWM = new int[]{0,0,0,0,0};
        int LedType = getLedType();
        // id 1 returns exactly what setColorTemperature(1, 0) returns for either layout; any other
        // id gives full warm on WYRGB and 5000 on the first three channels otherwise.
        if (id == 1) {
            if (LedType == 5){
                PWM[4] = 5000;
            }
            else {
                PWM[0] = 5000;
                PWM[1] = 2686;
                PWM[2] = 549;
            }

        } else {

            if (LedType == 5) {
                PWM[3] = 5000;
            }else {
                PWM[0] = 5000;
                PWM[1] = 5000;
                PWM[2] = 5000;
            }

        }

        return PWM;

    }


    // 5: WYRGB, 4: WRGB / YRGB, 3: RGB
    private int getLedType(){

        String str = getDevice_id();

        if (str.contains("_STRIPE-WYRGB"))
            return 5;

        if (str.contains("_STRIPE-WRGB") ||
                str.contains("_STRIPE-YRGB"))
            return 4;

        if (str.contains("_STRIPE-RGB"))
            return 3;

        // Ids with none of these tags fall back to 3; callers only test for 5, so types 3 and 4
        // behave alike.
        return 3;

    }

    @Override
    public void goToControlActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context,StripControlActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("devId", getDeviceInfo().getDeviceId());
        intent.putExtra("bundle",bundle);
        context.startActivity(intent);
    }

}
