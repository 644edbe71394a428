/*
 * Binds home-screen device cards in a recycler list and turns taps on them into callbacks on an
 * OnClickEventListener. bindViewHolder draws each card in one of three looks (OTP type, online,
 * offline). For online devices it caches power and state text per device in the "StateOn" store,
 * and the power button and the override map from setPersetDevices read that cache back.
 * updateItemView requests a partial redraw of one device and records a mode that doItemRefresh
 * uses to choose cached, live or full binding. prevBtnClickTime is shared by the power and card
 * handlers so a card tap right after a power tap is ignored.
 */
package am.doit.dohome.pro.Adapter;

import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.MyView.SwipeLayout.SwipeMenuLayout;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;
import am.doit.dohome.pro.Utilities.Utils;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import java.util.HashMap;
import java.util.List;

public class DevicesAdapter extends MyBaseAdapter<BaseDevice> {

    private OnClickEventListener mListener;

    /**
     * Time of the last accepted power or card tap in milliseconds, read by the 500 ms guard in the
     * card click handler.
     */
    private long prevBtnClickTime = 0L;

    //临时状态的有效时间
    private static final long TIME_INVALID = 2000L;
    /**
     * Set by updateItemView only when it finds a matching row and read by doItemRefresh; it keeps
     * its last value until the next match.
     */
    private int mode;

    public DevicesAdapter(Context mContext,int ItemLayoutID, OnClickEventListener listener) {
        super(ItemLayoutID, mContext, null, false);
        mListener = listener;
    }

    public DevicesAdapter(Context context, int ItemLayoutID, List<BaseDevice> mDatas, OnClickEventListener listener) {
        super(ItemLayoutID, context, mDatas, true);
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Joins each device's name, state text, local flag and online flag in list order into one
     * string and hashes it with Utils.encodeMD5, so a changed result means that joined text
     * changed.
     */
    public String getMD5(){

        String tempMD5 = "";

        for (int i = 0; i < mDatas.size(); i++){

            BaseDevice device = mDatas.get(i);
            String deviceInfo = device.getDeviceInfo().getDeviceName() + device.getState(mContext) + device.getDeviceInfo().getLocal() + device.isOnline();
            tempMD5 = tempMD5 + deviceInfo;

        }

        return Utils.encodeMD5(tempMD5);
    }

    /*------ 以下是主页刷新逻辑 -------*/
    private Handler mHandler = new Handler();
    /**
     * Maps device id to a power state that overrides the device's own state in bindViewHolder;
     * null means no override is active.
     */
    private HashMap<String, Boolean> mPersetDeviceMap = null;


    /**
     * Each call replaces the map, redraws every row with it and restarts the 2000 ms expiry. The
     * expiry only nulls the field and does not redraw, so rows keep the override look until they
     * are next bound.
     */
    public void setPersetDevices(HashMap<String, Boolean> persetDeviceMap){

        mPersetDeviceMap = persetDeviceMap;

        notifyDataSetChanged();

        // Passing null cancels every pending task on this handler, so an older expiry cannot clear
        // the new map early.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                mPersetDeviceMap = null;

            }
        }, TIME_INVALID);

    }

    /**
     * Looks only at indexes start through end inclusive and asks for a payload refresh ("item") of
     * each row whose device id equals deviceID. A null id or an empty list does nothing. Example:
     * start 2, end 5 with the device at index 7 triggers no refresh and leaves mode unchanged.
     */
    public void updateItemView(String deviceID, int start, int end, int mode){

        if (deviceID == null || mDatas == null || mDatas.size() == 0) return;

        int totalItem = mDatas.size();

        for (int i = 0; i < totalItem; i++) {

            if (i >= start && i <= end){

                BaseDevice device = mDatas.get(i);

                if (device != null && device.getDevice_id() != null && deviceID.equals(device.getDevice_id())){

                    notifyItemChanged(i, "item");
                    this.mode = mode;

                }

            }

        }
    }

    @Override
    public void doItemRefresh(BaseViewHolder holder, BaseDevice device, int position){

        // Mode 2 draws from the cache bindViewHolder wrote, falling back to power off and a
        // default text when nothing is stored. Mode 1 draws from the device's live state. Any
        // other mode rebinds the whole card.
        if (mode == 2){

            boolean tempPower = MySpUtil.getBoolean(mContext, "StateOn", device.getDevice_id() + "__PowerOnTemp", false);
            String tempState = MySpUtil.getString(mContext, "StateOn", device.getDevice_id() + "__StateTemp", "关");

            holder.setPowerState(R.id.iv_PowerOn, tempPower);

            // With SHOW_DEV_STATE_RGB the stored state text is shown; otherwise only an on/off
            // word taken from the cached power flag.
            if (Globals.SHOW_DEV_STATE_RGB){

                holder.setTextView(R.id.tv_DeviceState, tempState);

            }else {

                holder.setTextView(R.id.tv_DeviceState, mContext.getString( (!tempPower) ? R.string.off : R.string.on));

            }

            String message = "【" + device.getSimpleDevice_id() + "】_临时更新: tempPower:" + tempPower + ", tempState: " + tempState;
            ToastUtil.showToast(mContext, message);

        }else if (mode == 1){

            holder.setPowerState(R.id.iv_PowerOn, device.isTurnedOn());

            if (Globals.SHOW_DEV_STATE_RGB){

                holder.setTextView(R.id.tv_DeviceState, device.getState(mContext));

            }else {

                holder.setTextView(R.id.tv_DeviceState, mContext.getString( (!device.isTurnedOn()) ? R.string.off : R.string.on));

            }
            ToastUtil.showToast(mContext, "主页设备_" + position + " 部分更新");

        }else {

            bindViewHolder(holder, device, position);

        }

    }

    @Override
    public void bindViewHolder(final BaseViewHolder holder, final BaseDevice device, final int pos) {

        // A null device leaves the holder untouched, so it keeps whatever it showed before.
        if (device == null) return;

        holder.setTextView(R.id.tv_DeviceName, device.getDevice_name());
        holder.setImageViewResource(R.id.iv_DeviceLogo, (device.getDevIconId()));

        // OTP devices are matched by exact device type and always drawn as available with the
        // power button off, whatever their online state.
        if (device.getDeviceType().equals("_DT-OTP-WY")
                || device.getDeviceType().equals("_DT-OTP-WYRGB")
                || device.getDeviceType().equals("_DT-OTP-STRIP")){

            holder.setViewBackgroundResource(R.id.cv_content_device, R.drawable.my_shadow8_8_ffffff_bbbbbb);

            holder.setViewAlpha(R.id.iv_DeviceLogo, 1F);
            holder.setPowerState(R.id.iv_PowerOn, false);

            holder.setTextView(R.id.tv_NetState, R.string.otp_device);

            holder.setTextView(R.id.tv_DeviceState, R.string.device_is_available);
            holder.setTextViewColor(R.id.tv_DeviceName, mContext.getResources().getColor(R.color.myTextColor));

        }else if (device.isOnline()) {

            holder.setViewBackgroundResource(R.id.cv_content_device, R.drawable.my_shadow8_8_ffffff_bbbbbb);
            holder.setViewAlpha(R.id.iv_DeviceLogo, 1F);

            //判断当前设备是否已改变
            String device_id = device.getDevice_id();

            // An override entry for this device wins over the device's own state. Power comes from
            // the map; the text is the cached text, or the off string when the override is false.
            // Example: map {id: false} shows power off and the off string even if the device
            // reports on.
            if (mPersetDeviceMap != null && mPersetDeviceMap.containsKey(device_id)){

                holder.setPowerState(R.id.iv_PowerOn, mPersetDeviceMap.get(device_id));

                String tempState = MySpUtil.getString(mContext, "StateOn", device_id + "__StateTemp", mContext.getString(R.string.on));
                if (!mPersetDeviceMap.get(device_id)) tempState = mContext.getString(R.string.off);

                if (Globals.SHOW_DEV_STATE_RGB){

                    holder.setTextView(R.id.tv_DeviceState, tempState);

                }else {
                    holder.setTextView(R.id.tv_DeviceState, mContext.getString( (mPersetDeviceMap.get(device_id)) ? R.string.on : R.string.off));
                }

                if (device.getSimpleDevice_id().equals("98ee")){
                    LogUtil.e(LogUtil.TEMP,"【" + device.getSimpleDevice_id() + "】临时状态 " + tempState);
                }

            }else {

                // With no override the live state is shown and the cache refreshed. Power is
                // stored every time but the text only while on, so the cache keeps the last
                // on-state description for use when the device is switched back on.
                boolean isOn = device.isTurnedOn();

                holder.setPowerState(R.id.iv_PowerOn, isOn);

                String tempState = device.getState(mContext);

                if (Globals.SHOW_DEV_STATE_RGB){

                    holder.setTextView(R.id.tv_DeviceState, tempState);

                }else {
                    holder.setTextView(R.id.tv_DeviceState, mContext.getString( (isOn) ? R.string.on : R.string.off));
                }

                MySpUtil.putBoolean(mContext, "StateOn", device_id + "__PowerOnTemp", isOn);
                if (isOn) MySpUtil.putString(mContext, "StateOn", device_id + "__StateTemp", tempState);

                if (device.getSimpleDevice_id().equals("98ee")){
                    LogUtil.e(LogUtil.TEMP,"【" + device.getSimpleDevice_id() + "】Stat= " + device.getDeviceStat());
                }

            }

            holder.setTextViewColor(R.id.tv_DeviceName, mContext.getResources().getColor(R.color.myTextColor));

            //需要判断状态是局域网还是远程状态
            if (device.getLocal()){
                holder.setTextView(R.id.tv_NetState, R.string.local_device);
            }else {
                holder.setTextView(R.id.tv_NetState, R.string.remote_device);
            }

        } else {

            // Offline cards get the grey background, a half-transparent logo and a dark grey name.
            holder.setViewBackgroundResource(R.id.cv_content_device, R.drawable.my_shadow8_8_f0f0f0_bbbbbb);
            holder.setViewAlpha(R.id.iv_DeviceLogo, 0.5F);

            holder.setPowerState(R.id.iv_PowerOn, false);

            holder.setTextView(R.id.tv_NetState, R.string.offline);
            holder.setTextView(R.id.tv_DeviceState, R.string.offline);
            holder.setTextViewColor(R.id.tv_DeviceName, mContext.getResources().getColor(R.color.myGrayDark));
        }

        holder.setClickListener(R.id.iv_PowerOn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps are ignored for offline devices and for ids containing "_DT-ROBOT".
                if (!device.isOnline()) return;
                if (device.getDevice_id().contains("_DT-ROBOT")) return;

                // Stamped before any other work so a card tap within 500 ms of this power tap is
                // dropped by the card handler.
                prevBtnClickTime = System.currentTimeMillis();

                // The button's selected state is the displayed power. The new state is its
                // inverse, and that inverse is what every branch below and the listener receive.
                boolean viewSelected = holder.isViewSelected(R.id.iv_PowerOn);
                holder.setViewSelected(R.id.iv_PowerOn, !viewSelected);

                // Device kind is found here by substring of the device id, whereas bindViewHolder
                // compares the device type.
                if (device.getDevice_id().contains("_DT-OTP-WY")
                        || device.getDevice_id().contains("_DT-OTP-STRIP")
                        || device.getDevice_id().contains("_DT-OTP-WYRGB")){

                    //实时更新主页设备状态
                    holder.setTextView(R.id.tv_DeviceState, mContext.getString( (!viewSelected) ? R.string.on : R.string.off));
                    LogUtil.e(LogUtil.OTP, "操作: 开关--> " + ((viewSelected) ? "关闭" : "打开"));

                }else if (device.getDevice_id().contains("_DT-ROBOT") || device.getDevice_id().contains("_ASPED")){
                    //扫地机器人没有开关指令

                }else if (device.getDevice_id().contains("_DT-PLUG")){

                    //插座：手动记录开关状态
                    MySpUtil.putBoolean(mContext, "StateOn", device.getDevice_id() + "__PowerOnTemp", !viewSelected);

                    holder.setTextView(R.id.tv_DeviceState, mContext.getString( (!viewSelected) ? R.string.on : R.string.off));

                }else {

                    // Turning off shows the off string. Turning on shows the cached text when
                    // SHOW_DEV_STATE_RGB is set, else the on string.
                    if (viewSelected){

                        holder.setTextView(R.id.tv_DeviceState, mContext.getString( R.string.off));

                    }else {

                        String tempState = MySpUtil.getString(mContext, "StateOn", device.getDevice_id() + "__StateTemp", mContext.getString(R.string.on));

                        if (Globals.SHOW_DEV_STATE_RGB){

                            holder.setTextView(R.id.tv_DeviceState, tempState);

                        }else {
                            holder.setTextView(R.id.tv_DeviceState, mContext.getString( (!viewSelected) ? R.string.on : R.string.off));

                        }

                    }

                    // Only this general branch sends the real-time BulbEvent with the device id
                    // and the new power state.
                    BulbEvent.sendRealTimeEvent(device.getDevice_id(), !viewSelected);

                }

                // The listener receives the new power state for every device kind that got past
                // the early returns.
                if (mListener != null){

                    mListener.onDevicePowerClicked(device, !viewSelected);

                }

            }
        });

        holder.setClickListener(R.id.cv_content_device, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                long now = System.currentTimeMillis();
                // A tap within 500 ms of the previous accepted power or card tap is ignored.
                // Example: a power tap at t=1000 and a card tap at t=1300 is dropped; at t=1600
                // the card tap goes through.
                if (now - prevBtnClickTime < 500L) return;
                prevBtnClickTime = System.currentTimeMillis();

                mListener.onDeviceItemClicked(device);

            }
        });

        holder.setLongClickListener(R.id.cv_content_device, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                mListener.onDeviceItemLongClicked(device);
                // Returning true consumes the long press so it does not also fire as a click.
                return true;

            }
        });


        holder.setClickListener(R.id.btn_device_rename, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((SwipeMenuLayout)holder.getView(R.id.device_item_frame)).quickClose();

                // The swipe menu is closed first so the row is back in place before the listener
                // acts on it.
                mListener.onDeviceRename(device, pos);
            }
        });

        holder.setClickListener(R.id.btn_device_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((SwipeMenuLayout)holder.getView(R.id.device_item_frame)).quickClose();

                mListener.onDeviceDelete(device, pos);

            }
        });

    }

    /**
     * Callbacks for card taps; rename and delete also receive the adapter position the card was
     * bound at.
     */
    public interface OnClickEventListener{

        void onDeviceItemClicked(BaseDevice device);

        void onDeviceItemLongClicked(BaseDevice device);

        void onDevicePowerClicked(BaseDevice device, boolean isOn);

        void onDeviceRename(BaseDevice device, int pos);

        void onDeviceDelete(BaseDevice device, int pos);

    }
}
