/*
 * Lets the user edit and send a five-channel light schedule for a fish-tank bulb, where each
 * channel is a list of time and value points. onCreateView inflates and sizes the views.
 * onActivityCreated then takes the device from the host activity, and initData loads that device's
 * saved points from shared preferences. Where nothing is saved it uses eight placeholder points,
 * and it feeds the lists to the chart and the list adapter. The channel buttons choose which list
 * the adapter shows, and colorFlag keeps that choice for the clear button. sendSequenceCMD packs
 * all five lists into one JSON command, and onDestroy writes the lists back under the device id.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.FishTankBulbActivity;
import am.doit.dohome.pro.Adapter.ControlAdapter;
import am.doit.dohome.pro.Bean.ControlBean;
import am.doit.dohome.pro.Bean.SequenceBean;
import am.doit.dohome.pro.Bean.TimeBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Interface.InnerItemOnclickListener;
import am.doit.dohome.pro.MyView.LineChartView;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.SharedUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * Handles the clicks of its own eight buttons through View.OnClickListener. It also receives
 * callbacks from inside adapter rows through InnerItemOnclickListener, which it registers with
 * ControlAdapter's static setter in initData.
 */
public class TankSequenceFragment extends Fragment implements View.OnClickListener, InnerItemOnclickListener {

    private final String TAG = "TankSequenceFragment";
    private Button redSequence, greenSequence, blueSequence, whiteSequence, bSequence, previewSequence, sendSequence, clearSequence;

    private LineChartView lineChartView;
    private ListView sequencenListview;
    /**
     * Number of the selected channel, 1 to 5, in the order red, green, blue, white, then the
     * channel behind the b button. It stays 0 until initData selects red, and the clear button
     * acts only on the values 1 to 5.
     */
    private int colorFlag = 0;
    private ControlAdapter adapter;
    private View rootView;
    /**
     * Screen height in pixels, read once in viewInit and used again by the preview branch to
     * choose the animation start point.
     */
    private int displayH;
    private View lineSequence;
    /**
     * Null until the first preview. It is kept so that the stop-preview branch and onDestroy can
     * cancel the running sweep.
     */
    private TranslateAnimation translateAnimation;

    private BaseDevice device;
    /**
     * Working point lists for channels 1 to 5. The same list objects go to the adapter, are read
     * by sendSequenceCMD and are saved by onDestroy, so the code clears and refills them rather
     * than replacing them.
     */
    List<TimeBean> mList1 = new ArrayList<>();
    List<TimeBean> mList2 = new ArrayList<>();
    List<TimeBean> mList3 = new ArrayList<>();
    List<TimeBean> mList4 = new ArrayList<>();
    List<TimeBean> mList5 = new ArrayList<>();
    private ArrayList<SequenceBean> list = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sequence_fishtank, null);
        // Only the views are set up here. The data load waits for onActivityCreated because it
        // needs the device from the host activity.
        viewInit();
        return rootView;
    }


    private void viewInit() {
        sequencenListview = (ListView) rootView.findViewById(R.id.sequence_listview);
        lineSequence = (View) rootView.findViewById(R.id.line_sequence);
        lineChartView = (LineChartView) rootView.findViewById(R.id.line_chart);
        redSequence = (Button) rootView.findViewById(R.id.red_sequence);
        greenSequence = (Button) rootView.findViewById(R.id.green_sequence);
        blueSequence = (Button) rootView.findViewById(R.id.blue_sequence);
        whiteSequence = (Button) rootView.findViewById(R.id.white_sequence);
        bSequence = (Button) rootView.findViewById(R.id.b_sequence);
        previewSequence = (Button) rootView.findViewById(R.id.preview_sequence);
        sendSequence = (Button) rootView.findViewById(R.id.send_sequence);
        clearSequence = (Button) rootView.findViewById(R.id.clear_sequence);
        lineSequence = (View) rootView.findViewById(R.id.line_sequence);

        redSequence.setOnClickListener(this);
        greenSequence.setOnClickListener(this);
        blueSequence.setOnClickListener(this);
        bSequence.setOnClickListener(this);
        previewSequence.setOnClickListener(this);
        sendSequence.setOnClickListener(this);
        clearSequence.setOnClickListener(this);
        whiteSequence.setOnClickListener(this);

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        displayH = metrics.heightPixels;
        int displayW = metrics.widthPixels;
        Log.d(TAG, "initHolder: displayH==" + displayH + ";     initHolder: displayW==" + displayW);
        // Sizes the vertical preview line from the screen height using integer division. For 1920
        // px, topMargin = 19200 / 106 = 181 and height = 19200 / 102 = 188. For 2030 px they are
        // 20300 / 125 = 162 and 20300 / 77 = 263. Any other height uses the 1920 ratios.
        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) lineSequence.getLayoutParams();
        if (displayH == 1920) {
            layoutParams1.topMargin = displayH * 10 / 106;
            layoutParams1.height = displayH * 10 / 102;
        } else if (displayH == 2030) {
            layoutParams1.topMargin = displayH * 10 / 125;
            layoutParams1.height = displayH * 10 / 77;
        } else {
            layoutParams1.topMargin = displayH * 10 / 106;
            layoutParams1.height = displayH * 10 / 102;
        }
        // Layout params take raw pixels, so the line is 3 px wide whatever the screen density.
        layoutParams1.width = 3;
        lineSequence.setLayoutParams(layoutParams1);
    }

    /**
     * Precondition: device and every view field must already be set, which holds because
     * onActivityCreated calls this after onCreateView.
     */
    private void initData() {

        // The saved value is a JSON array of five strings, and each string is itself a JSON array
        // of TimeBean. With the empty default, the JSONArray constructor throws, the catch below
        // absorbs it, and every channel string stays empty.
        String sequenceSP = SharedUtil.getString(getContext(), device.getDeviceInfo().getDeviceId(), "");

        String red = "", blue = "", green = "", white = "", black = "";
        mList1.clear();
        mList2.clear();
        mList3.clear();
        mList4.clear();
        mList5.clear();

        try {
            JSONArray jsonArray = new JSONArray(sequenceSP);
            // A stored array of any length other than five is ignored, so all five channels fall
            // back to placeholders.
            if (jsonArray.length() == 5) {
                red = jsonArray.getString(0);
                green = jsonArray.getString(1);
                blue = jsonArray.getString(2);
                white = jsonArray.getString(3);
                black = jsonArray.getString(4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Gson gson = new Gson();
        // A TypeToken carries the full generic type past erasure, so Gson builds TimeBean elements
        // for the list.
        Type CyanBeanList = new TypeToken<ArrayList<TimeBean>>() {
        }.getType();
        // A channel with no saved string, or with a saved empty list, gets eight placeholder
        // points at 00:00 with value 0. sendSequenceCMD filters these out, and they are not drawn.
        // Only a non-empty saved list reaches the chart.
        if (TextUtils.isEmpty(red)) {
            for (int i = 0; i < 8; i++) {
                mList1.add(new TimeBean(0, 0.0, "00:00"));
            }
        } else {
            List<TimeBean> mlist1 = gson.fromJson(red, CyanBeanList);
            if (mlist1.size() == 0) {
                for (int i = 0; i < 8; i++) {
                    mList1.add(new TimeBean(0, 0.0, "00:00"));
                }
            } else {
                mList1.addAll(mlist1);

                // The chart receives its own ArrayList copy, so clearing or refilling mList1 later
                // does not change the list the chart holds. The TimeBean objects inside are still
                // shared.
                ArrayList<TimeBean> mListTemp1 = new ArrayList<>();
                mListTemp1.addAll(mList1);
                lineChartView.bianDatas(1, mListTemp1);
            }
        }

        if (TextUtils.isEmpty(green)) {
            for (int i = 0; i < 8; i++) {
                mList2.add(new TimeBean(0, 0.0, "00:00"));
            }
        } else {
            List<TimeBean> mlist2 = gson.fromJson(green, CyanBeanList);
            if (mlist2.size() == 0) {
                for (int i = 0; i < 8; i++) {
                    mList2.add(new TimeBean(0, 0.0, "00:00"));
                }
            } else {
                mList2.addAll(mlist2);

                ArrayList<TimeBean> mListTemp2 = new ArrayList<>();
                mListTemp2.addAll(mList2);
                lineChartView.bianDatas(2, mListTemp2);
            }

        }

        if (TextUtils.isEmpty(blue)) {
            for (int i = 0; i < 8; i++) {
                mList3.add(new TimeBean(0, 0.0, "00:00"));
            }
        } else {
            List<TimeBean> mlist3 = gson.fromJson(blue, CyanBeanList);
            if (mlist3.size() == 0) {
                for (int i = 0; i < 8; i++) {
                    mList3.add(new TimeBean(0, 0.0, "00:00"));
                }
            } else {
                mList3.addAll(mlist3);
                ArrayList<TimeBean> mListTemp3 = new ArrayList<>();
                mListTemp3.addAll(mList3);
                lineChartView.bianDatas(3, mListTemp3);
            }

        }

        if (TextUtils.isEmpty(white)) {
            for (int i = 0; i < 8; i++) {
                mList4.add(new TimeBean(0, 0.0, "00:00"));
            }
        } else {
            List<TimeBean> mlist4 = gson.fromJson(white, CyanBeanList);
            if (mlist4.size() == 0) {
                for (int i = 0; i < 8; i++) {
                    mList4.add(new TimeBean(0, 0.0, "00:00"));
                }
            } else {
                mList4.addAll(mlist4);
                ArrayList<TimeBean> mListTemp4 = new ArrayList<>();
                mListTemp4.addAll(mList4);
                lineChartView.bianDatas(4, mListTemp4);
            }

        }

        if (TextUtils.isEmpty(black)) {
            for (int i = 0; i < 8; i++) {
                mList5.add(new TimeBean(0, 0.0, "00:00"));
            }
        } else {
            List<TimeBean> mlist5 = gson.fromJson(black, CyanBeanList);
            if (mlist5.size() == 0) {
                for (int i = 0; i < 8; i++) {
                    mList5.add(new TimeBean(0, 0.0, "00:00"));
                }
            } else {
                mList5.addAll(mlist5);
                ArrayList<TimeBean> mListTemp5 = new ArrayList<>();
                mListTemp5.addAll(mList5);
                lineChartView.bianDatas(5, mListTemp5);
            }

        }

        // Writes back the five raw strings in the order they were read. If the stored value was
        // missing or malformed, this stores five empty strings in the expected shape.
        JSONArray array = new JSONArray();
        array.put(red);
        array.put(green);
        array.put(blue);
        array.put(white);
        array.put(black);
        SharedUtil.putString(getContext(), device.getDeviceInfo().getDeviceId(), array.toString());
        // Starts on the red channel. colorFlag and the button states are set to match what onClick
        // does for red.
        adapter = new ControlAdapter(getContext(), list, lineChartView);
        // The registration is static, so inner-item callbacks from the adapter reach this fragment
        // through the class rather than this adapter instance.
        ControlAdapter.setOnInnerItemOnClickListener(this);
        colorFlag = 1;
        adapter.setData(1, mList1);
        sequencenListview.setAdapter(adapter);
        redSequence.setEnabled(false);
        blueSequence.setEnabled(true);
        greenSequence.setEnabled(true);
        whiteSequence.setEnabled(true);
        bSequence.setEnabled(true);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be FishTankBulbActivity; any other host throws
        // ClassCastException here, before any data is loaded.
        device = ((FishTankBulbActivity)getActivity()).getDevice();
        initData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each channel button binds its list to the adapter, records colorFlag and disables
            // only itself. The one disabled button therefore marks the current channel.
            case R.id.red_sequence:
                redSequence.setEnabled(false);
                blueSequence.setEnabled(true);
                greenSequence.setEnabled(true);
                whiteSequence.setEnabled(true);
                bSequence.setEnabled(true);
                adapter.setData(1, mList1);
                colorFlag = 1;
                break;
            case R.id.green_sequence:
                Log.w(TAG, "mList2==" + mList2.toString());
                adapter.setData(2, mList2);
                colorFlag = 2;
                redSequence.setEnabled(true);
                blueSequence.setEnabled(true);
                greenSequence.setEnabled(false);
                whiteSequence.setEnabled(true);
                bSequence.setEnabled(true);
                break;
            case R.id.blue_sequence:
                Log.w(TAG, "mList3==" + mList3.toString());
                adapter.setData(3, mList3);
                colorFlag = 3;
                redSequence.setEnabled(true);
                blueSequence.setEnabled(false);
                greenSequence.setEnabled(true);
                whiteSequence.setEnabled(true);
                bSequence.setEnabled(true);
                break;
            case R.id.white_sequence:
                adapter.setData(4, mList4);
                colorFlag = 4;
                redSequence.setEnabled(true);
                blueSequence.setEnabled(true);
                greenSequence.setEnabled(true);
                whiteSequence.setEnabled(false);
                bSequence.setEnabled(true);
                break;
            case R.id.b_sequence:
                adapter.setData(5, mList5);
                colorFlag = 5;
                redSequence.setEnabled(true);
                blueSequence.setEnabled(true);
                greenSequence.setEnabled(true);
                whiteSequence.setEnabled(true);
                bSequence.setEnabled(false);
                break;
            case R.id.preview_sequence:
                // The button text holds the preview state: the preview label starts a preview, and
                // the stop-preview label stops it.
                if (previewSequence.getText().equals("预览")) {
                    lineSequence.setVisibility(View.VISIBLE);
                    previewSequence.setText("停止预览");
                    // The line slides horizontally from 0.105 of the parent width on 2030 px
                    // screens, or 0.109 otherwise, to 0.93. There is no vertical movement, and
                    // each pass takes 24 seconds.
                    AnimationSet animationSet = new AnimationSet(true);
                    if (displayH == 2030) {
                        translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.105F, TranslateAnimation.RELATIVE_TO_PARENT, 0.93F,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0F, TranslateAnimation.RELATIVE_TO_SELF, 0.0F);
                    } else if (displayH == 1920) {
                        translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.109F, TranslateAnimation.RELATIVE_TO_PARENT, 0.93F,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0F, TranslateAnimation.RELATIVE_TO_SELF, 0.0F);
                    } else {
                        translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.109F, TranslateAnimation.RELATIVE_TO_PARENT, 0.93F,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0F, TranslateAnimation.RELATIVE_TO_SELF, 0.0F);
                    }
                    translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            lineSequence.setVisibility(View.GONE);
                            previewSequence.setText("预览");
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    translateAnimation.setDuration(24000);
                    // With an infinite repeat count the sweep never finishes by itself; it runs
                    // until one of the cancel calls stops it.
                    translateAnimation.setRepeatCount(Animation.INFINITE);
                    animationSet.addAnimation(translateAnimation);
                    lineSequence.startAnimation(animationSet);
                    // Sends the current lists with the preview flag set to 1 at the same moment
                    // the sweep starts.
                    sendSequenceCMD(1);
                } else if (previewSequence.getText().equals("停止预览")) {
                    previewSequence.setText("预览");
                    // The label is reset here directly, and hiding the line is left to the end
                    // callback of the listener above.
                    translateAnimation.cancel();
                }
                break;
            case R.id.send_sequence:
                // Sends the same lists with the preview flag 0. The toast appears as soon as the
                // call returns.
                sendSequenceCMD(0);
                ToastUtil.showToast(getContext(), "指令已发送");
                break;
            case R.id.clear_sequence:
                // Replaces only the selected channel with eight placeholders and rebinds it to the
                // adapter. With colorFlag 0 nothing happens.
                switch (colorFlag) {
                    case 1:
                        mList1.clear();
                        for (int i = 0; i < 8; i++) {
                            mList1.add(new TimeBean(0, 0.0, "00:00"));
                        }
                        adapter.setData(1, mList1);
                        break;
                    case 2:
                        mList2.clear();
                        for (int i = 0; i < 8; i++) {
                            mList2.add(new TimeBean(0, 0.0, "00:00"));
                        }
                        adapter.setData(2, mList2);
                        break;
                    case 3:
                        mList3.clear();
                        for (int i = 0; i < 8; i++) {
                            mList3.add(new TimeBean(0, 0.0, "00:00"));
                        }
                        adapter.setData(3, mList3);
                        break;
                    case 4:
                        mList4.clear();
                        for (int i = 0; i < 8; i++) {
                            mList4.add(new TimeBean(0, 0.0, "00:00"));
                        }
                        adapter.setData(4, mList4);
                        break;
                    case 5:
                        mList5.clear();
                        for (int i = 0; i < 8; i++) {
                            mList5.add(new TimeBean(0, 0.0, "00:00"));
                        }
                        adapter.setData(5, mList5);
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void scroll(View v) {
        // Only logs the seek bar progress of the row that raised the event; no point list changes.
        SeekBar seekBar = (SeekBar) v.findViewById(R.id.light_select);
        Log.d(TAG, "scroll: progress=========" + seekBar.getProgress());
    }

    // Each channel is sorted by time; unset points (00:00 at 0) are dropped before sending.
    public void sendSequenceCMD(int preView) {
        // preView goes unchanged into the command's preview field: 1 from the preview button and 0
        // from send. Each point becomes a ControlBean of hour, minute and value.
        ArrayList<ControlBean> listR = new ArrayList<>();
        ArrayList<ControlBean> listG = new ArrayList<>();
        ArrayList<ControlBean> listB = new ArrayList<>();
        ArrayList<ControlBean> listM = new ArrayList<>();
        ArrayList<ControlBean> listW = new ArrayList<>();

        for (int i = 0; i < mList1.size(); i++) {
            // The time must have the form hour:minute with numeric parts. A missing colon or a
            // non-digit part throws, so the whole command is not sent.
            String jsTimeHour = mList1.get(i).time;
            int h1 = Integer.parseInt(jsTimeHour.split(":")[0]);
            int m1 = Integer.parseInt(jsTimeHour.split(":")[1]);
            // The double value is truncated toward zero, so 55.9 becomes 55 and 0.7 becomes 0.
            int p1 = new Double(mList1.get(i).y).intValue();
            listR.add(i, new ControlBean(h1, m1, p1));
        }

        // Orders points by hour, then by minute. For example, 07:30/55.9, 00:00/0 and 06:05/20
        // become (7,30,55), (0,0,0), (6,5,20). They sort to (0,0,0), (6,5,20), (7,30,55), and the
        // filter below leaves (6,5,20), (7,30,55).
        Collections.sort(listR, new Comparator<ControlBean>() {
            @Override
            public int compare(ControlBean o1, ControlBean o2) {
                if (o1.h == o2.h) {
                    return o1.m - o2.m;
                } else {
                    return o1.h - o2.h;
                }
            }
        });
        // A point is dropped only when hour, minute and value are all 0, so a 00:00 point with a
        // nonzero value is still sent. Removing through the iterator avoids a
        // ConcurrentModificationException during the loop.
        Iterator<ControlBean> iterator1 = listR.iterator();
        while (iterator1.hasNext()) {
            ControlBean item = iterator1.next();
            if (item.p == 0 && item.h == 0 && item.m == 0) {
                iterator1.remove();
            }
        }


        // Green repeats the same convert, sort and filter steps on mList2.
        for (int i = 0; i < mList2.size(); i++) {
            String jsTimeHour2 = mList2.get(i).time;
            int h2 = Integer.parseInt(jsTimeHour2.split(":")[0]);
            int m2 = Integer.parseInt(jsTimeHour2.split(":")[1]);
            int p2 = new Double(mList2.get(i).y).intValue();
            listG.add(i, new ControlBean(h2, m2, p2));
        }

        Collections.sort(listG, new Comparator<ControlBean>() {
            @Override
            public int compare(ControlBean o1, ControlBean o2) {
                if (o1.h == o2.h) {
                    return o1.m - o2.m;
                } else {
                    return o1.h - o2.h;
                }
            }
        });
        Iterator<ControlBean> iterator2 = listG.iterator();
        while (iterator2.hasNext()) {
            ControlBean item = iterator2.next();
            if (item.p == 0 && item.h == 0 && item.m == 0) {
                iterator2.remove();
            }
        }

        for (int i = 0; i < mList3.size(); i++) {
            String jsTimeHour3 = mList3.get(i).time;
            int h3 = Integer.parseInt(jsTimeHour3.split(":")[0]);
            int m3 = Integer.parseInt(jsTimeHour3.split(":")[1]);
            int p3 = new Double(mList3.get(i).y).intValue();
            listB.add(i, new ControlBean(h3, m3, p3));
        }

        Collections.sort(listB, new Comparator<ControlBean>() {
            @Override
            public int compare(ControlBean o1, ControlBean o2) {
                if (o1.h == o2.h) {
                    return o1.m - o2.m;
                } else {
                    return o1.h - o2.h;
                }
            }
        });
        Iterator<ControlBean> iterator3 = listB.iterator();
        while (iterator3.hasNext()) {
            ControlBean item = iterator3.next();
            if (item.p == 0 && item.h == 0 && item.m == 0) {
                iterator3.remove();
            }
        }

        // The fourth list, white, fills listW and is sent under the key w.
        for (int i = 0; i < mList4.size(); i++) {
            String jsTimeHour4 = mList4.get(i).time;
            int h4 = Integer.parseInt(jsTimeHour4.split(":")[0]);
            int m4 = Integer.parseInt(jsTimeHour4.split(":")[1]);
            int p4 = new Double(mList4.get(i).y).intValue();
            listW.add(i, new ControlBean(h4, m4, p4));
        }

        Collections.sort(listW, new Comparator<ControlBean>() {
            @Override
            public int compare(ControlBean o1, ControlBean o2) {
                if (o1.h == o2.h) {
                    return o1.m - o2.m;
                } else {
                    return o1.h - o2.h;
                }
            }
        });
        Iterator<ControlBean> iterator4 = listW.iterator();
        while (iterator4.hasNext()) {
            ControlBean item = iterator4.next();
            if (item.p == 0 && item.h == 0 && item.m == 0) {
                iterator4.remove();
            }
        }

        // The fifth list fills listM, so the channel behind the b button is sent under the key m.
        for (int i = 0; i < mList5.size(); i++) {
            String jsTimeHour5 = mList5.get(i).time;
            int h5 = Integer.parseInt(jsTimeHour5.split(":")[0]);
            int m5 = Integer.parseInt(jsTimeHour5.split(":")[1]);
            int p5 = new Double(mList5.get(i).y).intValue();
            listM.add(i, new ControlBean(h5, m5, p5));
        }

        Collections.sort(listM, new Comparator<ControlBean>() {
            @Override
            public int compare(ControlBean o1, ControlBean o2) {
                if (o1.h == o2.h) {
                    return o1.m - o2.m;
                } else {
                    return o1.h - o2.h;
                }
            }
        });

        Iterator<ControlBean> iterator5 = listM.iterator();
        while (iterator5.hasNext()) {
            ControlBean item = iterator5.next();
            if (item.p == 0 && item.h == 0 && item.m == 0) {
                iterator5.remove();
            }
        }


        // Gson writes each channel as a JSON array of its ControlBean fields. A channel left with
        // only placeholders becomes an empty array.
        Gson gsonR = new Gson();
        String mJsonDataR = gsonR.toJson(listR);

        Gson gsonG = new Gson();
        String mJsonDataG = gsonG.toJson(listG);


        Gson gsonB = new Gson();
        String mJsonDataB = gsonB.toJson(listB);

        Gson gsonM = new Gson();
        String mJsonDataM = gsonM.toJson(listM);

        Gson gsonW = new Gson();
        String mJsonDataW = gsonW.toJson(listW);

        Log.d(TAG, "sendSecequenceCMD: +r===" + mJsonDataR);
        Log.d(TAG, "sendSecequenceCMD: +g===" + mJsonDataG);
        Log.d(TAG, "sendSecequenceCMD: +b===" + mJsonDataB);
        Log.d(TAG, "sendSecequenceCMD: +w===" + mJsonDataW);
        Log.d(TAG, "sendSecequenceCMD: +m===" + mJsonDataM);

        // The command is one JSON object: cmd 36, the preview flag, then the r, g, b, w and m
        // arrays, ended by a carriage return and line feed.
        String cmd = "{\"cmd\":36,\"preview\":" + preView + ",\"r\":" + mJsonDataR + ",\"g\":" + mJsonDataG + ",\"b\":" + mJsonDataB +
                ",\"w\":" + mJsonDataW + ",\"m\":" + mJsonDataM + "}\r\n";
        device.sendCommand(cmd, 1);
    }

    @Override
    public void onDestroy() {

        // Saves in the nested format initData reads. Each list is turned into a JSON string, and
        // the five strings go into a JSON array in the order red, green, blue, white, fifth.
        // Placeholders are saved too, so on the next load they count as saved points and are
        // passed to the chart.
        Gson gson = new Gson();
        String red = gson.toJson(mList1);
        String green = gson.toJson(mList2);
        String blue = gson.toJson(mList3);
        String white = gson.toJson(mList4);
        String black = gson.toJson(mList5);

        JSONArray array = new JSONArray();
        array.put(red);
        array.put(green);
        array.put(blue);
        array.put(white);
        array.put(black);
        SharedUtil.putString(getContext(), device.getDeviceInfo().getDeviceId(), array.toString());
        // Null if no preview was started. Otherwise this stops the endless sweep before the
        // fragment is destroyed.
        if (translateAnimation != null) {
            translateAnimation.cancel();
        }
        Log.w(TAG, "mList1==" + mList1.toString());
        Log.w(TAG, "mList2==" + mList2.toString());
        Log.w(TAG, "mList3==" + mList3.toString());
        Log.w(TAG, "mList4==" + mList4.toString());
        Log.w(TAG, "mList5==" + mList5.toString());
        super.onDestroy();

    }

    /**
     * Required by InnerItemOnclickListener; item clicks do nothing in this fragment.
     */
    @Override
    public void itemClick(View v) {

    }
}
