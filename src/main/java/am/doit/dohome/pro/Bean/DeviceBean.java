/*
 * Extends BaseDeviceBean with a local flag that starts false and changes only through setLocal.
 * FanBean, LightBean and PlugBean build on it.
 */
package am.doit.dohome.pro.Bean;

public class DeviceBean extends BaseDeviceBean{
    protected boolean local = false;

    /**
     * device_type is forwarded into the parent's device_stat slot, so getDeviceStat returns it.
     */
    public DeviceBean(String device_id, String device_key, String device_name, int device_type, int remote_control){
        super(device_id, device_key, device_name, device_type, remote_control);
    }

    public void setLocal(boolean pLocal){
        local = pLocal;
    }

    public boolean getLocal(){
        return local;
    }
}
