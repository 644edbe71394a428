/*
 * Drives a warm-white remote-control light from a fragment hosted by Ui4_OTPControlActivity.
 * Buttons, four touch tiles, an on/off switch and two sliders each build a hex command string that
 * ends in the device's group ID plus "0000", and pass it to OTPLight.doAction. The host supplies
 * parent and device in onActivityCreated, which must run before any handler, because every handler
 * casts that device and uses parent. Slider positions are restored from the "Otp" preferences in
 * initView and written back only when the host calls onBackPressed. Both sliders share one
 * timestamp that throttles the sends made while dragging.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.Ui4_OTPControlActivity;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.OTPLight;
import am.doit.dohome.pro.MyView.ViewExpand.BaseView;
import am.doit.dohome.pro.MyView.ViewExpand.MySwitch;
import am.doit.dohome.pro.MyView.ViewExpand.OtpTouchView;
import am.doit.dohome.pro.MyView.ViewExpand.ViewHolder;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Conversion;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.ToastUtil;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

/**
 * 遥控器 Fragment : 暖光
 */
public class Ui4_OtpWarmFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	private View rootView;
	private Ui4_OTPControlActivity parent;
	private BaseDevice device;
	private MySwitch mSwitch;
	private AppCompatTextView br_percent;
	private AppCompatSeekBar seekBar_br, seekBar_temp;
	/**
	 * Last slider positions, which onBackPressed persists; the brightness handlers keep
	 * progress_br at 1 or above.
	 */
	private int progress_br = 100, progress_temp = 50;
	/**
	 * Time of the last throttled send, shared by both sliders, so a brightness send within
	 * CMD_INTERVAL ms also holds back a temperature send and the other way round; zero lets the
	 * next send through at once.
	 */
	private long LastSendTime = 0;
	/**
	 * CMD_INTERVAL is the minimum gap in ms between sends while dragging; the temperature slider
	 * is mapped onto TEMP_MIN..TEMP_MAX, so TEMP_RANG is 7000.
	 */
	public static final int CMD_INTERVAL = 50, TEMP_MIN = 2000, TEMP_MAX = 9000, TEMP_RANG = (TEMP_MAX - TEMP_MIN);
	// 控件功能、样式说明: 夜灯、备份色温、阅读模式、辅助灯------>触摸扩展块 (BaseView 子类)

	private OtpTouchView mLampNight, mModeTemp, mModeRead, mLampAssist;

	public Ui4_OtpWarmFragment() {
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// parent is assigned only in onActivityCreated, so this call depends on that having run
		// first.
		parent.handleFragShow(); // 每当Frag显示状态变化时通知父Activity
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.ui4_fragment_otp_warm, null);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast throws ClassCastException if the host is any activity other than
		// Ui4_OTPControlActivity.
		parent = (Ui4_OTPControlActivity) getActivity();
		device = parent.getDevice();
		initView();
	}

	/**
	 * Both sliders get their saved progress before their listeners are attached, so restoring them
	 * sends no command.
	 */
	private void initView() {
		// 对码 按钮
		rootView.findViewById(R.id.ui4_otp_warm_pairing).setOnClickListener(this);
		// 定时 按钮
		rootView.findViewById(R.id.ui4_otp_warm_timer).setOnClickListener(this);
		rootView.findViewById(R.id.ui4_otp_warm_effect_white).setOnClickListener(this);
		rootView.findViewById(R.id.ui4_otp_warm_effect_dawn).setOnClickListener(this);
		rootView.findViewById(R.id.ui4_otp_warm_effect_neutral).setOnClickListener(this);
		rootView.findViewById(R.id.ui4_otp_warm_effect_sunset).setOnClickListener(this);
		rootView.findViewById(R.id.ui4_otp_warm_effect_yellow).setOnClickListener(this);

		mSwitch = (MySwitch) rootView.findViewById(R.id.ui4_otp_warm_switch);
		mSwitch.setNewStyle(true);
		mSwitch.setOnClickListener(this);

		// 亮度控制
		progress_br = MySpUtil.getInt(parent, "Otp", "key_warm_otp_progress_br", 100);
		br_percent = (AppCompatTextView) rootView.findViewById(R.id.ui4_otp_warm_br_rate);
		seekBar_br = (AppCompatSeekBar) rootView.findViewById(R.id.ui4_otp_warm_brightness_seekbar);
		seekBar_br.setProgress(progress_br);
		br_percent.setText(progress_br + "%");
		seekBar_br.setOnSeekBarChangeListener(this);

		// 色温控制
		seekBar_temp = (AppCompatSeekBar) rootView.findViewById(R.id.ui4_otp_warm_temp_seekbar);
		// The default of 50 maps to 5500 in handleWarmColorChanged.
		progress_temp = MySpUtil.getInt(parent, "Otp", "key_warm_otp_progress_temp", 50);
		seekBar_temp.setProgress(progress_temp);
		seekBar_temp.setOnSeekBarChangeListener(TEMP_LISTENER);

		// 专用 View扩展控件 - 夜灯
		mLampNight = (OtpTouchView) rootView.findViewById(R.id.ui4_otp_warm_lamp_night);
		// All four tiles share mTouchViewListener, which tells them apart by reference.
		mLampNight.setDatas(getString(R.string.night_light), "一", parent.getResources().getDrawable(R.drawable.ui4_otp_lamp_night));
		mLampNight.setListener(mTouchViewListener);
		// 专用 View扩展控件 - 备份色温
		mModeTemp = (OtpTouchView) rootView.findViewById(R.id.ui4_otp_warm_mode_temp);
		mModeTemp.setDatas(getString(R.string.warm_color), "一", parent.getResources().getDrawable(R.drawable.ui4_otp_temp));
		mModeTemp.setListener(mTouchViewListener);
		// 专用 View扩展控件 - 阅读模式
		mModeRead = (OtpTouchView) rootView.findViewById(R.id.ui4_otp_warm_mode_read);
		mModeRead.setDatas(getString(R.string.mode_read), "一", parent.getResources().getDrawable(R.drawable.ui4_otp_read));
		mModeRead.setListener(mTouchViewListener);
		// 专用 View扩展控件 - 辅助灯
		mLampAssist = (OtpTouchView) rootView.findViewById(R.id.ui4_otp_warm_lamp_assist);
		mLampAssist.setDatas(getString(R.string.auxiliary_light), "一", parent.getResources().getDrawable(R.drawable.ui4_otp_lamp_assist));
		mLampAssist.setListener(mTouchViewListener);
	}

	// ----------------------------------------------------------------------
	/**
	 * 所有的 触摸扩展块 的 点击响应
	 */
	private BaseView.Listener mTouchViewListener = new BaseView.SimpleListener() {
		// This gives press feedback only, by tinting both texts and swapping the tile background;
		// no command is sent until release.
		@Override
		public void onTouchDown(BaseView view, ViewHolder holder) {
			holder.setTextViewColor(R.id.otp_touch_view_title, parent.getResources().getColor(R.color.myTouchColor));
			holder.setTextViewColor(R.id.otp_touch_view_des, parent.getResources().getColor(R.color.myTouchColor));
			holder.setViewBackgroundResource(R.id.otp_touch_view_root, R.drawable.my_corner05_border_touch_down);
		}

		@Override
		public void onTouchUp(BaseView view, ViewHolder holder) {
			holder.setTextViewColor(R.id.otp_touch_view_title, parent.getResources().getColor(R.color.White));
			holder.setTextViewColor(R.id.otp_touch_view_des, parent.getResources().getColor(R.color.White));
			holder.setViewBackgroundResource(R.id.otp_touch_view_root, R.drawable.my_corner05_border_touch_up);

			// The command is chosen by comparing view against the four tile fields, so a view that
			// matches none of them restores its style and sends nothing.
			OTPLight light = (OTPLight) device;
			// The group ID is formatted with width 2 and fills the same slot in every tile
			// command.
			String sid = Conversion.intToHexStr(light.getGroupID(), 2);
			if (view == mLampNight) { // 夜灯
				light.doAction(parent, "8404000000" + sid + "0000", true);
				LogUtil.e(LogUtil.OTP, "操作: 模式---> 夜灯");
			} else if (view == mModeTemp) { // 备份色温
				light.doAction(parent, "8700000000" + sid + "0000", true);
				LogUtil.e(LogUtil.OTP, "操作: 模式---> 色温");
			} else if (view == mModeRead) { // 阅读模式
				light.doAction(parent, "8123286400" + sid + "0000", true);
			} else if (view == mLampAssist) { // 辅助灯 0500000000 02 0000
				light.doAction(parent, "0500000000" + sid + "0000", true);
				LogUtil.e(LogUtil.OTP, "操作: 模式---> 辅助灯");
			}
		}
	};

	// ---------------------------- OnClick ------------------------------------------------------
	@Override
	public void onClick(View v) {
		// The group ID string is built for every click, although the pairing, timer and switch
		// cases do not use it.
		OTPLight light = (OTPLight) device;
		String s_para = Conversion.intToHexStr(light.getGroupID(), 2);
		switch (v.getId()) {
			case R.id.ui4_otp_warm_pairing: // 对码 按钮
				light.doPairing(true);
				LogUtil.e(LogUtil.OTP, "操作: 对码--> ");
				ToastUtil.showToast(getActivity(), getActivity().getString(R.string.otp_pairing));
				break;
			case R.id.ui4_otp_warm_timer: // 定时 按钮
				parent.showDelayerSetDialog();
				break;

			// 模式
			case R.id.ui4_otp_warm_effect_white: // 白光
				light.doAction(parent, "8801000000" + s_para + "0000", true);
				LogUtil.e(LogUtil.OTP, "操作: 灯效---> 白光");
				break;
			case R.id.ui4_otp_warm_effect_dawn: // 晨光
				light.doAction(parent, "8802000000" + s_para + "0000", true);
				LogUtil.e(LogUtil.OTP, "操作: 灯效---> 晨光");
				break;
			case R.id.ui4_otp_warm_effect_sunset: // 夕阳
				light.doAction(parent, "8804000000" + s_para + "0000", true);
				LogUtil.e(LogUtil.OTP, "操作: 灯效---> 夕阳");
				break;
			case R.id.ui4_otp_warm_effect_neutral: // 中性光
				light.doAction(parent, "8803000000" + s_para + "0000", true);
				LogUtil.e(LogUtil.OTP, "操作: 灯效---> 中性光");
				break;
			case R.id.ui4_otp_warm_effect_yellow: // 黄光
				light.doAction(parent, "8805000000" + s_para + "0000", true);
				LogUtil.e(LogUtil.OTP, "操作: 灯效---> 黄光");
				break;

			case R.id.ui4_otp_warm_switch: // 开关
				// Any block id other than 1 or 2 falls through without sending anything.
				int id = mSwitch.getTouchBlockId();
				// 判断分区: 1=开 2=关
				if (id == 1) {
					LogUtil.e(LogUtil.OTP, "操作: 开关--> 打开");
					light.turnOn(parent, true, true);
				} else if (id == 2) {
					LogUtil.e(LogUtil.OTP, "操作: 开关--> 关闭");
					light.turnOn(parent, true, false);
				}
				break;
		}
	}

	// ----------------------------------------------------------------------
	private void handleWarmColorChanged() {
		// A change is dropped unless more than CMD_INTERVAL ms have passed since LastSendTime; the
		// temperature listener's onStopTrackingTouch resets the timestamp so the final position is
		// still sent.
		if (System.currentTimeMillis() - LastSendTime > CMD_INTERVAL) {
			OTPLight light = (OTPLight) device;
			if (light == null) return;

			String s_ID = Conversion.intToHexStr(light.getGroupID(), 2);
			// Linear integer map of the slider onto TEMP_MIN..TEMP_MAX: progress 50 gives
			// 50*7000/100+2000 = 5500, and progress 33 gives 231000/100+2000 = 4310.
			int temp = progress_temp * TEMP_RANG / 100 + TEMP_MIN;
			String s_Temp = Conversion.intToHexStr(temp, 4);
			// Brightness below 10 is sent as 10 in this command only; progress_br itself is not
			// changed.
			String s_br = Conversion.intToHexStr(progress_br < 10 ? 10 : progress_br, 2);

			// The command is "81", the temperature with width 4, the brightness with width 2,
			// "00", the group ID and then "0000".
			String cmd = "81" + s_Temp + s_br + "00" + s_ID + "0000"; // 色温

			light.doAction(parent, cmd, true);

			LogUtil.e(LogUtil.OTP, "=== handleWarmColor: Temp= " + temp + "(" + s_Temp + "), Br=" + progress_br);
			// The timestamp is taken after the send, so the next drag event is measured from this
			// point.
			LastSendTime = System.currentTimeMillis();
		}
	}

	private final SeekBar.OnSeekBarChangeListener TEMP_LISTENER = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// The value is stored before the throttle check, so it stays current even when the
			// send is skipped.
			progress_temp = progress;
			handleWarmColorChanged();
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			progress_temp = seekBar.getProgress();
			LastSendTime = 0;    // 重置: 确保最后一次进度立即发送
			handleWarmColorChanged();
			device.setCurrOperation(1);
		}
	};

	// ---------------------------------- Br_Seekbar --------------------------------------------
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Clamping to 1 means brightness 0 is never shown or sent.
		int progress = seekBar.getProgress();
		if (progress < 1) progress = 1;
		progress_br = progress;
		br_percent.setText(progress_br + "%");

		OTPLight light = (OTPLight) device;
		String id = Conversion.intToHexStr(light.getGroupID(), 2);
		String s_br = Conversion.intToHexStr(progress_br, 2);
		// The final value is sent regardless of LastSendTime, and LastSendTime is left unchanged,
		// so a temperature drag right after is not held back.
		light.doAction(parent, "8A" + s_br + "000000" + id + "0000", false);  // 发送: 8A + Br%

		LogUtil.e(LogUtil.OTP, "============================== Stop_Progress: " + progress_br);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The same clamp as in onStopTrackingTouch runs before the label update, so the label
		// never reads 0%.
		if (progress < 1) progress = 1;
		progress_br = progress;
		br_percent.setText(progress_br + "%");

		// This uses the same LastSendTime throttle as temperature; positions skipped here are
		// covered by the unthrottled send in onStopTrackingTouch.
		if (System.currentTimeMillis() - LastSendTime > CMD_INTERVAL) {
			OTPLight light = (OTPLight) device;
			String s_ID = Conversion.intToHexStr(light.getGroupID(), 2);

			// After the clamp, progress equals progress_br, so the value sent matches the label.
			String s_br = Conversion.intToHexStr(progress, 2);
			light.doAction(parent, "8A" + s_br + "000000" + s_ID + "0000", true);  // 发送: 8A + Br%

			LastSendTime = System.currentTimeMillis();
		}
	}

	// ---------------------------------------------------------------------------------
	/**
	 * 保存亮度、色温进度到SP, 供父Activity调用
	 */
	public void onBackPressed() {
		// These are the keys initView reads, so the next initView restores both sliders to these
		// positions.
		MySpUtil.putInt(parent, "Otp", "key_warm_otp_progress_br", progress_br);
		MySpUtil.putInt(parent, "Otp", "key_warm_otp_progress_temp", progress_temp);
	}
}
