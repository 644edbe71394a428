/*
 * Extends DeviceBean with two independent sets of five int values, plus a brightness, a
 * temperature, an effect state and an effect index. The r, g, b, w, m set is written by its
 * setters and by setWithColorBean. The recv set has its own getters and setters. Nothing here
 * copies values between the two sets, so callers must keep them in step.
 */
package am.doit.dohome.pro.Bean;

public class LightBean extends DeviceBean {
    private int r;
    private int g;
    private int b;
    private int w;
    private int m;
    private int recvR;
    private int recvG;
    private int recvB;
    private int recvW;
    private int recvM;
    /**
     * Brightness starts at 100 and temperature at 50 until a setter or setWithColorBean replaces
     * them; no setter checks the range.
     */
    private int brightness = 100;
    private int temperature = 50;
    private int stat = 0;   //灯效状态
    private int effectIndex = 0;    //灯效序号

    /**
     * Copies only the five base fields from bean. local is not copied, so it starts false, and
     * every field declared here starts at its default.
     */
    public LightBean(DeviceBean bean) {
        super(bean.getDeviceId(), bean.getDeviceKey(), bean.getDeviceName(), bean.getDeviceStat(), bean.getDeviceControl());
    }

    public LightBean(String device_id, String device_key, String device_name, int device_type, int remote_control) {
        super(device_id, device_key, device_name, device_type, remote_control);
    }

    /**
     * 設置 R、G、B 三個顏色的值
     */
    public void setRGB(int pR_int, int pG_int, int pB_int) {
        r = pR_int;
        g = pG_int;
        b = pB_int;
    }

    public void setR(int pR) {
        r = pR;
    }

    public void setG(int pG) {
        g = pG;
    }

    public void setB(int pB) {
        b = pB;
    }

    /**
     * 設置 WW、CW 兩個顏色的值
     */
    public void setWM(int pW_int, int pM_int) {
        w = pW_int;
        m = pM_int;
    }

    public void setW(int pW) {
        w = pW;
    }

    public void setM(int pM) {
        m = pM;
    }

    /**
     * 設置燈效狀態
     */
    public void setStat(int pStat) { stat = pStat; }

    public void setEffectIndex(int index) { effectIndex = index; }

    public int getR() {
        return r;
    }

    public int getG() {
        return g;
    }

    public int getB() {
        return b;
    }

    public int getW() {
        return w;
    }

    public int getM() {
        return m;
    }

    public int getRecvB() {
        return recvB;
    }

    public int getRecvG() {
        return recvG;
    }

    public int getRecvM() {
        return recvM;
    }

    public int getRecvR() {
        return recvR;
    }

    public int getRecvW() {
        return recvW;
    }

    public void setRecvB(int recvB) {
        this.recvB = recvB;
    }

    public void setRecvG(int recvG) {
        this.recvG = recvG;
    }

    public void setRecvM(int recvM) {
        this.recvM = recvM;
    }

    public void setRecvW(int recvW) {
        this.recvW = recvW;
    }

    public void setRecvR(int recvR) {
        this.recvR = recvR;
    }

    public int getStat() { return stat; }

    public int getEffectIndex() { return effectIndex; }

    public void setBrightness(int brightness){
        this.brightness = brightness;
    }

    public int getBrightness(){
        return brightness;
    }

    public void setTemperature(int temperature){
        this.temperature = temperature;
    }

    public int getTemperature(){
        return temperature;
    }

    /**
     * Copies red, green, blue, brightness and temperature from the colour bean and leaves w, m,
     * the recv values, stat and effectIndex unchanged. A null argument throws
     * NullPointerException.
     */
    public void setWithColorBean(UserColorBean userColorBean){
        r = userColorBean.getRed();
        g = userColorBean.getGreen();
        b = userColorBean.getBlue();

        brightness = userColorBean.getBrightness();
        temperature = userColorBean.getTemperature();
    }
}
