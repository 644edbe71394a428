/*
 * Holds either one saved colour or one flow step, filled by one of two constructors. Each
 * constructor sets only its own fields and leaves the other set at zero. Getters return the raw
 * ints, and two helpers turn the 0..100 brightness and temperature into fractions.
 */
package am.doit.dohome.pro.Bean;

/**
 * Saved colour: red/green/blue 0..255 with brightness and temperature 0..100, or, for a flow
 * step, the colour index with its speed (freq) and repeat count (loop).
 */
public class UserColorBean {
    private int red;
    private int green;
    private int blue;
    private int brightness;
    private int temperature;

    /**
     * Set only by the flow-step constructor; a bean built from a colour returns 0 for index, freq
     * and loop.
     */
    private int index;
    private int freq;
    private int loop;

    /**
     * 流光步骤：颜色序号、速度、次数
     */
    public UserColorBean(int index, int freq, int loop) {
        this.index = index;
        this.freq = freq;
        this.loop = loop;
    }

    public UserColorBean(int red, int green, int blue, int brightness, int temperature) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.brightness = brightness;
        this.temperature = temperature;
    }

    public int getRed() {
        return red;
    }

    public void setRed(int red) {
        this.red = red;
    }

    public int getGreen() {
        return green;
    }

    public void setGreen(int green) {
        this.green = green;
    }

    public int getBlue() {
        return blue;
    }

    public void setBlue(int blue) {
        this.blue = blue;
    }

    public void setRGB(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    /**
     * 亮度比例 0..1
     */
    public float getBrightnessFloat() {
        // Float division, so brightness 75 gives 0.75 and 100 gives 1.0; an int divide would give
        // 0 for anything under 100.
        return brightness / 100f;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    /**
     * 色温比例 0..1
     */
    public float getTemperatureFloat() {
        // Same scaling as brightness: temperature 40 gives 0.4.
        return temperature / 100f;
    }

    public int getIndex() {
        return index;
    }

    public int getFreq() {
        return freq;
    }

    public int getLoop() {
        return loop;
    }
}
