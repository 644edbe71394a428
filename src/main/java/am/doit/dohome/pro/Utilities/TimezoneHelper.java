/*
 * Converts between a zone index from 0 to 23, where 11 stands for GMT+00, plus minutes and strings
 * such as "GMT+08:00", and formats the current time in such zones. getTimezone parses
 * Date.toString into an index, and getGMTStr turns an index back into a zone ID that getTimeFromTz
 * hands to TimeZone. getBaseTimeOffset and getFormatedDateString convert an index into
 * milliseconds, with positive zones adding minutes and negative zones subtracting them.
 * getLocTimeZone() also writes the phone's own index into Globals.LocTimeZone.
 */
package am.doit.dohome.pro.Utilities;

import am.doit.dohome.pro.Global.Globals;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class TimezoneHelper {

    /**
     * Default pattern used when no format is given.
     */
    public final static String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    /**
	 * 从时间中获得时区
     */
    public static int[] getTimezone(Date date) {

        // Returned unchanged when the date text contains no "GMT", which gives index 19 and 0
        // minutes, that is GMT+08:00.
        int[] tempTimezone = new int[]{19, 0};
        String dateAll = date.toString();
        dateAll = dateAll.toUpperCase();
        int tempIndex = dateAll.indexOf("GMT");
        //我们只取时区的相关信息，大部分是GMT+08,但也会存在GMT-08的情况
        if (tempIndex != -1 && dateAll.length() < tempIndex + 9) {
            tempTimezone[0] = 11;
        } else if (tempIndex != -1) {
            // Expects the form "GMT+08:00" in Date.toString(); the hours are at 4-6 and the
            // minutes at 7-9. A shorter tail is taken as plain GMT.
            String tempTimeZones = dateAll.substring(tempIndex, tempIndex + 9);
            //要对字符串进行处理，提取出时区相关信息
            //考虑到分钟问题 有些时区会有冒号分开
            tempTimezone[1] = Integer.valueOf((tempTimeZones.substring(7, 9)));
            // For example, "GMT+05:30" gives minHour 5 and 30 minutes, so the index becomes 16;
            // "GMT-03:00" gives 11 - 3 = 8.
            int minHour = Integer.valueOf(tempTimeZones.substring(4, 6));

            if (tempTimeZones.substring(3, 4).equals("+")) {
                tempTimezone[0] = 11 + minHour;
            } else if (tempTimeZones.substring(3, 4).equals("-")) {
                tempTimezone[0] = 11 - minHour;
            }
        }
        return tempTimezone;
    }

    /**
     * @param time
     * @param timeZone
     * @return getGMTStr
     */
    public static String getTZDisplayName(int time, int timeZone) {
        return getGMTStr(time, timeZone);
    }

    /**
     * 此处时区偏移，默认为0点在11区
     * 即 0 = -11, 11 = 0, 23 = +12
     *
     * @param time 时区 0-23
     * @param timeZone 分钟 0-59
     * @return String
     */
    public static String getGMTStr(int time, int timeZone) {
        String ret = null;
        // Zero-pads single digits, so 5 becomes "05".
        String minute = "" + (timeZone < 10 ? "0" + timeZone : timeZone);
        // Out-of-range input returns a readable error text such as "UnKnow: 25-0" instead of a
        // zone ID.
        if (time < 0 || time > 23 || timeZone < 0 || timeZone > 59) {
            return "UnKnow: " + time + "-" + timeZone;
        }
        // Each case writes the hour as time - 11 with its sign and appends the same unsigned
        // minutes, so 16 with 30 minutes gives "GMT+05:30".
        switch (time) {
            // ZONE, 时区
            case 0:
                ret = "GMT-11:" + minute;
                break;
            case 1:
                ret = "GMT-10:" + minute;
                break;
            case 2:
                ret = "GMT-09:" + minute;
                break;
            case 3:
                ret = "GMT-08:" + minute;
                break;
            case 4:
                ret = "GMT-07:" + minute;
                break;
            case 5:
                ret = "GMT-06:" + minute;
                break;
            case 6:
                ret = "GMT-05:" + minute;
                break;
            case 7:
                ret = "GMT-04:" + minute;
                break;
            case 8:
                ret = "GMT-03:" + minute;
                break;
            case 9:
                ret = "GMT-02:" + minute;
                break;
            case 10:
                ret = "GMT-01:" + minute;
                break;
            case 11:
                ret = "GMT+00:" + minute;
                break;
            case 12:
                ret = "GMT+01:" + minute;
                break;
            case 13:
                ret = "GMT+02:" + minute;
                break;
            case 14:
                ret = "GMT+03:" + minute;
                break;
            case 15:
                ret = "GMT+04:" + minute;
                break;
            case 16:
                ret = "GMT+05:" + minute;
                break;
            case 17:
                ret = "GMT+06:" + minute;
                break;
            case 18:
                ret = "GMT+07:" + minute;
                break;
            case 19:
                ret = "GMT+08:" + minute;
                break;
            case 20:
                ret = "GMT+09:" + minute;
                break;
            case 21:
                ret = "GMT+10:" + minute;
                break;
            case 22:
                ret = "GMT+11:" + minute;
                break;
            case 23:
                ret = "GMT+12:" + minute;
                break;
        }
        return ret;
    }

    /**
     * 获取时区描述，isEast 为 true 时为东区，否则为西区
      * @param utcTime 偏移分钟数
     * @return s
     */
    public static String getLocTimeZone(int utcTime, boolean isEast) {

        String s = "";
        int utcMins = utcTime;

        // For example, utcTime 330 splits into tz 5 and min 30; with isEast the text starts "Tz:
        // 16 - 30" and ends "GMT+05:30". The minutes after "Tz:" are not padded.
        int tz = utcMins / 60;
        int min = utcMins % 60;

        String tzStr = "" + (tz < 10 ? "0" + tz : tz);
        String minStr = "" + (min < 10 ? "0" + min : min);

        if(isEast){
            s = "Tz: " + (11 + tz) + " - " + min
                    + ",   " + "\u4e1c" + tz + "区: GMT+" + tzStr + ":" + minStr;
        }else{
            s = "Tz: " + (11 - tz) + " - " + min
                    + ",   " + "\u897f" + tz + "区: GMT-" + tzStr
                    + ":" + minStr;
        }

        return s;
    }

    /**
     * 计算本机时间与指定时区时间的差值，时区超出范围时返回 888888888
     *
     * @param time
     * @param timeZone
     * @return
     */
    public static long getBaseTimeOffset(int time, int timeZone) {
        // Accepts indexes from 0 to 24, since the offset must lie between -11 and 13 hours;
        // anything else returns the 888888888 marker.
        int tempOffset = time - 11;
        if (tempOffset > 13 || tempOffset <= -12){
            return 888888888L;
        }

        // For example, index 19 with 30 minutes gives 8 h + 30 min = 30600000 ms.
        int m = tempOffset * 60 * 60 * 1000 + timeZone * 60 * 1000;
        if (tempOffset < 0) {
            // Negative zones subtract the minutes, so index 8 with 30 minutes gives -3 h - 30 min
            // = -12600000 ms.
            m = tempOffset * 60 * 60 * 1000 - timeZone * 60 * 1000;
        }

        // The phone's own current offset, daylight saving included, is compared with m.
        long base = TimeZone.getDefault().getOffset(System.currentTimeMillis()) - m;

        // A phone at GMT+08:00 compared with index 19 and 0 minutes gives 0; a positive result
        // means the phone is ahead of the given zone.
        return base;
    }


    public static String getLocTimeZone() {
        String s = "";
        // The current offset in minutes, daylight saving included.
        int timezoneOffset = TimeZone.getDefault().getOffset(
                System.currentTimeMillis()) / 1000 / 60;
        boolean negative = false;
        // A zero offset falls into the negative branch, giving "GMT-00:00" and index 11.
        if (timezoneOffset > 0) { // 正
        } else { // 负
            negative = true;
        }

        timezoneOffset = Math.abs(timezoneOffset);

        int tz = timezoneOffset / 60;
        int min = timezoneOffset % 60;

        String tzStr = "" + (tz < 10 ? "0" + tz : tz);
        String minStr = "" + (min < 10 ? "0" + min : min);

        if (!negative) {
            s = String.format("GMT+%1$s:%2$s", tzStr, minStr);
            // Side effect: stores the phone's zone as an index. For example, +05:30 stores {16,
            // 30}.
            Globals.LocTimeZone[0] = 11 + tz;
            Globals.LocTimeZone[1] = min;
        } else {
            s = String.format("GMT-%1$s:%2$s", tzStr, minStr);
            Globals.LocTimeZone[0] = 11 - tz;
            Globals.LocTimeZone[1] = min;
        }
        return s;
    }


    public static final String getTimeFromTz(int time, int timeZone, String format){
        // A null format falls back to YYYY_MM_DD_HH_MM_SS.
        SimpleDateFormat sdf = new SimpleDateFormat(format == null ? YYYY_MM_DD_HH_MM_SS : format);
        // The index goes through getGMTStr; an out-of-range value yields the "UnKnow" text, which
        // TimeZone.getTimeZone does not recognise and so treats as GMT.
        sdf.setTimeZone(TimeZone.getTimeZone(getGMTStr(time, timeZone)));
        return sdf.format(new Date());
    }

    public static final String getZoneTimeFromGMT(String gmt){
        SimpleDateFormat sdf = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);
        sdf.setTimeZone(TimeZone.getTimeZone(gmt));
        return sdf.format(new Date());
    }

    public static final String zeroZoneTime(String pattern){
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return sdf.format(new Date());
    }

    public static final String zeroZoneTime(String src, String pattern){

        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

        Date date = null;
        try {
            // Parses and formats with the same pattern and zone, so a valid src comes back
            // normalised to that pattern.
            date = sdf.parse(src);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return sdf.format(date);
    }

    /**
     * 获取指定时区的当前时间
     *
     * @param loc
     * @return
     */
    public static String getFormatedDateString(int loc) {
        // Whole-hour zone, with 0 minutes.
        return getFormatedDateString(loc, 0);
    }

    /**
     * @param loc 0-24区
     * @param min 0-60
     * @return
     */
    public static String getFormatedDateString(int loc, int min) {

        int tempOffset = loc - 11;
        if (tempOffset > 13 || tempOffset <= -12)
            return "Error Timezone!!!";
        // Same millisecond conversion as getBaseTimeOffset, with minutes subtracted for negative
        // zones.
        int m = tempOffset * 60 * 60 * 1000 + min * 60 * 1000;
        if (tempOffset < 0) {
            m = tempOffset * 60 * 60 * 1000 - min * 60 * 1000;
        }

        TimeZone timeZone = TimeZone.getDefault();
        timeZone.setRawOffset(m);

        SimpleDateFormat sdf = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);
        sdf.setTimeZone(timeZone);
        return sdf.format(new Date());
    }

    public static String getFormatedDateString(float timeZoneOffset) {
        // Out-of-range offsets in hours fall back to 0. For example, 5.5 becomes 19800000 ms.
        if (timeZoneOffset > 13 || timeZoneOffset < -12) {
            timeZoneOffset = 0;
        }

        int newTime = (int) (timeZoneOffset * 60 * 60 * 1000);

        TimeZone timeZone;
        // The first ID with that raw offset only names the SimpleTimeZone, which carries no
        // daylight-saving rules; when no ID matches, the default zone is used.
        String[] ids = TimeZone.getAvailableIDs(newTime);
        if (ids.length == 0) {
            timeZone = TimeZone.getDefault();
        } else {
            timeZone = new SimpleTimeZone(newTime, ids[0]);
        }

        SimpleDateFormat sdf = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);
        sdf.setTimeZone(timeZone);
        return sdf.format(new Date());
    }

}
