/*
 * Extends DeviceBean with an on/off flag that starts false and changes only through setOnOff.
 */
package am.doit.dohome.pro.Bean;

public class PlugBean extends DeviceBean {
    private boolean onOff = false;

    /**
     * Copies the five base fields from bean. local is not copied and onOff starts false.
     */
    public PlugBean(DeviceBean bean){
        super(bean.getDeviceId(), bean.getDeviceKey(), bean.getDeviceName(), bean.getDeviceStat(), bean.getDeviceControl());
    }

    public PlugBean(String device_id, String device_key, String device_name, int device_type, int remote_control) {
        super(device_id, device_key, device_name, device_type, remote_control);
    }

    public void setOnOff(boolean pOnOff) { onOff = pOnOff; }

    public boolean getOnOff() { return onOff; }
}
