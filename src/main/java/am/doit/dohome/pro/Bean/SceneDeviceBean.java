/*
 * Holds one device's settings within a scene in private fields behind getters and setters: id,
 * index, frequency, on/off, five channel values, temperature, brightness, a type code and an
 * is-set flag. SceneBean turns lists of these into JSON with Gson. Gson by default uses the
 * private field names as keys and skips static constants, so renaming a field changes the JSON.
 */
package am.doit.dohome.pro.Bean;

public class SceneDeviceBean {
    /**
     * The codes run from 1 to 5, while type starts at 0, which equals none of them until setType
     * is called.
     */
    public static final int CONSTANT_COLOR = 1;
    public static final int PRESET_EFFECT = 2;
    public static final int TEMPERATURE = 3;
    public static final int ON = 4;
    public static final int OFF = 5;

    private String devId;
    private int index;
    private int freq;
    private int onOff;
    private int r;
    private int g;
    private int b;
    private int m;
    private int w;
    private int temp;
    private int reserved;
    /**
     * isSet starts false and every int field starts at 0 until a setter runs; no setter checks its
     * range.
     */
    private int type = 0;
    private boolean isSet = false;
    private int brightness;

    /**
     * Only devId is set here; every other field keeps its default.
     */
    public SceneDeviceBean(String device_id) {
        this.devId = device_id;
    }

    public int getIndex() {
        return index;
    }

    public int getB() {
        return b;
    }

    public int getFreq() {
        return freq;
    }

    public int getG() {
        return g;
    }

    public int getM() {
        return m;
    }

    public int getOnOff() {
        return onOff;
    }

    public int getR() {
        return r;
    }

    public int getReserved() {
        return reserved;
    }

    public int getTemp() {
        return temp;
    }

    public int getW() {
        return w;
    }

    public String getDevId() {
        return devId;
    }

    public void setB(int b) {
        this.b = b;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setFreq(int freq) {
        this.freq = freq;
    }

    public void setG(int g) {
        this.g = g;
    }

    public void setM(int m) {
        this.m = m;
    }

    public void setOnOff(int onOff) {
        this.onOff = onOff;
    }

    public void setR(int r) {
        this.r = r;
    }

    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }

    public void setW(int w) {
        this.w = w;
    }

    public boolean getIsSet(){
        return isSet;
    }

    public void setIsSet(boolean isSet){
        this.isSet = isSet;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

}
