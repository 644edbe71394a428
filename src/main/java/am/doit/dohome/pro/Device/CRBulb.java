/*
 * A bulb that maps a brightness and a 0..1 colour-temperature position to a five-slot channel
 * array, filling only slots 0, 2 and 3. The two temperature buttons select the warm or the cool
 * end at full brightness.
 */
package am.doit.dohome.pro.Device;

import am.doit.dohome.pro.Bean.LightBean;
import am.doit.dohome.pro.R;

public class CRBulb extends Light {

    public CRBulb(LightBean lightBean) {
        super(lightBean);
        devIconId = R.drawable.bulb_icon;
        sceneItemIconId = R.drawable.bulb_icon;
    }

    @Override
    public int[] setColorTemperature(float br, float colorTemp) {
        int[] value = {0, 0, 0, 0, 0};

        double coolTemp = 0;
        double warmTemp = 0;
        // Slot 0 grows only below the midpoint: at 0.25 and br 1 it is 0.25*8000 = 2000. It peaks
        // at 4000, so the 5000 cap applies only when br is above 1.25.
        if (colorTemp < 0.5) {
            warmTemp = (0.5 - colorTemp) * 8000;
        }
        value[0] = (int)(warmTemp * br);
        value[0] = Math.min(value[0], 5000);
        if (colorTemp > 0.5) {
            coolTemp = (colorTemp - 0.5) * 8000;
        }
        value[2] = (int)(coolTemp * br);
        value[2] = Math.min(value[2], 5000);
        // Slot 3 peaks at 5000 at exactly 0.5 and falls to 1000 at either end: 0.25 gives
        // 2000*0.25*2/0.5 + 1000 = 3000.
        if (colorTemp < 0.5) {
            value[3] = (int) (2000.0f * colorTemp * 2 / 0.5) + 1000;
        } else if (colorTemp > 0.5) {
            value[3] = (int) (2000.0f * (1 - colorTemp) * 2 / 0.5) + 1000;
        } else {
            value[3] = 5000;
        }
        value[3] = (int)(value[3] * br);

        return value;
    }

        @Override
        public int[] onTemperatureBtnTouched (int index){
            // Index 1 gives the warm end, [4000,0,0,1000,0]; any other index gives the cool end,
            // [0,0,4000,1000,0].
            if (index == 1) {
                return setColorTemperature(1.0f, 0.0f);
            } else {
                return setColorTemperature(1.0f, 1.0f);
            }
        }
}
