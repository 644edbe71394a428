/*
 * Shows a device's timers as rows with the time, the repeat mode, the on/off action and an enable
 * toggle, and forwards enable, remove and edit taps to a TimerOperator. The displayed time and the
 * enable state come from MySpUtil, keyed by the device id and each timer's ts, with the timer's
 * own fields as fallback for the time. getMD5 digests the current list so callers can tell when it
 * changed, and updateViewDate reloads the rows from a BaseDevice.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.Bean.TimerBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.MyView.SwipeLayout.SwipeMenuLayout;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.Utils;

import android.content.Context;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimerAdapter extends MyBaseAdapter<TimerBean> {

    private TimerOperator mListener;
    /**
     * Combined with a timer's ts to look up its stored fire time and enable flag in MySpUtil.
     */
    private String mDeviceId;

    /**
     * Callbacks receive both the bean and its position; the adapter itself changes no data on
     * these taps.
     */
    public interface TimerOperator {
        void onTimerEnable(TimerBean bean, int pos);
        void onTimerRemove(TimerBean bean, int pos);
        void onTimerEdit(TimerBean bean, int pos);
    }

    public TimerAdapter(int layoutId, Context context,List<TimerBean> timers, String deviceId,TimerOperator listener) {
        super(layoutId, context, timers,false);
        mListener = listener;
        mDeviceId = deviceId;
    }

    /**
     * Concatenates one fragment per timer, whose fields depend on the row layout, and hashes the
     * result with Utils.encodeMD5. With the old timer layout, a timer with ts 100, repeat 1 and
     * type 0 contributes "100, 1, 0; "; with the delay layout, ts 100 and min 5 contribute "100,
     * 5; ". Order matters, so the same timers in a different order give a different digest.
     */
    public String getMD5( ) {
        String dstring = "";
        String dstring1 = "";
        for(int i = 0; i < mDatas.size(); i++) {
            TimerBean bean = mDatas.get(i);
            if(LayoutID == R.layout.layout_timer_item_old)
                dstring1 = bean.getTs() + ", " + bean.getRepeat() + ", " + bean.getType() + "; ";
            if(LayoutID == R.layout.layout_delay_timer_item)
                dstring1 = bean.getTs() + ", " + bean.getMin() +  "; ";
            dstring += dstring1;
        }

        String md5 = Utils.encodeMD5( dstring );
        return md5;
    }

    public void updateViewDate(BaseDevice device) {
        super.refreshDatas(device.getTimers());
    }


    public void cleanViewDate() {
        super.refreshDatas(null);
    }

    @Override
    public void bindViewHolder(final BaseViewHolder holder, final TimerBean timerBean, final int pos) {

        // Fields are joined without zero padding: hour 7 and minute 5 give "7:5".
        String strTime = "";
        if (!Globals.SHOW_SIMPLE_DATE) {
            strTime = (timerBean.getYear() + "-" + timerBean.getMon() + "-" + timerBean.getDay() + " ");
            strTime += (timerBean.getHour() + ":" + timerBean.getMin());
            strTime += (":" + timerBean.getSec());
        } else {
            strTime = timerBean.getHour() + ":" + timerBean.getMin();
        }

        String devTime = "";
        // A return of -1 means no stored time for this timer, which leaves devTime empty so the
        // text built from the timer's own fields is shown.
        long devTimerts = MySpUtil.GetTimerTime(mContext, mDeviceId, timerBean.getTs());
        if (-1 != devTimerts) {
            Date d = new Date(devTimerts);
            if (Globals.SHOW_SIMPLE_DATE) {
                SimpleDateFormat sf = new SimpleDateFormat("HH:mm:ss");
                String temp = sf.format(d);
                // Cuts off the seconds to show only hours and minutes: 07:05:30 becomes 07:05.
                devTime = temp.substring(0, temp.lastIndexOf(":"));
            } else {
                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                devTime = sf.format(d);
            }
        }

        // Set to black first, so that only the expired one-shot checks below turn it gray.
        holder.setTextViewColor(R.id.timer_item_time_value, mContext.getResources().getColor(R.color.Black));
        if ("".equals(devTime)) {
            holder.setTextView(R.id.timer_item_time_value, strTime);

            if (timerBean.getRepeat() == 0) { // once
                // Builds today's date at the timer's hour, minute and second; a one-shot timer
                // whose time today has already passed is shown in gray.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, timerBean.getHour());
                calendar.set(Calendar.MINUTE, timerBean.getMin());
                calendar.set(Calendar.SECOND, timerBean.getSec());

                Date nowTime = Calendar.getInstance().getTime();
                if (nowTime.after(calendar.getTime())) {
                    holder.setTextViewColor(R.id.timer_item_time_value, mContext.getResources().getColor(R.color.myGrayDark));
                }
            }
        } else {
            holder.setTextView(R.id.timer_item_time_value, devTime);
            // With a stored time, a one-shot timer turns gray once that absolute time is earlier
            // than now.
            if (timerBean.getRepeat() == 0 &&
                    MySpUtil.GetTimerTime(mContext, mDeviceId, timerBean.getTs()) < System.currentTimeMillis()) {
                holder.setTextViewColor(R.id.timer_item_time_value, mContext.getResources().getColor(R.color.myGrayDark));
            }
        }

        String tstr;
        // Any nonzero repeat value is shown as every day.
        if(timerBean.getRepeat() == 0) {
            tstr = mContext.getString(R.string.timer_once);
        } else {
            tstr = mContext.getString(R.string.timer_everyday);
        }
        holder.setTextView(R.id.timer_item_repeat_value,tstr);

        String typeStr = mContext.getString(R.string.onoff)+": ";
        // Type 0 reads off; every other value reads on.
        String onoffStr = mContext.getString(timerBean.getType() == 0 ? R.string.off : R.string.on);
        typeStr += onoffStr;
        holder.setTextView(R.id.timer_item_type_value,typeStr);

        // The toggle's selected state reflects the enable flag kept in MySpUtil, not a field of
        // the bean.
        holder.setViewSelected(R.id.timer_item_enable,MySpUtil.GetTimerEnable(mContext, mDeviceId, timerBean.getTs()));

        holder.setClickListener(R.id.timer_item_enable, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onTimerEnable(timerBean, pos);
                }
            }
        });

        holder.setClickListener(R.id.btn_timer_remove, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The swipe menu is closed before the callback so the row is not left open after a
                // removal or an edit.
                SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) holder.getView(R.id.timer_frame);
                swipeMenuLayout.quickClose();
                if (mListener != null) {
                    mListener.onTimerRemove(timerBean, pos);
                }
            }
        });

        holder.setClickListener(R.id.btn_timer_edit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) holder.getView(R.id.timer_frame);
                swipeMenuLayout.quickClose();
                mListener.onTimerEdit(timerBean, pos);
            }
        });


    }

}
