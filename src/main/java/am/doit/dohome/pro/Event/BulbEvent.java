/*
 * Defines the integer codes that tag device events (state, repeater, time and timezone, timers,
 * router, strip and robot) and wraps the default greenrobot EventBus for posting events and
 * managing subscribers. sendRealTimeEvent builds a BaseEventModel tagged with
 * DEVICE_STATE_REALTIME and posts it like any other event; its payload is a map from one device id
 * to that device's batch flag.
 */
package am.doit.dohome.pro.Event;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class BulbEvent
{
    //关于设备(Bulb)的事件
    public static final int DEVICE_STATE_REALTIME = 0x100000;//设备实时状态
    public static final int DEVICE_STATE_REBOOT_COMPLETE = 0x100002;//设备重启完成(Plug)
    public static final int DEVICE_STATE_REPEATER_CKECK = 0x100003;//监测中继状态
    public static final int DEVICE_STATE_REPEATER_CHANGED = 0x100004;//中继状态改变

    public static final int DEVICE_STATE_CONNECTION_ROUTING = 0x100005;//设备路由状态刷新

    public static final int DEVICE_STATE_REPEATER_PWD_CHANGED = 0x100006;//中继密码

    /**
     * The time and timezone codes are not declared in numeric order: DEVICE_UPDATE_TIME is
     * 0x100010, DEVICE_UPDATE_TIMEZONE is 0x100011 and DEVICE_GET_TIMEZONE is 0x100012.
     */
    public static final int DEVICE_GET_TIMEZONE = 0x100012;//获取时区
    public static final int DEVICE_UPDATE_TIMEZONE = 0x100011;//更新时区
    public static final int DEVICE_GET_DEVVERSION = 0x100013;//获取设备固件版本

    public static final int DEVICE_UPDATE_TIME = 0x100010;//更新时间
    public static final int DEVICE_UPDATE_TIMER = 0x100014;//更新定时器标示
    public static final int DEVICE_STATE_TIMER_ADD = 0x100015;//增加定时器
    public static final int DEVICE_STATE_TIMER_DEL = 0x100016;//删除定时器
    public static final int DEVICE_STATE_TIMER_EDIT = 0x100017;//编辑定时器

    public static final int DEVICE_GET_ROUTER= 0x200000;//获取设备状态
    public static final int DEVICE_SET_ROUTER= 0x200001;//设置设备状态

    public static final int DEVICE_SET_STATE_ON = 0x200003;//修改设备开关状态

    public static final int DEVICE_STRIP_QUERY= 0x200004;//灯带状态
    public static final int DEVICE_STRIP_SET= 0x200005;//设置灯带显示

    public static final int DEVICE_ROBOT_OPERATOR= 0x100100;//控制Robot
    public static final int DEVICE_ROBOT_SET_MODE= 0x100101;//Robot设置状态
    public static final int DEVICE_ROBOT_GET_STATE= 0x100102;//Robot获取状态

    //发送实时性的event
    public static void sendRealTimeEvent(String deviceId, boolean IsBatch)
    {
        // The payload map always holds exactly one entry, with the device id as key and IsBatch as
        // value.
        HashMap<String,Boolean> hashMap = new HashMap<>();
        hashMap.put(deviceId, IsBatch);
        BaseEventModel<HashMap<String,Boolean>> eventModel = new BaseEventModel<>(BulbEvent.DEVICE_STATE_REALTIME,hashMap);
        sendEvent(eventModel);
    }

    //发送事件
    public static void sendEvent(BaseEventModel event)
    {
        EventBus.getDefault().post(event);
    }

    //发送粘性事件
    public static void sendStickyEvent(BaseEventModel event){ EventBus.getDefault().postSticky(event);}

    //注册进事件订阅
    public static void register(Object objSubscriber)
    {
        // The check keeps a repeated register call from reaching EventBus, which rejects
        // registering the same subscriber twice; unregister is guarded the same way.
        if (!EventBus.getDefault().isRegistered(objSubscriber))
        {
            EventBus.getDefault().register(objSubscriber);
        }
    }

    //从事件订阅取消
    public static void unregister(Object objSubscriber)
    {
        if (EventBus.getDefault().isRegistered(objSubscriber))
        {
            EventBus.getDefault().unregister(objSubscriber);
        }
    }
}
