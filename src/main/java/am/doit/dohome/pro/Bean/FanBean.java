/*
 * Extends DeviceBean with a light level and a fan level, both starting at 0 and changed only
 * through their setters.
 */
package am.doit.dohome.pro.Bean;

public class FanBean extends DeviceBean {
    private int lightLevel = 0;
    private int fanLevel = 0;

    /**
     * Copies only the five base fields from bean. Its local flag is not copied, so the new bean
     * starts with local false and both levels at 0.
     */
    public FanBean(DeviceBean bean) {
        super(bean.getDeviceId(), bean.getDeviceKey(), bean.getDeviceName(), bean.getDeviceStat(), bean.getDeviceControl());
    }

    public FanBean(String device_id, String device_key, String device_name, int device_type, int remote_control) {
        super(device_id, device_key, device_name, device_type, remote_control);
    }

    public int getFanLevel(){
        return fanLevel;
    }

    public void setFanLevel(int level){
        fanLevel = level;
    }

    public int getLightLevel(){
        return lightLevel;
    }

    public void setLightLevel(int level){
        lightLevel = level;
    }

    /**
     * Any non-zero level, negative included, counts as on; only 0 counts as off.
     */
    public boolean isFanOn(){
        return fanLevel != 0;
    }

}
