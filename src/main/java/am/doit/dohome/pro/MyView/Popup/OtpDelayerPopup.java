/*
 * Bottom sheet where the user picks a countdown in hours and minutes plus an on/off action for one
 * device and group, then stores it and reports it. onCreate builds the decoration and formatter
 * that both wheels share and shows the countdown text saved earlier. It then sets up the two
 * wheels, whose selections update delayHour and delayMinu through onSelected. Submit dismisses the
 * sheet and saves the target clock time with the action label. It then passes the total minutes
 * and the switch state to the listener.
 */
package am.doit.dohome.pro.MyView.Popup;

import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.Interface.PickerViewListener;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.ColorUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.BottomPopupView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.jaaksi.pickerview.adapter.NumericWheelAdapter;
import org.jaaksi.pickerview.widget.BasePickerView;
import org.jaaksi.pickerview.widget.DefaultCenterDecoration;
import org.jaaksi.pickerview.widget.PickerView;

public class OtpDelayerPopup extends BottomPopupView implements BasePickerView.OnSelectedListener, View.OnClickListener
{
    /**
     * These are the starting wheel values, and onSelected overwrites them. Both wheel adapters
     * start at 0, so a position equals its value, and the default is a one-minute delay.
     */
    private int delayHour = 0;
    private int delayMinu = 1;

    /**
     * Optional callback; when it is null, submit only saves and dismisses.
     */
    private PickerViewListener mListener = null;
    private DefaultCenterDecoration centerDecoration;
    private BasePickerView.Formatter formatter;

    private Context mContext;
    private String mDeviceId;
    private String mGroupId;
    private Switch mSwitcher;
    private PickerView<Integer> mHourPicker;
    private PickerView<Integer> mMinuPicker;
    private TextView mCurCountdown; //当前的定时

    /**
     * Localized labels resolved in init0. SaveOtpDelayer appends one of them to the saved
     * countdown text, depending on the switch.
     */
    private String Str_On,Str_Off;

    public OtpDelayerPopup(@NonNull Context context)
    {
        super(context);
        mContext = context;
    }

    /**
     * deviceId and groupId key the saved countdown in MySpUtil, both for the read in setOtpDelayer
     * and for the write in SaveOtpDelayer.
     */
    public OtpDelayerPopup(@NonNull Context context,String deviceId,String groupId,PickerViewListener listener)
    {
        this(context);
        mDeviceId = deviceId;
        mGroupId = groupId;
        mListener = listener;
    }

    @Override
    protected void onCreate()
    {
        super.onCreate();

        // init0 must run before the wheel setup, because both wheels receive the decoration and
        // formatter it creates.
        init0();

        mSwitcher = findViewById(R.id.otp_delayer_action);

        findViewById(R.id.add_otp_delayer_submit).setOnClickListener(this);
        findViewById(R.id.add_otp_delayer_cancel).setOnClickListener(this);

        setOtpDelayer();
        initHourPicker();
        initMinuPicker();

    }

    private void init0()
    {
        Str_On = mContext.getString(R.string.on);
        Str_Off = mContext.getString(R.string.off);

        int margin = ColorUtil.dp2px(5);
        // One decoration instance is shared by both wheels.
        centerDecoration = new DefaultCenterDecoration(mContext)
                .setLineColor(Color.WHITE)
                .setMargin(margin, -margin, margin, -margin)
                .setLineWidth(2);

        //格式化选项的 小时 和 分钟
        formatter = new org.jaaksi.pickerview.widget.BasePickerView.Formatter()
        {
            @Override
            public CharSequence format(BasePickerView pickerView, int position, CharSequence text)
            {
                // The formatter compares against the wheel fields when it formats, not when it is
                // built, so it works even though the wheels are looked up after it exists. Any
                // other picker gets its text back unchanged.
                if (pickerView == mHourPicker)
                    return text + mContext.getString(R.string.hour);
                else if (pickerView == mMinuPicker)
                    return text + mContext.getString(R.string.min);
                return text;
            }
        };
    }

    public void setOtpDelayer()
    {
        mCurCountdown = findViewById(R.id.otp_delayer_current);

        // The saved text has the form "yyyy-MM-dd HH:mm:ss,  <on/off label>", as written by
        // SaveOtpDelayer. An empty string means nothing is saved and is shown as is.
        String saved = MySpUtil.GetOtpDelayerTimeStr(mContext,mDeviceId,mGroupId);
        // In simple mode the seconds are cut. lastIndexOf(":") finds the colon before the seconds
        // and lastIndexOf(",") finds the action separator. So "... 10:30:15,  On" becomes "...
        // 10:30  ,  On", keeping the comma because the second substring starts at it.
        if(Globals.SHOW_SIMPLE_DATE && !"".equals(saved))
        {
            int timeEnd = saved.lastIndexOf(":");
            int spaceEnd = saved.lastIndexOf(",");
            String onOff = saved.substring(spaceEnd,saved.length());
            saved = saved.substring(0,timeEnd) + "  " + onOff;
        }

        mCurCountdown.setText(saved);
    }


    //Hour
    private void initHourPicker()
    {
        mHourPicker = findViewById(R.id.otp_delayer_hour_picker);

        mHourPicker.setShadowsColors(null);
        // Hours 0 to 23 with circulation, so scrolling past 23 wraps to 0.
        mHourPicker.setAdapter(new NumericWheelAdapter(0, 23));
        mHourPicker.setHorizontal(false);
        mHourPicker.setTextSize(14, 20);
        mHourPicker.setIsCirculation(true);
        mHourPicker.setAlignment(Layout.Alignment.ALIGN_CENTER);
        mHourPicker.setCanTap(false);
        mHourPicker.setDisallowInterceptTouch(false);
        mHourPicker.setVisibleItemCount(5);

        mHourPicker.setItemSize(40);
        mHourPicker.setSelectedPosition(delayHour);

        mHourPicker.setFormatter(formatter);

        mHourPicker.setCenterDecoration(centerDecoration);

        mHourPicker.setOnSelectedListener(this);
    }

    //Minute
    private void initMinuPicker()
    {
        mMinuPicker = findViewById(R.id.otp_delayer_minute_picker);

        mMinuPicker.setShadowsColors(null);
        // Minutes 0 to 59, also wrapping.
        mMinuPicker.setAdapter(new NumericWheelAdapter(0, 59));
        mMinuPicker.setHorizontal(false);
        mMinuPicker.setTextSize(14, 20);
        mMinuPicker.setIsCirculation(true);
        mMinuPicker.setAlignment(Layout.Alignment.ALIGN_CENTER);
        mMinuPicker.setCanTap(false);
        mMinuPicker.setDisallowInterceptTouch(false);
        mMinuPicker.setVisibleItemCount(5);

        mMinuPicker.setItemSize(40);
        mMinuPicker.setSelectedPosition(delayMinu);

        mMinuPicker.setFormatter(formatter);

        mMinuPicker.setCenterDecoration(centerDecoration);

        mMinuPicker.setOnSelectedListener(this);
    }

    //PickerView-------------------------------------- onSelected()----
    @Override
    public void onSelected(BasePickerView pv, int position)
    {
        // Positions map directly to values (0 to 23 and 0 to 59), so they are stored without
        // conversion.
        if(pv == mHourPicker)
            this.delayHour = position;
        if(pv == mMinuPicker)
            this.delayMinu = position;
    }

    @Override
    protected int getImplLayoutId()
    {
        return R.layout.dialog_otp_delayer_set;
    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.add_otp_delayer_cancel:
                dismiss();
                break;
            case R.id.add_otp_delayer_submit:
                dismiss();
                SaveOtpDelayer();
                // The listener gets total minutes; for example, 2 hours and 15 minutes gives
                // 2*60+15 = 135.
                if(mListener != null)
                    mListener.SetDelayer(delayHour * 60 + delayMinu,mSwitcher.isChecked());
                break;
        }

    }

    private void SaveOtpDelayer()
    {
        // Target time is now plus the chosen delay. Calendar.add carries overflow, so 23:50 plus 0
        // hours 15 minutes rolls to 00:05 of the next day.
        Calendar c = Calendar.getInstance();

        c.add(Calendar.HOUR_OF_DAY,delayHour);
        c.add(Calendar.MINUTE,delayMinu);

        //将定时到达的时间和开关动作保存下来。
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String alertTime = sdf.format(c.getTime());

        String onOff = mSwitcher.isChecked() ? Str_On:Str_Off;
        String timeStr = alertTime + ",  " + onOff;

        // Stores the target time in epoch milliseconds together with the display text that
        // setOtpDelayer reads back.
        MySpUtil.SaveOtpDelayerDate(mContext,mDeviceId,mGroupId,c.getTimeInMillis(),timeStr);
    }
}
