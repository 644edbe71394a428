/*
 * Turns millisecond spans into localized day/hour/minute/second text, rolls a parsed timestamp
 * forward to its next future occurrence, and keeps clock and time-zone offsets in Globals.
 * SyncBeijingTime fetches a 19-character timestamp from a remote time service asynchronously and
 * stores Globals.BeijingDate, SyncTimeComplete and TIME_OFFSET. GetTimeOffset and
 * GetTimeOffset_Old combine the device zone, live or last saved for the device id, with
 * Globals.LocTimeZone, which TimezoneHelper.getLocTimeZone refreshes first. Both set
 * TIME_OFFSET_TO_DEV_STANDARD_TIME. GetTimeOffset_Old takes its fetched-time path only once a sync
 * has completed, so that path needs SyncBeijingTime to have succeeded first.
 */
package am.doit.dohome.pro.Utilities;

import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MyDateUtils {

    /**
     * These are unit lengths in milliseconds that also serve as the branch thresholds below;
     * MAX_MONTH is fixed at 31 days.
     */
    private static final long MAX_SEC = 1000;
    private static final long MAX_MIN = 60 * MAX_SEC;
    private static final long MAX_HOUR = 60 * MAX_MIN;
    private static final long MAX_DAY = 24 * MAX_HOUR;
    private static final long MAX_MONTH = 31 * MAX_DAY;

    /**
     * Prefixes " + " or " - " by sign, then formats the absolute value starting at the largest
     * unit the span reaches, taking smaller units from successive remainders and truncating below
     * a second. For 3,725,000 ms the span is at least MAX_HOUR but under MAX_DAY, so h=1; the
     * remainder 125,000 gives m=2, and the remainder 5,000 gives s=5, producing " + 1 hour 2 min 5
     * sec" with the localized unit strings.
     */
    public static String formatDateTimeStr(Context context, long time) {
        String sec = context.getString(R.string.sec);
        String min = context.getString(R.string.min);
        String hour = context.getString(R.string.hour);
        String day = context.getString(R.string.day);

        String s = (time < 0) ? " - " : " + ";
        // For example, -90,000 becomes the sign " - " with 90,000, which lands in the minute
        // branch as 1 min 30 sec.
        time = (time < 0) ? -time : time;

        if (time < MAX_MIN) {
            return s + time/MAX_SEC + sec;
        } else if (time < MAX_HOUR) {
            return s + time/MAX_MIN + min + " " + time % MAX_MIN/MAX_SEC + sec;
        } else if (time < MAX_DAY) {
            int h, m, s_;
            h = (int) (time/MAX_HOUR);
            time = (int) (time % MAX_HOUR);
            m = (int) (time/MAX_MIN);
            time = (int) (time % MAX_MIN);
            s_ = (int) (time/MAX_SEC);

            return s + h + hour + " " + m + min + " " + s_ + sec;
        } else if (time < MAX_MONTH) {
            int d, h, m, s_;
            d = (int) (time/MAX_DAY);
            time = (int) (time % MAX_DAY);
            h = (int) (time/MAX_HOUR);
            time = (int) (time % MAX_HOUR);
            m = (int) (time/MAX_MIN);
            time = (int) (time % MAX_MIN);
            s_ = (int) (time/MAX_SEC);

            return s + d + day + " " + h + hour + " " + m + min + " " + s_ + sec;
        } else {
            int d, h, m, s_;
            d = (int) (time/MAX_DAY);
            time = (int) (time % MAX_DAY);
            h = (int) (time/MAX_HOUR);
            time = (int) (time % MAX_HOUR);
            m = (int) (time/MAX_MIN);
            time = (int) (time % MAX_MIN);
            s_ = (int) (time/MAX_SEC);

            return s + d + day + " " + h + hour + " " + m + min + " " + s_ + sec;
        }
    }

    /**
     * Uses the same breakdown as formatDateTimeStr, but with a single leading space instead of a
     * sign and without taking the absolute value. A negative time falls in the first branch, so
     * -5,000 prints as " -5" seconds.
     */
    public static String getCountDownString(Context context, long time) {
        String sec = context.getString(R.string.sec);
        String min = context.getString(R.string.min);
        String hour = context.getString(R.string.hour);
        String day = context.getString(R.string.day);

        if (time < MAX_MIN) {
            return " " + time/MAX_SEC + sec;
        } else if (time < MAX_HOUR) {
            return " " + time/MAX_MIN + min + " " + time % MAX_MIN/MAX_SEC + sec;
        } else if (time < MAX_DAY) {
            int h, m, s;
            h = (int) (time/MAX_HOUR);
            time = (int) (time % MAX_HOUR);
            m = (int) (time/MAX_MIN);
            time = (int) (time % MAX_MIN);
            s = (int) (time/MAX_SEC);

            return " " + h + hour + " " + m + min + " " + s + sec;
        } else if (time < MAX_MONTH) {
            int d, h, m, s;
            d = (int) (time/MAX_DAY);
            time = (int) (time % MAX_DAY);
            h = (int) (time/MAX_HOUR);
            time = (int) (time % MAX_HOUR);
            m = (int) (time/MAX_MIN);
            time = (int) (time % MAX_MIN);
            s = (int) (time/MAX_SEC);

            return " " + d + day + " " + h + hour + " " + m + min + " " + s + sec;
        } else {
            int d, h, m, s;
            d = (int) (time/MAX_DAY);
            time = (int) (time % MAX_DAY);
            h = (int) (time/MAX_HOUR);
            time = (int) (time % MAX_HOUR);
            m = (int) (time/MAX_MIN);
            time = (int) (time % MAX_MIN);
            s = (int) (time/MAX_SEC);

            return " " + d + day + " " + h + hour + " " + m + min + " " + s + sec;
        }
    }

    /**
     * Parses str as "yyyy-MM-dd HH:mm:ss" in the default zone, then adds one day at a time until
     * the result is strictly after now, keeping the time of day. A time earlier today comes back
     * as tomorrow at that time, while a future time is returned unchanged but reformatted. Returns
     * null if parsing fails.
     */
    public static String getDate(String str) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date1 = sdf.parse(str);
            Calendar cal = Calendar.getInstance();    //获取日历对象
            cal.setTime(date1);    //设置为解析出的日期
            while (!cal.getTime().after(new Date())){    //判断当前日期cal时间是否在当前时间之后，不是，执行循环
                // Setting DATE one past its current value relies on Calendar's default leniency to
                // carry over month and year ends.
                cal.set(Calendar.DATE, cal.get(Calendar.DATE) + 1);
            }
            return sdf.format(cal.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Refreshes Globals.LocTimeZone before the null check, so the local zone updates even when
     * there is no device. The offset is the zone difference in milliseconds. For a device at 8:00
     * and a local zone of 5:30, it is 3*3,600,000 + (-30)*60,000 = 9,000,000 ms, which logs as 2
     * hours 30 minutes.
     */
    public static void GetTimeOffset(Activity activity, BaseDevice device){
        int[] curTz;
        long offset;

        TimezoneHelper.getLocTimeZone();

        if(device == null)
            return;
        boolean realtime = device.IsTimezoneReady();
        if(realtime)
            curTz = device.getTimezoneArray();
        else
            curTz = MySpUtil.GetDevTimezone(activity, device.getDevice_id());

        LogUtil.e(LogUtil.TIMEZONE, "获取设备时区 ==>"+ (realtime?"时实时区":"上次时区") + ": Timezone="+  curTz[0] + ", TzMinute="+  curTz[1]);

        offset = (curTz[0] - Globals.LocTimeZone[0]) * 60 * 60 * 1000 + (curTz[1] - Globals.LocTimeZone[1]) * 60 * 1000;
        Globals.TIME_OFFSET_TO_DEV_STANDARD_TIME = offset;

        LogUtil.e(LogUtil.TIME, "时差：本地时区与设备时区： " + formatDateTimeStr(activity, (offset)));
        MySpUtil.putLong(activity, "Timer", "key_time_offset", (offset));

        if (Globals.DEBUG)
            ToastUtil.showLongToast(activity, "\n时区引起时差: "+ formatDateTimeStr(activity, offset) + "\n时间引起时差: " + formatDateTimeStr(activity, Globals.TIME_OFFSET));
    }

    /**
     * Chooses between two paths by Globals.SyncTimeComplete. After a sync, it takes now minus
     * TIME_OFFSET, shifts that by the device zone hour minus 19 and by the zone minutes, and
     * stores now minus the result. Before a sync, it uses the device's current offset for the
     * local zone, or the device's last recorded offset when the current one is -1.
     */
    public static void GetTimeOffset_Old(Activity activity, BaseDevice device){
        int[] curTz;
        long offset;

        TimezoneHelper.getLocTimeZone();

        if(Globals.SyncTimeComplete) {
            // 同步北京时间完成则，用北京时间
            boolean realtime = device.IsTimezoneReady();
            if(realtime)
                curTz = device.getTimezoneArray();
            else
                curTz = MySpUtil.GetDevTimezone(activity, device.getDevice_id());

            // A minute value of -1 is replaced with 0 before the minute shift.
            if (curTz[1] == -1) {
                curTz[1] = 0;
            }

            Calendar nowTime = Calendar.getInstance();
            long now = nowTime.getTimeInMillis();
            nowTime.setTimeInMillis(now - Globals.TIME_OFFSET);
            nowTime.add(Calendar.HOUR_OF_DAY, curTz[0] - 19);
            nowTime.add(Calendar.MINUTE, curTz[1] - 0);

            offset = now - nowTime.getTimeInMillis();
            Globals.TIME_OFFSET_TO_DEV_STANDARD_TIME = offset;

            LogUtil.e(LogUtil.TIME, "时差：当前时间与设备标准： " + formatDateTimeStr(activity, (offset)));
            LogUtil.e(LogUtil.TIMEZONE, "以上获取到时区为：" + (realtime?"时实时区":"上次时区或当地时区"));
            MySpUtil.putLong(activity, "Timer", "key_time_offset", (offset));

            if (LogUtil.DEBUG)
                ToastUtil.showLongToast(activity, "设备时差: "+ formatDateTimeStr(activity, offset) + "\n本地时差: " + formatDateTimeStr(activity, Globals.TIME_OFFSET));
        }else{
            // 未同步完成，使用设备记录的时差
            offset = device.getCurOffsetToBaseTimezone(Globals.LocTimeZone[0], Globals.LocTimeZone[1]);
            Globals.TIME_OFFSET_TO_DEV_STANDARD_TIME = (offset == -1) ? device.getLastOffsetToBaseTimezone(Globals.LocTimeZone[0], Globals.LocTimeZone[1]) : offset;

            if (LogUtil.DEBUG)
                ToastUtil.showLongToast(activity, "设备时差: "+ formatDateTimeStr(activity, Globals.TIME_OFFSET_TO_DEV_STANDARD_TIME));
        }
    }

    /**
     * Enqueue runs the request on OkHttp's background thread, so this method returns before any
     * result arrives, and the callbacks use the InThread toast helpers. The outer catch covers
     * only building and enqueueing the request. Network failures arrive in onFailure, which
     * reports them only when is_tip is set.
     */
    public static void SyncBeijingTime(final Activity activity, final boolean is_tip){
        try {
            OkHttpClient okhttp = new OkHttpClient();
            Request request = new Request.Builder()
                    .url("http://iot-time.example/iot_api/get_iot_time.php")
                    .get()
                    .build();

            Call call = okhttp.newCall(request);

            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (is_tip) {
                        ToastUtil.showToastInThread(activity, "北京时间 获取失败：\n" + e.getLocalizedMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    long offset;
                    Calendar caltemp = Calendar.getInstance();
                    long temp = caltemp.getTimeInMillis(); // 本地时间
                    String re = response.body().string();
                    LogUtil.e(LogUtil.TIME, "响应北京时间：" + re);
                    // Any body that is not the 19 characters of "yyyy-MM-dd HH:mm:ss" is ignored,
                    // and the globals stay untouched; the substrings below read fixed positions of
                    // that layout.
                    if (re.length() != 19)
                        return;
                    // Months are 0-based, hence the -1. This set call leaves the millisecond field
                    // as it was in the local reading.
                    caltemp.set(Integer.valueOf(re.substring(0, 4)),
                            Integer.valueOf(re.substring(5, 7)) - 1,
                            Integer.valueOf(re.substring(8, 10)),
                            Integer.valueOf(re.substring(11, 13)),
                            Integer.valueOf(re.substring(14, 16)),
                            Integer.valueOf(re.substring(17, 19)));

                    // SyncTimeComplete is set only after a well-formed response; this is what
                    // switches GetTimeOffset_Old to its synced path.
                    Globals.BeijingDate = caltemp.getTime();
                    Globals.SyncTimeComplete = true;

                    TimezoneHelper.getLocTimeZone();
                    caltemp.add(Calendar.HOUR_OF_DAY, Globals.LocTimeZone[0] - 19);
                    caltemp.add(Calendar.MINUTE, Globals.LocTimeZone[1] - 0);
                    // The offset is local time minus the fetched time shifted by the local zone;
                    // it is positive when the local clock is ahead. GetTimeOffset_Old later
                    // subtracts it from the current time.
                    offset = temp - caltemp.getTimeInMillis();
                    Globals.TIME_OFFSET = offset;
                    final String millis = formatDateTimeStr(activity, offset);

                    LogUtil.e(LogUtil.TIME, "时差：当前时间与本地标准： " + millis);

                    if (is_tip) {
                        ToastUtil.showLongToastInThread(activity, "同步北京时间: \n" + re + "\n本地时间误差: " + millis);
                    }

                    if (Globals.DEBUG)
                        ToastUtil.showLongToastInThread(activity, "同步北京时间: \n" + re + "\n本地时间误差: " + millis);
                }
            });
        }catch (Exception e){
            Globals.BeijingDate = null;
            if (is_tip) {
                ToastUtil.showToast(activity, "北京时间 同步异常：\n" + e.getLocalizedMessage());
            }
        }
    }
}
