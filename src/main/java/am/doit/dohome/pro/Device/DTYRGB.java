/*
 * Approximates colour temperature with an 8-bit RGB curve, then rescales it to the 0..5000 channel
 * range, while its warm button lights slot 4 instead.
 */
package am.doit.dohome.pro.Device;

import am.doit.dohome.pro.Bean.LightBean;

public class DTYRGB extends Light {

    public DTYRGB(LightBean lightBean) {
        super(lightBean);
    }

    // 将色温条转换成色温值，再将色温值转换成rgb三个颜色的亮度值
    @Override
    public int[] setColorTemperature(float br, float colorTemp) {
        int[] rgb = { 0, 0, 0, 0, 0 };

        int temp = (int) (colorTemp * 7000.0f) + 2000;

        int R = 0;
        int G = 0;
        int B = 0;
        // At slider 0, temp re-bases to 0, giving R 255, G 137 and B 28.
        if (temp < 3500) {
            temp -= 2000;
            B = (temp * 109) / 1500 + 28;
            G = (temp * 59) / 1500 + 137;
            R = 255;
        } else if (temp < 6500) {
            temp -= 3500;
            B = (temp * 118) / 3000 + 137;
            G = (temp * 59) / 3000 + 196;
            R = 255;
        } else {
            // At slider 1, temp is 2500, giving G = 255-30 = 225 and R = 255-41 = 214.
            temp -= 6500;
            B = 255;
            G = 255 - (temp * 30) / 2500;
            R = 255 - (temp * 41) / 2500;
        }
        if (R < 0) R = 0;
        if (R > 255) R = 255;
        if (G < 0) G = 0;
        if (G > 255) G = 255;
        if (B < 0) B = 0;
        if (B > 255) B = 255;

        // The integer division runs before brightness is applied: G 137 gives 137*5000/255 = 2686,
        // and br then scales that.
        rgb[0] = (int) (((R * 5000) / 255) * br);
        rgb[1] = (int) (((G * 5000) / 255) * br);
        rgb[2] = (int) (((B * 5000) / 255) * br);

        return rgb;
    }

    @Override
    public int[] onTemperatureBtnTouched(int index) {

        int[] rgb = {0, 0, 0, 0, 0};

        if (index == 1) {
            rgb[4] = 5000;
        } else
        if (index == 2) {
            rgb[0] = 5000;
            rgb[1] = 5000;
            rgb[2] = 5000;
        }

        return rgb;
    }
}
