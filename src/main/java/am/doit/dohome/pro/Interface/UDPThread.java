package am.doit.dohome.pro.Interface;

import am.doit.dohome.pro.Utilities.Constants;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends one small UDP datagram (NetBIOS port) to a LAN host so that the host answers ARP and shows
 * up in /proc/net/arp.
 */
public class UDPThread extends Thread {
    private static final int PORT = 137;
    private final String ip;

    public UDPThread(String ip) {
        this.ip = ip;
    }

    @Override
    public void run() {
        // No reply is awaited. Any failure, including a host name that does not resolve, is
        // dropped.
        try (DatagramSocket socket = new DatagramSocket()) {
            // The payload does not matter; sending it only makes the system resolve the host by
            // ARP.
            byte[] data = new byte[1];
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(Constants.lanIp(ip)), PORT));
        } catch (Exception ignored) {
        }
    }
}
