/*
 * Turns a stream of volume values into a colour held in the public static r, g and b fields. After
 * a random 1 to 10 seconds it picks a new bright colour; between changes, a zero or falling value
 * dims that colour and a rising value restores it.
 */
package am.doit.dohome.pro.Utilities;

import java.util.Random;

public  class BulbColorUtil {

    private static  Random random= new Random();
    private static  int kind;
    private static  long keepLiveTime;
    public static int r;
    public static int g;
    public static int b;
    private static int oldV;
    private static long recordTime;
    private static int recordR;
    private static int recordG;
    private static int recordB;

    /**
     * recordTime and keepLiveTime start at zero, so the first call always picks a colour. A value
     * equal to the previous one leaves r, g and b as they are.
     */
    public static void colorfulGradualChangeByVisualizer(int v){
        if(System.currentTimeMillis() - recordTime > keepLiveTime){
            kind = random.nextInt(8);
            randomRGB(kind);
            randomTime();
            recordTime = System.currentTimeMillis();
        }
        if(v == 0){
            weakenRGB(kind);
        }else if(v < oldV){
            weakenRGB(kind);
        }else if(v > oldV){
            r = recordR;
            g = recordG;
            b = recordB;

        }
        oldV = v;
    }

    /**
     * Also saves the colour in recordR, recordG and recordB, so a rising value can restore it
     * after dimming.
     */
    private static void randomRGB(int kind){
        switch (kind){
            case 0: r = 255; g = 0; b = 0; break;
            case 1: r = 255; g = 130; b = 0; break;
            case 2: r = 255; g = 255; b = 0; break;
            case 3: r = 255; g = 0; b = 130; break;
            case 4: r = 255; g = 0; b = 255; break;
            case 5: r = 0; g = 255; b = 255; break;
            case 6: r = 0; g = 0; b = 255; break;
            case 7: r = 0; g = 255; b = 130; break;
            case 8: r = 0; g = 255; b = 0; break;
        }
        recordR = r;
        recordG = g;
        recordB = b;
    }

    private static void weakenRGB(int kind){
        switch (kind){
            case 0: r = 20; g = 0; b = 0; break;
            case 1: r = 20; g = 10; b = 0; break;
            case 2: r = 20; g = 10; b = 0; break;
            case 3: r = 20; g = 0; b = 10; break;
            case 4: r = 20; g = 0; b = 10; break;
            case 5: r = 0; g = 20; b = 10; break;
            case 6: r = 0; g = 0; b = 20; break;
            case 7: r = 0; g = 20; b = 10; break;
            case 8: r = 0; g = 20; b = 0; break;
        }

    }

    private static void  randomTime(){

        // nextInt(10) gives 0 to 9, so a draw of 4 keeps the colour for 5,000 ms.
        keepLiveTime = (random.nextInt(10) + 1) * 1000;
    }
}
