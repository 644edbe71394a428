/*
 * Shows twelve preset light effects (strobe, gradual and jump in red, green, blue, RGB and
 * multicolour) and sends the chosen one to the device held by the host activity. The chosen list
 * position is stored through MySpUtil in "StateOn" under deviceId + "__Custom_Mode_Index".
 * initView restores it, and dispatchCustomAction replays it when the view is built and each time
 * the fragment is shown again. An effect id becomes a command in doDevAction, as a JSON line, or
 * in doOtpAction, as a hex string carrying the light's group ID; which one runs depends on the
 * type of the host activity. onAttach must run before initView, since initView reads the device
 * through the activity field.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.BaseFragmentActivity;
import am.doit.dohome.pro.Activity.Ui4_DeviceControlActivity;
import am.doit.dohome.pro.Activity.Ui4_OTPControlActivity;
import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.OTPLight;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Conversion;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class CustomFragment extends Fragment {

    // 渐变
    private static final int EFF_RED_GRADIENT = 0x1001;    //红色
    private static final int EFF_GREEN_GRADIENT = 0x1002;  //绿色
    private static final int EFF_BLUE_GRADIENT =0x1003;    //蓝色
    /**
     * The ids share one layout: the high hex digit is the family (1 gradual, 2 jump, 3 strobe) and
     * the low digit the colour (0 RGB, 1 red, 2 green, 3 blue, 4 multicolour), so 0x3002 is green
     * strobe. They are only compared in the switch statements, so they must stay distinct.
     */
    private static final int EFF_RGB_GRADIENT = 0x1000;   //红绿蓝
    private static final int EFF_COLOR_GRADIENT =0x1004;   //七彩渐变

    // 频闪
    private static final int EFF_RED_BLINK = 0x3001;    //红色
    private static final int EFF_GREEN_BLINK = 0x3002;  //绿色
    private static final int EFF_BLUE_BLINK =0x3003;    //蓝色
    private static final int EFF_RGB_BLINK = 0x3000;   //红绿蓝
    private static final int EFF_COLOR_BLINK =0x3004;   //七彩频闪

    // 跳变
    private static final int EFF_RED_FADING = 0x2001;    //红色
    private static final int EFF_GREEN_FADING = 0x2002;  //绿色
    private static final int EFF_BLUE_FADING =0x2003;    //蓝色
    private static final int EFF_RGB_FADING = 0x2000;   //红绿蓝
    private static final int EFF_COLOR_FADING =0x2004;   //七彩跳变

    /**
     * Position in mDatas of the highlighted effect, or -1 for none. It mirrors the stored
     * preference and is the only thing that decides which row is drawn as selected.
     */
    private int curIndex = -1;
    private View rootView;
    private String deviceId;
    private BaseFragmentActivity activity;
    /**
     * Null until initRecyclerView runs, which is why dispatchCustomAction checks for null before
     * indexing.
     */
    private ArrayList<BaseItemBean> mDatas;

    /**
     * With hide/show transactions onCreateView does not run again, so becoming visible re-sends
     * the stored effect to keep the device in step with the highlighted row.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            dispatchCustomAction();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast needs a BaseFragmentActivity host; any other host throws ClassCastException
        // here.
        activity = (BaseFragmentActivity)getActivity();
    }

    public static CustomFragment newInstance(String params) {

        CustomFragment fragment = new CustomFragment();

        Bundle args = new Bundle();

        args.putString("parmas", params);

        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_custom, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // By this point the activity is attached and rootView exists, and initView needs both.
        initView();
    }

    private void initView(){

        // The device id becomes part of the preference key, so each device keeps its own selected
        // effect.
        deviceId = activity.getDevice().getDevice_id();
        // The default -1 means nothing was stored; dispatchCustomAction then sends nothing and no
        // row is highlighted.
        curIndex = MySpUtil.getInt(activity,"StateOn", deviceId+"__Custom_Mode_Index", -1);

        initRecyclerView();
        // Runs after the list is built so that the stored index can be resolved to an effect id.
        dispatchCustomAction();
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_custom_mode_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        // The order of the adds fixes the positions saved as curIndex, e.g. a stored 3 restores
        // red gradual. Reordering them changes what a saved index brings back.
        mDatas = new ArrayList<>();

        // Icons are read from Globals.CUSTOM_ICON[0] through [11], so that array needs at least
        // twelve entries.
        mDatas.add(BaseItemBean.builder(activity)
                .setId(EFF_RED_BLINK)
                .setKey(R.string.red_strobe)
                .setLogo(Globals.CUSTOM_ICON[0])
                .setSelected(false).build());
        mDatas.add(BaseItemBean.builder(activity)
                .setId(EFF_GREEN_BLINK)
                .setKey(R.string.green_strobe)
                .setLogo(Globals.CUSTOM_ICON[1])
                .setSelected(false).build());
        mDatas.add(BaseItemBean.builder(activity)
                .setId(EFF_BLUE_BLINK)
                .setKey(R.string.blue_strobe)
                .setLogo(Globals.CUSTOM_ICON[2])
                .setSelected(false).build());
        mDatas.add(BaseItemBean.builder(activity)
                .setId(EFF_RED_GRADIENT)
                .setKey(R.string.red_gradual)
                .setLogo(Globals.CUSTOM_ICON[3])
                .setSelected(false).build());
        mDatas.add(BaseItemBean.builder(activity)
                .setId(EFF_GREEN_GRADIENT)
                .setKey(R.string.green_gradual)
                .setLogo(Globals.CUSTOM_ICON[4])
                .setSelected(false).build());
        mDatas.add(BaseItemBean.builder(activity)
                .setId(EFF_BLUE_GRADIENT)
                .setKey(R.string.blue_gradual)
                .setLogo(Globals.CUSTOM_ICON[5])
                .setSelected(false).build());
        mDatas.add(BaseItemBean.builder(activity)
                .setId(EFF_RGB_GRADIENT)
                .setKey(R.string.rgb_gradual)
                .setLogo(Globals.CUSTOM_ICON[6])
                .setSelected(false).build());
        mDatas.add(BaseItemBean.builder(activity)
                .setId(EFF_RGB_FADING)
                .setKey(R.string.rgb_jump)
                .setLogo(Globals.CUSTOM_ICON[7])
                .setSelected(false).build());
        mDatas.add(BaseItemBean.builder(activity)
                .setId(EFF_RGB_BLINK)
                .setKey(R.string.rgb_strobe)
                .setLogo(Globals.CUSTOM_ICON[8])
                .setSelected(false).build());
        mDatas.add(BaseItemBean.builder(activity)
                .setId(EFF_COLOR_GRADIENT)
                .setKey(R.string.colorful_gradual)
                .setLogo(Globals.CUSTOM_ICON[9])
                .setSelected(false).build());
        mDatas.add(BaseItemBean.builder(activity)
                .setId(EFF_COLOR_FADING)
                .setKey(R.string.colorful_jump)
                .setLogo(Globals.CUSTOM_ICON[10])
                .setSelected(false).build());
        mDatas.add(BaseItemBean.builder(activity)
                .setId(EFF_COLOR_BLINK)
                .setKey(R.string.colorful_strobe)
                .setLogo(Globals.CUSTOM_ICON[11])
                .setSelected(false).build());


        recyclerView.setAdapter(new MyBaseAdapter<BaseItemBean>(R.layout.item_custom_mode,activity, mDatas, true) {
            @Override
            public void bindViewHolder(BaseViewHolder holder, BaseItemBean item, int pos) {
                holder.setImageView(R.id.custom_mode_icon,item.Logo);
                holder.setTextView(R.id.custom_mode_name,item.Key);
                // The highlight comes from curIndex == pos, not item.Selected, so at most one row
                // shows as selected.
                holder.setViewSelected(R.id.custom_mode_selector,curIndex == pos);
                holder.setClickListener(R.id.item_custom_mode_root, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the row that is already selected does nothing, and no command is
                        // re-sent.
                        if(curIndex != pos){
                            // The new item starts unselected, so the toggle sets its flag to true.
                            item.Selected = !item.Selected;
                            //处理上一个
                            if(curIndex != -1 && curIndex < mDatas.size()) {
                                BaseItemBean bean = ((MyBaseAdapter<BaseItemBean>)recyclerView.getAdapter()).getItemData(curIndex);
                                bean.Selected=false;
                            }
                            // Rebinding happens on a later layout pass. By then curIndex already
                            // holds pos, so the new row is highlighted and the old one cleared.
                            notifyDataSetChanged();
                            // Id holds one of the EFF_ constants set in the builders above.
                            int effId = (int)item.Id;
                            // If the host is neither control activity, no command is sent, but the
                            // index below is still saved.
                            if(activity instanceof Ui4_DeviceControlActivity) {
                                doDevAction(effId);
                            }else if(activity instanceof Ui4_OTPControlActivity){
                                doOtpAction(effId);
                            }
                            curIndex = pos;
                            // Saved so that reopening the screen for this device restores and
                            // replays the same effect.
                            MySpUtil.putInt(activity,"StateOn", deviceId+"__Custom_Mode_Index", curIndex);
                        }
                    }
                });
            }
        });
    }

    /**
     * Both guards return quietly: before the list exists, or when the index is -1 or out of range.
     * Unlike a click, a replay also posts a real-time BulbEvent for this device.
     */
    public void dispatchCustomAction(){

        if(mDatas==null || mDatas.size()==0){
            return;
        }

        if(curIndex<0 || curIndex>=mDatas.size()){
            return;
        }

        BaseItemBean item = mDatas.get(curIndex);

        int effId = (int)item.Id;
        if(activity instanceof Ui4_DeviceControlActivity) {
            doDevAction(effId);
        }else if(activity instanceof Ui4_OTPControlActivity){
            doOtpAction(effId);
        }
        BulbEvent.sendRealTimeEvent(deviceId,true);
    }


    private void doDevAction(int effId){
        // A missing device ends the call without sending anything or showing a toast.
        BaseDevice bulb = ((Ui4_DeviceControlActivity)activity).getDevice();
        if(bulb==null)
            return;

        // Every effect sends a CRLF-terminated JSON line with cmd 7 and freq 150; only "index"
        // changes, e.g. red gradual sends index 2. An id with no case sends nothing.
        switch (effId) {
            case EFF_RGB_GRADIENT:  //红绿蓝渐变
                bulb.sendCommand("{\"cmd\":7,\"index\":25,\"freq\":150}\r\n", 1);
                // Debug toasts appear only when Globals.ShowTips is set, and they do not affect
                // what is sent.
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"Device==>红绿蓝 渐变");
                break;
            case EFF_RED_GRADIENT:
                bulb.sendCommand("{\"cmd\":7,\"index\":2,\"freq\":150}\r\n", 1);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"Device==>红色 渐变");
                break;
            case EFF_GREEN_GRADIENT:
                bulb.sendCommand("{\"cmd\":7,\"index\":3,\"freq\":150}\r\n", 1);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"Device==>绿色 渐变");
                break;
            case EFF_BLUE_GRADIENT:
                bulb.sendCommand("{\"cmd\":7,\"index\":4,\"freq\":150}\r\n", 1);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"Device==>蓝色 渐变");
                break;
            case EFF_COLOR_GRADIENT:
                bulb.sendCommand("{\"cmd\":7,\"index\":1,\"freq\":150}\r\n", 1);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"Device==>七彩 渐变");
                break;

            // Strobe indexes are 9, 10 and 11 for red, green and blue, with 27 for RGB and 23 for
            // multicolour.
            case EFF_RGB_BLINK:
                bulb.sendCommand("{\"cmd\":7,\"index\":27,\"freq\":150}\r\n", 1);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"Device==>红绿蓝 频闪");
                break;
            case EFF_RED_BLINK:
                bulb.sendCommand("{\"cmd\":7,\"index\":9,\"freq\":150}\r\n", 1);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"Device==>红色 频闪");
                break;
            case EFF_GREEN_BLINK:
                bulb.sendCommand("{\"cmd\":7,\"index\":10,\"freq\":150}\r\n", 1);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"Device==>绿色 频闪");
                break;
            case EFF_BLUE_BLINK:
                bulb.sendCommand("{\"cmd\":7,\"index\":11,\"freq\":150}\r\n", 1);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"Device==>蓝色 频闪");
                break;
            case EFF_COLOR_BLINK:
                bulb.sendCommand("{\"cmd\":7,\"index\":23,\"freq\":150}\r\n", 1);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"Device==>七彩 频闪");
                break;

            // Jump is offered only for RGB (index 26) and multicolour (index 22); the
            // single-colour jump ids are never added to the list.
            case EFF_RGB_FADING:
                bulb.sendCommand("{\"cmd\":7,\"index\":26,\"freq\":150}\r\n", 1);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"Device==>红绿蓝 跳变");
                break;
            case EFF_COLOR_FADING:
                bulb.sendCommand("{\"cmd\":7,\"index\":22,\"freq\":150}\r\n", 1);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"Device==>七彩 跳变");
                break;
        }

    }

    /**
     * The cast assumes the host's device is an OTPLight, and there is no null check before
     * getGroupID.
     */
    public void doOtpAction(int effId){

        Ui4_OTPControlActivity control = (Ui4_OTPControlActivity)activity;
        OTPLight bulb = (OTPLight)control.getDevice();

        // The group ID is computed once with width argument 2 and placed in every payload, so each
        // command targets the light's group.
        String groupId = Conversion.intToHexStr(bulb.getGroupID(),2);

        // Each payload is four hex chars of effect code, three bytes, the group ID, then "0000".
        // For example, red gradual gives "8E00" + "000000" + groupId + "0000".
        switch (effId) {
            case EFF_RGB_GRADIENT:  //红绿蓝渐变
                // Most codes are followed by "00". RGB and multicolour gradual use "01", RGB jump
                // "02" and multicolour jump "03".
                bulb.doAction(control,"8E03"+"01"+"00"+"00"+groupId+"0000", true);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"OTP==>红绿蓝 渐变");
                break;
            case EFF_RED_GRADIENT:
                bulb.doAction(control,"8E00"+"00"+"00"+"00"+groupId+"0000", true);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"OTP==>红色 渐变");
                break;
            case EFF_GREEN_GRADIENT:
                bulb.doAction(control,"8E01"+"00"+"00"+"00"+groupId+"0000", true);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"OTP==>绿色 渐变");
                break;
            case EFF_BLUE_GRADIENT:
                bulb.doAction(control,"8E02"+"00"+"00"+"00"+groupId+"0000", true);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"OTP==>蓝色 渐变");
                break;
            case EFF_COLOR_GRADIENT:
                bulb.doAction(control,"8E04"+"01"+"00"+"00"+groupId+"0000", true);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"OTP==>七彩 渐变");
                break;

            // Strobe uses the 8D prefix, which is ordered differently from the gradual codes: 8D00
            // multicolour, 8D01 RGB, 8D02 red, 8D03 green, 8D04 blue.
            case EFF_RGB_BLINK:
                bulb.doAction(control,"8D01"+"00"+"00"+"00"+groupId+"0000", true);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"OTP==>红绿蓝 频闪");
                break;
            case EFF_RED_BLINK:
                bulb.doAction(control,"8D02"+"00"+"00"+"00"+groupId+"0000", true);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"OTP==>红色 频闪");
                break;
            case EFF_GREEN_BLINK:
                bulb.doAction(control,"8D03"+"00"+"00"+"00"+groupId+"0000", true);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"OTP==>绿色 频闪");
                break;
            case EFF_BLUE_BLINK:
                bulb.doAction(control,"8D04"+"00"+"00"+"00"+groupId+"0000", true);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"OTP==>蓝色 频闪");
                break;
            case EFF_COLOR_BLINK:
                bulb.doAction(control,"8D00"+"00"+"00"+"00"+groupId+"0000", true);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"OTP==>七彩 频闪");
                break;

            // Jump effects share the 8E prefix with gradual ones and are told apart by sub-codes
            // 05 and 06.
            case EFF_RGB_FADING:
                bulb.doAction(control,"8E05"+"02"+"00"+"00"+groupId+"0000", true);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"OTP==>红绿蓝 跳变");
                break;
            case EFF_COLOR_FADING:
                bulb.doAction(control,"8E06"+"03"+"00"+"00"+groupId+"0000", true);
                if(Globals.ShowTips)
                    ToastUtil.showToast(activity,"OTP==>七彩 跳变");
                break;
        }

    }


}
