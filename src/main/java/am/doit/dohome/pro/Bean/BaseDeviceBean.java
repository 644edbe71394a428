/*
 * Holds a device's id, key, name, state and remote-control value in plain mutable fields. All five
 * are set by the one constructor, then read or replaced through getters and setters. DeviceBean
 * and its subclasses pass their arguments straight through, so the fourth constructor argument
 * always lands in device_stat.
 */
package am.doit.dohome.pro.Bean;

public class BaseDeviceBean {

    private String device_id;
    private String device_key;
    private String device_name;
    /**
     * The 0 initializer is always overwritten, since the only constructor assigns device_stat.
     */
    private int device_stat = 0;
    private int remote_control;

    public BaseDeviceBean(String device_id, String device_key, String device_name, int device_stat, int remote_control){
        this.device_id = device_id;
        this.device_key = device_key;
        this.device_name = device_name;
        this.device_stat = device_stat;
        this.remote_control = remote_control;
    }

    public void setDeviceId(String device_id) {
        this.device_id = device_id;
    }

    public void setDeviceKey(String device_key) {
        this.device_key = device_key;
    }

    public void setDeviceName(String device_name) {
        this.device_name = device_name;
    }

    public void setDeviceStat(int device_stat) {
        this.device_stat = device_stat;
    }

    /**
     * setDeviceControl and getDeviceControl write and read remote_control; the method names differ
     * from the field name.
     */
    public void setDeviceControl(int remote_control) {
        this.remote_control = remote_control;
    }

    public String getDeviceId() {
        return device_id;
    }

    public String getDeviceKey(){
        return device_key;
    }

    public String getDeviceName() {
        return device_name;
    }

    public int getDeviceStat() {
        return device_stat;
    }

    public int getDeviceControl() {
        return remote_control;
    }
}
