/*
 * Represents a smart plug: it sends on/off command strings through BaseDevice, opens its control
 * or scene screens, and turns each text reply line from the device into state changes and bus
 * events. parseState is the inbound path. It picks a branch by searching the line for a "cmd"
 * value, updates the PlugBean on/off flag, version, repeater, timezone, clock, timers and
 * turnOnState, then posts BulbEvent messages so screens can react. getDeviceStat, getState and
 * isTurnedOn read back the same PlugBean that parseState and setDeviceStat write.
 */
package am.doit.dohome.pro.Device;

import am.doit.dohome.pro.Activity.PlugControlActivity;
import am.doit.dohome.pro.Activity.ScenePlugCtrlActivity;
import am.doit.dohome.pro.Bean.PlugBean;
import am.doit.dohome.pro.Bean.TimerBean;
import am.doit.dohome.pro.Event.BaseEventModel;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.TimezoneHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Plug extends BaseDevice {
	/**
	 * Value copied from the "remember" field of cmd 4 replies or the "rs" field of live cmd 21
	 * replies; it is -1 until one arrives, and a live cmd 21 reply without "rs" puts it back to
	 * -1.
	 */
	private int turnOnState = -1;

	public Plug(PlugBean mPlugBean) {
		super(mPlugBean);
		this.devIconId = R.drawable.ui4_plug;
		this.sceneItemIconId = R.drawable.ui4_plug;
	}

	public int getTurnOnState() {
		return turnOnState;
	}

	public void setTurnOnState(int turnOnState) {
		this.turnOnState = turnOnState;
	}

	/**
	 * Sends cmd 5 with op 1; turnOff differs only in op 0, and both payloads end in CRLF like the
	 * other command strings in this class.
	 */
	public void turnOn() {
		sendCommand("{\"cmd\":5,\"op\":1}\r\n", 1);
	}

	/**
	 * Same payload as turnOn(), but passed to the sendCommand overload that takes a device id
	 * string instead of the int 1.
	 */
	public void turnOn(String devId) {
		sendCommand("{\"cmd\":5,\"op\":1}\r\n", devId);
	}

	public void turnOff() {
		sendCommand("{\"cmd\":5,\"op\":0}\r\n", 1);
	}

	public void turnOff(String devId) {
		sendCommand("{\"cmd\":5,\"op\":0}\r\n", devId);
	}

	/**
	 * Only the device id travels, inside a Bundle stored under "bundle", so the target screen
	 * receives an id rather than this object.
	 */
	public void goToControlActivity(Context mContext) {
		Intent it = new Intent(mContext, PlugControlActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("devId", this.getDevice_id());
		it.putExtra("bundle", bundle);
		mContext.startActivity(it);
	}
	
	/**
	 * Adds the scene slot index to the same Bundle layout and starts for a result, so the caller
	 * receives the outcome in onActivityResult under requestCode.
	 */
	public void goToSceneActivity(Activity mActivity, int index, int requestCode) {
		Intent it = new Intent(mActivity, ScenePlugCtrlActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("devId", this.getDevice_id());
		bundle.putInt("sceneIndex", index);
		it.putExtra("bundle", bundle);
		mActivity.startActivityForResult(it, requestCode);
	}

	/**
	 * Any non-zero stat maps to on; a missing PlugBean makes this a no-op.
	 */
	public void setDeviceStat(int stat) {
		PlugBean b = (PlugBean) getDeviceInfo();
		if (b != null) {
			b.setOnOff(stat == 0 ? false : true);
		}
	}

	/**
	 * Inverse of setDeviceStat: 1 for on, 0 for off, and also 0 when there is no PlugBean.
	 */
	public int getDeviceStat() {
		PlugBean b = (PlugBean) getDeviceInfo();
		if (b != null) {
			return b.getOnOff() == true ? 1 : 0;
		}
		return 0;
	}

	/**
	 * 根据插座状态返回字符串表示
	 */
	public String getState(Context context) {
		String state;
		PlugBean plugBean = (PlugBean) getDeviceInfo();
		boolean isOpen = plugBean.getOnOff();
		state = isOpen ? context.getString(R.string.on) : context.getString(R.string.off);
		return state;
	}

	@Override
	public boolean isTurnedOn() {
		PlugBean plugBean = (PlugBean) getDeviceInfo();
		// A bean device stat of 0 reports off whatever the on/off flag says; otherwise the on/off
		// flag decides.
		if (plugBean.getDeviceStat() == 0) {
			return false;
		}
		
		return plugBean.getOnOff();
	}

	/**
	 * isCache matters only in the cmd 21 branch, where true skips reading the version, timezone,
	 * clock and rs fields.
	 */
	public void parseState(String line, boolean isCache) {
		// Logs only when no trace id is set or the trace id equals this device's short id; the
		// same filter guards most log calls below.
		if (LogUtil.TraceDevID.equals("") || LogUtil.TraceDevID.equals(getSimpleDevice_id())) {
			LogUtil.e(LogUtil.KEY, "====》收到响应：plug[ " + getSimpleDevice_id() + " ] ret: " + line);
		}
		try {			
			// Branches are tried in order with plain substring tests, so "cmd":41 has to be tested
			// before "cmd":4, which would also match it; the first match wins.
			if (line.contains("\"cmd\":41")) {
		        // This branch and the cmd 12 and cmd 16 branches forward the raw line to the event
		        // bus without touching local state.
		        BulbEvent.sendEvent(new BaseEventModel<String>(2097152, line));
		        return;
			} else if (line.contains("\"cmd\":12")) {
				BulbEvent.sendEvent(new BaseEventModel<String>(2097155, line));
				return;
			} else if (line.contains("\"cmd\":16")) {
				BulbEvent.sendEvent(new BaseEventModel<String>(2097153, line));
				return;
			} else if (line.contains("\"cmd\":200")) {
				// The hook is optional; without one the line has no effect.
				if (this.hooks != null) {
					this.hooks.cmd200Hook(line);
				}
			} else if (line.contains("\"cmd\":37")) {
				if (line.contains("\"res\":0")) {
					LogUtil.e(LogUtil.KEY, "发送Cmd37 命令成功");
				}
			} else if (line.contains("\"cmd\":25")) {
				Gson gson = new Gson();
				PlugBean bean = (PlugBean) getDeviceInfo();
				SrvRetPlugInfo srvRetInfo = gson.fromJson(line,
						SrvRetPlugInfo.class);
				// A soft_poweroff of 0 means on and any other value means off; a reply lacking the
				// field leaves the int at 0 and so also reads as on.
				if (srvRetInfo.getSoft_poweroff() == 0) {
					bean.setOnOff(true);
				} else {
					bean.setOnOff(false);
				}
			} else if (line.contains("\"cmd\":4")) {
				Gson gson = new Gson();
				// Replies carrying "chip" are read into the newer bean, which also supplies the
				// chip name stored in lower case; other replies leave the chip untouched.
				if (line.contains("\"chip\":")) {
					Light.NewDeviceInfoBean deviceInfo = gson.fromJson(line,
							Light.NewDeviceInfoBean.class);
					this.setDevVersion(deviceInfo.getVer());
					this.setRepeater(deviceInfo.getRepeater());
					this.setTimezone(deviceInfo.getTz());
					if (line.contains("tzMinute")) {
						this.setTimezoneMinute(deviceInfo.getTzMinute());
					} else {
						// Without tzMinute the minute offset comes from the phone: getLocTimeZone
						// is called first, then index 1 of Globals.LocTimeZone is used.
						TimezoneHelper.getLocTimeZone();
						this.setTimezoneMinute(Globals.LocTimeZone[1]);
					}
					this.setTurnOnState(deviceInfo.getRemember());
					this.setChip(deviceInfo.getChip().toLowerCase());
				} else {
					Light.DeviceInfoBean deviceInfo = gson.fromJson(line,
							Light.DeviceInfoBean.class);
					this.setDevVersion(deviceInfo.getVer());
					this.setRepeater(deviceInfo.getRepeater());
					this.setTimezone(deviceInfo.getTz());
					if (line.contains("tzMinute")) {
						this.setTimezoneMinute(deviceInfo.getTzMinute());
					} else {
						TimezoneHelper.getLocTimeZone();
						this.setTimezoneMinute(Globals.LocTimeZone[1]);
					}
					this.setTurnOnState(deviceInfo.getRemember());
				}
				if (hooks != null) {
					hooks.cmd4Hook(line);
				}
				if (LogUtil.TraceDevID.equals("") || LogUtil.TraceDevID.equals(getSimpleDevice_id())) {
					LogUtil.e(LogUtil.TIMER, "~~~~>  plug[ " + getSimpleDevice_id() + " ] 当前时区(Cmd:4): " + this.getTimezone());
				}
				// Only a successful reply (res 0) posts the timezone pair and the version, each in
				// a one-entry map keyed by the full device id; other results keep the parsed
				// values but notify no one.
				if (line.contains("\"res\":0")) {
					Map<String, Integer[]> map = new HashMap<String, Integer[]>();
					map.put(getDevice_id(), new Integer[]{ this.timezone, this.timezoneMinute});
					
					BulbEvent.sendEvent(new BaseEventModel<Map>(1048594, map));
					
					Map<String, String> map1 = new HashMap<String, String>();
					map1.put(getDevice_id(), this.devVersion);
					
					BulbEvent.sendEvent(new BaseEventModel<Map>(1048595, map1));
				}
			} else if (line.contains("\"cmd\":21")) {
				// Timer parsing has its own try block, so a failure there still lets the clock and
				// timezone part below run.
				try {
					JSONObject jsb = new JSONObject(line);
					JSONArray ja = jsb.getJSONArray("timers");

					if (ja == null) {
						return;
					}
					if (LogUtil.TraceDevID.equals("") || LogUtil.TraceDevID.equals(getSimpleDevice_id())) {
						LogUtil.e(LogUtil.TIMER, " -------------------- Timer[ " + getSimpleDevice_id() + " ] ------------------ ");
					}
					// reSetTimer runs once before the loop, and each entry then goes to addTimer
					// in array order; an empty array leads only to the reset and the event.
					this.reSetTimer();
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jo = ja.getJSONObject(i);
						if (jo != null) {
							TimerBean timer = new TimerBean();
							// Every key is read with getInt, so an entry missing any of them
							// throws, which ends the loop and skips the 1048596 event for this
							// line.
							timer.setYear(jo.getInt("year"));
							timer.setMon(jo.getInt("mon"));
							timer.setDay(jo.getInt("day"));
							timer.setHour(jo.getInt("hour"));
							timer.setMin(jo.getInt("min"));
							timer.setSec(jo.getInt("sec"));
							timer.setIndex(jo.getInt("index"));
							timer.setTs(jo.getInt("ts"));
							timer.setType(jo.getInt("type"));
							timer.setRepeat(jo.getInt("repeat"));

							this.addTimer(timer);
							if (LogUtil.TraceDevID.equals("") || LogUtil.TraceDevID.equals(getSimpleDevice_id())) {
								LogUtil.e(LogUtil.TIMER, "plug[ " + getSimpleDevice_id() + " ] ->Timer: " + timer.toString());
							}
						}
					}
					if (LogUtil.TraceDevID.equals("") || LogUtil.TraceDevID.equals(getSimpleDevice_id())) {
						LogUtil.e(LogUtil.TIMER, "-----------------------------------------------------");
					}
					BulbEvent.sendEvent(new BaseEventModel<String>(1048596, line));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// The section below runs for live replies only: cached lines still rebuild the
				// timers but do not overwrite the version, timezone, clock or turnOnState.
				if (isCache != true) {
					try {
						JSONObject jo = new JSONObject(line);
						
						if (line.contains("ver")) {
							this.setDevVersion(jo.getString("ver"));
						}
						
						if (line.contains("tz")) {
							this.setTimezone(jo.getInt("tz"));
						}
						if (line.contains("tzMinute")) {
							this.setTimezoneMinute(jo.getInt("tzMinute"));
						} else {
							TimezoneHelper.getLocTimeZone();
							this.setTimezoneMinute(Globals.LocTimeZone[1]);
						}
						
						// The device clock is stored field by field; a missing key throws into the
						// catch below and leaves the later fields and the events unsent.
						this.setYear(jo.getInt("year"));
						this.setMonth(jo.getInt("mon"));
						this.setDay(jo.getInt("day"));
						this.setHour(jo.getInt("hour"));
						this.setMinute(jo.getInt("min"));
						this.setSecond(jo.getInt("sec"));
						
						if (LogUtil.TraceDevID.equals("") || LogUtil.TraceDevID.equals(getSimpleDevice_id())) {
							LogUtil.e(LogUtil.TIMER, "~~~~>  plug[ " + getSimpleDevice_id() + " ] (Cmd:21)当前时区: " + this.getTimezone()
									+ ", 设备时间：" + this.getDeviceTime());
						}
						
						if (line.contains("\"res\":0")) {
							Map<String, Integer[]> map = new HashMap<String, Integer[]>();
							map.put(getDevice_id(), new Integer[]{ this.timezone, this.timezoneMinute});
							BulbEvent.sendEvent(new BaseEventModel<Map>(1048594, map));
							
							Map<String, String> map1 = new HashMap<String, String>();
							map1.put(getDevice_id(), this.getDeviceTime());
							BulbEvent.sendEvent(new BaseEventModel<Map>(1048592, map1));
							
							Map<String, String> map2 = new HashMap<String, String>();
							map2.put(getDevice_id(), this.devVersion);
							BulbEvent.sendEvent(new BaseEventModel<Map>(1048595, map2));
						}
						
						// The "rs" search starts at index 9 of the line; when the field is absent,
						// turnOnState returns to -1.
						if (line.substring(9, line.length()).contains("\"rs\":")) {
							this.setTurnOnState(jo.getInt("rs"));
						} else {
							this.setTurnOnState(-1);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (line.contains("\"cmd\":9")) {
				try {
					JSONObject jsb = new JSONObject(line);
					// Only the device clock changes here; on res 0 the formatted getDeviceTime
					// string is also posted, keyed by device id.
					this.setYear(jsb.getInt("year"));
					this.setMonth(jsb.getInt("mon"));
					this.setDay(jsb.getInt("day"));
					this.setHour(jsb.getInt("hour"));
					this.setMinute(jsb.getInt("min"));
					this.setSecond(jsb.getInt("sec"));

					if (LogUtil.TraceDevID.equals("") || LogUtil.TraceDevID.equals(getSimpleDevice_id())) {
						LogUtil.e(LogUtil.TIMER, "~~~~> plug[ " + getSimpleDevice_id() + " ]响应 Cmd:9-->设备时间:" + this.getDeviceTime());
					}
					if (line.contains("\"res\":0")) {
						Map<String, String> map = new HashMap<String, String>();
						map.put(getDevice_id(), this.getDeviceTime());
						BulbEvent.sendEvent(new BaseEventModel<Map>(1048592,map));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (line.contains("\"cmd\":13") || line.contains("\"cmd\":14") || line.contains("\"cmd\":17")) {
				if (LogUtil.TraceDevID.equals("") || LogUtil.TraceDevID.equals(getSimpleDevice_id())) {
					LogUtil.e(LogUtil.TIMER, "~~~~> plug[ " + getSimpleDevice_id() + " ]响应 Cmd:13,14,17 -->添加定时器 ");
				}
				// Any of the three commands produces the same event carrying the raw line.
				BulbEvent.sendEvent(new BaseEventModel<String>(1048597,line));
				return;
			} else if (line.contains("\"cmd\":23")) {
				if (LogUtil.TraceDevID.equals("") || LogUtil.TraceDevID.equals(getSimpleDevice_id())) {
					LogUtil.e(LogUtil.TIMER, "~~~~> plug[ " + getSimpleDevice_id() + " ]响应 Cmd:23 -->删除定时器 ");
				}
				// For this branch and the cmd 29 and cmd 26 branches, the event carries only
				// success, which is true when the line contains "res":0.
				BulbEvent.sendEvent(new BaseEventModel<Boolean>(1048598,line.contains("\"res\":0") ? true : false));
				return;
			} else if (line.contains("\"cmd\":29")) {
				if (LogUtil.TraceDevID.equals("") || LogUtil.TraceDevID.equals(getSimpleDevice_id())) {
					LogUtil.e(LogUtil.TIMER, "~~~~> plug[ " + getSimpleDevice_id() + " ]响应 Cmd:29 -->设置时区 ");
				}
				BulbEvent.sendEvent(new BaseEventModel<Boolean>(1048593,line.contains("\"res\":0") ? true : false));
				return;
			} else if (line.contains("\"cmd\":26")) {
				if (LogUtil.TraceDevID.equals("") || LogUtil.TraceDevID.equals(getSimpleDevice_id())) {
					LogUtil.e(LogUtil.TIMER, "~~~~> plug[ " + getSimpleDevice_id() + " ]响应 Cmd:26 -->修改定时器 ");
				}
				BulbEvent.sendEvent(new BaseEventModel<Boolean>(1048599,line.contains("\"res\":0") ? true : false));
				return;
			}
		} catch (Exception e) {
			// Any parsing error is printed and swallowed, so fields set before the failure keep
			// their new values.
			e.printStackTrace();
		}
	}

	/**
	 * Gson target for cmd 25 replies; parseState reads only soft_poweroff from it.
	 */
	private class SrvRetPlugInfo {
		private int cmd;
		private int res;
		private int soft_poweroff;

		public void setCmd(int cmd) {
			this.cmd = cmd;
		}

		public void setRes(int res) {
			this.res = res;
		}

		public int getSoft_poweroff() {
			return soft_poweroff;
		}

		public int getCmd() {
			return cmd;
		}

		public int getRes() {
			return res;
		}

		public void setSoft_poweroff(int soft_poweroff) {
			this.soft_poweroff = soft_poweroff;
		}
	}
}
