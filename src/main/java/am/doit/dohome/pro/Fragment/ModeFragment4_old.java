/*
 * Shows a four-column grid of eight lighting modes and a spinning icon for the chosen one, and
 * saves the chosen grid position per device in preferences. onAttach takes the host activity, its
 * device and whether the host is the OTP screen. onActivityCreated builds the animator and grid,
 * then handlePreSend brings the view in line with the light's power state and the saved mode.
 * onHiddenChanged saves the position when the fragment hides and runs handlePreSend again when it
 * shows. The selected position in mLastIndex is shared by the adapter's binding, its click handler
 * and the saved preference.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.BaseFragmentActivity;
import am.doit.dohome.pro.Activity.Ui4_DeviceControlActivity;
import am.doit.dohome.pro.Activity.Ui4_OTPControlActivity;
import am.doit.dohome.pro.Adapter.BaseViewHolder;
import am.doit.dohome.pro.Adapter.MyBaseAdapter;
import am.doit.dohome.pro.Bean.BaseItemBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Service.Music.MusicActivity;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ModeFragment4_old extends Fragment implements View.OnClickListener
{
    /**
     * Alpha given to the selected grid cell and to each other cell.
     */
    private static final float ALPHA_SELECT     = 1.0f;
    private static final float ALPHA_UN_SELECT  = 0.5f;

    private BaseFragmentActivity    activity;
    private BaseDevice              device;

    private View                        rootView;
    private ImageView                   mModeIcon;
    private RecyclerView                mRecyclerView;
    private MyBaseAdapter<BaseItemBean> mAdapter;
    private ObjectAnimator              mAnimation;
    private boolean                     isPowerOn = false;

    private boolean IsModeHide = true;
    private boolean IsOtp      = false;

    private Drawable mModeBg        = null;
    /**
     * Grid position of the selected mode, which indexes both ICON and ID; handlePreSend sets it to
     * -1 while the light is off, and the starting 7 is the last entry.
     */
    private int      mLastIndex     = 7;

    /**
     * ICON and ID are parallel arrays: grid position i shows ICON[i] and sends ID[i], and the
     * saved index refers to the same position in both.
     */
    public int ICON[] = {
        R.drawable.ui4_mode_mic,
        R.drawable.ui4_mode_music,
        R.drawable.ui4_mode_shake,
        R.drawable.ui4_mode_custom,
        R.drawable.ui4_mode_relaxa,
        R.drawable.ui4_mode_colorfu,
        R.drawable.ui4_mode_night,
        R.drawable.ui4_mode_read,
    };

    // Action codes: mic, music, shake, custom, relax, colorful, night, read
    public int ID[] = {
        64,
        65,
        66,
        67,
        68,
        69,
        70,
        71
    };

    private int[] mTab_Icon = {
        R.drawable.ui4_tab_timer_selector,
        R.drawable.ui4_tab_delayer_selector,
        R.drawable.ui4_tab_timezone_selector
    };

    /**
     * Replaces the device whose id forms the preference keys; it is first used on the next show or
     * hide.
     */
    public void resetDevice(BaseDevice device)
    {
        this.device = device;
    }

    /**
     * In a non-OTP host, handlePreSend reads the power state from the activity and overwrites this
     * value.
     */
    public void setPowerOn(boolean isPowerOn)
    {
        this.isPowerOn = isPowerOn;
    }

    public int getLastIndex()
    {
        return mLastIndex;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // Called on every hide and show, before the fragment's own handling.
        activity.handleFragShow();

        if(hidden)
        {
            // Ending the animator stops the spin while the fragment is hidden.
            if(mAnimation != null)
                mAnimation.end();

            // No key can be built without a device id, so nothing is saved.
            if(device == null || device.getDevice_id() == null)
                return;

            // For device id "abc" the key is "abc__Key_Mode_Index" in the "StateOn" store; a -1
            // saved while the light was off is clamped back to 7 by handlePreSend on the next
            // read.
            MySpUtil.putInt(activity, "StateOn", device.getDevice_id() + "__Key_Mode_Index", mLastIndex);
        }
        else
        {
            handlePreSend();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host must be a BaseFragmentActivity or this cast throws; IsOtp later decides whether
        // the power check and the action resend run.
        activity = (BaseFragmentActivity) getActivity();
        device = activity.getDevice();
        IsOtp  = (activity instanceof Ui4_OTPControlActivity);
    }

    /**
     * Puts the given title in the arguments under "title".
     */
    public static ModeFragment4_old newInstance(String title)
    {
        ModeFragment4_old fragment = new ModeFragment4_old();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.ui4_fragment_mode_old, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // initView needs rootView from onCreateView and activity from onAttach, so it runs only
        // after both.
        initView();
    }

    private void initView()
    {
        rootView.findViewById(R.id.for_test).setOnClickListener(this);
        rootView.findViewById(R.id.fl_mode_layout).setOnClickListener(this);
        // IsModeHide starts true, so the icon frame stays hidden until handlePreSend or a grid
        // click shows it.
        rootView.findViewById(R.id.fl_mode_layout).setVisibility(IsModeHide ? View.GONE : View.VISIBLE);

        mModeIcon   = (ImageView)rootView.findViewById(R.id.iv_mode_icon);
        // One full turn every 8000 ms, repeating without end, with a linear interpolator so the
        // speed stays a constant 45 degrees per second.
        mAnimation  = ObjectAnimator.ofFloat(mModeIcon, "rotation", 0.0f, 360.0f);

        mAnimation.setDuration(8000);
        mAnimation.setRepeatCount(-1);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(-1);
        mAnimation.setRepeatMode(ValueAnimator.RESTART);

        // The adapter must exist before handlePreSend so its notifyDataSetChanged can redraw the
        // cell alphas.
        initRecyclerView();
        handlePreSend();
    }

    /**
     * Brings the icon, the frame and the grid highlight in line with the light's state. When the
     * light is off in a non-OTP host, it clears the selection and hides the frame. Otherwise it
     * loads the saved position, shows its icon and starts the spin.
     */
    private void handlePreSend()
    {
        if(device == null)
            return;

        if(!IsOtp)
        {
            // A non-OTP host is cast to Ui4_DeviceControlActivity, and the power state is taken
            // from it.
            isPowerOn = ((Ui4_DeviceControlActivity)activity).isPowerOn();

            if(!isPowerOn)
            {
                // Debug builds show a toast in this case.
                if(Globals.DEBUG)
                    ToastUtil.showToast(activity, "当前灯处于熄灭状态 ");

                // With -1 no cell matches in bindViewHolder, so every cell is dimmed, and the
                // click handler skips dimming an old cell.
                mLastIndex = -1;
                IsModeHide = true;
                rootView.findViewById(R.id.fl_mode_layout).setVisibility(View.GONE);

                if(mAdapter != null)
                    mAdapter.notifyDataSetChanged();

                return;
            }
        }

        // With nothing saved the default is ID.length-1, which is 7.
        mLastIndex = MySpUtil.getInt(activity, "StateOn", device.getDevice_id() + "__Key_Mode_Index", (ID.length-1));

        // Out-of-range values fall back to the last position; a saved -1 becomes 7.
        if(mLastIndex<0 || mLastIndex>=ID.length)
            mLastIndex = ID.length-1;

        IsModeHide = false;

        if(Globals.DEBUG)
            ToastUtil.showToast(activity, "灯打开，同步模式命令 ");

        rootView.findViewById(R.id.fl_mode_layout).setVisibility(View.VISIBLE);

        // Position 3 is the custom mode: its icon comes from a separately saved custom index into
        // Globals.CUSTOM_ICON, and a missing index (-1) falls back to ICON[3].
        if(mLastIndex == 3)
        {
            int index = MySpUtil.getInt(activity, "StateOn", device.getDevice_id() + "__Custom_Mode_Index", -1);

            if(index == -1)
                mModeBg = activity.getResources().getDrawable(ICON[mLastIndex]);
            else
                mModeBg = activity.getResources().getDrawable(Globals.CUSTOM_ICON[index]);
        }
        else
            mModeBg = activity.getResources().getDrawable(ICON[mLastIndex]);

        mModeIcon.setImageDrawable(mModeBg);
        mAnimation.start();

        if(!IsOtp)
        {
            // Only positions 4 to 7 (IDs 68 to 71) are sent again on sync; positions 0 to 3 are
            // only shown, and OTP hosts send nothing here.
            if(mLastIndex > 3)
                activity.doAction(ID[mLastIndex]);
        }

        if(mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    private void initRecyclerView()
    {
        mRecyclerView = (RecyclerView)rootView.findViewById(R.id.rv_mode_list);

        GridLayoutManager mLayoutmanager = new GridLayoutManager(activity, 4);

        mRecyclerView.setLayoutManager(mLayoutmanager);

        List<BaseItemBean> modes = new ArrayList<>();

        modes.add(BaseItemBean.builder(activity).setId(ID[0]).setKey(R.string.mic).setLogo(ICON[0]).build());
        modes.add(BaseItemBean.builder(activity).setId(ID[1]).setKey(R.string.music).setLogo(ICON[1]).build());
        modes.add(BaseItemBean.builder(activity).setId(ID[2]).setKey(R.string.shake).setLogo(ICON[2]).build());
        modes.add(BaseItemBean.builder(activity).setId(ID[3]).setKey(R.string.custom_mode).setLogo(ICON[3]).build());
        modes.add(BaseItemBean.builder(activity).setId(ID[4]).setKey(getString(R.string.mode_free)).setLogo(ICON[4]).build());
        modes.add(BaseItemBean.builder(activity).setId(ID[5]).setKey(getString(R.string.mode_corlorful)).setLogo(ICON[5]).build());
        modes.add(BaseItemBean.builder(activity).setId(ID[6]).setKey(getString(R.string.mode_night)).setLogo(ICON[6]).build());
        modes.add(BaseItemBean.builder(activity).setId(ID[7]).setKey(getString(R.string.mode_read)).setLogo(ICON[7]).build());

        mAdapter = new MyBaseAdapter<BaseItemBean>(R.layout.item_dev_mode, activity, modes, true)
        {
            @Override
            public void bindViewHolder(final BaseViewHolder holder, final BaseItemBean itemBean, final int pos)
            {
                holder.setImageView(R.id.item_dev_mode_image, itemBean.Logo);
                holder.setTextView (R.id.item_dev_mode_text,  itemBean.Key);

                // With mLastIndex 5, cell 5 is drawn at 1.0 and every other cell at 0.5.
                holder.setViewAlpha(R.id.item_dev_mode_root, (mLastIndex == pos) ? ALPHA_SELECT : ALPHA_UN_SELECT);

                holder.setClickListener(R.id.item_dev_mode_root, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(mLastIndex != -1)
                        {
                            // The old cell is dimmed through its view holder directly, without
                            // rebinding; if it is off screen the holder is null, and its next bind
                            // draws it dimmed.
                            BaseViewHolder viewHolder = (BaseViewHolder) mRecyclerView.findViewHolderForAdapterPosition(mLastIndex);

                            if(viewHolder != null)
                                viewHolder.setViewAlpha(R.id.item_dev_mode_root, ALPHA_UN_SELECT);
                        }

                        // pos is the position captured when this cell was bound.
                        mLastIndex = pos;

                        // The first click after the light was off shows the icon frame again.
                        if(IsModeHide)
                        {
                            IsModeHide = false;
                            rootView.findViewById(R.id.fl_mode_layout).setVisibility(IsModeHide?View.GONE:View.VISIBLE);
                        }

                        mModeBg = itemBean.Logo;

                        // The icon is swapped and the spin started only when doAction returns
                        // false; when it returns true the icon is left unchanged.
                        if(!activity.doAction((Integer)itemBean.Id))
                        {
                            mModeIcon.setImageDrawable(itemBean.Logo);
                            mAnimation.start();
                        }

                        holder.setViewAlpha(R.id.item_dev_mode_root, ALPHA_SELECT);
                    }
                });
            }
        };

        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v)
    {
        // The fl_mode_layout case takes no action. The for_test case opens MusicActivity with the
        // device id under "devId", inside a nested bundle stored as "bundle", so device must not
        // be null here.
        switch (v.getId())
        {
            case R.id.fl_mode_layout:
                break;

            case R.id.for_test:
                Intent intent =new Intent();
                intent.setClass(activity, MusicActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("devId", device.getDevice_id());
                intent.putExtra("bundle", bundle);
                activity.startActivity(intent);
                break;
        }
    }
}
