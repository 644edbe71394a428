package am.doit.dohome.pro.Interface;

/**
 * Callback of Networking.UdpScan: every datagram received while the scan runs, called on the
 * scan thread.
 */
public interface UdpScanInterface {
    void scanDone(String devInfo);
}
