/*
 * Drives the strip's built-in effect modes. A wheel picker selects a mode, two seek bars set speed
 * and brightness, and a color popup sets an RGB color. Every change, and every time the page is
 * shown, goes through SendCommand, which writes a single JSON line ending in CRLF to the device.
 * Devices whose id contains "_STRIPE-WS2812" use cmd 42 with the picker position and RGB, and
 * their wheel lists Constants.STRIP_COLORFUL_EFFECT. Other devices use cmd 7 with the code that
 * mSupportModeList stores at the picker position. Mode index and color are saved per device id in
 * the "Strip" preferences, while speed and brightness start at 50 and 100 each time.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.StripControlActivity;
import am.doit.dohome.pro.Bean.SimpleModeBean;
import am.doit.dohome.pro.Component.ColorValueBtn;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.MyView.PickerView.ColorWheelPicker;
import am.doit.dohome.pro.MyView.Popup.MyColorPickerPopupView;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Constants;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lxj.xpopup.XPopup;

import java.util.ArrayList;
import java.util.List;

import org.jaaksi.pickerview.adapter.NumericWheelAdapter;
import org.jaaksi.pickerview.util.Util;
import org.jaaksi.pickerview.widget.BasePickerView;
import org.jaaksi.pickerview.widget.DefaultCenterDecoration;
import org.jaaksi.pickerview.widget.PickerView;

/**
 * 基础模式
 */
public class StripModeFragment extends BaseFragmentNew implements BasePickerView.OnSelectedListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	
	
	private SeekBar mSeekBarBrightness, mSeekBarSpeed;
	/** 七彩交换机 */
	private boolean IsColorful = true;
	private ColorValueBtn mColorValue;
	private PickerView<Integer> mPickerView;
	private ImageView mRgbPicker;
	/**
	 * mModeIndex is a picker position, not a device code. mColor is overwritten from preferences
	 * in initView.
	 */
	private int mModeIndex = 1, mSpeed = 50, mBrightness = 100, mColor;
	private TextView tvSpeedValue, tvBrightnessValue;
	/**
	 * Wheel position to device mode code for non-WS2812 strips; its order must match the wheel's
	 * order.
	 */
	private List<SimpleModeBean> mSupportModeList;// 普通模式集合
	
	private StripControlActivity parent;
	private BaseDevice device;
	
	
	@Override
	protected int setContentView() {
		return R.layout.fragment_strip_mode;
	}
	
	@Override
	protected void HandleFragmentVisible(boolean isVisible) {
		if (isVisible) {
			// Resends the current mode each time the page appears, so the device matches what the
			// controls show.
			SendCommand();
		}
	}
	
	@Override
	protected void initView() {
		parent = (StripControlActivity) mActivity;
		device = parent.getDevice();
		
		// Must run before initPickerView, which sizes the wheel from this list (12 entries,
		// positions 0 to 11).
		getSupportBaseModes();
		
		tvSpeedValue = (TextView) mRootView.findViewById(R.id.strip_mode_speed_value);
		tvSpeedValue.setText(mSpeed + "%");
		mSeekBarSpeed = mRootView.findViewById(R.id.strip_mode_speed);
		mSeekBarSpeed.setProgress(mSpeed);
		mSeekBarSpeed.setOnSeekBarChangeListener(this);
		
		tvBrightnessValue = (TextView) mRootView.findViewById(R.id.strip_mode_brightness_value);
		tvBrightnessValue.setText(mBrightness + "%");
		mSeekBarBrightness = mRootView.findViewById(R.id.strip_mode_brightness);
		mSeekBarBrightness.setProgress(mBrightness);
		mSeekBarBrightness.setOnSeekBarChangeListener(this);
		
		// The default color gives r=128, g=0, b=255 in cmd 42.
		mColor = MySpUtil.getInt(mContext, "Strip", "key_strip_mode_rgb_" + device.getDevice_id(), Color.argb(0xFF, 0x80, 0x00, 0xFF));
		mColorValue = (ColorValueBtn) mRootView.findViewById(R.id.strip_mode_rgb);
		mColorValue.setColor(mColor, mBrightness);
		mColorValue.setOnClickListener(this);
		mRgbPicker = (ImageView) mRootView.findViewById(R.id.strip_mode_rgb_picker);
		mRgbPicker.setOnClickListener(this);
		
		
		mModeIndex = MySpUtil.getInt(mContext, "Strip", "key_strip_mode_index_" + device.getDevice_id(), mModeIndex);
		// Set before initPickerView because the wheel range and labels depend on it.
		IsColorful = device.getDevice_id().contains("_STRIPE-WS2812");
		initPickerView();
		SwitchColorfulMode(IsColorful);
	}
	
	private void SwitchColorfulMode(boolean isColorful) {
		// Only the extra picker icon is hidden; the color button itself stays clickable in both
		// modes.
		mRgbPicker.setVisibility(isColorful ? View.VISIBLE : View.GONE);
	}
	
	private void initPickerView() {
		mPickerView = mRootView.findViewById(R.id.strip_mode_picker);
		mPickerView.setShadowsColors(null);
		
		int maxIndex = mSupportModeList.size() - 1;
		if (IsColorful) {
			maxIndex = Constants.STRIP_COLORFUL_EFFECT.length - 1;
		}
		
		mPickerView.setAdapter(new NumericWheelAdapter(0, maxIndex));
		mPickerView.setSelectedPosition(mModeIndex);
		mPickerView.setFormatter(new BasePickerView.Formatter() {
			@Override
			public CharSequence format(BasePickerView pickerView, int value, CharSequence text) {
				String result;
				if (IsColorful) {
					result = parent.getString(Constants.STRIP_COLORFUL_EFFECT[value]);
				} else {
					result = mSupportModeList.get(value).ModeName;
				}
				// Labels are numbered from 1. For example, position 0 shows as "1." followed by
				// the mode name.
				return (value + 1) + "." + result;
			}
		});
		
		int paddingLeftRight = Util.dip2px(mActivity, 5);
		DefaultCenterDecoration decoration = new DefaultCenterDecoration(parent)
			.setLineColor(parent.getResources().getColor(R.color.Transparent))
			.setMargin(paddingLeftRight, 0, paddingLeftRight, 0)
			.setLineWidth(1);
		mPickerView.setCenterDecoration(decoration);
		mPickerView.setOnSelectedListener(this);
		
	}
	
	private void getSupportBaseModes() {
		mSupportModeList = new ArrayList<>();
		mSupportModeList.add(new SimpleModeBean(getString(R.string.colorful_strobe), 0x17));
		mSupportModeList.add(new SimpleModeBean(getString(R.string.rgb_strobe), 0x1B));
		mSupportModeList.add(new SimpleModeBean(getString(R.string.red_strobe), 0x09));
		mSupportModeList.add(new SimpleModeBean(getString(R.string.green_strobe), 0x0A));
		mSupportModeList.add(new SimpleModeBean(getString(R.string.blue_strobe), 0x0B));
		mSupportModeList.add(new SimpleModeBean(getString(R.string.colorful_gradual), 0x01));
		mSupportModeList.add(new SimpleModeBean(getString(R.string.rgb_gradual), 0x19));
		mSupportModeList.add(new SimpleModeBean(getString(R.string.red_gradual), 0x02));
		mSupportModeList.add(new SimpleModeBean(getString(R.string.green_gradual), 0x03));
		mSupportModeList.add(new SimpleModeBean(getString(R.string.blue_gradual), 0x04));
		mSupportModeList.add(new SimpleModeBean(getString(R.string.colorful_jump), 0x16));
		mSupportModeList.add(new SimpleModeBean(getString(R.string.rgb_jump), 0x1A));
	}
	
	
	@Override
	public void onSelected(BasePickerView pickerView, int selectedPosition) {
		// Each selection saves the position, powers the device on and sends the command
		// immediately.
		mModeIndex = selectedPosition;
		parent.setPowerOn(true);
		MySpUtil.putInt(mContext, "Strip", "key_strip_mode_index_" + device.getDevice_id(), mModeIndex);
		SendCommand();
		SwitchColorfulMode(IsColorful);
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Sends once more with the final value on release, in addition to the sends made while
		// dragging.
		GetModeSpeedAndBrightness(seekBar, seekBar.getProgress());
		LogUtil.e(LogUtil.TEST, "-- 【设置模式】: 模式= " + seekBar.getProgress() + "--------------------------------------------------");
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Skips programmatic changes such as setProgress in initView, so restoring does not send
		// anything.
		if (!fromUser) {
			return;
		}
		GetModeSpeedAndBrightness(seekBar, progress);
	}
	
	private void GetModeSpeedAndBrightness(SeekBar seekBar, int progress) {
		if (progress == 0) {
			// Zero is raised to 1, so dragging a bar to 0 sends speed or lux 1 and shows "1%".
			progress = 1;
		}
		if (seekBar == mSeekBarSpeed) {
			mSpeed = progress;
			parent.setPowerOn(true);
			tvSpeedValue.setText(mSpeed + "%");
		} else if (seekBar == mSeekBarBrightness) {
			mBrightness = progress;
			parent.setPowerOn(true);
			// The color swatch is redrawn with the new brightness, while mColor itself is
			// unchanged.
			mColorValue.setColor(mColor, mBrightness);
			tvBrightnessValue.setText(mBrightness + "%");
		}
		SendCommand();
	}
	
	private void SendCommand() {
		if (IsColorful) {
			int r = Color.red(mColor);
			int g = Color.green(mColor);
			int b = Color.blue(mColor);
			// With the defaults (index 1, speed 50, lux 100, color 128,0,255) this sends
			// {"cmd":42,"index":1,"speed":50,"lux":100,"r":128,"g":0,"b":255} followed by CRLF.
			device.sendCommand("{" +
				"\"cmd\":42," +
				"\"index\":" + mModeIndex + "," +
				"\"speed\":" + mSpeed + "," +
				"\"lux\":" + mBrightness + "," +
				"\"r\":" + r + "," +
				"\"g\":" + g + "," +
				"\"b\":" + b +
				"}" + "\r\n", 1);
			LogUtil.e(LogUtil.TEST, "-- 【炫彩_模式42】:  index= " + mModeIndex + ", 速度= " + mSpeed + ", 亮度= " + mBrightness + ", RGB= " + r + "," + g + "," + b);
		} else {
			// Converts the picker position into the device code. For example, position 0 sends
			// index 23 (0x17), and freq and speed both carry mSpeed.
			int index = mSupportModeList.get(mModeIndex).ModeIndex;
			device.sendCommand("{" +
				"\"cmd\":7," +
				"\"index\":" + index + "," +
				"\"freq\":" + mSpeed + "," +
				"\"speed\":" + mSpeed + "," +
				"\"lux\":" + mBrightness +
				"}" + "\r\n", 1);
			LogUtil.e(LogUtil.TEST, "-- 【普通_模式7】:  index= " + index + ", 速度= " + mSpeed + ", 亮度= " + mBrightness);
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.strip_mode_rgb_picker:
			case R.id.strip_mode_rgb:
				MyColorPickerPopupView colorPickerPopupView = new MyColorPickerPopupView(parent,
					"色盘风格", mColor, 1, new MyColorPickerPopupView.Listener() {
					@Override
					public void onColorChanged(ColorWheelPicker oWheelView, int color) {
						// Live changes while dragging on the wheel are saved and sent at once, the
						// same as a final selection.
						mColor = color;
						mColorValue.setColor(mColor, mBrightness);
						MySpUtil.putInt(mContext, "Strip", "key_strip_mode_rgb_" + device.getDevice_id(), mColor);
						SendCommand();
					}
					
					@Override
					public void onColorSelected(ColorWheelPicker oWheelView, int color, ColorWheelPicker.ColorStyleBean styleBean) {
						mColor = color;
						mColorValue.setColor(mColor, mBrightness);
						MySpUtil.putInt(mContext, "Strip", "key_strip_mode_rgb_" + device.getDevice_id(), mColor);
						SendCommand();
					}
					
					@Override
					public void onViewClick(View v) {
					}
					
					@Override
					public void onConfirm(boolean isSelectBtn, View clickView, int selectedIndex) {
					}
				});
				XPopup.Builder builder = new XPopup.Builder(parent);
				builder.asCustom(colorPickerPopupView).show();
				break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the mode list when the fragment is destroyed.
		if (mSupportModeList != null) {
			mSupportModeList.clear();
			mSupportModeList = null;
		}
	}
}
