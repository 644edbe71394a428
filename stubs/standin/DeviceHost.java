// Stand-in for the Wi-Fi devices on the LAN (a host that can't be had here): it plays a few devices on this machine's
// loopback addresses, so the app's own discovery, control, pairing and firmware code runs. Written from the app's own
// senders and parsers (BaseDevice, Device/*.parseState, DeviceFragment, Networking, Service/Configure,
// FirmwareUpgradePopup); every reply comes from the state each device keeps.
package standin;

import am.doit.dohome.pro.Device.Robot;
import am.doit.dohome.pro.Utilities.TimezoneHelper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays Wi-Fi devices for the app. UDP 6091 on the LAN setting's address (dohome.lan.ip) answers the scan ping with a
 * pong per device on the LAN and a {@code cmd=ctrl} line with {@code cmd=echo}; each device takes control lines on
 * TCP 5555 and firmware frames on TCP 6093 at its own address 127.0.0.N. TCP 5555 on the LAN address is the access
 * point of a device not yet paired: the pairing's cmd 16 puts it on the LAN. Devices off the LAN answer only through
 * {@link #handle}, the cloud's way to them. What the app sends to a scripted device (and every scan ping) waits in
 * {@link #next} for a test to read.
 */
public final class DeviceHost implements Closeable {
    public static final String AP_IP = System.getProperty("dohome.lan.ip", "127.0.0.1");
    private static final int UDP_PORT = 6091, LINE_PORT = 5555, OTA_PORT = 6093;

    private final List<Device> devices = new CopyOnWriteArrayList<>();
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Object[]> tap = new LinkedBlockingQueue<>();
    private DatagramSocket udp;
    private volatile SocketAddress lastSource, tapSource;
    private volatile Device ap;
    private volatile boolean closed;

    private DeviceHost() {
    }

    /** Binds the sockets, starts their threads and plays the fixed set of devices. */
    public static DeviceHost start() throws IOException {
        DeviceHost host = new DeviceHost();
        try {
            host.udp = new DatagramSocket(null);
            host.udp.setReuseAddress(true);
            host.udp.bind(new InetSocketAddress(AP_IP, UDP_PORT));
            host.open.add(host.udp);
            host.thread(host::readUdp);
            host.listen(AP_IP, LINE_PORT, host::serveAccessPoint);
            host.add("020000000011_DOIT_DT-WYRGB", "Lounge bulb", true);
            host.add("020000000012_DOIT_DT-WY_", "Hall white bulb", true);
            host.add("020000000013_DOIT_DT-PLUG", "Kettle plug", true);
            host.add("020000000014_HOMEKIT_DT-PLUG_HOMEKIT_WOL", "Desk PC plug", true);
            host.add("020000000015_DOIT_STRIPE-WS2812", "Shelf strip", true);
            host.add("020000000016_DOIT_TANK", "Fish tank light", true);
            host.add("020000000017_DOIT_ASPED", "Ceiling fan", true);
            host.add("020000000018_DOIT_DT-ROBOT", "Robot car", true);
            host.add("020000000021_DOIT_DT-WYRGB", "Garden bulb", false);
            host.add("020000000022_DOIT_DT-PLUG", "Garage plug", false);
            host.ap = host.add("020000000031_DOIT_DT-PLUG", "New plug", false);
        } catch (IOException | UncheckedIOException e) {
            host.close();
            throw e instanceof UncheckedIOException ? ((UncheckedIOException) e).getCause() : (IOException) e;
        }
        return host;
    }

    /** Plays one more device, at the next address 127.0.0.N (N from 10). */
    public Device add(String id, String name, boolean onLan) {
        Device d = new Device(id, name, "127.0.0." + (10 + devices.size()));
        d.onLan = onLan;
        devices.add(d);
        if (onLan) bind(d);
        return d;
    }

    public Device get(String id) {
        for (Device d : devices) {
            if (d.id.equals(id)) return d;
        }
        return null;
    }

    public List<Device> devices() {
        return new ArrayList<>(devices);
    }

    /** One command line in, the device's reply out; null for an unknown id, a scripted device or one not yet paired. */
    public String handle(String deviceId, String message) {
        Device d = get(deviceId);
        if (d == null || d.scripted || d == ap) return null;
        return answer(d, message);
    }

    /**
     * The next message (UDP datagram or TCP line) the app sent to a scripted or unknown device, or a scan ping; null
     * after the timeout.
     */
    public String next(long timeoutMs) throws InterruptedException {
        Object[] m = tap.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (m == null) return null;
        if (m[1] != null) tapSource = (SocketAddress) m[1];
        return (String) m[0];
    }

    /** Sends a datagram to the sender of the last UDP message next() gave (or, before any, of the last one heard). */
    public void toApp(String raw) throws IOException {
        SocketAddress to = tapSource != null ? tapSource : lastSource;
        if (to != null) send(raw, to);
    }

    public void close() {
        closed = true;
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        open.clear();
    }

    // ----- sockets -----

    private interface Serve {
        void serve(Socket s) throws IOException;
    }

    private void thread(Runnable r) {
        Thread t = new Thread(r, "DeviceHost");
        t.setDaemon(true);
        t.start();
    }

    private void listen(String ip, int port, Serve serve) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(ip, port));
        open.add(server);
        thread(() -> {
            while (!closed) {
                Socket s;
                try {
                    s = server.accept();
                } catch (IOException e) {
                    return;
                }
                open.add(s);
                thread(() -> {
                    try (Socket c = s) {
                        serve.serve(c);
                    } catch (IOException ignored) {
                    } finally {
                        open.remove(s);
                    }
                });
            }
        });
    }

    /** The device's own control and firmware ports; bound once, when it first is on the LAN. */
    private void bind(Device d) {
        synchronized (d) {
            if (d.bound || closed) return;
            try {
                listen(d.ip, LINE_PORT, s -> serveLines(s, d));
                listen(d.ip, OTA_PORT, s -> serveOta(s, d));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            d.bound = true;
        }
    }

    private void send(String text, SocketAddress to) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        udp.send(new DatagramPacket(b, b.length, to));
    }

    private void readUdp() {
        byte[] buf = new byte[4096];
        while (!closed) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                SocketAddress from = p.getSocketAddress();
                lastSource = from;
                Device d = text.startsWith("cmd=ctrl") ? bySimpleId(between(text, "devices={[", "]}")) : null;
                int op = text.indexOf("&op=");
                if (text.startsWith("cmd=ping")) {
                    tap.add(new Object[]{text, from});
                    for (Device each : devices) {
                        if (!each.onLan) continue;
                        bind(each);
                        send(pong(each), from);
                    }
                } else if (d != null && d.onLan && !d.scripted && op >= 0) {
                    String reply = answer(d, text.substring(op + 4));
                    if (reply != null) send("cmd=echo&dev=" + d.id + "&op=" + reply + "\r\n", from);
                } else {
                    tap.add(new Object[]{text, from});
                }
            } catch (IOException | RuntimeException e) {
                if (closed) return;
            }
        }
    }

    private static String pong(Device d) {
        StringBuilder sb = new StringBuilder("cmd=pong&device_id=").append(d.id).append("&device_key=").append(d.key)
                .append("&device_name=").append(d.name);
        String[][] fields = {{"device_type", d.type}, {"company_id", d.company}, {"sta_ip", d.staIp}, {"host_ip", d.hostIp}};
        for (String[] f : fields) {
            if (f[1] != null) sb.append('&').append(f[0]).append('=').append(f[1]);
        }
        return sb.append("\r\n").toString();
    }

    private Device bySimpleId(String simple) {
        for (Device d : devices) {
            if (d.simpleId().equals(simple)) return d;
        }
        return null;
    }

    private static String between(String s, String from, String to) {
        int a = s.indexOf(from), b = a < 0 ? -1 : s.indexOf(to, a);
        return b < 0 ? "" : s.substring(a + from.length(), b);
    }

    /** TCP 5555 at the LAN address: the unpaired device's access point takes the pairing's cmd 16 (it names a zone). */
    private void serveAccessPoint(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            Device d = ap;
            if (d != null && line.contains("\"cmd\":16") && line.contains("\"tz\"")) {
                writeLine(s, answer(d, line));
                ap = null;
                d.onLan = true;
                bind(d);
            } else {
                tap.add(new Object[]{line, null});
            }
        }
    }

    private void serveLines(Socket s, Device d) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (d.scripted) tap.add(new Object[]{line, null});
            else if (d.onLan) writeLine(s, answer(d, line));
        }
    }

    private static void writeLine(Socket s, String reply) throws IOException {
        if (reply == null) return;
        s.getOutputStream().write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
        s.getOutputStream().flush();
    }

    /**
     * Firmware frames as FirmwareUpgradePopup sends them: f1 f1 TYPE LEN [SEQ32, new protocol] DATA DCS 7e, DCS the
     * byte sum from TYPE. Slot request (5) gets f2 f2 06 with the running slot at index 4, start (1) and data (2) get
     * f2 f2 07 (send the next), the last data (9) or the end frame (3) f2 f2 0a. A frame with a wrong sum gets nothing.
     * A completed upgrade runs the other slot, at the version in the first line of the image received.
     */
    private void serveOta(Socket s, Device d) throws IOException {
        if (d.scripted || !d.onLan) return;
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        boolean seq = d.newOtaProtocol();
        boolean done = false;
        String flashed = null;
        while (true) {
            if (in.readUnsignedByte() != 0xf1 || in.readUnsignedByte() != 0xf1) return;
            int type = in.readUnsignedByte(), len = in.readUnsignedByte();
            byte[] rest = new byte[(seq ? 4 : 0) + len];
            in.readFully(rest);
            int dcs = in.readUnsignedByte();
            in.readUnsignedByte();
            int sum = type + len;
            for (byte b : rest) sum += b & 0xff;
            if ((sum & 0xff) != dcs) continue;
            if ((type == 2 || type == 9) && flashed == null) flashed = imageVersion(rest, seq ? 4 : 0);
            if (type == 5) {
                frame(out, 6, d.slot);
            } else if (type == 1 || type == 2) {
                frame(out, 7);
            } else if (type == 9 || type == 3) {
                if (!done) {
                    done = true;
                    synchronized (d) {
                        d.slot = 3 - d.slot;
                        if (flashed != null) d.ver = flashed;
                    }
                }
                frame(out, 0x0a);
            }
        }
    }

    /** The version an image carries: the last word of its first line ("name version"), or null. */
    private static String imageVersion(byte[] data, int from) {
        String head = new String(data, from, data.length - from, StandardCharsets.US_ASCII);
        int end = head.indexOf('\n');
        return end < 0 ? null : head.substring(head.lastIndexOf(' ', end) + 1, end);
    }

    private static void frame(OutputStream out, int type, int... data) throws IOException {
        byte[] f = new byte[data.length + 6];
        f[0] = f[1] = (byte) 0xf2;
        f[2] = (byte) type;
        f[3] = (byte) data.length;
        int sum = type + data.length;
        for (int i = 0; i < data.length; i++) {
            f[4 + i] = (byte) data[i];
            sum += data[i];
        }
        f[f.length - 2] = (byte) sum;
        f[f.length - 1] = 0x7e;
        out.write(f);
        out.flush();
    }

    // ----- the devices' answers -----

    /** The reply to one command line, from the device's state (null when it is no command). */
    private static String answer(Device d, String line) {
        JsonObject o;
        try {
            o = JsonParser.parseString(line.trim()).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
        if (!o.has("cmd")) return null;
        int cmd = o.get("cmd").getAsInt();
        synchronized (d) {
            d.runDueTimers();
            J a = new J(cmd);
            switch (cmd) {
                case 25:
                    return d.state(a);
                case 4:
                    return d.info(a).toString();
                case 9:
                    return d.clock(a).toString();
                case 21:
                    d.clock(a).s("ver", d.ver).n("tz", d.tz).n("tzMinute", d.tzMinute).n("ws_num", d.ledNum)
                            .n("ws_type", d.pinType).n("rs", d.powerOnState);
                    StringBuilder list = new StringBuilder();
                    for (Timer t : d.timers) list.append(list.length() == 0 ? "" : ",").append(t);
                    return a.raw("timers", "[" + list + "]").toString();
                case 41:
                    if (!d.is("_TANK")) return d.info(a.s("ssid", d.ssid)).toString();
                    d.tankChannel(cmd, o);
                    break;
                case 19:
                    return a.n("repeater", d.repeater).toString();
                case 204:
                    return a.n("fan_status", d.fanStatus).n("light_level", d.lightLevel).toString();
                case 102:
                    return "{\"cmd\":102,\"Ret\":0,\"State\":{\"PowerOff\":" + d.powerOff + ",\"Mode\":" + d.robotMode
                            + ",\"Speed\":" + d.robotSpeed + "}}";
                case 5:
                    d.power(i(o, "op", 0) == 1);
                    break;
                case 6:
                    d.r = i(o, "r", 0);
                    d.g = i(o, "g", 0);
                    d.b = i(o, "b", 0);
                    d.w = i(o, "w", 0);
                    d.m = i(o, "m", 0);
                    d.mode = i(o, "temp", 0) == 1 ? 4 : 1;
                    d.on = d.r + d.g + d.b + d.w + d.m > 0;
                    break;
                case 7:
                    d.effect(o, 2);
                    break;
                case 201:
                    d.reset();
                    break;
                case 12:
                    d.powerOnState = i(o, "op", d.powerOnState);
                    break;
                case 16:
                    d.ssid = s(o, "ssid", d.ssid);
                    d.pass = s(o, "pass", d.pass);
                    d.tz = i(o, "tz", d.tz);
                    d.tzMinute = i(o, "tzMinute", d.tzMinute);
                    return a.s("ssid", d.ssid).s("pass", d.pass).s("dev_id", d.id.substring(0, d.id.indexOf('_'))).toString();
                case 29:
                    d.tz = i(o, "offset", d.tz);
                    d.tzMinute = i(o, "tzMinute", d.tzMinute);
                    break;
                case 2:
                    d.repeaterPass = s(o, "pass", d.repeaterPass);
                    break;
                case 30:
                    d.repeater = i(o, "en", d.repeater);
                    break;
                case 13:
                case 14:
                case 17:
                    d.addTimer(cmd, o);
                    break;
                case 23:
                    d.timers.removeIf(t -> t.ts == i(o, "ts", -1));
                    break;
                case 26:
                    for (Timer t : d.timers) {
                        if (t.index == i(o, "index", -1)) t.set(o);
                    }
                    break;
                case 35:
                    if (d.is("_TANK")) {
                        d.loop = i(o, "type", d.loop);
                        break;
                    }
                    d.ledNum = i(o, "num", d.ledNum);
                    d.pinType = i(o, "type", d.pinType);
                    return a.n("ws_num", d.ledNum).n("ws_type", d.pinType).toString();
                case 36:
                    d.sequence = o.toString();
                    d.mode = 3;
                    d.on = true;
                    break;
                case 37:
                case 38:
                case 39:
                case 40:
                case 42:
                    if (d.is("_TANK")) d.tankChannel(cmd, o);
                    else if (cmd == 42) d.effect(o, 3);
                    break;
                case 43:
                    d.effect(o, 3);
                    break;
                case 200:
                    if (!o.has("fan_status")) break; // {"otaen":1}: ready for the firmware frames
                    d.fanStatus = i(o, "fan_status", d.fanStatus);
                    d.on = d.fanStatus != 0;
                    break;
                case 202:
                    d.lightLevel = i(o, "light_level", d.lightLevel);
                    break;
                case 100:
                    d.robotCtrl(i(o, "ctrl", 0));
                    break;
                case 101:
                    d.robotMode = i(o, "ctrl", d.robotMode);
                    break;
                default: // 3 reboot, 44 music level, 300, 8 and 27 (unused): an ack
                    break;
            }
            // The app tells replies apart by substring, so an ack of 40..49 also passes its "cmd":4 (info) check:
            // it carries the info fields that check reads.
            return (cmd >= 40 && cmd <= 49 ? d.info(a) : a).toString();
        }
    }

    private static int i(JsonObject o, String key, int otherwise) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? otherwise : e.getAsInt();
    }

    private static String s(JsonObject o, String key, String otherwise) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? otherwise : e.getAsString();
    }

    /** A compact reply: {"cmd":N,"res":0,...}; strings are escaped so no '=' or '&' shows (the echo is split on them). */
    private static final class J {
        private final StringBuilder sb = new StringBuilder();

        J(int cmd) {
            sb.append("{\"cmd\":").append(cmd).append(",\"res\":0");
        }

        J n(String key, long v) {
            return raw(key, String.valueOf(v));
        }

        J s(String key, String v) {
            StringBuilder q = new StringBuilder("\"");
            for (char c : v.toCharArray()) {
                if (c == '"' || c == '\\') q.append('\\').append(c);
                else if (c < 0x20 || c == '=' || c == '&') q.append(String.format("\\u%04x", (int) c));
                else q.append(c);
            }
            return raw(key, q.append('"').toString());
        }

        J raw(String key, String json) {
            sb.append(",\"").append(key).append("\":").append(json);
            return this;
        }

        @Override
        public String toString() {
            return sb + "}";
        }
    }

    /** A timer as the device keeps it and reports it in the cmd 21 list. */
    public static final class Timer {
        public int year, mon, day, hour, min, sec, index, ts, type, repeat;

        void set(JsonObject o) {
            year = i(o, "year", year);
            mon = i(o, "month", mon);
            day = i(o, "day", day);
            hour = i(o, "hour", hour);
            min = i(o, "minute", min);
            sec = i(o, "second", sec);
            repeat = i(o, "repeat", repeat);
        }

        LocalDateTime at() {
            return LocalDateTime.of(year, mon, day, hour, min, sec);
        }

        @Override
        public String toString() {
            return "{\"year\":" + year + ",\"mon\":" + mon + ",\"day\":" + day + ",\"hour\":" + hour + ",\"min\":" + min
                    + ",\"sec\":" + sec + ",\"index\":" + index + ",\"ts\":" + ts + ",\"type\":" + type
                    + ",\"repeat\":" + repeat + "}";
        }
    }

    /** One played device: its identity, what its pong says, and its state. */
    public static final class Device {
        public final String id, key, name;
        /** Its own loopback address 127.0.0.N. */
        public final String ip;
        /** False: no pong, reached only through handle() (the cloud). */
        public volatile boolean onLan;
        /** True: it answers pings but no commands; what the app sends it goes to next(). */
        public volatile boolean scripted;
        /** The pong's device_type, company_id, sta_ip and host_ip; a null one is left out. */
        public volatile String type, company, staIp, hostIp;
        // The state. Light channels run 0..5000; mode 1 colour, 2 effect (index, freq), 3 custom (strip effect, tank
        // sequence), 4 white. tz is the zone index (11 = GMT+0); powerOnState is cmd 12's op; loop is the tank's
        // cmd 35 type; slot is the firmware slot it runs from.
        public volatile boolean on;
        public volatile int r, g, b, w, m, mode, index, freq, speed, lux;
        public volatile int tz, tzMinute, powerOnState, repeater, ledNum, pinType, loop, slot = 1;
        public volatile int fanStatus, lightLevel, powerOff, robotMode, robotSpeed;
        public volatile String ver = "1.4.0", chip = "esp8266", ssid = "HomeNet", pass = "", repeaterPass = "";
        public volatile String sequence;
        public final List<Timer> timers = new CopyOnWriteArrayList<>();
        private final String kind;
        private boolean bound;

        Device(String id, String name, String ip) {
            this.id = id;
            this.name = name;
            this.ip = ip;
            this.key = "k" + simpleId();
            kind = typeOf(id);
            type = kind;
            company = id.toUpperCase().contains("_HOMEKIT") ? "_HOMEKIT" : "_DOIT";
            staIp = hostIp = ip;
            // The zone the app gives a device when it pairs it from this phone (cmd 16 tz, tzMinute).
            int[] zone = TimezoneHelper.getTimezone(new Date());
            tz = zone[0];
            tzMinute = zone[1];
            reset();
        }

        /** The type token, found as the app finds it (DeviceManager.createDevice0); "_LED" as its pong default. */
        private static String typeOf(String id) {
            String[] tokens = {"_LED", "_DT-PLUG", "_STRIPE", "_TANK", "_DT-WY_", "_DT-YRGB", "_DT-WRGB", "_DT-WYRGB",
                    "_DT-RGB", "_ASPED", "_WIND", "_DT-ROBOT"};
            for (String t : tokens) {
                if (id.contains(t)) return t;
            }
            return "_LED";
        }

        String simpleId() {
            int pos = id.indexOf('_');
            return pos < 4 ? "" : id.substring(pos - 4, pos);
        }

        boolean is(String token) {
            return kind.equals(token);
        }

        /** Factory defaults: off, no timers; its network, zone and firmware stay. */
        void reset() {
            on = false;
            r = g = b = w = m = 0;
            mode = 1;
            index = 1;
            freq = speed = lux = 0;
            powerOnState = 1;
            repeater = 0;
            ledNum = 30;
            pinType = loop = 0;
            fanStatus = lightLevel = 0;
            powerOff = 0;
            robotMode = 0x41;
            robotSpeed = 0;
            sequence = null;
            timers.clear();
        }

        void power(boolean up) {
            on = up;
            if (is("_ASPED") || is("_WIND")) {
                fanStatus = up ? Math.max(fanStatus, 1) : 0;
            } else if (!is("_DT-PLUG") && !is("_DT-ROBOT")) {
                r = g = b = m = 0;
                w = up ? 2500 : 0;
                mode = 1;
            }
        }

        /** The device's own clock: this machine's time shifted by the device's zone (11 = GMT+0). */
        LocalDateTime now() {
            int minutes = (tz - 11) * 60 + (tz < 11 ? -tzMinute : tzMinute);
            return LocalDateTime.now(ZoneOffset.UTC).plusMinutes(minutes);
        }

        /** Single-shot timers and countdowns that are due switch the device (type 0 and 4 off, others on). */
        void runDueTimers() {
            LocalDateTime now = now();
            for (Timer t : timers) {
                try {
                    if (t.repeat != 0 || t.at().isAfter(now)) continue;
                } catch (DateTimeException e) {
                    continue;
                }
                timers.remove(t);
                power(t.type != 0 && t.type != 4);
            }
        }

        void addTimer(int cmd, JsonObject o) {
            Timer t = new Timer();
            t.ts = i(o, "ts", 0);
            timers.removeIf(x -> x.ts == t.ts);
            if (cmd == 17) {
                LocalDateTime at = now().plusMinutes(i(o, "time", 0));
                t.year = at.getYear();
                t.mon = at.getMonthValue();
                t.day = at.getDayOfMonth();
                t.hour = at.getHour();
                t.min = at.getMinute();
                t.sec = at.getSecond();
                t.type = 4;
            } else {
                t.set(o);
                t.type = cmd == 13 ? 0 : i(o, "type", 1);
            }
            for (Timer x : timers) t.index = Math.max(t.index, x.index + 1);
            timers.add(t);
        }

        void tankChannel(int cmd, JsonObject o) {
            if (cmd == 42 || cmd == 39) r = i(o, "r", r);
            if (cmd == 42 || cmd == 41) g = i(o, "g", g);
            if (cmd == 42 || cmd == 40) b = i(o, "b", b);
            if (cmd == 42 || cmd == 37) w = i(o, "w", w);
            if (cmd == 42 || cmd == 38) m = i(o, "m", m);
            mode = 1;
            on = r + g + b + w + m > 0;
        }

        /** A preset effect (cmd 7, mode 2) or a strip's own effect or media mode (42, 43: custom, mode 3). */
        void effect(JsonObject o, int effectMode) {
            index = i(o, "index", index);
            freq = i(o, "freq", freq);
            speed = i(o, "speed", speed);
            lux = i(o, "lux", lux);
            mode = effectMode;
            on = true;
        }

        void robotCtrl(int ctrl) {
            if (ctrl == Robot.CTRL_SEPED_UP) robotSpeed = Math.min(robotSpeed + 1, 9);
            else if (ctrl == Robot.CTRL_SEPED_DOWN) robotSpeed = Math.max(robotSpeed - 1, 0);
            else if (ctrl == Robot.CTRL_STOP) robotSpeed = 0;
            powerOff = 0;
        }

        /** The cmd 25 answer, as Light/Tank/Plug/Fan.parseState read it. */
        String state(J a) {
            if (is("_DT-PLUG") || is("_WIND")) return a.n("soft_poweroff", on ? 0 : 1).toString();
            if (is("_ASPED")) return a.n("fan_status", fanStatus).n("light_level", lightLevel).toString();
            if (is("_DT-ROBOT")) return a.toString();
            if (mode == 2) return a.n("type", 2).n("index", index).n("freq", freq).toString();
            if (mode == 3) return a.n("type", 3).toString();
            return a.n("type", mode).n("r", r).n("g", g).n("b", b).n("w", w).n("m", m).toString();
        }

        J info(J a) {
            return a.s("ver", ver).s("dev_id", id).n("tz", tz).n("tzMinute", tzMinute).n("repeater", repeater)
                    .n("remember", powerOnState).n("ws_num", ledNum).n("ws_type", pinType).s("chip", chip)
                    .n("conn", 1).n("remote", 1).n("save_off_stat", 0).n("portal", 0);
        }

        J clock(J a) {
            LocalDateTime t = now();
            return a.n("year", t.getYear()).n("mon", t.getMonthValue()).n("day", t.getDayOfMonth())
                    .n("hour", t.getHour()).n("min", t.getMinute()).n("sec", t.getSecond());
        }

        /** The OTA frame layout this device speaks, by the rule FirmwareUpgradePopup applies to it. */
        boolean newOtaProtocol() {
            String[] v = ver.split("\\.");
            boolean four = false;
            try {
                int major = Integer.parseInt(v[0]), minor = v.length > 1 ? Integer.parseInt(v[1]) : 0;
                four = major > 4 || (major == 4 && minor >= 1);
            } catch (NumberFormatException ignored) {
            }
            return four || chip.equalsIgnoreCase("rtl8710") || chip.equalsIgnoreCase("w600") || is("_DT-PLUG")
                    || "_HOMEKIT".equals(company) || chip.equalsIgnoreCase("homekit");
        }
    }
}
