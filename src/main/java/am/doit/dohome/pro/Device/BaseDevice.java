/*
 * Base class for one controllable device: it keeps the device bean, the user, a type tag taken
 * from the device id, the timezone and clock fields, and two lists of timers. Every command goes
 * through sendCommandSingle. For local devices it sends a UDP message through DeviceFragment
 * and/or a TCP connection to the device's IP on port 5555. For remote devices it sends an HTTPS
 * GET to the cloud publish endpoint. Replies from both paths go to parseState, which subclasses
 * override. Polling methods choose local or remote the same way, and the timer helpers build
 * numeric JSON commands and keep the local timer lists in step.
 */
package am.doit.dohome.pro.Device;

import am.doit.dohome.pro.Bean.DeviceBean;
import am.doit.dohome.pro.Bean.SceneDeviceBean;
import am.doit.dohome.pro.Bean.TimerBean;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.Fragment.DeviceFragment;
import am.doit.dohome.pro.Global.GlobalApplication;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.Networking.TcpConnection;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.RandomUtils;
import am.doit.dohome.pro.Utilities.Storage;
import am.doit.dohome.pro.Utilities.TimezoneHelper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class BaseDevice {


    public static final String DEV_CATEGORY_ALL = "all";
    public static final String DEV_CATEGORY_FAN = "fan";
    public static final String DEV_CATEGORY_LIGHT = "light";
    public static final String DEV_CATEGORY_PLUG = "plug";

    public static final int OP_CHANGE_COLOR = 0;
    public static final int OP_CHANGE_TEMP = 1;
    public static final int OP_OTHERS = 2;
    public static final int DEF_REMOVE_COUNT = 4;

    /**
     * Bean behind most getters; the id, name, state and local/remote getters and setters fall back
     * to null, 0 or false when it is null, but the polling, sending and timer methods dereference
     * it directly.
     */
    protected DeviceBean devInfo;
    protected UserBean usr;
    /**
     * Type tag taken from the device id in the constructor; it stays null when no known tag
     * matches, and the category methods report that case as unknown.
     */
    protected String deviceType;
    protected int year = 0;
    protected int month = 0;
    protected int day = 0;
    protected int hour = 0;
    protected int minute = 0;
    protected int second = 0;
    /**
     * Regular timers, in the order addTimer appends them; editTimer moves an edited timer to the
     * front.
     */
    protected ArrayList<TimerBean> timers = new ArrayList<TimerBean>();
    /**
     * Delay timers, meaning TimerBeans of type 4; getLatestCountDown looks only at the first
     * entry.
     */
    protected ArrayList<TimerBean> delayTimers = new ArrayList<TimerBean>();


    /********************* Used in get info **********************/
    protected int devIconId = R.drawable.ui4_light_color;
    protected int sceneItemIconId = R.drawable.ui4_light_color;
    protected String companyId = null;
    protected String staIp = null;
    protected String hostIp = null;
    protected String devVersion = "Unknown";
    protected int repeater = 0;
    protected int timezone = -1; // Use -1 to judge is already init or not
    protected int timezoneMinute = -1;


    /********************* Used in Net **********************/
    private Request httpReq = null;
    /**
     * Extended-status request; the remote path of the ext-info, time and timer polls all use it.
     */
    private Request httpReqExt = null;
    private OkHttpClient httpClient;
    protected TcpConnection tcpConn = null;
    /**
     * Shared callback for the two polling requests: failures are ignored, and the response body
     * text goes to parseState with isFromServer set to false.
     */
    private Callback httpCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String responseData = response.body().string();
            parseState(responseData, false);
        }
    };
    /********************* Used Online Check Single **********************/
    protected int binSlot = 0;
    protected int currOperation = 0;
    /**
     * Starts at DEF_REMOVE_COUNT (4) and is read and written only through its getter and setter
     * here.
     */
    protected int removeCount = DEF_REMOVE_COUNT;

    /**
     * Defaults to "esp8266" until setChip replaces it.
     */
    protected String chip = "esp8266";


    /**
     * Loads the stored user, derives deviceType from the id, and builds the HTTP client and both
     * polling requests once. The two URLs keep the id and key the bean had at this point.
     */
    public BaseDevice(DeviceBean devInfo) {

        this.devInfo = devInfo;
        usr = Storage.getUser(GlobalApplication.getContext());

        if (this.devInfo.getDeviceId() != null) {

            // Checks run in order and each match overwrites the previous one, so the last matching
            // tag wins: an id containing "_DT-OTP-WYRGB" first matches "_DT-OTP-WY" and is then
            // set to "_DT-OTP-WYRGB".
            if(this.devInfo.getDeviceId().contains("_DT-WY_")) {
                deviceType = "_DT-WY_";
            }

            if(this.devInfo.getDeviceId().contains("_LED")) {
                deviceType = "_LED";
            }

            if(this.devInfo.getDeviceId().contains("_DT-PLUG")) {
                deviceType = "_DT-PLUG";
            }

            if(this.devInfo.getDeviceId().contains("_STRIPE")) {
                deviceType = "_STRIPE";
            }

            if(this.devInfo.getDeviceId().contains("_DT-YRGB")) {
                deviceType = "_DT-YRGB";
            }

            if(this.devInfo.getDeviceId().contains("_DT-WYRGB")) {
                deviceType = "_DT-WYRGB";
            }

            if(this.devInfo.getDeviceId().contains("_DT-RGB")) {
                deviceType = "_DT-RGB";
            }

            if(this.devInfo.getDeviceId().contains("_DT-WRGB")) {
                deviceType = "_DT-WRGB";
            }

            if(this.devInfo.getDeviceId().contains("_ASPED")) {
                deviceType = "_ASPED";
            }

            if(this.devInfo.getDeviceId().contains("_WIND")) {
                deviceType = "_WIND";
            }

            if(this.devInfo.getDeviceId().contains("_DT-ROBOT")) {
                deviceType = "_DT-ROBOT";
            }

            if(this.devInfo.getDeviceId().contains("_DT-OTP-WY")) {
                deviceType = "_DT-OTP-WY";
            }

            if(this.devInfo.getDeviceId().contains("_DT-OTP-WYRGB")) {
                deviceType = "_DT-OTP-WYRGB";
            }

            if(this.devInfo.getDeviceId().contains("_DT-OTP-STRIP")) {
                deviceType = "_DT-OTP-STRIP";
            }

            if(this.devInfo.getDeviceId().contains("_TANK")) {
                deviceType = "_TANK";
            }
        }

        // The connect timeout is five minutes, and the pool keeps up to 5 idle connections alive
        // for 10 minutes.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.MINUTES)
                .connectionPool(new ConnectionPool(5, 10, TimeUnit.MINUTES))
                .build();
        // The device key travels as a query parameter, so both polling URLs hold it in plain text.
        httpReq = new Request.Builder()
                .get()
                .url("https://cloud.example/mobile_app/wx.php?cmd=get_stat&device_id=" +
                        getDeviceInfo().getDeviceId() + "&device_key=" + getDeviceInfo().getDeviceKey())
                .build();

        httpReqExt = new Request.Builder()
                .get()
                .url("https://cloud.example/mobile_app/wx.php?cmd=get_ext_stat&device_id=" +
                        getDeviceInfo().getDeviceId() + "&device_key=" + getDeviceInfo().getDeviceKey())
                .build();
    }

    /**
     * Stores the last command with MySpUtil under group "StateOn" and a key of the device id plus
     * "__StateTemp", then posts a real-time BulbEvent with the on/off flag.
     */
    public void SyncDevStateRealTime(Context ctx, boolean is_on, String command){
        MySpUtil.putString(ctx,"StateOn", getDevice_id() + "__StateTemp", command);
        BulbEvent.sendRealTimeEvent(getDevice_id(), is_on);
    }


    /**
     * Returns the four characters just before the first underscore, so an id "ABCD1234_DT-RGB"
     * gives "1234".
     */
    public String getSimpleDevice_id() {

        String id = getDevice_id();
        if (id == null) { return null; }
        int pos = id.indexOf("_");
        return id.substring(pos - 4 , pos);
    }

    /**
     * No-op hook that subclasses override; it receives TCP replies with isFromServer true and HTTP
     * replies with false.
     */
    public void parseState(String message, boolean isFromServer) {}

    public void setDeviceInfo(DeviceBean bean) {}

    public void setDeviceStat(int stat) {
        if (devInfo != null) {
            devInfo.setDeviceStat(stat);
        }
    }

    public int getDeviceStat() {
        if (devInfo != null) {
            return devInfo.getDeviceStat();
        } else {
            return 0;
        }
    }

    public String getDevice_id() {
        if (devInfo != null) {
            return devInfo.getDeviceId();
        } else {
            return null;
        }
    }

    public String getDevice_name() {
        if (devInfo != null) {
            return devInfo.getDeviceName();
        } else {
            return null;
        }
    }

    public void setLocal(boolean isLocal) {
        if (devInfo != null) {
            devInfo.setLocal(isLocal);
        }
    }

    public boolean getLocal() {
        if (devInfo != null) {
            return devInfo.getLocal();
        } else {
            return false;
        }
    }

    // with bracket
    public String getLocalStr(Context ctx, boolean withBracket) {
        String temp = ctx.getString(getLocal() ? R.string.local_device : R.string.remote_device);
        if(withBracket){
            temp = "(" + temp + ")";
        }
        return temp;
    }

    /**
     * Scene actions act only when the bean is set: type 4 turns the device on, type 5 turns it
     * off, and any other type does nothing.
     */
    public void performAction(SceneDeviceBean bean) {
        if (!bean.getIsSet()) {
            return;
        }

        if (bean.getType() == 4) {
            turnOn();
        } else if (bean.getType() == 5) {
            turnOff();
        }
    }

    // Maps the device type to a category: plug, fan or light
    public String getDeviceCategory() {
        String deviceId = getDeviceType();
        // No type tag was found in the id, so the category is reported as "unKnow".
        if (deviceId == null) {
            return "unKnow";
        }
        if (deviceId.contains("_DT-PLUG")
                || deviceId.contains("_RECPTC")
                || deviceId.contains("_SWITCH")) {
            return DEV_CATEGORY_PLUG;
        }
        if (deviceId.contains("_WIND")
                || deviceId.contains("_ASPED")) {
            return DEV_CATEGORY_FAN;
        }
        return DEV_CATEGORY_LIGHT;
    }

    // 8241 light, 8242 plug, 8243 fan, 8244 OTP light, 8249 unknown
    public int getCategory() {
        String deviceId = getDeviceType();
        if (deviceId == null) {
            return 8249;
        }
        if (deviceId.contains("_DT-PLUG")
                || deviceId.contains("_RECPTC")
                || deviceId.contains("_SWITCH")) {
            return 8242;
        }
        if (deviceId.contains("_WIND")
                || deviceId.contains("_ASPED")) {
            return 8243;
        }
        if (deviceId.contains("_DT-OTP-WY")
                || deviceId.contains("_DT-OTP-WYRGB")
                || deviceId.contains("_DT-OTP-STRIP")) {
            return 8244;
        }
        return 8241;
    }

    public abstract boolean isTurnedOn();

    public abstract String getState(Context ctx);

    public abstract void turnOn();

    public abstract void turnOff();

    public void turnOn(String add) {}

    public void turnOff(String add) {}

    /**
     * Opening the control screen is the whole default behaviour; subclasses may override it.
     */
    public void startControlling(Context ctx) {
        goToControlActivity(ctx);
    }

    public abstract void goToSceneActivity(Activity act, int pos, int from);

    public abstract void goToControlActivity(Context ctx);

    /**
     * Polls the current state: by TCP/UDP command 25 when local, otherwise by the cloud status
     * request, whose reply arrives later through httpCallback.
     */
    public void keepAlive() {
        if (getDeviceInfo().getLocal()) {
            localSend();
        } else {
            remoteHttpSend();
        }
    }

    public void keepGettingExtInfo() {
        if (getDeviceInfo().getLocal()) {
            localInfoSend();
        } else {
            remoteExtHttpSend();
        }
    }

    /**
     * For a remote device, this and keepGettingTimers send the same extended-status request as
     * keepGettingExtInfo; only local devices get dedicated commands (9 and 21).
     */
    public void keepGettingTime() {
        if (getDeviceInfo().getLocal()) {
            localGetTimeSend();
        } else {
            remoteExtHttpSend();
        }
    }

    public void keepGettingTimers() {
        if (getDeviceInfo().getLocal()) {
            localGetTimersSend();
        } else {
            remoteExtHttpSend();
        }
    }

    /**
     * Each local poll tries to open TCP first, then sends with type 1 (UDP plus TCP); if no
     * connection can be made, only the UDP copy goes out.
     */
    public void localSend() {
        if (tcpConn == null) {
            createTcpConnection();
        }
        sendCommandSingle("{\"cmd\":25}\r\n", 1);
    }

    public void localInfoSend() {
        if (tcpConn == null) {
            createTcpConnection();
        }
        sendCommandSingle("{\"cmd\":4}\r\n", 1);
    }

    public void localGetTimeSend() {
        if (tcpConn == null) {
            createTcpConnection();
        }

        sendCommandSingle("{\"cmd\":9}\r\n", 1);
    }

    public void localGetTimersSend() {
        if (tcpConn == null) {
            createTcpConnection();
        }
        sendCommandSingle("{\"cmd\":21}\r\n", 1);
    }

    /**
     * Robot devices are polled with command 102 through sendCommandSingle instead; when the device
     * is remote, as it is when keepAlive calls this, that becomes a cloud publish request.
     */
    public void remoteHttpSend() {
        if (getDevice_id().contains("_DT-ROBOT")) {
            sendCommandSingle("{\"cmd\":102}\r\n", 1);
        } else {
            httpClient.newCall(httpReq).enqueue(httpCallback);
        }
    }

    public void remoteExtHttpSend() {
        httpClient.newCall(httpReqExt).enqueue(httpCallback);
    }

    /**
     * Returns false and leaves tcpConn null when staIp is null. Because of that check, getStaIp
     * falls back to hostIp only when staIp is an empty string.
     */
    protected boolean createTcpConnection() {
        if (staIp == null) {
            return false;
        }
        // Every line the device sends back on this connection goes to parseState with isFromServer
        // true.
        tcpConn = new TcpConnection(getStaIp(), 5555, new TcpConnection.DeviceTcpReadCallback() {
            @Override
            public void onTcpRead(String message) {
                parseState(message, true);
            }
        });
        return true;
    }

    public void sendCommand(String cmd) {
        sendCommandSingle(cmd, 0);
    }

    /**
     * Sends only when the device's category matches, or when the category is "all". The send uses
     * type 1 and also reaches mesh devices.
     */
    public void sendCommand(String cmd, String category) {
        if (TextUtils.equals(getDeviceCategory(), category) || TextUtils.equals(category, DEV_CATEGORY_ALL)) {
            sendCommand(cmd, 1);
        }
    }


    /**
     * Builds "cmd=ctrl&devices={[1234]}&op=<message>" from the four characters before the first
     * underscore, as in getSimpleDevice_id, and hands it to DeviceFragment. Ids with no underscore
     * send nothing.
     */
    private void udpSend(String message) {
        String did = getDeviceInfo().getDeviceId();
        int endIndex = did.indexOf("_");
        if (endIndex < 0) { return; }
        String banks = did.substring(endIndex - 4 , endIndex);
        String udpMsg = "cmd=ctrl&devices={[" + banks + "]}&op=" + message;
        DeviceFragment.udpSend(udpMsg);
    }

    /**
     * True only when DeviceManager returns a non-null, non-empty mesh list for this device id.
     */
    private boolean hasMesh() {
        ArrayList<BaseDevice> devices = DeviceManager.shareInstance().getMeshDevices(getDevice_id());
        if (devices == null) {
            return false;
        } else if (devices.size() > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * The type only matters for local devices: 0 picks one channel, 1 sends on both, 2 is TCP only
     * and 3 is UDP only. Any other type sends nothing locally. Remote devices always use the cloud
     * publish request, whatever the type.
     */
    public void sendCommandSingle(String cmd, int type){

        boolean islocal = getDeviceInfo().getLocal();
        LogUtil.e(LogUtil.KEY, islocal  ? "【局域网】Cmd：" + cmd  : "【远 程】Cmd：" + cmd);

        if(islocal){

            switch (type){
                case 0:
                    //UDP or TCP
                    int rand = RandomUtils.getNum(9);
                    // When the random draw is below 5, the open TCP connection is used, or UDP if
                    // there is none; otherwise UDP is used. This case never opens a new TCP
                    // connection.
                    if(rand < 5 ){
                        if(tcpConn == null){
                            udpSend(cmd);
                        }else{
                            if (tcpConn != null) {
                                tcpConn.send(cmd);
                            }
                        }
                    }else{
                        udpSend(cmd);
                    }
                    break;

                case 1: //UDP and TCP
                    udpSend(cmd);
                    if(tcpConn == null){
                        createTcpConnection();
                    }
                    // createTcpConnection can fail when staIp is null, so the connection is
                    // checked again before sending.
                    if (tcpConn != null) {
                        tcpConn.send(cmd);
                    }
                    break;

                case 2: //TCP Only
                    if(tcpConn == null){
                        createTcpConnection();
                    }
                    if (tcpConn != null) {
                        tcpConn.send(cmd);
                    }
                    break;

                case 3: //UDP Only
                    udpSend(cmd);
                    break;
            }
        }else{
            // The command is appended to the URL as the message parameter along with the user's
            // open id, the device id and the key. The publish reply is parsed like a status reply.
            Request req = new Request.Builder()
                    .get()
                    .url("https://cloud.example/mobile_app/publish.php?uid=" + usr.getOpenId() + "&device_id=" +
                            getDeviceInfo().getDeviceId() + "&device_key=" + getDeviceInfo().getDeviceKey() + "&message=" + cmd)
                    .build();
            httpClient.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseData = response.body().string();
                    parseState(responseData, false);
                }
            });
        }
    }

    /**
     * Sends to this device with the given type, then to each mesh peer with type 1, whatever type
     * the caller passed; null peers are skipped.
     */
    public void sendCommand(String cmd, int type){
        sendCommandSingle(cmd, type);
        if(hasMesh()){
            ArrayList<BaseDevice> devices = DeviceManager.shareInstance().getMeshDevices(getDevice_id());
            for (BaseDevice d : devices) {
                if(d == null){ continue; }
                d.sendCommandSingle(cmd, 1);
            }
        }
    }

    /**
     * A local device counts as online even when its stored state is 0.
     */
    public boolean isOnline() {
        return (getDeviceInfo().getDeviceStat() != 0 || getDeviceInfo().getLocal());
    }

    /**
     * Cancels every delay timer and regular timer on the device. Returns false only when both
     * lists were empty. Each delay timer cancel removes its entry, so the head of the list is
     * cancelled each time. Regular timers are cleared only after all cancel commands have gone
     * out.
     */
    public boolean removeAllTimers() {
        int dSize = getDelayTimers().size();
        for (int i = 0; i < dSize; i++) {
            cancelDelayTimer(0);
        }
        int size = getTimers().size();
        if (dSize == 0 && size == 0) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            // delete is false so the list keeps its size and each index stays valid during the
            // loop. These cancels go through sendCommand and so also reach mesh peers.
            cancelTimer(i, false);
        }
        timers.clear();
        return true;
    }

    /**
     * Indexes at or past the end are ignored. Timers are found on the device by their ts, e.g. ts
     * 42 gives {"cmd":23,"ts":42}.
     */
    public void cancelTimer(int index, boolean delete) {
        if (index >= timers.size()) {
            return;
        }

        TimerBean bean = timers.get(index);
        if (bean == null) { return; }
        String command = "{\"cmd\":23,\"ts\":" + bean.getTs() + "}\r\n";
        sendCommand(command, 1);

        if (delete) {
            timers.remove(index);
        }
    }

    /**
     * Unlike the index form, this sends to this device only and always removes the timer from the
     * list, using ArrayList equality.
     */
    public void cancelTimer(TimerBean timer) {
        String command = "{\"cmd\":23,\"ts\":" + timer.getTs() + "}\r\n";
        sendCommandSingle(command, 1);
        timers.remove(timer);
    }

    /**
     * Only updates the app side: the expired timer leaves its list, and its two stored entries in
     * the "Timer" group are removed. For device id X and ts 42, the keys are "X(42)_delayer_time"
     * and "X(42)_delayer_tips", or the "_timer_" forms for regular timers.
     */
    public void TimerTimeOut(Context ctx, TimerBean timeBean) {
        if (timeBean == null) {
            return;
        }

        if (timeBean.getType() == 4) {
            delayTimers.remove(timeBean);
            String time_key = String.format("%1$s(%2$d)_delayer_time", getDevice_id(), timeBean.getTs());
            String tips_key = String.format("%1$s(%2$d)_delayer_tips", getDevice_id(), timeBean.getTs());
            MySpUtil.removeItem(ctx, "Timer", time_key);
            MySpUtil.removeItem(ctx, "Timer", tips_key);
        } else {
            timers.remove(timeBean);
            String time_key = String.format("%1$s(%2$d)_timer_time", getDevice_id(), timeBean.getTs());
            String tips_key = String.format("%1$s(%2$d)_timer_tips", getDevice_id(), timeBean.getTs());
            MySpUtil.removeItem(ctx, "Timer", time_key);
            MySpUtil.removeItem(ctx, "Timer", tips_key);
        }
    }

    /**
     * The timer leaves the list at once, but the cancel command is posted to run after the given
     * milliseconds. The no-argument Handler binds to the calling thread's Looper, so this must be
     * called on a thread that has one, such as the main thread.
     */
    public void cancelTimerDelay(final TimerBean timer, long millisecond) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String command = "{\"cmd\":23,\"ts\":" + timer.getTs() + "}\r\n";
                sendCommandSingle(command, 1);
            }
        }, millisecond);
        timers.remove(timer);

    }

    public void removeTimerFromList(TimerBean timer) {
        if (timer != null) {
            timers.remove(timer);
        }
    }

    /**
     * Sends the cancel to this device only, then removes the entry; out-of-range indexes do
     * nothing.
     */
    public void cancelDelayTimer(int index) {
        if (index >= delayTimers.size()) {
            return;
        }
        TimerBean bean = delayTimers.get(index);
        if (bean == null) { return; }

        String command = "{\"cmd\":23,\"ts\":" + bean.getTs() + "}\r\n";
        sendCommandSingle(command, 1);
        delayTimers.remove(bean);
    }

    /**
     * Only tells the device about the timer; adding it to the local lists is left to addTimer. The
     * branch is chosen by the timer's type.
     */
    public void AddTimerNew(TimerBean timer, int nType) {

        // A delay timer sends command 17 with nType as its "time" value.
        if (timer.getType() == 4) {
            String command = "{\"cmd\":17," +
                    "\"time\":" + nType +
                    ",\"ts\":" + timer.getTs() +
                    "}\r\n";
            sendCommandSingle(command, 1);
        }
        else if (timer.getType() == 0) {
            // Type 0 sends command 13 with the full date, time and repeat fields.
            String command = "{\"cmd\":13," +
                    "\"ts\":" + timer.getTs() +
                    ",\"year\":" + timer.getYear() +
                    ",\"month\":" + timer.getMon() +
                    ",\"day\":" + timer.getDay() +
                    ",\"hour\":" +  timer.getHour() +
                    ",\"minute\":" +  timer.getMin() +
                    ",\"second\":" +  timer.getSec() +
                    ",\"repeat\":" +  timer.getRepeat() +
                    "}\r\n";

            sendCommandSingle(command, 1);
        }
        else {

            // Every other type sends command 14 with the same date fields plus fixed r, g, b, w, m
            // and type values.
            String command = "{\"cmd\":14," +
                    "\"ts\":" + timer.getTs() +
                    ",\"year\":" + timer.getYear() +
                    ",\"month\":" + timer.getMon() +
                    ",\"day\":" + timer.getDay() +
                    ",\"hour\":" +  timer.getHour() +
                    ",\"minute\":" +  timer.getMin() +
                    ",\"second\":" +  timer.getSec() +
                    ",\"r\":0,\"g\":0,\"b\":0,\"w\":2000,\"m\":0" +
                    ",\"type\":1" +
                    ",\"repeat\":" +  timer.getRepeat() +
                    "}\r\n";

            sendCommandSingle(command, 1);
        }
    }

    /**
     * The device identifies the timer by its index (command 26), while the local list is updated
     * by ts through editTimer.
     */
    public void EditTimerNew(TimerBean timer) {

        String command = "{\"cmd\":26,\"index\":" + timer.getIndex() +
                ",\"year\":" + timer.getYear() +
                ",\"month\":" + timer.getMon() +
                ",\"day\":" + timer.getDay() +
                ",\"hour\":" +  timer.getHour() +
                ",\"minute\":" +  timer.getMin() +
                ",\"second\":" +  timer.getSec() +
                ",\"repeat\":" +  timer.getRepeat() + "}\r\n";

        sendCommandSingle(command, 1);
        editTimer(timer);
    }

    /**
     * Clears only the local lists; nothing is sent to the device.
     */
    public void reSetTimer() {
        delayTimers.clear();
        timers.clear();
    }

    /**
     * When the local timeout test flag is on, timers that are already due by getTimerTimeAfter are
     * dropped.
     */
    public void addTimer(TimerBean timer) {

        if (Globals.TIMER_LOCAL_TIME_OUT_TEST) {
            long t = getTimerTimeAfter(timer);
            if (t <= 0) {  return; }
        }

        // The first entry with the same ts is replaced, and the new timer always goes to the end,
        // so re-adding a ts moves it last.
        if (timer.getType() == 4) {
            for (int i = 0; i < delayTimers.size(); i++) {
                TimerBean tmp = delayTimers.get(i);
                if (tmp == null) {
                    continue;
                }
                if (tmp.getTs() == timer.getTs()) {
                    delayTimers.remove(tmp);
                    break;
                }
            }
            delayTimers.add(timer);
        } else {
            for (int i = 0; i < timers.size(); i++) {
                TimerBean tmp = timers.get(i);
                if (tmp == null) {
                    continue;
                }
                if (tmp.getTs() == timer.getTs()) {
                    timers.remove(tmp);
                    break;
                }
            }

            timers.add(timer);
        }
    }

    /**
     * Drops entries with the edited timer's ts and puts the edited timer at the front of the list.
     */
    private void editTimer(TimerBean timer) {
        for (int i = 0; i < timers.size(); i++) {
            if (timers.get(i).getTs() == timer.getTs()) {
                timers.remove(i);
            }
        }
        timers.add(0, timer);
    }

    public DeviceBean getDeviceInfo() {
        return devInfo;
    }

    public int getDevIconId() {
        return devIconId;
    }

    public int getSceneItemIconId() {
        return sceneItemIconId;
    }

    public void setUsr(UserBean usr) {
        this.usr = usr;
    }

    public UserBean getUsr() {
        return usr;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    /**
     * Computed on first call and cached. "_HOMEKIT" is chosen when the upper-cased id contains it,
     * and every other id gets "_DOIT".
     */
    public String getCompanyId() {
        if (companyId == null) {
            if (getDevice_id().toUpperCase().contains("_HOMEKIT")) {
                companyId = "_HOMEKIT";
            } else if (getDevice_id().toUpperCase().contains("_DOIT")) {
                companyId = "_DOIT";
            } else {
                companyId = "_DOIT";
            }
        }

        return companyId;
    }

    public void setCmdHook(CmdHook hook) {
        hooks = hook;
    }

    public void setStaIp(String staIp) {
        this.staIp = staIp;
    }

    public String getHostIp() {
        return hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    /**
     * A null or empty staIp falls back to hostIp.
     */
    public String getStaIp() {
        if (staIp == null || TextUtils.equals(staIp, "")) {
            return getHostIp();
        } else {
            return staIp;
        }
    }

    public int getRepeater() {
        return repeater;
    }

    public void setRepeater(int repeater) {
        this.repeater = repeater;
    }

    public void setDevVersion(String devVersion) {
        this.devVersion = devVersion;
    }

    public String getDevVersion() {
        return devVersion;
    }

    public int getTimezone() {
        return timezone;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    public void setTimezoneMinute(int timezoneMinute) {
        this.timezoneMinute = timezoneMinute;
    }

    /**
     * Ready only after both timezone fields have left their -1 starting value.
     */
    public boolean IsTimezoneReady(){
        if(this.timezone == -1){ return false;}
        if(this.timezoneMinute == -1){ return false;}
        return true;
    }

    /**
     * The pair is hour part then minute part, and it may still hold -1 values before the device
     * reports.
     */
    public int[] getTimezoneArray(){
        return new int[]{this.timezone, this.timezoneMinute};
    }


    public int getTimezoneMinute() {
        return timezoneMinute;
    }

    public void setDeviceType(String deviceType) { this.deviceType = deviceType;}

    public String getDeviceType() {
        return deviceType;
    }


    public Request getHttpReq() {
        return httpReq;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    public void setDay(int day) { this.day = day; }

    public void setHour(int hour) { this.hour = hour; }

    public void setMonth(int month) { this.month = month; }

    public void setMinute(int minute) { this.minute = minute; }

    public void setYear(int year) { this.year = year; }

    public void setSecond(int second) { this.second = second; }

    /**
     * Compares phone time with getDevDate in whole seconds, with the limit inclusive; the division
     * truncates, so 5,999 ms counts as 5 s and passes with accuracy 5.
     */
    public boolean isMatchSyncTime(Context ctx, int accuracy) {
        long currTime = Calendar.getInstance().getTimeInMillis();
        long devTime =  getDevDate(ctx).getTime();
        long timeDel = (currTime - devTime)/1000;
        LogUtil.e(LogUtil.TIMER, "时间偏差:" + timeDel + " 秒");
        return Math.abs(timeDel) <= accuracy;
    }

    /**
     * With no target timezone, this returns the phone's current local time.
     */
    public String getDevTime(int[] timezoneArray) {
        int[] currTimezone = TimezoneHelper.getTimezone(new Date());
        SimpleDateFormat timeStampFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Calendar ca = Calendar.getInstance();
        if (timezoneArray == null || timezoneArray.equals(currTimezone)) {

            return timeStampFormatter.format(ca.getTime());

        } else {

            // Shifts the hour and minute by the difference between the given and current
            // timezones. Calendar is lenient, so values past the range roll over: 23:30 shifted by
            // +2 hours becomes 01:30 the next day.
            int a =  timezoneArray[0] - currTimezone[0];
            ca.set(Calendar.HOUR_OF_DAY, ca.get(Calendar.HOUR_OF_DAY) + a);

            int b =  timezoneArray[1] - currTimezone[1];
            ca.set(Calendar.MINUTE, ca.get(Calendar.MINUTE) + b);

            return timeStampFormatter.format(ca.getTime());

        }
    }

    // Current time shifted into the device's timezone
    public Date getDevDate(Context ctx) {
        // Uses the live device timezone and falls back to the one saved for this device id when
        // the live values are not ready.
        Calendar ca = Calendar.getInstance();
        int[] devTimezone = getTimezoneArray();
        if (!IsTimezoneReady()) {
            devTimezone = MySpUtil.GetDevTimezone(ctx, getDevice_id());
        }

        // After a time sync, the phone clock is first corrected by Globals.TIME_OFFSET, then
        // shifted by the stored hour part minus 19 and by the minute part.
        if (Globals.SyncTimeComplete) {
            ca.setTimeInMillis(ca.getTimeInMillis() - Globals.TIME_OFFSET);
            ca.add(Calendar.HOUR_OF_DAY, devTimezone[0] - 19);
            ca.add(Calendar.MINUTE, devTimezone[1]);
        } else {
            // Without a sync, the time is shifted by the device-minus-phone difference: device
            // {8,0} against phone {5,30} adds 3 hours and subtracts 30 minutes.
            int[] currTimezone = TimezoneHelper.getTimezone(new Date());
            ca.add(Calendar.HOUR_OF_DAY, devTimezone[0] - currTimezone[0]);
            ca.add(Calendar.MINUTE, devTimezone[1] - currTimezone[1]);
        }
        return ca.getTime();
    }

    /**
     * Formats the time last reported by the device. The device's month is 1-based, so one is
     * taken off for Calendar. The timezone minute is then added on top. Until
     * setTimezoneMinute is called, timezoneMinute is still -1, so the result is one minute early.
     */
    public String getDeviceTime() {
        Calendar ca = Calendar.getInstance();
        ca.set(year, month - 1, day, hour, minute, second);
        ca.set(Calendar.MINUTE, minute + timezoneMinute);
        SimpleDateFormat timeStampFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return timeStampFormatter.format(ca.getTime());
    }

    public ArrayList<TimerBean> getTimers() {
        return timers;
    }

    /**
     * Milliseconds from the phone's clock to the timer's date; negative once that date has passed.
     */
    public long getTimerCountdown(TimerBean timer) {
        Date currentDate = Calendar.getInstance().getTime();
        return timer.getDate().getTime() - currentDate.getTime();
    }

    private TimerBean latestTimer = null;
    public TimerBean getLatestTimer() {
        return latestTimer;
    }
    /**
     * Returns the milliseconds to the soonest pending timer and records it in latestTimer. For
     * example, a delay timer 60,000 ms away and regular timers at 120,000 and -5,000 give 60,000,
     * with the delay timer recorded.
     */
    public long getLatestCountDown() {

        long delTime = 0;
        TimerBean delAutoBean = null;
        latestTimer = null;

        // Only the first delay timer is considered.
        if (delayTimers != null && delayTimers.size() > 0) {
            delAutoBean = delayTimers.get(0);
            delTime = getTimerTimeAfter(delAutoBean);
        }

        long autoTime = -1;
        TimerBean autoTimerBean = null;

        if (timers != null && timers.size() != 0) {
            for (TimerBean bean : timers) {
                if(bean == null){ continue; }
                long temp = getTimerTimeAfter(bean);
                if (temp <= 0) {
                    continue;
                }

                // Timers already due are skipped above, and autoTime stays -1 until a future
                // regular timer is found.
                if (autoTime == -1 || temp < autoTime) {
                    autoTime = temp;
                    autoTimerBean = bean;
                }
            }

            // When both candidates are in the future, the nearer one wins; on a tie the delay
            // timer is chosen.
            if (delTime > 0 && autoTime > 0){
                if(autoTime < delTime){
                    latestTimer = autoTimerBean;
                    return autoTime;
                }else{
                    latestTimer = delAutoBean;
                    return delTime;
                }
            }

            // With no pending delay timer, this returns the nearest regular timer, or -1 with a
            // null latestTimer when every regular timer is already due.
            if(delTime <= 0 ){
                latestTimer = autoTimerBean;
                return autoTime;
            }

            if(autoTime <= 0 ){
                latestTimer = delAutoBean;
                return delTime;
            }

            return -1;
        } else {
            // With no regular timers, delTime is returned as it is, which may be 0 or negative,
            // and latestTimer is set only when it is positive.
            if (delTime > 0) {
                latestTimer = delAutoBean;
            }
            return delTime;
        }
    }

    /**
     * Milliseconds until the timer fires on the device's clock: the synced phone time (now minus
     * Globals.TIME_OFFSET), plus the device-minus-phone timezone offset, subtracted from the
     * timer's date.
     */
    public long getTimerTimeAfter(TimerBean timer) {

        //获取当前时区与设备时区的偏差
        int[] currTimezone = TimezoneHelper.getTimezone(new Date());
        long localOffect = getCurOffsetToBaseTimezone(currTimezone[0], currTimezone[1]);
        // A real offset is a whole number of minutes in ms, a multiple of 60,000, so it can never
        // be -1; that value only means the live timezone is not ready, and the stored one is used
        // instead.
        if(localOffect == -1){
            localOffect = getLastOffsetToBaseTimezone(currTimezone[0], currTimezone[1]);
        }


        //当前标准时间
        long NowDate = new Date().getTime() - Globals.TIME_OFFSET;
        SimpleDateFormat timeStampFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String s = timeStampFormatter.format(new Date(NowDate + localOffect));
        LogUtil.e(LogUtil.TIMER, "当前本地时间: " + timeStampFormatter.format(new Date()));
        LogUtil.e(LogUtil.TIMER, "标准本地时间: " + timeStampFormatter.format(new Date(NowDate)));
        LogUtil.e(LogUtil.TIMER, "-------------------------------------------- ");
        LogUtil.e(LogUtil.TIMER, "标准设备时间: " + s);
        LogUtil.e(LogUtil.TIMER, "定时器的时间: " + timeStampFormatter.format(timer.getDate()));


        // With the device one hour ahead (offset 3,600,000) and a timer date 2 hours after the
        // synced now, this gives 3,600,000 ms.
        return timer.getDate().getTime() - (NowDate + localOffect);
    }


    //由当前设备的时区为参照点，获取当前时间 与  本地当前时间的偏差
    public long getCurOffsetToBaseTimezone(int selfHour, int selfMinute){

        // Uses the device's live timezone, so -1 comes back when it is not ready: device {8,0}
        // against phone {5,30} gives 3×3,600,000 − 30×60,000 = 9,000,000 ms.
        if(IsTimezoneReady()){

            //device
            int deviceHOU = this.timezone;
            int deviceMIN = this.timezoneMinute;

            LogUtil.e(LogUtil.TIMEZONE,"设备时区 ==>实时:  Timezone=" + deviceHOU + ", TzMinute=" + deviceMIN);

            int hourOffect = deviceHOU - selfHour;
            int minuteOffect = deviceMIN - selfMinute;
            int added = 1;
            long result = hourOffect * 60 * 60 * 1000 * added + minuteOffect * 60 * 1000 * added;
            return result;
        }else{
            return -1;
        }
    }




    /**
     * Same calculation as getCurOffsetToBaseTimezone, using the timezone MySpUtil saved for this
     * device id; there is no readiness check, so the stored values are used as they are.
     */
    public long getLastOffsetToBaseTimezone(int selfHour, int selfMinute){

        int[] last = MySpUtil.GetDevTimezone(GlobalApplication.getContext(), getDevice_id());

        //device
        int deviceHOU = last[0];
        int deviceMIN = last[1];

        LogUtil.e(LogUtil.TIMEZONE,"设备时区 ==>本地:  Timezone=" + deviceHOU + ", TzMinute=" + deviceMIN);

        int hourOffect = deviceHOU - selfHour;
        int minuteOffect = deviceMIN - selfMinute;
        long result = hourOffect * 60 * 60 * 1000  + minuteOffect * 60 * 1000;
        return result;
    }




    public ArrayList<TimerBean> getDelayTimers() {return delayTimers;}
    public int getBinSlot() {
        return binSlot;
    }
    public void setBinSlot(int binSlot) {
        this.binSlot = binSlot;
    }
    public int getCurrOperation() {
        return currOperation;
    }
    public void setCurrOperation(int currOperation) {
        this.currOperation = currOperation;
    }
    public int getRemoveCount() { return removeCount; }
    public void setRemoveCount(int removeCount) { this.removeCount = removeCount; }
    public String getChip() { return chip; }
    public void setChip(String chip) { this.chip = chip; }


    /**
     * Checks whether the decimal text of ts appears in the timer listing: after an add, presence
     * means success, and after a remove, absence does. For example, ts 42 in a string containing
     * "42" makes an add true.
     */
    public boolean isAddOrRemoveTimerOK(boolean isAdd, long ts, String timerString) {
        String tempTs = String.valueOf(ts);
        if (isAdd) {
            return timerString.contains(tempTs);
        } else {
            return !timerString.contains(tempTs);
        }
    }


    /**
     * True when either the delay list or the regular list holds at least one entry.
     */
    public boolean haveTimeTasks() {
        if (delayTimers != null && delayTimers.size() > 0 ) {
            return true;
        }
        if (timers != null && (timers.size() > 0)) {
            return true;
        }
        return false;
    }



    /**
     * Two string callbacks installed through setCmdHook and kept in hooks; this class stores the
     * hook but does not call it.
     */
    public interface CmdHook {
        void cmd200Hook(String s);
        void cmd4Hook(String s);
    }

    protected CmdHook hooks;
}
