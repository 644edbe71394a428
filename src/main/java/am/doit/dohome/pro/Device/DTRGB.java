/*
 * A light that renders colour temperature with the three RGB slots (0-2) of a five-slot array on a
 * 0..5000 scale, following a piecewise-linear curve scaled by brightness.
 */
package am.doit.dohome.pro.Device;

import am.doit.dohome.pro.Bean.LightBean;

public class DTRGB extends Light {

    public DTRGB(LightBean lightBean) {
        super(lightBean);
    }

    @Override
    public int[] setColorTemperature(float br, float colorTemp) {

        int[] rgb = {0, 0, 0, 0, 0};

        // Maps the 0..1 slider to 2000..9000: 0.5 gives 5500.
        int temp = (int) (colorTemp * 7000.0f) + 2000;

        int R = 5000;
        int G = 0;
        int B = 0;
        // Segments split at 0.21 and 0.64 (about 3470 and 6480), and each re-bases temp to its own
        // start. Example at 0.1: temp is 700, G = (int)(539.7+2686) = 3225, B = (int)(997.5+549) =
        // 1546, R = 5000.
        if (colorTemp < 0.21) {
            temp -= 2000;
            G = (int) (0.771 * temp + 2686);
            if (G < 0) G = 0;
            if (G > 5000) G = 5000;
            B = (int) (temp * 1.425 + 549);
            if (B < 0) B = 0;
            if (B > 5000) B = 5000;
        } else if (colorTemp < 0.64) {
            temp -= 3500;
            G = (int) (0.386 * temp + 3843);
            if (G < 0) G = 0;
            if (G > 5000) G = 5000;
            B = (int) (temp * 0.771 + 2686);
            if (B < 0) B = 0;
            if (B > 5000) B = 5000;
        } else {
            // Above 0.64 blue is full while red and green fall: at 1, temp is 2500, R =
            // (int)(5000-805) = 4195 and G = (int)(5000-587.5) = 4412.
            temp -= 6500;
            R = (int) (5000 - 0.322 * temp);
            if (R < 0) R = 0;
            if (R > 5000) R = 5000;
            G = (int) (5000 - temp * 0.235);
            if (G < 0) G = 0;
            if (G > 5000) G = 5000;
            B = 5000;
        }

        rgb[0] = (int) (R * br);
        rgb[1] = (int) (G * br);
        rgb[2] = (int) (B * br);

        return rgb;
    }

    @Override
    public int[] onTemperatureBtnTouched(int index) {

        int[] rgb = {0, 0, 0, 0, 0};

        // Index 1 matches the 0 end of the curve; index 2 is full on all three; any other index
        // returns all zeros.
        if (index == 1) {
            rgb[0] = 5000;
            rgb[1] = 2686;
            rgb[2] = 549;
        } else if (index == 2) {
            rgb[0] = 5000;
            rgb[1] = 5000;
            rgb[2] = 5000;
        }

        return rgb;
    }
}
