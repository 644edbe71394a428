/*
 * Drives a light's color tab, where a color wheel, a brightness slider, two temperature buttons,
 * four user preset blocks, a power toggle and an RGB popup all turn input into "cmd":6 JSON
 * strings sent through the device. Channel values 0–255 and brightness 0–100 live in the shared
 * LightBean and are scaled to a 0–5000 range in each command. Long-pressing a preset enters an
 * edit mode (isSetColor) in which wheel and slider changes go into currR/currG/currB/currBr and
 * the chosen block, until the tick saves them to Storage or the cross redraws the block from its
 * saved entry. The current mode and a brightness per mode are kept through MySpUtil under
 * "StateOn", and a short state text is published through SyncDevStateRealTime only when the kind
 * of state changes. While dragging, sends are throttled by lastSendTime.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.Ui4_DeviceControlActivity;
import am.doit.dohome.pro.Bean.LightBean;
import am.doit.dohome.pro.Bean.UserColorBean;
import am.doit.dohome.pro.Component.ColorPicker;
import am.doit.dohome.pro.Component.ColorValueBtn;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.Light;
import am.doit.dohome.pro.Event.BaseEventModel;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.Storage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BottomPopupView;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One instance receives wheel, temperature-button, long-click, click, slider and wheel-select
 * callbacks, and onClick/onLongClick dispatch on the view id.
 */
public class ColorFragment extends Fragment implements ColorPicker.OnColorChangedListener,
		ColorPicker.OnWarmColorBtnTouchedListener,
		View.OnLongClickListener,
		View.OnClickListener,
		SeekBar.OnSeekBarChangeListener,
		ColorPicker.OnColorSelectedListener
{
	private View rootView;
	/**
	 * Taken from the hosting activity; onWarmColorBtnTouched casts it to Light, so temperature
	 * buttons work only for a Light.
	 */
	private BaseDevice device;
	/**
	 * The device's info cast to LightBean; holds the last applied R/G/B/W/M (0–255) and brightness
	 * that the slider handlers rescale.
	 */
	private LightBean lightBean;
	private ColorPicker colorPicker;
	
	private AppCompatSeekBar brightnessSlider;
	private TextView currBrValueLabel = null;
	
	private Button tickBtn;
	private Button crossBtn;
	private Button blk1;
	private Button blk2;
	private Button blk3;
	private Button blk4;
	
	private Vibrator mVibrator;
	private ToggleButton powerBtn;
	private ColorValueBtn colorValBtn;
	
	//预设颜色块（4个）的设置
	private boolean isSetColor = false;
	/**
	 * Loaded per device id; indexes 0 to 3 are read directly, so the list must hold at least four
	 * entries.
	 */
	private ArrayList<UserColorBean> colors;
	/**
	 * Index of the block being edited; a value outside 0–3 matches no branch, so no block is
	 * redrawn.
	 */
	private int currSelBlk = 0;
	/**
	 * Working copy of the preset being edited, channels 0–255 and currBr as a 0–100 percent.
	 */
	private int currR, currG, currB, currBr = 100;
	
	/**
	 * Time in milliseconds of the last throttled send; the popup's handlers update the same field
	 * with a 200 ms window.
	 */
	private long lastSendTime = 0;
	private long prevBtnClickTime = 0;
	/**
	 * One-shot flag: the next onColorChanged call clears it and returns without sending.
	 */
	private boolean skipColorChange = false;
	/**
	 * One-shot flag: the next onProgressChanged call clears it and returns, so a programmatic
	 * setProgress sends nothing.
	 */
	private boolean skipProgressChange = false;
	private int last_Stat = 0;//记录上次同步设备状态到机型时的状态0 无  1 RGB 4 灯光模式
	
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		// Forces the next state change to be published after the tab is hidden or shown again.
		last_Stat = 0;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		last_Stat = 0;
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @androidx.annotation.Nullable ViewGroup container, @androidx.annotation.Nullable Bundle savedInstanceState)
	{
		// Inflated without a parent; view lookups wait for onActivityCreated because they need the
		// host activity's device.
		rootView = inflater.inflate(R.layout.tab_color_fragment, null);
		// Used only for the long-press feedback pattern.
		mVibrator = (Vibrator)getActivity().getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		return rootView;
	}
	
	
	@Override
	public void onActivityCreated(@androidx.annotation.Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Paired with the unregister in onDestroyView; events reach BaseBulbEvent on the main
		// thread.
		BulbEvent.register(this);
		// The host must be a Ui4_DeviceControlActivity or this cast throws.
		this.device = ((Ui4_DeviceControlActivity)getActivity()).getDevice();
		lightBean = (LightBean)device.getDeviceInfo();
		currBrValueLabel = rootView.findViewById(R.id.color_br_slider_val);
		colorPicker = rootView.findViewById(R.id.color_picker);
		colorPicker.setOnColorChangedListener(this);
		colorPicker.setOnColorSelectedListener(this);
		colorPicker.setOnWarmColorBtnTouchedListener(this);
		colorPicker.setShowOldCenterColor(false);
		
		blk1 = rootView.findViewById(R.id.color_view_blk_1);
		blk2 = rootView.findViewById(R.id.color_view_blk_2);
		blk3 = rootView.findViewById(R.id.color_view_blk_3);
		blk4 = rootView.findViewById(R.id.color_view_blk_4);
		
		tickBtn = rootView.findViewById(R.id.color_view_tick);
		crossBtn = rootView.findViewById(R.id.color_view_cross);
		
		powerBtn = rootView.findViewById(R.id.color_view_power_btn);
		powerBtn.setOnClickListener(this);
		colorValBtn = rootView.findViewById(R.id.color_val_btn);
		colorValBtn.setOnClickListener(this);
		
		colors = Storage.getUserColors(getContext(), device.getDeviceInfo().getDeviceId());
		
		// Each block shows its preset dimmed by its brightness fraction at alpha 200, e.g. red 255
		// at 0.4 gives 102.
		blk1.setBackgroundColor(Color.argb(200, (int) (colors.get(0).getRed() * colors.get(0).getBrightnessFloat()), (int) (colors.get(0).getGreen() * colors.get(0).getBrightnessFloat()), (int) (colors.get(0).getBlue() * colors.get(0).getBrightnessFloat())));
		blk2.setBackgroundColor(Color.argb(200, (int) (colors.get(1).getRed() * colors.get(1).getBrightnessFloat()), (int) (colors.get(1).getGreen() * colors.get(1).getBrightnessFloat()), (int) (colors.get(1).getBlue() * colors.get(1).getBrightnessFloat())));
		blk3.setBackgroundColor(Color.argb(200, (int) (colors.get(2).getRed() * colors.get(2).getBrightnessFloat()), (int) (colors.get(2).getGreen() * colors.get(2).getBrightnessFloat()), (int) (colors.get(2).getBlue() * colors.get(2).getBrightnessFloat())));
		blk4.setBackgroundColor(Color.argb(200, (int) (colors.get(3).getRed() * colors.get(3).getBrightnessFloat()), (int) (colors.get(3).getGreen() * colors.get(3).getBrightnessFloat()), (int) (colors.get(3).getBlue() * colors.get(3).getBrightnessFloat())));
		
		String txt1 = colors.get(0).getBrightness() + "%";
		String txt2 = colors.get(1).getBrightness() + "%";
		String txt3 = colors.get(2).getBrightness() + "%";
		String txt4 = colors.get(3).getBrightness() + "%";
		
		blk1.setText(txt1);
		blk2.setText(txt2);
		blk3.setText(txt3);
		blk4.setText(txt4);
		
		blk1.setOnLongClickListener(this);
		blk1.setOnClickListener(this);
		
		blk2.setOnLongClickListener(this);
		blk2.setOnClickListener(this);
		
		blk3.setOnLongClickListener(this);
		blk3.setOnClickListener(this);
		
		blk4.setOnLongClickListener(this);
		blk4.setOnClickListener(this);
		
		tickBtn.setOnClickListener(this);
		crossBtn.setOnClickListener(this);
		
		brightnessSlider = rootView.findViewById(R.id.color_brightness_slider);
		brightnessSlider.setOnSeekBarChangeListener(this);
		brightnessSlider.setTag(1); //普通RGB模式的标签
		
		// Swallows the callback from the setProgress below, so opening the tab sends no command.
		skipProgressChange = true;
		brightnessSlider.setProgress(lightBean.getBrightness());
		String prog = lightBean.getBrightness() + "%";
		currBrValueLabel.setText(prog);
		
		// Brightness as a fraction for dimming the preview, e.g. 75 gives 0.75.
		float notchFloat = lightBean.getBrightness() / 100f;
		
		//根据设备返回的状态，初始化按钮背景
		if (lightBean.getStat() == 4)
		{   //是暖色灯光
			// Stored mode, defaulting to 2 when absent; RGB paths write 0 and the temperature
			// buttons write 1 or 2.
			int mode = MySpUtil.getInt(getActivity(), "StateOn", device.getDevice_id() + "__Key_Mode", 2);
			colorPicker.warmColorBtnReset(mode);
			// Preview uses a fixed 204 dimmed by brightness, e.g. brightness 50 gives 102.
			if (mode == 2)
				colorValBtn.setColor(0, 0, (int) (204f * notchFloat)); //冷色
			else if (mode == 1)
				colorValBtn.setColor((int) (204f * notchFloat), 0, 0); //暖色
			else
			{
				//预留的 颜色模式
				colorValBtn.setColor(0 * mode, 0 * mode, 0 * mode);
			}
		}
		else
		{   //普通RGB模式
			colorPicker.warmColorBtnReset(0);
			int r = lightBean.getRecvR(),
					g = lightBean.getRecvG(),
					b = lightBean.getRecvB();
			// The preview is dimmed, while the wheel below gets the undimmed received color.
			colorValBtn.setColor((int) (r * notchFloat), (int) (g * notchFloat), (int) (b * notchFloat));
			// Set just before setColor so the wheel's resulting callback does not send a command.
			skipColorChange = true;
			colorPicker.setColor(Color.argb(255, r, g, b));
		}
		
		if (device.isTurnedOn())
			powerBtn.setChecked(true);
		else
			powerBtn.setChecked(false);
		// Starts the throttle window, so changes within the first 300 ms only update the preview.
		lastSendTime = System.currentTimeMillis();
	}
	
	//----ColorPicker.OnColorSelectedListener---
	@Override
	public void onColorSelected(int selectColor)
	{
		// A selection goes through the same path, including the skip flag and throttle.
		onColorChanged(selectColor);
	}
	
	//----ColorPicker.OnColorChangedListener---
	@Override
	public void onColorChanged(int color)
	{
		if (skipColorChange)
		{
			skipColorChange = false;
			return;
		}
		Activity activity = getActivity();
		// Using the wheel switches the stored mode to 0, so SaveProgress then writes the color
		// brightness key.
		MySpUtil.putInt(activity, "StateOn", device.getDevice_id() + "__Key_Mode", 0);
		colorPicker.warmColorBtnReset(0);
		// The masks drop the alpha byte, e.g. 0xFF3366CC gives r 51, g 102, b 204.
		int r = (0xFF0000 & color) >> 16;
		int g = (0x00FF00 & color) >> 8;
		int b = (0x0000FF & color);
		lightBean.setR(r);
		lightBean.setG(g);
		lightBean.setB(b);
		int notch = lightBean.getBrightness();
		
		if (isSetColor)
		{   //正选择预设颜色的设置
			currR = r;
			currB = b;
			currG = g;
			// Edit mode dims the block with integer math, e.g. currR 200 at currBr 50 gives 100.
			if (currSelBlk == 0)
				blk1.setBackgroundColor(Color.argb(200, currR * currBr / 100, currG * currBr / 100, currB * currBr / 100));
			else if (currSelBlk == 1)
				blk2.setBackgroundColor(Color.argb(200, currR * currBr / 100, currG * currBr / 100, currB * currBr / 100));
			else if (currSelBlk == 2)
				blk3.setBackgroundColor(Color.argb(200, currR * currBr / 100, currG * currBr / 100, currB * currBr / 100));
			else if (currSelBlk == 3)
				blk4.setBackgroundColor(Color.argb(200, currR * currBr / 100, currG * currBr / 100, currB * currBr / 100));
			colorValBtn.setColor(currR * currBr / 100, currG * currBr / 100, currB * currBr / 100);
			// Changes within 300 ms of the last send only update the previews.
			if (System.currentTimeMillis() - lastSendTime > 300)
			{
				lastSendTime = System.currentTimeMillis();
				// Channel times percent times 50/255 maps 255 at 100 to 5000; e.g. 128 at 50 gives
				// 6400*50/255 = 1254.
				device.sendCommand("{\"cmd\":6,\"r\":" + ((currR * currBr) * 50 / 255) + ",\"g\":" + ((currG * currBr) * 50 / 255) + ",\"b\":" + ((currB * currBr) * 50 / 255) + ",\"w\":0,\"m\":0}\r\n", 1);
				LogUtil.e(LogUtil.CMD, "=== onColorChanged(预设): R= " + currR + ", G=" + currG + ", B=" + currB + ", P=" + currBr);
				String state = "R:" + ((currR * currBr) / 100) + " G:" + ((currG * currBr) / 100) + " B:" + ((currB * currBr) / 100) + " C:0 W:0";
				// Stat 1 marks RGB; nothing is published if the last published stat was already 1.
				SyncDevStateRealTime(getActivity(), currBr >= 5, state, 1);
			}
		}
		else
		{   //不是预设颜色的情况
			// Outside edit mode the wheel color is dimmed by the bean's brightness before sending.
			float neutch = notch / 100f;
			float curr_r = r * neutch;
			float curr_g = g * neutch;
			float curr_b = b * neutch;
			
			colorValBtn.setColor((int) curr_r, (int) curr_g, (int) curr_b);
			if (System.currentTimeMillis() - lastSendTime > 300)
			{
				lastSendTime = System.currentTimeMillis();
				// E.g. r 200 at brightness 50 gives 100.0, then 100*5000/255 = 1960 after
				// truncation.
				int sendr = (int) (curr_r * 5000f / 255f);
				int sendg = (int) (curr_g * 5000f / 255f);
				int sendb = (int) (curr_b * 5000f / 255f);
				device.sendCommand("{\"cmd\":6,\"r\":" + sendr + ",\"g\":" + sendg + ",\"b\":" + sendb + ",\"w\":0,\"m\":0}\r\n", 1);
				LogUtil.e(LogUtil.CMD, "=== onColorChanged(): R= " + r + ", G=" + g + ", B=" + b + ", P=" + lightBean.getBrightness());
				String state = "R:" + curr_r + " G:" + curr_g + " B:" + curr_b + " W:0";
				SyncDevStateRealTime(getActivity(), currBr >= 5, state, 1);
			}
		}

		// Any color change shows the power toggle as on.
		if (!powerBtn.isChecked())
			powerBtn.setChecked(true);
		
		// Operation 0 makes later slider moves send plain RGB commands; onWarmColorBtnTouched sets
		// 1.
		device.setCurrOperation(0);
	}
	
	//同步设备状态到机型
	private void SyncDevStateRealTime(Context context, boolean showColor, String state, int stat)
	{   //只有状态状态改变时才发
		// Duplicate stats are dropped; callers reset last_Stat to 0 when they need a forced
		// publish.
		if (last_Stat == stat)
			return;
		last_Stat = stat;
		// The state text is stored under a per-device key before the event is sent.
		MySpUtil.putString(context, "StateOn", device.getDevice_id() + "__StateTemp", state);
		BulbEvent.sendRealTimeEvent(device.getDevice_id(), showColor);
	}
	
	//----ColorPicker.OnWarmColorBtnTouchedListener---
	@Override
	public void onWarmColorBtnTouched(int colorMode)
	{
		// Fallback brightness when nothing is stored for the chosen temperature.
		int currBrightness = 100;
		Activity activity = getActivity();
		device.setCurrOperation(1);
		if (!powerBtn.isChecked())
			powerBtn.setChecked(true);
		
		Light lightDev = (Light) device;
		int[] colorParams = null;
		
		// Only mode 1 takes the first branch; every other value takes the second.
		if (colorMode == 1)
		{   //=========暖色
			colorPicker.warmColorBtnReset(1);
			colorParams = lightDev.onTemperatureBtnTouched(colorMode);
			MySpUtil.putInt(activity, "StateOn", device.getDevice_id() + "__Key_Mode", 1);
			// Each temperature keeps its own remembered brightness, restored on the slider below.
			currBrightness = MySpUtil.getInt(activity, "StateOn", device.getDevice_id() + "__Key_Bright_Nuan", 100);
		}
		else
		{   //===============冷色
			colorPicker.warmColorBtnReset(2);
			colorParams = lightDev.onTemperatureBtnTouched(colorMode);
			MySpUtil.putInt(activity, "StateOn", device.getDevice_id() + "__Key_Mode", 2);
			currBrightness = MySpUtil.getInt(activity, "StateOn", device.getDevice_id() + "__Key_Bright_Leng", 100);
		}
		
		// No skip flag is set, so onProgressChanged also runs for this move, with the operation
		// already 1.
		brightnessSlider.setProgress(currBrightness);
		String txt = currBrightness + "%";
		currBrValueLabel.setText(txt);
		
		// All five parameters are scaled by the brightness percent, e.g. 5000 at 60 gives 3000,
		// and the command carries "temp":1.
		device.sendCommand("{\"cmd\":6,\"r\":" + ((colorParams[0] * currBrightness) / 100)
				           + ",\"g\":" + ((colorParams[1] * currBrightness) / 100)
				           + ",\"b\":" + ((colorParams[2] * currBrightness) / 100)
				           + ",\"w\":" + ((colorParams[3] * currBrightness) / 100)
				           + ",\"m\":" + ((colorParams[4] * currBrightness) / 100)
				           + ",\"temp\":1}\r\n",
				1);
		LogUtil.e(LogUtil.CMD, "=== onWarmColorBtnTouched(): R= " + ((colorParams[0] * currBrightness) / 100)
				               + ", B=" + ((colorParams[1] * currBrightness) / 100)
				               + ", G=" + ((colorParams[2] * currBrightness) / 100)
				               + ", P=" + (currBrightness));
		
		String modeNm = activity.getString(R.string.temperature_mode);
		SyncDevStateRealTime(activity, true, modeNm, 4);
		
		// Converts the parameters back to 0–255 so later slider moves can rescale them, e.g. 5000
		// gives 255 and 2500 gives 127.
		lightBean.setR(colorParams[0] * 255 / 5000);
		lightBean.setG(colorParams[1] * 255 / 5000);
		lightBean.setB(colorParams[2] * 255 / 5000);
		lightBean.setW(colorParams[3] * 255 / 5000);
		lightBean.setM(colorParams[4] * 255 / 5000);
		lightBean.setBrightness(currBrightness);
		
		resetRGBView();
		// Makes the next onColorChanged call return without sending.
		skipColorChange = true;
	}
	
	public void resetRGBView()
	{   //重绘RGB显示视图
		// Preview is the bean color dimmed by its brightness, e.g. R 200 at 40 gives 80.
		float neutch = lightBean.getBrightness() / 100f;
		int r = lightBean.getR(), g = lightBean.getG(), b = lightBean.getB();
		colorValBtn.setColor((int) (r * neutch), (int) (g * neutch), (int) (b * neutch));
	}
	
	//长按几个保存的预设颜色色块后触发
	@Override
	public boolean onLongClick(View v)
	{
		// The hint popup stays until its own button is pressed.
		new XPopup.Builder(getActivity()).dismissOnTouchOutside(false).asConfirm(getString(R.string.click_tick_cross_to_end), "", null).hideCancelBtn().bindLayout(R.layout.my_xpopup_confirm).show();
		// Pattern waits 1500 ms, vibrates 100 ms, and -1 means it does not repeat.
		mVibrator.vibrate(new long[] { 1500, 100 }, -1);
		// onClick runs while isSetColor is still false, so the block is first applied through
		// PresetColorSelected and only then does edit mode start below.
		v.performClick();
		
		switch (v.getId())
		{
			case R.id.color_view_blk_1:
				PresetColorEdited(0);
				break;
			case R.id.color_view_blk_2:
				PresetColorEdited(1);
				break;
			case R.id.color_view_blk_3:
				PresetColorEdited(2);
				break;
			case R.id.color_view_blk_4:
				PresetColorEdited(3);
				break;
		}
		// Consumes the long press so no further click handling follows.
		return true;
	}
	
	//选择预设颜色的编辑设置
	private void PresetColorEdited(int index)
	{
		// Tick and cross are visible only during edit mode.
		tickBtn.setVisibility(View.VISIBLE);
		crossBtn.setVisibility(View.VISIBLE);
		isSetColor = true;
		currSelBlk = index;
		// Copies the saved values, so cancel can redraw from the untouched colors entry.
		currR = colors.get(index).getRed();
		currG = colors.get(index).getGreen();
		currB = colors.get(index).getBlue();
		currBr = colors.get(index).getBrightness();
	}
	
	//选择预设颜色
	private void PresetColorSelected(int index)
	{
		Activity activity = getActivity();
		MySpUtil.putInt(activity, "StateOn", device.getDevice_id() + "__Key_Mode", 0);
		UserColorBean color = colors.get(index);
		// E.g. red 255 at 0.6 gives 153, sent as 153*5000/255 = 3000.
		float neto = color.getBrightnessFloat();
		int r = (int) (color.getRed() * neto);
		int g = (int) (color.getGreen() * neto);
		int b = (int) (color.getBlue() * neto);
		colorValBtn.setColor(r, g, b);
		
		colorPicker.warmColorBtnReset(0);
		if (!powerBtn.isChecked())
			powerBtn.setChecked(true);
		// Both flags stop the programmatic setColor and setProgress below from sending their own
		// commands.
		skipColorChange = true;
		skipProgressChange = true;
		colorPicker.setColor(Color.argb(0xff, color.getRed(), color.getGreen(), color.getBlue()));
		brightnessSlider.setProgress((int) (neto * 100));
		String txt = ((int) (neto * 100)) + "%";
		currBrValueLabel.setText(txt);
		
		// Sent at once, without the throttle.
		device.sendCommand("{\"cmd\":6,\"r\":" + (r * 5000 / 255) + ",\"g\":" + (g * 5000 / 255) + ",\"b\":" + (b * 5000 / 255) + ",\"w\":0,\"m\":0}\r\n", 1);
		LogUtil.e(LogUtil.CMD, "=== PresetColorSelected(): R= " + r + ", B=" + b + ", G=" + g + ", P=" + (color.getBrightness()));
		String state = "R:" + r + " G:" + g + " B:" + b + " C:0 W:0";
		// The device's own method, so the fragment's last_Stat is left unchanged.
		device.SyncDevStateRealTime(getActivity(), true, state);
		
		lightBean.setWithColorBean(color);
		device.setCurrOperation(0);
		// Restarts the throttle so drags right after a preset tap wait 300 ms.
		lastSendTime = System.currentTimeMillis();
	}
	
	//各种按钮的点击事件
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.color_val_btn:
				// In edit mode the value button, the blocks and the power toggle are ignored; only
				// tick and cross respond.
				if (isSetColor)
					break;
				Activity activity = getActivity();
				MySpUtil.putInt(activity, "StateOn", device.getDevice_id() + "__Key_Mode", 0);
				// The popup starts from the preview values, which are already dimmed by
				// brightness.
				int[] rgb = colorValBtn.getColor();
				new XPopup.Builder(getActivity()).dismissOnTouchOutside(false).asCustom(new ColorSetupPopup(getContext(), device, rgb[0], rgb[1], rgb[2])).show();
				break;
			case R.id.color_view_blk_1:
				if (isSetColor)
					break;
				PresetColorSelected(0);
				break;
			case R.id.color_view_blk_2:
				if (isSetColor)
					break;
				PresetColorSelected(1);
				break;
			case R.id.color_view_blk_3:
				if (isSetColor)
					break;
				PresetColorSelected(2);
				break;
			case R.id.color_view_blk_4:
				if (isSetColor)
					break;
				PresetColorSelected(3);
				break;
			case R.id.color_view_cross:
				onCancelSetColor();
				break;
			case R.id.color_view_power_btn:
				if (isSetColor)
					break;
				// The toggle's checked state has already flipped when the click arrives.
				ToggleButton btn = (ToggleButton)v;
				if (btn.isChecked())
				{
					device.turnOn();
					// Redraws the preview from the bean's last color.
					resetRGBView();
				}
				else
				{
					device.turnOff();
					colorPicker.warmColorBtnReset(0);
					colorValBtn.setColor(0, 0, 0);
				}
				// Broadcasts the new power state for this device id.
				BulbEvent.sendRealTimeEvent(device.getDevice_id(), btn.isChecked());
				break;
			case R.id.color_view_tick:
				onConfirmSetColor();
				break;
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar p)
	{
	}
	
	//亮度调节滚动值改变时触发
	@Override
	public void onProgressChanged(SeekBar p, int prog, boolean b)
	{
		if (skipProgressChange)
		{
			skipProgressChange = false;
			return;
		}
		String txt = prog + "%";
		currBrValueLabel.setText(txt);
		
		// Edit mode changes only the edited block and sends its color at the new percent.
		if (isSetColor)
		{   //正在预设颜色的设置
			currBr = prog;
			// E.g. currR 200 at 30 gives 60.
			int color = Color.argb(200, currR * currBr / 100, currG * currBr / 100, currB * currBr / 100);
			if (currSelBlk == 0)
			{
				blk1.setBackgroundColor(color);
				blk1.setText(txt);
			}
			else if (currSelBlk == 1)
			{
				blk2.setBackgroundColor(color);
				blk2.setText(txt);
			}
			else if (currSelBlk == 2)
			{
				blk3.setBackgroundColor(color);
				blk3.setText(txt);
			}
			else if (currSelBlk == 3)
			{
				blk4.setBackgroundColor(color);
				blk4.setText(txt);
			}
			colorValBtn.setColor(currR * currBr / 100, currG * currBr / 100, currB * currBr / 100);
			if (System.currentTimeMillis() - lastSendTime > 300)
			{
				lastSendTime = System.currentTimeMillis();
				// Stored under the brightness key chosen by the stored mode.
				SaveProgress(prog);
				device.sendCommand("{\"cmd\":6,\"r\":" + ((currR * currBr) * 50 / 255) + ",\"g\":" + ((currG * currBr) * 50 / 255) + ",\"b\":" + ((currB * currBr) * 50 / 255) + ",\"w\":0,\"m\":0}\r\n", 1);
				LogUtil.e(LogUtil.CMD, "=== onProgressChanged(预设): R= " + currR + ", G=" + currG + ", B=" + currB + ", P=" + currBr);
				
				// Operation 0 publishes RGB text with stat 1; any other operation publishes the
				// temperature-mode name with stat 4.
				String modeNm = getActivity().getString(R.string.temperature_mode);
				String state = modeNm;
				int stat = 4;
				if (device.getCurrOperation() == 0)
				{
					stat = 1;
					state = "R:" + ((currR * currBr) / 100) + " G:" + ((currG * currBr) / 100) + " B:" + ((currB * currBr) / 100) + " C:0 W:0";
				}
				SyncDevStateRealTime(getActivity(), currBr >= 5, state, stat);
			}
		}
		else
		{
			// The bean's brightness follows every event; sends stay throttled.
			lightBean.setBrightness(prog);
			colorValBtn.setColor(lightBean.getR() * prog / 100, lightBean.getG() * prog / 100, lightBean.getB() * prog / 100);
			if (System.currentTimeMillis() - lastSendTime > 300)
			{
				lastSendTime = System.currentTimeMillis();
				SaveProgress(prog);
				// Operation 0 sends RGB with w and m at 0, operation 1 sends all five with the
				// temp flag, and other values send nothing.
				if (device.getCurrOperation() == 0)
				{
					String state = "R:" + (lightBean.getR() * prog / 100) + " G:" + (lightBean.getG() * prog / 100) + " B:" + (lightBean.getB() * prog / 100) + " W:0";
					SyncDevStateRealTime(getActivity(), currBr >= 5, state, 1);
					
					// 0–255 times 0–100 times 50/255 gives 0–5000.
					device.sendCommand("{\"cmd\":6,\"r\":" + (lightBean.getR() * prog * 50 / 255)
							                   + ",\"g\":" + (lightBean.getG() * prog * 50 / 255)
							                   + ",\"b\":" + (lightBean.getB() * prog * 50 / 255)
							                   + ",\"w\":0,\"m\":0}\r\n", 1);
				}
				else if (device.getCurrOperation() == 1)
				{
					String modeNm = getActivity().getString(R.string.temperature_mode);
					SyncDevStateRealTime(getActivity(), currBr >= 5, modeNm, 4);
					
					device.sendCommand("{\"cmd\":6,\"r\":" + (lightBean.getR() * prog * 50 / 255)
							                   + ",\"g\":" + (lightBean.getG() * prog * 50 / 255)
							                   + ",\"b\":" + (lightBean.getB() * prog * 50 / 255)
							                   + ",\"w\":" + (lightBean.getW() * prog * 50 / 255)
							                   + ",\"m\":" + (lightBean.getM() * prog * 50 / 255)
							                   + ",\"temp\":1}\r\n", 1);
				}
				LogUtil.e(LogUtil.CMD, "=== onProgressChanged(): R= " + lightBean.getR() + ", B=" + lightBean.getB() + ", G=" + lightBean.getG() + ", P=" + (prog));
			}
		}

		if (!powerBtn.isChecked())
			powerBtn.setChecked(true);
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar p)
	{
		// On release the final value is always sent, with no throttle.
		int prog = p.getProgress();
		String txt = prog + "%";
		currBrValueLabel.setText(txt);
		SaveProgress(prog);
		// currBr is set even outside edit mode; the throttled paths read it for their showColor
		// test.
		currBr = prog;
		int currBrightness = prog;
		
		if (isSetColor)
		{   //正在设置预设颜色
			currBr = prog;
			int color = Color.argb(200, currR * currBr / 100, currG * currBr / 100, currB * currBr / 100);
			if (currSelBlk == 0)
			{
				blk1.setBackgroundColor(color);
				blk1.setText(txt);
			}
			else if (currSelBlk == 1)
			{
				blk2.setBackgroundColor(color);
				blk2.setText(txt);
			}
			else if (currSelBlk == 2)
			{
				blk3.setBackgroundColor(color);
				blk3.setText(txt);
			}
			else if (currSelBlk == 3)
			{
				blk4.setBackgroundColor(color);
				blk4.setText(txt);
			}
			colorValBtn.setColor(currR * currBr / 100, currG * currBr / 100, currB * currBr / 100);
			device.sendCommand("{\"cmd\":6,\"r\":" + ((currR * currBr) * 50 / 255) + ",\"g\":" + ((currG * currBr) * 50 / 255) + ",\"b\":" + ((currB * currBr) * 50 / 255) + ",\"w\":0,\"m\":0}\r\n", 1);
			LogUtil.e(LogUtil.CMD, "=== onStopTrackingTouch(预设): R= " + currR + ", G=" + currG + ", B=" + currB + ", P=" + currBr);
			
			String modeNm = getActivity().getString(R.string.temperature_mode);
			String state = modeNm;
			int stat = 4;
			if (device.getCurrOperation() == 0)
			{
				stat = 1;
				state = "R:" + ((currR * currBr) / 100) + " G:" + ((currG * currBr) / 100) + " B:" + ((currB * currBr) / 100) + " C:0 W:0";
			}
			// Resetting last_Stat forces this final state to be published.
			last_Stat = 0;
			SyncDevStateRealTime(getActivity(), currBrightness >= 5, state, stat);
		}
		else
		{
			lightBean.setBrightness(prog);
			colorValBtn.setColor(lightBean.getR() * prog / 100, lightBean.getG() * prog / 100, lightBean.getB() * prog / 100);
			// The same operation split as in onProgressChanged, sent unconditionally.
			if (device.getCurrOperation() == 0)
			{
				String state = "R:" + (lightBean.getR() * prog / 100) + " G:" + (lightBean.getG() * prog / 100) + " B:" + (lightBean.getB() * prog / 100) + " W:0";
				last_Stat = 0;
				SyncDevStateRealTime(getActivity(), currBrightness >= 5, state, 1);
				device.sendCommand("{\"cmd\":6,\"r\":" + (lightBean.getR() * prog * 50 / 255)
						                   + ",\"g\":" + (lightBean.getG() * prog * 50 / 255)
						                   + ",\"b\":" + (lightBean.getB() * prog * 50 / 255)
						                   + ",\"w\":0,\"m\":0}\r\n", 1);
			}
			else if (device.getCurrOperation() == 1)
			{
				String modeNm = getActivity().getString(R.string.temperature_mode);
				last_Stat = 0;
				SyncDevStateRealTime(getActivity(), currBrightness >= 5, modeNm, 4);
				device.sendCommand("{\"cmd\":6,\"r\":" + (lightBean.getR() * prog * 50 / 255)
						                   + ",\"g\":" + (lightBean.getG() * prog * 50 / 255)
						                   + ",\"b\":" + (lightBean.getB() * prog * 50 / 255)
						                   + ",\"w\":" + (lightBean.getW() * prog * 50 / 255)
						                   + ",\"m\":" + (lightBean.getM() * prog * 50 / 255)
						                   + "}\r\n", 1);
			}
			LogUtil.e(LogUtil.CMD, "=== onStopTrackingTouch(): progres= " + prog);
		}
		if (!powerBtn.isChecked())
			powerBtn.setChecked(true);
	}
	
	//覆盖保存设备当前亮度值
	private void SaveProgress(int prog)
	{
		// A missing mode reads as 0, which selects the color brightness key.
		int nCurrMode = MySpUtil.getInt(getActivity(), "StateOn", device.getDevice_id() + "__Key_Mode", 0);
		
		if (nCurrMode == 1)
			MySpUtil.putInt(getActivity(), "StateOn", device.getDevice_id() + "__Key_Bright_Nuan", prog);
		else if (nCurrMode == 2)
			MySpUtil.putInt(getActivity(), "StateOn", device.getDevice_id() + "__Key_Bright_Leng", prog);
		else
			MySpUtil.putInt(getActivity(), "StateOn", device.getDevice_id() + "__Key_Bright_Color", prog);
	}
	
	//取消预设颜色的设置
	private void onCancelSetColor()
	{
		// The colors list is not touched; the block is redrawn from its saved entry.
		isSetColor = false;
		tickBtn.setVisibility(View.INVISIBLE);
		crossBtn.setVisibility(View.INVISIBLE);
		
		UserColorBean color = colors.get(currSelBlk);
		float neto = color.getBrightnessFloat();
		String txt = color.getBrightness() + "%";
		// E.g. green 200 at 0.5 gives 100, at alpha 200.
		int pickColor = Color.argb(200, (int) (color.getRed() * neto), (int) (color.getGreen() * neto), (int) (color.getBlue() * neto));
		if (currSelBlk == 0)
		{
			blk1.setBackgroundColor(pickColor);
			blk1.setText(txt);
		}
		else if (currSelBlk == 1)
		{
			blk2.setBackgroundColor(pickColor);
			blk2.setText(txt);
		}
		else if (currSelBlk == 2)
		{
			blk3.setBackgroundColor(pickColor);
			blk3.setText(txt);
		}
		else if (currSelBlk == 3)
		{
			blk4.setBackgroundColor(pickColor);
			blk4.setText(txt);
		}
		MySpUtil.putInt(getActivity(), "StateOn", device.getDevice_id() + "__Key_Mode", 0);
	}
	
	//确认完成预设颜色设置
	private void onConfirmSetColor()
	{
		isSetColor = false;
		tickBtn.setVisibility(View.INVISIBLE);
		crossBtn.setVisibility(View.INVISIBLE);
		
		// Changes the shared list entry, then the whole list is stored per device id.
		colors.get(currSelBlk).setBlue(currB);
		colors.get(currSelBlk).setGreen(currG);
		colors.get(currSelBlk).setRed(currR);
		colors.get(currSelBlk).setBrightness(currBr);
		
		// The bean's brightness follows the saved preset.
		lightBean.setBrightness(currBr);
		Storage.putUserColors(getContext(), colors, device.getDeviceInfo().getDeviceId());
		MySpUtil.putInt(getActivity(), "StateOn", device.getDevice_id() + "__Key_Mode", 0);
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Matches the register in onActivityCreated.
		BulbEvent.unregister(this);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void BaseBulbEvent(BaseEventModel event)
	{
		// Only this event code is handled; its data is read as a map from device id to power flag.
		if (event.getCode() == 1048576)
		{
			HashMap<String, Boolean> map = (HashMap<String, Boolean>) event.getData();
			// A missing map, or one without this device's id, leaves the toggle as it is.
			if (map == null)
				return;
			if (map.containsKey(device.getDevice_id()))
				powerBtn.setChecked(map.get(device.getDevice_id()));
		}
	}
	
	//自定义弹框，用于RGB值设置，相对于颜色轮个更准确
	private class ColorSetupPopup extends BottomPopupView implements SeekBar.OnSeekBarChangeListener
	{
		/**
		 * Each slider is a 0–100 percent of one channel; the tags 1, 2 and 3 set in onCreate tell
		 * the handlers which one.
		 */
		private SeekBar redSlider, greenSlider, blueSlider; //rgb
		private TextView redVal, greenVal, blueVal;  //rgb
		
		/**
		 * Shadows the fragment's device; the caller passes the same instance.
		 */
		private BaseDevice device;
		private ImageView sampleView;
		/**
		 * The popup's own 0–255 working channels, shadowing the fragment's edit fields.
		 */
		private int currR, currG, currB;
		
		/**
		 * Leaves device null; the five-argument constructor calls this first, then fills it in.
		 */
		public ColorSetupPopup(@NonNull Context context)
		{
			super(context);
		}
		
		public ColorSetupPopup(@NonNull Context context, BaseDevice device, int r, int g, int b)
		{
			this(context);
			this.device = device;
			currR = r;
			currG = g;
			currB = b;
		}
		
		@Override
		protected void onCreate()
		{
			super.onCreate();
			redSlider = (SeekBar) findViewById(R.id.color_popup_red_slider);

			blueSlider = (SeekBar) findViewById(R.id.color_popup_blue_slider);
			greenSlider = (SeekBar) findViewById(R.id.color_popup_green_slider);
			
			// Set before the listeners are attached, so the initial positions send nothing; e.g.
			// 255 gives 100 and 128 gives 50.
			redSlider.setProgress((int) (currR * 100 / 255f));
			greenSlider.setProgress((int) (currG * 100 / 255f));
			blueSlider.setProgress((int) (currB * 100 / 255f));
			
			redSlider.setOnSeekBarChangeListener(this);
			greenSlider.setOnSeekBarChangeListener(this);
			blueSlider.setOnSeekBarChangeListener(this);
			
			redSlider.setTag(1);
			greenSlider.setTag(2);
			blueSlider.setTag(3);
			
			redVal = (TextView) findViewById(R.id.color_popup_red_value);
			greenVal = (TextView) findViewById(R.id.color_popup_green_value);
			blueVal = (TextView) findViewById(R.id.color_popup_blue_value);
			
			redVal.setText(currR + "");
			greenVal.setText(currG + "");
			blueVal.setText(currB + "");
			
			sampleView = (ImageView) findViewById(R.id.color_popup_sample);
			sampleView.setBackgroundColor(Color.argb(255, currR, currG, currB));
		}
		
		@Override
		protected int getImplLayoutId()
		{
			// The layout that must hold the sliders, labels and sample view looked up in onCreate.
			return R.layout.color_setup_popup;
		}
		
		@Override
		protected int getMaxWidth()
		{
			return super.getMaxWidth();
		}
		
		@Override
		protected int getMaxHeight()
		{
			return super.getMaxHeight();
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar p)
		{
		}
		
		//滑块滚动条滚动结束事件触发
		@Override
		public void onStopTrackingTouch(SeekBar p)
		{
			// Any tag other than 1 or 2 updates blue.
			int nTag = (int) p.getTag();
			int prog = p.getProgress();
			if (nTag == 1)
				currR = (int) (prog * 255 / 100f);
			else if (nTag == 2)
				currG = (int) (prog * 255 / 100f);
			else
				currB = (int) (prog * 255 / 100f);
			
			// All channels at zero show power off; the toggle changes only on screen, and no
			// turnOff is sent.
			if (currR == 0 && currG == 0 && currB == 0)
				powerBtn.setChecked(false);
			else
				powerBtn.setChecked(true);
			
			// Clears the temperature buttons, since a custom RGB is now applied.
			colorPicker.warmColorBtnReset(0);
			colorValBtn.setColor(currR, currG, currB);
			
			sampleView.setBackgroundColor(Color.argb(255, currR, currG, currB));
			redVal.setText(currR + "");
			greenVal.setText(currG + "");
			blueVal.setText(currB + "");
			
			// Sent without the throttle, e.g. 255 gives 5000.
			device.sendCommand("{\"cmd\":6,\"r\":" + (currR * 5000 / 255) + ",\"g\":" + (currG * 5000 / 255) + ",\"b\":" + (currB * 5000 / 255) + ",\"w\":0,\"m\":0}\r\n", 1);
			LogUtil.e(LogUtil.CMD, "=== onStopTrackingTouch2(): progres= " + prog);
			// Forces a publish; showColor depends only on the slider just released.
			last_Stat = 0;
			String state = "R:"+currR+" G:"+currG+" B:"+currB+" C:0 W:0";
			SyncDevStateRealTime(ColorFragment.this.getActivity(), prog >= 5, state, 1);
		}
		
		//%滑动过程中，约数值交给颜色表盘
		@Override
		public void onProgressChanged(SeekBar p, int prog, boolean b)
		{
			int nTag = (int) p.getTag();
			
			if (nTag == 1)
				currR = (int) (prog * 255 / 100f);
			else if (nTag == 2)
				currG = (int) (prog * 255 / 100f);
			else
				currB = (int) (prog * 255 / 100f);
			// Drives the fragment's preview directly while dragging.
			colorValBtn.setColor(currR, currG, currB);
			
			sampleView.setBackgroundColor(Color.argb(255, currR, currG, currB));
			redVal.setText(currR + "");
			greenVal.setText(currG + "");
			blueVal.setText(currB + "");
			
			// Shares the fragment's lastSendTime with a 200 ms window.
			if (System.currentTimeMillis() - lastSendTime > 200)
			{
				lastSendTime = System.currentTimeMillis();
				// Uses the one-argument sendCommand overload, unlike the other sends here.
				device.sendCommand("{\"cmd\":6,\"r\":" + (currR * 5000 / 255) + ",\"g\":" + (currG * 5000 / 255) + ",\"b\":" + (currB * 5000 / 255) + ",\"w\":0,\"m\":0}\r\n");
				LogUtil.e(LogUtil.CMD, "=== onProgressChanged2(): R= " + currR + ", B=" + currB + ", G=" + currG + ", P=" + (prog));
				String state = "R:"+currR+" G:"+currG+" B:"+currB+" C:0 W:0";
				SyncDevStateRealTime(ColorFragment.this.getActivity(), prog >= 5, state, 1);
			}
		}
	}
}
