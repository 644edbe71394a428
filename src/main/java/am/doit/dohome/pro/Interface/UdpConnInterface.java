package am.doit.dohome.pro.Interface;

/**
 * Callback of Networking.UdpConnection: discovery replies ("cmd=pong...") go to scanDone, every
 * other datagram (the "cmd=echo..." replies to ctrl commands) to recvUdpEcho.
 */
public interface UdpConnInterface {
    void scanDone(String resp);

    void recvUdpEcho(String resp);
}
