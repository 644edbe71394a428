/*
 * Binds a device's timers to list rows in one of two modes, chosen by the layout id given to the
 * constructor. The old-style timer layout shows regular timers with on/off and once/everyday
 * labels. The delay-timer layout shows delay timers with only a time. Lists arrive through
 * updateViewDate or updateDelayTimer, which hand them to the base class; bindViewHolder then fills
 * each row and sends its swipe-menu edit and remove taps to the TimerOperator listener. getMD5
 * turns the current list into one digest of the fields each mode displays.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.Bean.TimerBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.MyView.SwipeLayout.SwipeMenuLayout;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.Utils;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MyTimerAdapter extends MyBaseAdapter<TimerBean> {

    /**
     * Receives every edit and remove tap; it is called without a null check, so the constructor
     * must be given a non-null listener.
     */
    private TimerOperator mListener;
    /**
     * Combined with each timer's ts to build the preference key whose saved value replaces the
     * displayed time.
     */
    private String mDeviceId;



    /**
     * Joins one segment per timer in list order and hashes the result with Utils.encodeMD5. For
     * example, in old mode a timer with ts 42, repeat 0 and type 1 adds "42, 0, 1; ", and in delay
     * mode ts 42 with min 30 adds "42, 30; ". Reordering the timers therefore changes the digest.
     */
    public String getMD5() {
        String info = "";
        String timerMsg = "";
        for(int i = 0; i < mDatas.size(); i++){
            TimerBean timerBean = mDatas.get(i);
            if(LayoutID == R.layout.layout_timer_item_old){
                timerMsg = timerBean.getTs() + ", " + timerBean.getRepeat() + ", " + timerBean.getType() + "; ";
            }
            if(LayoutID == R.layout.layout_delay_timer_item){
                timerMsg = timerBean.getTs() + ", " + timerBean.getMin() + "; ";
            }
            info = info + timerMsg;
        }
        return Utils.encodeMD5(info);
    }


    /**
     * Takes the list that matches the current mode from the device: regular timers for the old
     * layout, delay timers for the delay layout.
     */
    public void updateViewDate(BaseDevice mDevice) {
        if(LayoutID == R.layout.layout_timer_item_old){
            super.refreshDatas(mDevice.getTimers());
        }
        if(LayoutID == R.layout.layout_delay_timer_item){
            super.refreshDatas(mDevice.getDelayTimers());
        }
    }

    /**
     * Takes effect only in delay mode; in the other mode the given list is ignored.
     */
    public void updateDelayTimer(ArrayList<TimerBean> timerBeans){
        if(LayoutID == R.layout.layout_delay_timer_item){
            super.refreshDatas(timerBeans);
        }
    }

    public MyTimerAdapter(int layoutId, Context context, List<TimerBean> listBeans, String deviceID, TimerOperator listener) {
        super(layoutId, context, listBeans, false);
        mListener = listener;
        mDeviceId = deviceID;
    }

    @Override
    public void bindViewHolder(BaseViewHolder holder, TimerBean bean, int position) {
        // The fields are joined without zero padding, so hour 7 and minute 5 give "7:5". This
        // string is only the fallback, used when the "Timer" preferences hold no saved local time
        // for this device and ts.
        String time = bean.getYear() + "-" + bean.getMon() + "-" +
                bean.getDay() + " " + bean.getHour() + ":" + bean.getMin();
        time = MySpUtil.getString(mContext, "Timer", MySpUtil.getLocalTime_key(mDeviceId, bean.getTs()), time);

        if(LayoutID == R.layout.layout_timer_item_old){
            holder.setTextView(R.id.timer_item_time_value, time);
            String onoff = bean.getType() == 0 ? mContext.getString(R.string.timer_off) : mContext.getString(R.string.timer_on);
            holder.setTextView(R.id.timer_item_type_value, onoff);
            String op = bean.getRepeat() == 0 ? mContext.getString(R.string.timer_once) : mContext.getString(R.string.timer_everyday);
            holder.setTextView(R.id.timer_item_option, op);
            holder.setClickListener(R.id.btn_timer_remove, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //关闭已打开的View
                    ((SwipeMenuLayout) holder.getView(R.id.timer_frame)).quickClose();
                    // Passes the bean and the position that were captured when the row was bound.
                    mListener.onTimerRemove(bean,position);
                }
            });
            holder.setClickListener(R.id.btn_timer_edit, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //关闭已打开的View
                    ((SwipeMenuLayout) holder.getView(R.id.timer_frame)).quickClose();
                    mListener.onTimerEdit(bean,position);
                }
            });
        }

        if(LayoutID == R.layout.layout_delay_timer_item){
            holder.setTextView(R.id.delay_timer_item_time_value, time);
            holder.setClickListener(R.id.btn_delay_timer_remove, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //关闭已打开的View
                    ((SwipeMenuLayout) holder.getView(R.id.timer_delay_frame)).quickClose();
                    mListener.onDelayTimerRemove(bean, position);
                }
            });
            holder.setClickListener(R.id.btn_delay_timer_edit, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //关闭已打开的View
                    ((SwipeMenuLayout) holder.getView(R.id.timer_delay_frame)).quickClose();
                    mListener.onDelayTimerEdit(bean, position);
                }
            });
        }

    }

    public interface TimerOperator{
        void onTimerRemove(TimerBean timer,int pos);
        void onTimerEdit(TimerBean timer,int pos);

        void onDelayTimerRemove(TimerBean timer, int pos);
        void onDelayTimerEdit(TimerBean timer, int pos);
    }

}
