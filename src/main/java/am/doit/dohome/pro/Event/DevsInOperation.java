/*
 * Holds one notice about a device operation: the device id string, a power on/off flag, and a
 * status code that the two-argument constructor leaves at 0.
 */
package am.doit.dohome.pro.Event;

/*通知设备正在操作的消息类*/
public class DevsInOperation {
    public String DeviceIds;//需要操作的设备列表
    public boolean PowerOn;//开关标识 True开 False关
    public int Stat;

    public DevsInOperation(String deviceIds,boolean getPowerOn)
    {
        DeviceIds = deviceIds;
        PowerOn = getPowerOn;
    }

    public DevsInOperation(String deviceIds,boolean getPowerOn,int stat)
    {
        DeviceIds = deviceIds;
        PowerOn = getPowerOn;
        Stat = stat;
    }
}
