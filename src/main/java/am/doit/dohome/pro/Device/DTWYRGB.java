/*
 * A light whose colour temperature uses only slots 3 and 4, split linearly across the slider; the
 * RGB slots stay 0.
 */
package am.doit.dohome.pro.Device;

import am.doit.dohome.pro.Bean.LightBean;

public class DTWYRGB extends Light {
    public DTWYRGB(LightBean lightBean) {
        super(lightBean);
    }

    @Override
    public int[] setColorTemperature(float br, float colorTemp) {

        int[] rgb = {0, 0, 0, 0, 0};

        // The +2000 and -2000 cancel, so temp is colorTemp*7000. HT is its share of 5000: at 0.5,
        // temp 3500 gives HT 2500 and LT 2500.
        int temp = (int) (colorTemp * 7000.0f) + 2000 - 2000;
        int HT = temp * 5000 / 7000;
        if (HT < 0) HT = 0;
        if (HT > 5000) HT = 5000;
        int LT = 5000 - HT;
        if (LT < 0) LT = 0;
        if (LT > 5000) LT = 5000;

        System.out.println("~~~> br: " + br);
        rgb[3] = (int) (HT * br);
        rgb[4] = (int) (LT * br);

        return rgb;
    }

    @Override
    public int[] onTemperatureBtnTouched(int index) {

        int[] rgb = {0, 0, 0, 0, 0};

        if (index == 1) {
            rgb[4] = 5000;
        } else if (index == 2) {
            rgb[3] = 5000;
        }

        return rgb;
    }
}
