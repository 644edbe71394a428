package am.doit.dohome.pro.Bean;

import am.doit.dohome.pro.Utilities.Utils;

public class WakeOnHostBean {

    public String Name;     // Alias of the device
    public String Mac;      // Mac address of the device
    public String Ip;       // IP address of the device
    public String Flag;
    public int Port;
    public String Id;       // ID : md5(mac + ip)

    public WakeOnHostBean(String id, String name, String mac, String ip, int port) {
        Id = id;
        Name = name;
        Mac = mac;
        Ip = ip;
        Port = port;
    }

    /**
     * Argument order here is ip before mac, unlike the other constructor; Id is derived from mac +
     * ip.
     */
    public WakeOnHostBean(String name, String ip, String mac, String flag) {
        Name = name;
        Mac = mac;
        Ip = ip;
        Flag = flag;
        Id = Utils.encodeMD5(mac + ip);
    }

    // Get the broadcast ip (XXX.XXX.XXX.255)
    public String getBroadcastIp() {

        if (Ip == null || Ip.equals(""))
            return "";

        String[] arr = Ip.split("\\.");
        if (4 != arr.length)
            return "";

        return removeFirst0(arr[0]) + "." + removeFirst0(arr[1]) + "." + removeFirst0(arr[2]) + ".255";
    }

    // Remove the leading '0's
    // eg. 001 -> 1; 010 -> 10; 100 -> 100;
    private String removeFirst0(String s) {

        int length = s.length();
        String result = "";

        if (length == 1)
            result = s;
        else if (length <= 3)
            result = s.replaceAll("^(0+)", "").trim();

        return result;
    }

}
