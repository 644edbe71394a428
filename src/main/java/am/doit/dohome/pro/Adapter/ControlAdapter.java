/*
 * Lists editable time points for a line chart: each row shows a TimeBean's time string and a seek
 * bar whose progress mirrors the bean's y value. Moving a seek bar, or picking a new hour and
 * minute in a time picker, updates the matching bean in mListTimeBean. It then passes a fresh list
 * of all beans, with colorFlag, to lineChartView.bianDatas and invalidates the chart so it
 * redraws. setData replaces the rows and calls into the chart unconditionally, so lineChartView
 * must be set first; only the three-argument constructor sets it.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.Bean.SequenceBean;
import am.doit.dohome.pro.Bean.TimeBean;
import am.doit.dohome.pro.Interface.InnerItemOnclickListener;
import am.doit.dohome.pro.Interface.OnTimeSelectListener;
import am.doit.dohome.pro.MyView.LineChartView;
import am.doit.dohome.pro.MyView.PickerView.TimePickerBuilder;
import am.doit.dohome.pro.MyView.PickerView.TimePickerView;
import am.doit.dohome.pro.R;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ControlAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String TAG = "ControlAdapter";
    private Context mContext;
    private ArrayList<SequenceBean> mList;
    private TextView timeSelect;
    public static String time1;
    private boolean lightSeekBarFlag;
    public LineChartView lineChartView;
    /**
     * Sent with every chart update; setData overwrites it, and it stays 1 until then.
     */
    private int colorFlag = 1;
    public static int element;

    /**
     * setData copies the caller's beans into a new list, but the bean objects are shared, so edits
     * made here also change the caller's beans.
     */
    List<TimeBean> mListTimeBean = new ArrayList<>();

    public ControlAdapter(Context context) {
        mContext = context;
    }

    public ControlAdapter(Context context, ArrayList<SequenceBean> timeElements, LineChartView lineChartView) {
        mContext = context;
        mList = timeElements;
        this.lineChartView = lineChartView;
    }

    @Override
    public int getCount() {
        if (mListTimeBean == null && mListTimeBean.size() == 0) {
            return 0;
        }
        return mListTimeBean.size();
    }

    @Override
    public Object getItem(int position) {
        if (mListTimeBean == null ||  mListTimeBean.size() == 0) {
            return null;
        }
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MyViewHolder viewHolder;
        Log.d(TAG, "getView: convertView===" + convertView);
        // A new row is inflated on every call and convertView is never reused, so each row's
        // listeners capture only its own position.
        viewHolder = new MyViewHolder();
        convertView = LayoutInflater.from(mContext).inflate(R.layout.squence_item, parent, false);
        viewHolder.time = convertView.findViewById(R.id.time_select);
        viewHolder.lightSeekBar = convertView.findViewById(R.id.light_select);
        viewHolder.light = convertView.findViewById(R.id.light_display);
        convertView.setTag(viewHolder);
        // onClick reads this tag back to find which bean the picked time belongs to.
        viewHolder.time.setTag(position);
        viewHolder.lightSeekBar.setTag(position);
        viewHolder.time.setOnClickListener(this);
        viewHolder.time.setText(mListTimeBean.get(position).time);
        // intValue truncates, so a y of 37.8 shows as progress 37 and label "37".
        viewHolder.lightSeekBar.setProgress(mListTimeBean.get(position).y.intValue());
        viewHolder.light.setText("" + mListTimeBean.get(position).y.intValue());
        viewHolder.lightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.w(TAG, "===onProgressChanged:==" + progress);
                viewHolder.light.setText(progress + "");
                // With the single-argument constructor there is no chart, so only the label
                // changes.
                if (lineChartView != null) {
                    TimeBean timeBean = mListTimeBean.get(position);
                    // The progress is stored as a double in the shared bean, and the chart gets a
                    // new list holding the same beans.
                    timeBean.y = progress * 1.0;
                    mListTimeBean.set(position, timeBean);
                    ArrayList<TimeBean> list = new ArrayList<>();
                    list.addAll(mListTimeBean);
                    lineChartView.bianDatas(colorFlag, list);
                    Log.d(TAG, mListTimeBean.toString() + "onProgressChanged: position" + "============" + position);
                    lineChartView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.w(TAG, "===progress=22=");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.w(TAG, "===progress=3333=");
            }
        });
        viewHolder.light.setTag(position);
        return convertView;
    }

    public static InnerItemOnclickListener mListener;

    public static void setOnInnerItemOnClickListener(InnerItemOnclickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // mListener is static and called without a null check, so setOnInnerItemOnClickListener
        // must run before any time view is clicked.
        mListener.itemClick(v);
        // v is the clicked time view, and findViewById on a view matches its own id, so timeSelect
        // becomes that view; the picker callback writes the new time into it.
        timeSelect = v.findViewById(R.id.time_select);
        final int timePosition = (int) v.getTag();

        TimePickerView pvTime = new TimePickerBuilder(mContext, new OnTimeSelectListener() {
            private int mTime;

            @Override
            public void onTimeSelect(Date date, View v) {
                String time = getTime(date);
                // With the "HH:mm" format, a pick of 07:45 gives split[0] "07", so x becomes 7 and
                // the time string becomes "07:45".
                String[] split = time.split(":");
                mTime = Integer.parseInt(split[0]);
                TimeBean timeBean = mListTimeBean.get(timePosition);
                timeBean.x = mTime;
                timeBean.time = time;
                mListTimeBean.set(timePosition, timeBean);
                Log.d(TAG, "onTimeSelect: time=========" + mTime);
                ArrayList<TimeBean> list = new ArrayList<>();
                list.addAll(mListTimeBean);
                lineChartView.bianDatas(colorFlag, list);
                lineChartView.invalidate();
                timeSelect.setText(time);
            }
        })
                //年月日时分秒 的显示与否
                .setType(new boolean[]{false, false, false, true, true, false})
                .build();
        // The picker shows only hour and minute columns, as set by the boolean array passed to
        // setType.
        pvTime.show();
    }
    class MyViewHolder {
        private TextView time;
        private SeekBar lightSeekBar;
        private TextView light;
    }
    /**
     * Null or empty input leaves zero rows. The list is rebuilt, the rows are refreshed, and then
     * the chart redraws from a copy.
     */
    public void setData(int colorFlag, List<TimeBean> timeBeans) {
        this.colorFlag = colorFlag;
        mList8 = timeBeans;
        Log.w(TAG, "===mListTimeBean===" + timeBeans);
        mListTimeBean = new ArrayList<>();
        if (timeBeans != null && timeBeans.size() > 0) {
            mListTimeBean.addAll(timeBeans);
        }
        ArrayList<TimeBean> list = new ArrayList<>();
        list.addAll(mListTimeBean);
        ControlAdapter.this.notifyDataSetChanged();
        lineChartView.bianDatas(colorFlag, list);
        lineChartView.invalidate();
    }

    List<TimeBean> mList8 = new ArrayList<>();


    public String getTime(Date date) {
        Log.d("getTime()", "choice date millis: " +
                date.getTime());
        // 24-hour format in the default time zone, so 9:05 pm gives "21:05".
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        String time = format.format(date);
        return time;
    }
}
