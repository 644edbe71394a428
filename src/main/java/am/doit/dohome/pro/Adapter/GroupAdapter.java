/*
 * Binds each group row: its name, its device count, a background chosen by the group's room
 * attribute, and power toggles for light, plug and fan plus a master toggle. The master toggle is
 * selected whenever any member device is on. Group membership comes from a map keyed by group id,
 * and each device's state comes from DeviceManager unless the short-lived preset map set by
 * setPersetDevices overrides it. Button taps update the views at once and report to
 * OnClickEventListener, which also gets row click, long click, rename, delete and swipe-state
 * events. updateItemView stores one category's temporary power state in shared preferences and
 * asks for a partial refresh, which doItemRefresh applies according to the stored mode.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.Bean.BaseDeviceBean;
import am.doit.dohome.pro.Bean.GroupBean;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.MyView.SwipeLayout.SwipeMenuLayout;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;
import am.doit.dohome.pro.Utilities.Utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class GroupAdapter extends MyBaseAdapter<GroupBean> {

    /**
     * Maps a group id to the device beans in that group. A missing key counts as zero devices and
     * leaves every category toggle hidden.
     */
    private HashMap<String, BaseDeviceBean[]> mDeviceMap;
    private OnClickEventListener mListener;
    /**
     * Maps a device id to a power state shown in place of the device's own state. It is non-null
     * only during the TIME_INVALID window after setPersetDevices.
     */
    private HashMap<String, Boolean> mPersetDeviceMap = null;

    /**
     * Milliseconds that the preset map stays in effect before the handler clears it.
     */
    private final static long TIME_INVALID = 2000;
    /**
     * One timestamp shared by the power handlers and the row click handler of every row. A tap on
     * any row soon after a tap on another is ignored: within 500 ms for power buttons and 300 ms
     * for a row click.
     */
    private long prevBtnClickTime = 0;
    /**
     * Refresh mode set by the latest updateItemView. With 2, stored temporary state is applied to
     * the views; with 1, only a toast is shown; any other value does a full rebind. It is
     * adapter-wide, so it applies to every row refreshed afterwards.
     */
    private int mode = 0;
    /**
     * Used only to clear the preset map after the delay.
     */
    private Handler mHandler = new Handler();

    public GroupAdapter(Context context, int layoutId, List<GroupBean> group, HashMap<String, BaseDeviceBean[]> deviceMap, OnClickEventListener listener) {
        super(layoutId, context, group, true);
        mListener = listener;
        mDeviceMap = deviceMap;
    }

    /**
     * Replaces the membership map and rebinds every row, so device counts and toggle visibility
     * are recomputed.
     */
    public void setGroupMap(HashMap<String, BaseDeviceBean[]> deviceMap) {
        mDeviceMap = deviceMap;
        notifyDataSetChanged();
    }

    public String getMD5() {
        String allInfo = "";
        for (int i = 0; i < mDatas.size(); i++) {
            GroupBean group = mDatas.get(i);
            allInfo += "";
        }
        String md5Code = Utils.encodeMD5(allInfo);
        return md5Code;
    }

    /**
     * Installs preset states and rebinds at once, so rows show the presets before devices report
     * back.
     */
    public void setPersetDevices(HashMap<String, Boolean> persetDevMap){
        mPersetDeviceMap = persetDevMap;
        notifyDataSetChanged();
        // Dropping earlier callbacks restarts the two-second window, so a second call inside the
        // window is not cut short by the first call's timer.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clearing does not trigger a rebind; rows return to live device state on their
                // next bind.
                mPersetDeviceMap = null;
            }
        }, TIME_INVALID);
    }

    /**
     * Keys are the group id plus a fixed suffix in the "StateOn" preferences, so one stored value
     * per group survives until it is overwritten. The method returns without doing anything when
     * there is no data or no group id; position is not range-checked.
     */
    public void updateItemView(int position,boolean isPowerOnTemp,  String typeTemp, int mode){

        if (mDatas == null || mDatas.size() == 0) {
            return;
        }
        GroupBean bean = mDatas.get(position);
        if (bean == null || bean.getGroupId() == null) {
            return;
        }
        MySpUtil.putString(mContext,"StateOn",bean.getGroupId()+"__GroupCategoryTemp", typeTemp);
        MySpUtil.putBoolean(mContext,"StateOn",bean.getGroupId()+"__GroupPowerOnTemp", isPowerOnTemp);
        notifyItemChanged(position, "item");
        this.mode = mode;
    }
    @Override
    public void doItemRefresh(final BaseViewHolder holder, final GroupBean bean, final int pos) {
        super.doItemRefresh(holder, bean, pos);
        if (mode == 2) {
            // The default empty category matches none of the branches below, so a group with
            // nothing stored leaves its views unchanged.
            final String mCategory = MySpUtil.getString(mContext,"StateOn",bean.getGroupId()+"__GroupCategoryTemp", "");
            boolean mIsOn = MySpUtil.getBoolean(mContext,"StateOn", bean.getGroupId()+"__GroupPowerOnTemp",false);
            final ImageView groupPowerBtn = (ImageView) holder.getView(R.id.group_item_power);
            final ImageView bulbPowerBtn = (ImageView) holder.getView(R.id.group_list_item_bulb_power);
            final TextView bulbPowerStat = (TextView) holder.getView(R.id.group_list_item_bulb_power_text);
            final ImageView plugPowerBtn = (ImageView) holder.getView(R.id.group_list_item_plug_power);
            final TextView plugPowerStat = (TextView) holder.getView(R.id.group_list_item_plug_power_text);
            final ImageView fanPowerBtn = (ImageView) holder.getView(R.id.group_list_item_fan_power);
            final TextView fanslugPowerStat = (TextView) holder.getView(R.id.group_list_item_fan_power_text);

            // The stored category's toggle and label take the stored state. The master toggle
            // turns on if that state is on, and turns off only when the other two categories are
            // also off. For example, with light stored off while plug is selected, the master
            // toggle stays selected.
            if (TextUtils.equals(mCategory, "light")) {
                bulbPowerBtn.setSelected(mIsOn);
                bulbPowerStat.setText(mContext.getString(!mIsOn ? R.string.off : R.string.on));
                if (mIsOn) {
                    groupPowerBtn.setSelected(true);
                }else {
                    if (!plugPowerBtn.isSelected() && !fanPowerBtn.isSelected()) {
                        groupPowerBtn.setSelected(false);
                    }
                }
            }
            if (TextUtils.equals(mCategory, "plug")) {
                plugPowerBtn.setSelected(mIsOn);
                plugPowerStat.setText(mContext.getString(!mIsOn ? R.string.off : R.string.on));
                if (mIsOn) {
                    groupPowerBtn.setSelected(true);
                }else {
                    if (!bulbPowerBtn.isSelected() && !fanPowerBtn.isSelected()) {
                        groupPowerBtn.setSelected(false);
                    }
                }
            }
            if (TextUtils.equals(mCategory, "fan")) {
                fanPowerBtn.setSelected(mIsOn);
                fanslugPowerStat.setText(mContext.getString(!mIsOn ? R.string.off : R.string.on));
                if (mIsOn) {
                    groupPowerBtn.setSelected(true);
                }else {
                    if (!plugPowerBtn.isSelected() && !bulbPowerBtn.isSelected()) {
                        groupPowerBtn.setSelected(false);
                    }
                }
            }
        }else if (mode ==1){
            ToastUtil.showToast(mContext, "主页设备_"+pos+" 部分更新");
        }else {
            // Modes other than 1 and 2 fall back to a full bind of the row.
            bindViewHolder(holder, bean, pos);
        }
    }

    @Override
    public void bindViewHolder(final BaseViewHolder holder, GroupBean group, final int pos) {
        holder.setTextView(R.id.group_item_name, group.getGroupName());
        BaseDeviceBean[] beanGroup = mDeviceMap.get(group.getGroupId());
        int deviceNum = (beanGroup == null) ? 0 : beanGroup.length;
        holder.setTextView(R.id.group_item_num_dev, mContext.getString(R.string.dev_num)+":("+deviceNum+")");

        // The background is picked by attribute value: bedroom, dining_room, family_room or
        // kitchen. Any other value, including null, gets the custom background.
        holder.setViewBackgroundResource( R.id.rl_group_content, TextUtils.equals(group.getGroup_attr(), "bedroom") ? R.drawable.group_bedroom_bg2 :
                (TextUtils.equals(group.getGroup_attr(), "dining_room") ?
                        R.drawable.group_dining_room_bg2 : (TextUtils.equals(group.getGroup_attr(), "family_room") ?
                        R.drawable.group_family_room_bg2 : (TextUtils.equals(group.getGroup_attr(), "kitchen") ? R.drawable.group_kitchen_bg2 : R.drawable.group_custom_bg2))));

        final ImageView groupPowerBtn = (ImageView) holder.getView(R.id.group_item_power);
        final ImageView bulbPowerBtn = (ImageView) holder.getView(R.id.group_list_item_bulb_power);
        final TextView bulbPowerStat = (TextView) holder.getView(R.id.group_list_item_bulb_power_text);
        final ImageView plugPowerBtn = (ImageView) holder.getView(R.id.group_list_item_plug_power);
        final TextView plugPowerStat = (TextView) holder.getView(R.id.group_list_item_plug_power_text);
        final ImageView fanPowerBtn = (ImageView) holder.getView(R.id.group_list_item_fan_power);
        final TextView fanSlugPowerStat = (TextView) holder.getView(R.id.group_list_item_fan_power_text);

        // Every toggle is reset to hidden and off before the device scan, because the holder may
        // still show state from a group bound to it earlier.
        groupPowerBtn.setSelected(false);
        bulbPowerBtn.setVisibility(View.GONE);
        bulbPowerStat.setVisibility(View.GONE);
        plugPowerBtn.setVisibility(View.GONE);
        plugPowerStat.setVisibility(View.GONE);
        fanPowerBtn.setVisibility(View.GONE);
        fanSlugPowerStat.setVisibility(View.GONE);

        bulbPowerBtn.setSelected(false);
        bulbPowerStat.setText(mContext.getString(R.string.off));
        plugPowerBtn.setSelected(false);
        plugPowerStat.setText(mContext.getString(R.string.off));
        fanPowerBtn.setSelected(false);
        fanSlugPowerStat.setText(mContext.getString(R.string.off));
        // Each device that DeviceManager knows reveals its category's toggle. Devices it does not
        // find are skipped completely, so they affect neither visibility nor power state.
        if (beanGroup != null) {
            for (BaseDeviceBean bean:beanGroup) {
                BaseDevice dev = DeviceManager.shareInstance().getDeviceById(bean.getDeviceId());
                if (dev != null) {
                    if (TextUtils.equals(dev.getDeviceCategory(), "light")) {
                        bulbPowerBtn.setVisibility(View.VISIBLE);
                        bulbPowerStat.setVisibility(View.VISIBLE);
                    }
                    if (TextUtils.equals(dev.getDeviceCategory(), "plug")) {
                        plugPowerBtn.setVisibility(View.VISIBLE);
                        plugPowerStat.setVisibility(View.VISIBLE);
                    }
                    if (TextUtils.equals(dev.getDeviceCategory(), "fan")) {
                        fanPowerBtn.setVisibility(View.VISIBLE);
                        fanSlugPowerStat.setVisibility(View.VISIBLE);
                    }
                    boolean isPowerOn;
                    // While the preset map holds this device id, its preset value replaces the
                    // device's reported state.
                    if (mPersetDeviceMap!= null && mPersetDeviceMap.containsKey(dev.getDevice_id())) {
                        isPowerOn = mPersetDeviceMap.get(dev.getDevice_id());
                        if (dev.getSimpleDevice_id().equals("98ee")) {
                            LogUtil.e(LogUtil.TEMP,"【"+dev.getSimpleDevice_id()+"】"+"分组 预设 "+isPowerOn);
                        }
                    }else {
                        isPowerOn = dev.isTurnedOn();
                        if (dev.getSimpleDevice_id().equals("98ee")) {
                            LogUtil.e(LogUtil.TEMP,"【"+dev.getSimpleDevice_id()+"】"+"分组 正常 "+isPowerOn);
                        }
                    }
                    // This loop only ever turns toggles on. A category therefore shows on when at
                    // least one of its devices is on, and the master toggle when any device is on.
                    if (isPowerOn) {
                        groupPowerBtn.setSelected(true);
                        if (TextUtils.equals(dev.getDeviceCategory(), "light")) {
                            bulbPowerBtn.setSelected(true);
                            bulbPowerStat.setText(mContext.getString(R.string.on));
                        }
                        if (TextUtils.equals(dev.getDeviceCategory(), "plug")) {
                            plugPowerBtn.setSelected(true);
                            plugPowerStat.setText(mContext.getString(R.string.on));
                        }
                        if (TextUtils.equals(dev.getDeviceCategory(), "fan")) {
                            fanPowerBtn.setSelected(true);
                            fanSlugPowerStat.setText(mContext.getString(R.string.on));
                        }
                    }
                }
            }
        }
        SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) holder.getView(R.id.group_item_frame);
        // The row's current swipe-enabled flag is reported to the listener on every bind.
        mListener.onGroupItemSwiped(pos, swipeMenuLayout.isSwipeEnable());

        // The master toggle flips itself and forces all three category toggles and labels to the
        // new state, including hidden ones, then reports category "all".
        holder.setClickListener(R.id.group_item_power, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - prevBtnClickTime < 500) {
                    return;
                }
                prevBtnClickTime = System.currentTimeMillis();
                final ImageView btn = (ImageView)v;
                boolean mode = !btn.isSelected();
                btn.setSelected(mode);
                boolean isOn = btn.isSelected();

                bulbPowerBtn.setSelected(isOn);
                bulbPowerStat.setText(mContext.getString(!isOn ? R.string.off : R.string.on));

                plugPowerBtn.setSelected(isOn);
                plugPowerStat.setText(mContext.getString(!isOn ? R.string.off : R.string.on));

                fanPowerBtn.setSelected(isOn);
                fanSlugPowerStat.setText(mContext.getString(!isOn ? R.string.off : R.string.on));

                if (mListener != null) {
                    mListener.onGroupPowerClicked(pos, "all", isOn);
                }
            }
        });
        // A category toggle flips only itself. The master toggle follows the same rule as in
        // doItemRefresh: on when this toggle is on, off only when the other two are off too.
        holder.setClickListener(R.id.group_list_item_bulb_power, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - prevBtnClickTime < 500) {
                    return;
                }
                prevBtnClickTime = System.currentTimeMillis();
                final ImageView btn = (ImageView)v;
                boolean mode = !btn.isSelected();
                btn.setSelected(mode);
                boolean isOn = btn.isSelected();

                bulbPowerStat.setText(mContext.getString(!isOn ? R.string.off : R.string.on));
                if (isOn) {
                    groupPowerBtn.setSelected(true);
                }else {
                    if (!plugPowerBtn.isSelected() && !fanPowerBtn.isSelected()) {
                        groupPowerBtn.setSelected(false);
                    }
                }
                if (mListener != null) {
                    mListener.onGroupPowerClicked(pos, "light", isOn);
                }
            }
        });
        // Same as the light handler, applied to the plug toggle and reported as "plug".
        holder.setClickListener(R.id.group_list_item_plug_power, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - prevBtnClickTime < 500) {
                    return;
                }
                prevBtnClickTime = System.currentTimeMillis();
                final ImageView btn = (ImageView)v;
                boolean mode = !btn.isSelected();
                btn.setSelected(mode);
                boolean isOn = btn.isSelected();

                plugPowerStat.setText(mContext.getString(!isOn ? R.string.off : R.string.on));
                if (isOn) {
                    groupPowerBtn.setSelected(true);
                }else {
                    if (!bulbPowerBtn.isSelected() && !fanPowerBtn.isSelected()) {
                        groupPowerBtn.setSelected(false);
                    }
                }

                if (mListener != null) {
                    mListener.onGroupPowerClicked(pos, "plug", isOn);
                }
            }
        });

        // Same as the light handler, applied to the fan toggle and reported as "fan".
        holder.setClickListener(R.id.group_list_item_fan_power, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - prevBtnClickTime < 500) {
                    return;
                }
                prevBtnClickTime = System.currentTimeMillis();
                final ImageView btn = (ImageView)v;
                boolean mode = !btn.isSelected();
                btn.setSelected(mode);
                boolean isOn = btn.isSelected();

                fanSlugPowerStat.setText(mContext.getString(!isOn ? R.string.off : R.string.on));
                if (isOn) {
                    groupPowerBtn.setSelected(true);
                }else {
                    if (!bulbPowerBtn.isSelected() && !plugPowerBtn.isSelected()) {
                        groupPowerBtn.setSelected(false);
                    }
                }

                if (mListener != null) {
                    mListener.onGroupPowerClicked(pos, "fan", isOn);
                }
            }
        });
        // Returning true consumes the long press, so the row's click handler does not also fire.
        holder.setLongClickListener(R.id.rl_group_content, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mListener.onGroupItemLongClicked(pos);
                return true;
            }
        });
        holder.setClickListener(R.id.rl_group_content, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window is shorter than the power buttons' window, but it reads the same
                // timestamp, so a row tap within 300 ms of a power tap is dropped.
                if (System.currentTimeMillis() - prevBtnClickTime < 300) {
                    return;
                }
                prevBtnClickTime = System.currentTimeMillis();
                mListener.onGroupItemClicked(pos);
            }
        });
        holder.setClickListener(R.id.btn_group_rename, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The swipe menu is closed before the callback, so the row is not left open after
                // a rename or removal.
                SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) holder.getView(R.id.group_item_frame);
                swipeMenuLayout.quickClose();
                mListener.onGroupItemRename(pos);
            }
        });
        holder.setClickListener(R.id.btn_group_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) holder.getView(R.id.group_item_frame);
                swipeMenuLayout.quickClose();
                mListener.onGroupItemRemove(pos);
            }
        });
    }

    /**
     * Every position passed to these callbacks is the position captured when the row was last
     * bound.
     */
    public interface OnClickEventListener {
        public void onGroupItemClicked(int position);
        public void onGroupItemLongClicked(int position);
        public void onGroupItemRemove(int position);
        public void onGroupItemRename(int position);
        public void onGroupPowerClicked(int position, String category, boolean isOn);
        public void onGroupItemSwiped(int position, boolean swipeEnable);
    }
}
