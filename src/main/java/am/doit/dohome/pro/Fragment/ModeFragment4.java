/*
 * Shows a four-column grid of eight lighting modes for the host activity's device and keeps the
 * selected mode in step with the light's power state and a per-device saved index. When the view
 * is first built, and each time the fragment is shown again, handlePreSend reads the power state
 * (not for the OTP activity), restores the saved index, updates the icon in the child
 * ModeMusicFragment and resends modes above index 3. Tapping a grid item dims the old item,
 * reveals the mode panel and sends that mode's id through the activity. Hiding the fragment writes
 * mLastIndex back under the device id.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.BaseFragmentActivity;
import am.doit.dohome.pro.Activity.Ui4_OTPControlActivity;
import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Service.Music.MusicActivity;
import am.doit.dohome.pro.Utilities.LocalTrack;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ModeFragment4 extends Fragment implements View.OnClickListener {

    /**
     * Alpha for the selected grid item; the other items use the unselected value, both in
     * bindViewHolder and in the click handler.
     */
    private static final float ALPHA_SELECT = 1.0F;
    private static final float ALPHA_UN_SELECT = 0.5F;

    private BaseFragmentActivity activity;
    private BaseDevice device;

    private View rootView;
    private RecyclerView mRecyclerView;
    private MyBaseAdapter<BaseItemBean> mAdapter;

    /**
     * Child fragment found in fl_mode_layout; every use checks it for null, since the lookup can
     * return none.
     */
    private ModeMusicFragment mModeMusicFrag;

    private boolean isPowerOn = false;
    /**
     * True means the mode panel is gone and the spacer is shown; it starts true and becomes false
     * once handlePreSend finds the light on or an item is tapped.
     */
    private boolean IsModeHide = true;
    /**
     * Set in onAttach; when true, handlePreSend neither checks power nor resends a mode.
     */
    private boolean IsOtp = false;
    /**
     * Cleared by every grid tap, so a later hide leaves the music icon as the tap set it instead
     * of resetting it to index 0.
     */
    private boolean IsTabSwitch = true;
    /**
     * Position of the selected item in ID, ICON and the adapter; -1 means none, which happens
     * while the light is off.
     */
    private int mLastIndex = -1;

    /**
     * Only swaps the reference; nothing is redrawn until the next handlePreSend.
     */
    public void resetDevice(BaseDevice device){
        this.device = device;
    }

    /**
     * In the non-OTP path handlePreSend overwrites this from activity.isPowerOn().
     */
    public void setPowerOn(boolean isPowerOn){
        this.isPowerOn = isPowerOn;
    }

    public void setTabSwitch(boolean isTabSwitch){
        this.IsTabSwitch = isTabSwitch;
    }

    public int getLastIndex(){
        return mLastIndex;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        activity.handleFragShow();
        if(hidden){
            if(device == null || device.getDevice_id() == null)
                return ;

            // Saved on hide, so a -1 from the power-off path is saved too; handlePreSend maps it
            // back to the last mode.
            MySpUtil.putInt(activity, "StateOn", device.getDevice_id() + "__Key_Mode_Index", mLastIndex);

            // When the hide comes from switching tabs rather than after a grid tap, the music
            // panel icon is reset to index 0 with no drawable.
            if(IsTabSwitch){
                if(mModeMusicFrag != null) {
                    LogUtil.e(LogUtil.MusicState, "=== ModeFragment4: 重新显示 设置图标 --- LastIndex = " + mLastIndex);
                    mModeMusicFrag.setModeIcon(activity, 0, null);
                }
            }
        }else {
            handlePreSend();
        }
    }

    public void StopMusicServer(boolean stopService){
        if(mModeMusicFrag != null) {
            mModeMusicFrag.StopMusicServer(stopService);
            LogUtil.e(LogUtil.MusicState, "=== ModeFragment4: 解绑 停止 MusicServer =============================== ");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (BaseFragmentActivity) getActivity();
        device = activity.getDevice();
        IsOtp = (activity instanceof Ui4_OTPControlActivity);
    }

    /**
     * The title is stored in the arguments under "title"; no code in this class reads it back.
     */
    public static ModeFragment4 newInstance(String title) {
        ModeFragment4 fragment = new ModeFragment4();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * ICON and ID are parallel: position 1 is music (65), position 3 is custom (67), and positions
     * 4 to 7 (ids 68 to 71) are the modes resent on show.
     */
    public int  ICON[]  = new int[]    {R.drawable.ui4_mode_mic, R.drawable.ui4_mode_music, R.drawable.ui4_mode_shake,
                                        R.drawable.ui4_mode_custom, R.drawable.ui4_mode_relaxa, R.drawable.ui4_mode_colorfu,
                                        R.drawable.ui4_mode_night, R.drawable.ui4_mode_read};
    public int ID[] = new int[]         {64, 65, 66, 67, 68, 69, 70, 71};
    private int mTab_Icon[] = new int[] {R.drawable.ui4_tab_timer_selector, R.drawable.ui4_tab_delayer_selector,
                                        R.drawable.ui4_tab_timezone_selector};

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.ui4_fragment_mode, null);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // initView runs here because it needs the child fragment manager and the activity set in
        // onAttach.
        super.onActivityCreated(savedInstanceState);

        initView();
    }

    private void initView(){
        mModeMusicFrag = (ModeMusicFragment)getChildFragmentManager().findFragmentById(R.id.fl_mode_layout);

        // fl_mode_layout and mode_space are always set to opposite visibility.
        rootView.findViewById(R.id.fl_mode_layout).setVisibility(IsModeHide?View.GONE:View.VISIBLE);
        rootView.findViewById(R.id.mode_space).setVisibility(IsModeHide?View.VISIBLE:View.GONE);

        rootView.findViewById(R.id.for_test).setOnClickListener(this);

        // The adapter must exist before handlePreSend so that its notifyDataSetChanged repaints
        // the restored selection.
        initRecyclerView();
        handlePreSend();
    }

    /**
     * Brings the view in line with the light: when the light is off it clears the selection and
     * hides the panel; otherwise it restores the saved mode, shows its icon and may resend it.
     */
    private void handlePreSend(){
        if(device == null)
            return;

        // An OTP host skips the power check, so the saved mode is restored whatever the power
        // state.
        if(!IsOtp){
            isPowerOn = activity.isPowerOn();
            if(!isPowerOn){
                if(Globals.DEBUG)
                    ToastUtil.showToast(activity, "当前灯处于熄灭状态 ");

                // With -1 no position matches in bindViewHolder, so every item is drawn dimmed.
                mLastIndex = -1;
                IsModeHide = true;
                rootView.findViewById(R.id.fl_mode_layout).setVisibility(View.GONE);
                rootView.findViewById(R.id.mode_space).setVisibility(View.VISIBLE);

                if(mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                return ;
            }
        }

        // The stored index defaults to the last mode when nothing is saved; a stored -1, written
        // while the light was off, is caught by the range check below and also becomes the last.
        mLastIndex = MySpUtil.getInt(activity, "StateOn", device.getDevice_id() + "__Key_Mode_Index", (ID.length-1));
        if(mLastIndex < 0 || mLastIndex >= ID.length)
            mLastIndex = ID.length-1;

        IsModeHide = false;
        if(Globals.DEBUG)
            ToastUtil.showToast(activity, "灯打开，同步模式命令 ");
        rootView.findViewById(R.id.fl_mode_layout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.mode_space).setVisibility(View.GONE);

        // Example: a saved index of 5 shows ICON[5], and because 5 is above 3 it also sends
        // doAction(69).
        Drawable logo = activity.getResources().getDrawable(ICON[mLastIndex]);
        // For the custom mode a stored custom index picks its icon from Globals.CUSTOM_ICON; -1
        // keeps the generic custom icon.
        if(mLastIndex == 3){
            int index = MySpUtil.getInt(activity, "StateOn", device.getDevice_id() + "__Custom_Mode_Index", -1);

            logo = index == -1?activity.getResources().getDrawable(ICON[mLastIndex]):activity.getResources().getDrawable(Globals.CUSTOM_ICON[index]);
        }

        if(mModeMusicFrag != null) {
            LogUtil.e(LogUtil.MusicState, "=== ModeFragment4: 重新显示 设置图标 --- LastIndex = " + mLastIndex);
            mModeMusicFrag.setModeIcon(activity, mLastIndex, logo);
        }

        // Only indices 4 to 7 are resent, for example 6 sends 70; mic, music, shake and custom are
        // not resent here.
        if(!IsOtp) {
            if(mLastIndex > 3)
                activity.doAction(ID[mLastIndex]);
        }

        if(mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    private void initRecyclerView(){
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_mode_list);

        GridLayoutManager mLayoutManager = new GridLayoutManager(activity, 4);
        mRecyclerView.setLayoutManager(mLayoutManager);

        List<BaseItemBean> listData = new ArrayList<>();
        listData.add(BaseItemBean.builder(activity).setId(ID[0]).setKey(R.string.mic).setLogo(ICON[0]).build());
        listData.add(BaseItemBean.builder(activity).setId(ID[1]).setKey(R.string.music).setLogo(ICON[1]).build());
        listData.add(BaseItemBean.builder(activity).setId(ID[2]).setKey(R.string.shake).setLogo(ICON[2]).build());
        listData.add(BaseItemBean.builder(activity).setId(ID[3]).setKey(R.string.custom_mode).setLogo(ICON[3]).build());
        listData.add(BaseItemBean.builder(activity).setId(ID[4]).setKey(getString(R.string.mode_free)).setLogo(ICON[4]).build());
        listData.add(BaseItemBean.builder(activity).setId(ID[5]).setKey(getString(R.string.mode_corlorful)).setLogo(ICON[5]).build());
        listData.add(BaseItemBean.builder(activity).setId(ID[6]).setKey(getString(R.string.mode_night)).setLogo(ICON[6]).build());
        listData.add(BaseItemBean.builder(activity).setId(ID[7]).setKey(getString(R.string.mode_read)).setLogo(ICON[7]).build());

        mAdapter = new MyBaseAdapter<BaseItemBean>(R.layout.item_dev_mode, activity, listData, true) {
            @Override
            public void bindViewHolder(BaseViewHolder holder, BaseItemBean itemBean, final int pos) {
                holder.setImageView(R.id.item_dev_mode_image, itemBean.Logo);
                holder.setTextView(R.id.item_dev_mode_text, itemBean.Key);

                // Highlight is decided from mLastIndex at bind time, so notifyDataSetChanged is
                // enough to move it.
                holder.setViewAlpha(R.id.item_dev_mode_root, mLastIndex == pos?ALPHA_SELECT:ALPHA_UN_SELECT);
                holder.setClickListener(R.id.item_dev_mode_root, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean IsSendCmd = true;

                        IsTabSwitch = false;
                        if(mLastIndex != -1){
                            // The lookup returns null for an item that is off screen; it is then
                            // dimmed when it is rebound, because mLastIndex has changed by then.
                            BaseViewHolder holder = (BaseViewHolder) mRecyclerView.findViewHolderForAdapterPosition(mLastIndex);
                            if(holder != null)
                                holder.setViewAlpha(R.id.item_dev_mode_root, ALPHA_UN_SELECT);
                        }

                        // If the panel was hidden, any tap reveals it, but tapping music (position
                        // 1) only reveals the panel and sends no command.
                        if(IsModeHide) {
                            if(pos == 1){
                                LogUtil.e(LogUtil.MusicState, "=== ModeFragment4: 未开灯情况下 点击音乐按钮 --- 停留一下");
                                IsSendCmd = false;
                            }
                            IsModeHide = false;
                            rootView.findViewById(R.id.fl_mode_layout).setVisibility(IsModeHide?View.GONE:View.VISIBLE);
                            rootView.findViewById(R.id.mode_space).setVisibility(IsModeHide?View.VISIBLE:View.GONE);
                        }

                        else {
                            // With the panel visible, tapping music after a mode from 4 to 7 sends
                            // nothing: from index 5, a tap on position 1 skips the command, while
                            // from mic (0) it sends 65.
                            if(mLastIndex > 3 && pos == 1){
                                LogUtil.e(LogUtil.MusicState, "=== ModeFragment4: 开灯情况下 点击音乐按钮 --- 停留一下");
                                IsSendCmd = false;
                            }
                        }

                        // The playback state is read before saveCurMusicPath and setModeIcon and
                        // is passed along with the mode command.
                        boolean IsModeMusicState = mModeMusicFrag != null && mModeMusicFrag.IsPlaying();
                        if(mModeMusicFrag != null) {
                            mModeMusicFrag.saveCurMusicPath();
                            mModeMusicFrag.setModeIcon(activity, pos, itemBean.Logo);
                        }
                        if(IsSendCmd) {
                            LogUtil.e(LogUtil.MusicState, "=== ModeFragment4: 切换Mode命令 --- ModeMusicPlayState = " + IsModeMusicState);
                            activity.doAction(itemBean.Id, IsModeMusicState);
                        }

                        // This holder is the clicked item's own holder; the one declared above is
                        // scoped to its if block.
                        holder.setViewAlpha(R.id.item_dev_mode_root, ALPHA_SELECT);
                        // Updated even when no command was sent, so the highlight and the later
                        // saved index follow the tap.
                        mLastIndex = pos;
                    }
                });
            }
        };
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Forwarded to the child panel; the data is dropped if that fragment was not found.
     */
    public void setModeMusicData(List<LocalTrack> mMusicList, String curPlayPath, boolean preload){
        if(mModeMusicFrag != null)
            mModeMusicFrag.setModeMusicData(mMusicList, curPlayPath, preload);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id == R.id.fl_mode_layout)
            ;
        // Opens MusicActivity with the device id stored under "devId" in a nested bundle passed as
        // the "bundle" extra.
        if(id == R.id.for_test){
            Intent intent = new Intent();
            intent.setClass(activity, MusicActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("devId", device.getDevice_id());
            intent.putExtra("bundle", bundle);
            activity.startActivity(intent);
        }
    }
}
