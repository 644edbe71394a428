/*
 * Describes one scheduled timer entry as separate calendar fields plus a type, slot index,
 * timestamp and repeat flag, and is passed between Android components as a Parcelable. getDate and
 * setDate convert between these fields and a java.util.Date, and getDate moves a daily repeating
 * entry forward to its next future occurrence. The Parcel constructor and writeToParcel must
 * handle the fields in the same order.
 */
package am.doit.dohome.pro.Bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

public class TimerBean implements Parcelable {

    private int type;      // 0 = 关， 4 = 延时器， 其余 = 开
    private int year;
    private int mon;       // [1-12]
    private int day;       // [1-31]
    private int hour;      // [0-23]
    private int min;       // [0-59]
    private int sec;       // [0-59]
    private int index;
    private long ts;
    private int repeat;    // 0 = 单次执行, 1 = 每日执行

    /**
     * Android's Parcel mechanism looks up this static CREATOR to rebuild instances through the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<TimerBean> CREATOR = new Creator<TimerBean>() {

        @Override
        public TimerBean createFromParcel(Parcel source) {
            return new TimerBean(source);
        }

        @Override
        public TimerBean[] newArray(int size) {
            return new TimerBean[size];
        }
    };

    public TimerBean() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so adding or reordering a
     * field means changing both methods.
     */
    protected TimerBean(Parcel in) {
        type = in.readInt();
        year = in.readInt();
        mon = in.readInt();
        day = in.readInt();
        hour = in.readInt();
        min = in.readInt();
        sec = in.readInt();
        index = in.readInt();
        ts = in.readLong();
        repeat = in.readInt();
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getHour() {
        return hour;
    }

    public int getDay() {
        return day;
    }

    public int getMin() {
        return min;
    }

    public int getMon() {
        return mon;
    }

    public int getSec() {
        return sec;
    }

    public int getType() {
        return type;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setMon(int mon) {
        this.mon = mon;
    }

    public void setSec(int sec) {
        this.sec = sec;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTs() {
        return ts;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public Date getDate() {

        Calendar calendar = Calendar.getInstance();
        // mon is stored 1-based but Calendar months are 0-based, hence mon - 1; milliseconds are
        // left at the current instant's value because the Calendar is not cleared.
        calendar.set(year, mon - 1, day, hour, min, sec);

        // For daily entries that are not delay timers, the date steps forward one day at a time
        // until it lies after now. For example, 07:00 yesterday with the current time 12:00
        // becomes 07:00 tomorrow. A lenient Calendar rolls a day past month end into the next
        // month.
        if (type != 4 && 1 == repeat) {
            while (!calendar.getTime().after(new Date())) {
                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
            }
        }

        return calendar.getTime();
    }

    /**
     * Inverse of getDate: copies the date's fields back, converting the 0-based Calendar month to
     * the 1-based mon.
     */
    public void setDate(Date date) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        year = calendar.get(Calendar.YEAR);
        mon = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        min = calendar.get(Calendar.MINUTE);
        sec = calendar.get(Calendar.SECOND);
    }

    @Override
    public String toString() {

        String strType;
        if (type == 0 || type == 4) {
            strType = "关闭";
        } else {
            strType = "开启";
        }

        String date = year + "-" + mon + "-" + day + " " + hour + ":" + min + " " + strType;
        if (type == 4)
            date = "[延时器]: " + date;
        else
            date = "[定时器]: " + date;

        String trigger = year + "-" + mon + "-" + day + " " + hour + ":" + min + ":" + sec;

        return trigger;

    }

    /**
     * Only the minute is zero-padded: hour 9, min 5 gives "9:05", and hour 14, min 30 gives
     * "14:30".
     */
    public String getSimpleTime() {
        if (min < 10) {
            return hour + ":0" + min;
        } else {
            return hour + ":" + min;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(year);
        dest.writeInt(mon);
        dest.writeInt(day);
        dest.writeInt(hour);
        dest.writeInt(min);
        dest.writeInt(sec);
        dest.writeInt(index);
        dest.writeLong(ts);
        dest.writeInt(repeat);
    }
}
