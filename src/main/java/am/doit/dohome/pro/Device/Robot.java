/*
 * Drives a robot car. StartNavigation and SetControlMode turn one of the class constants into a
 * cmd 100 or cmd 101 string, localSend asks for status with cmd 102, and parseState copies the
 * reply's State object into the public State field. isTurnedOn and getState both read
 * State.PowerOff, so the car shows as off from construction until a cmd 102 reply replaces the
 * initial state.
 */
package am.doit.dohome.pro.Device;

import am.doit.dohome.pro.Activity.RobotControlActivity;
import am.doit.dohome.pro.Bean.DeviceBean;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.TimezoneHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;

public class Robot extends BaseDevice {
	public static final int NAVI_FORWARD = 0x32;
	public static final int NAVI_LEFT = 0x34;
	public static final int NAVI_RIGHT = 0x36;
	public static final int NAVI_BACK = 0x38;
	public static final int CTRL_SEPED_UP = 0x37;
	public static final int CTRL_STOP = 0x35;
	public static final int CTRL_SEPED_DOWN = 0x39;
	public static final int MODE_MANUALLY = 0x41;
	public static final int MODE_OBSTACLE = 0x42;
	public static final int MODE_TRACKING = 0x43;

	public Robot(DeviceBean mRobotBean) {
		super(mRobotBean);
		this.devIconId = R.drawable.ic_robot_car;
		this.sceneItemIconId = R.drawable.ic_robot_car;

		// Starts with PowerOff 1, manual mode and speed 0, and PowerOff 1 reads as off.
		State = new RobotState(1, MODE_MANUALLY, 0);
	}
	
	/**
	 * Opens the TCP connection on demand before sending; the cmd 102 reply is handled by the
	 * matching branch of parseState.
	 */
	public void localSend() {
		if (tcpConn == null) {
			createTcpConnection();
		}
		sendCommandSingle("{\"cmd\":102}\r\n", 1);
	}

	public void turnOn() {
	}

	public void turnOff() {
	}
	
	/**
	 * The ctrl value sent is the constant itself: for example, NAVI_LEFT sends
	 * {"cmd":100,"ctrl":52} because 0x34 is 52. Values outside the seven constants send nothing.
	 */
	public void StartNavigation(int option) {
		switch (option) {
		case NAVI_FORWARD:
			sendCommandSingle("{\"cmd\":100,\"ctrl\":" + Robot.NAVI_FORWARD
					+ "}\r\n", 1);
			break;

		case NAVI_LEFT:
			sendCommandSingle("{\"cmd\":100,\"ctrl\":" + Robot.NAVI_LEFT
					+ "}\r\n", 1);
			break;

		case NAVI_RIGHT:
			sendCommandSingle("{\"cmd\":100,\"ctrl\":" + Robot.NAVI_RIGHT
					+ "}\r\n", 1);
			break;

		case NAVI_BACK:
			sendCommandSingle("{\"cmd\":100,\"ctrl\":" + Robot.NAVI_BACK
					+ "}\r\n", 1);
			break;

		case CTRL_SEPED_UP:
			sendCommandSingle("{\"cmd\":100,\"ctrl\":" + Robot.CTRL_SEPED_UP
					+ "}\r\n", 1);
			break;

		case CTRL_STOP:
			sendCommandSingle("{\"cmd\":100,\"ctrl\":" + Robot.CTRL_STOP
					+ "}\r\n", 1);
			break;

		case CTRL_SEPED_DOWN:
			sendCommandSingle("{\"cmd\":100,\"ctrl\":" + Robot.CTRL_SEPED_DOWN
					+ "}\r\n", 1);
			break;

		default:
			break;
		}
	}

	/**
	 * Same scheme with cmd 101 and the three MODE_ constants, so MODE_OBSTACLE sends ctrl 66; any
	 * other value sends nothing.
	 */
	public void SetControlMode(int option) {
		switch (option) {
		case MODE_MANUALLY:
			sendCommandSingle("{\"cmd\":101,\"ctrl\":" + MODE_MANUALLY
					+ "}\r\n", 1);
			break;

		case MODE_OBSTACLE:
			sendCommandSingle("{\"cmd\":101,\"ctrl\":" + MODE_OBSTACLE
					+ "}\r\n", 1);
			break;

		case MODE_TRACKING:
			sendCommandSingle("{\"cmd\":101,\"ctrl\":" + MODE_TRACKING
					+ "}\r\n", 1);
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean isTurnedOn() {
		// Only PowerOff 1 means off; any other value counts as on.
		return this.State.PowerOff == 1 ? false : true;
	}
	
	@Override
	public String getState(Context context) {
		return context.getString(this.State.PowerOff == 1 ? R.string.off : R.string.on);
	}

	/**
	 * The field names match the JSON keys that Gson fills from a cmd 102 reply, so renaming them
	 * breaks parsing.
	 */
	public class RobotState {
		public int PowerOff;
		public int Mode;
		public int Speed;

		public RobotState() {
		}

		public RobotState(int PowerOff, int Mode, int Speed) {
			this.PowerOff = PowerOff;
			this.Mode = Mode;
			this.Speed = Speed;
		}
	}

	/**
	 * Gson shape of a cmd 102 reply: top-level Cmd and Ret plus a nested State object.
	 */
	private class RobotInfo {
		public int Cmd;
		public int Ret;
		public RobotState State;
	}

	public RobotState State;

	@Override
	public void goToControlActivity(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, RobotControlActivity.class);
		Bundle b = new Bundle();
		b.putString("devId", this.getDeviceInfo().getDeviceId());
		intent.putExtra("bundle", b);
		context.startActivity(intent);
	}
	
	public void goToSceneActivity(Activity mContext, int index, int requestCode) {
		// Opens the normal control screen with startActivity, so no result returns to the caller
		// for requestCode.
		goToControlActivity(mContext);
	}

	public void parseState(String line, boolean isCache) {
		// Only the cmd 4 and cmd 102 branches change anything; the other listed commands are
		// matched and dropped.
		if (line.contains("\"cmd\":25")) {

		} else if (line.contains("\"cmd\":4")) {
			Gson gson = new Gson();
			Light.DeviceInfoBean deviceInfo = gson.fromJson(line,
					Light.DeviceInfoBean.class);
			this.setDevVersion(deviceInfo.getVer());
			this.setRepeater(deviceInfo.getRepeater());
			this.setTimezone(deviceInfo.getTz());
			// Same fallback as the plug: without tzMinute, the phone's offset from
			// Globals.LocTimeZone[1] is used after getLocTimeZone runs.
			if (line.contains("tzMinute")) {
				this.setTimezoneMinute(deviceInfo.getTzMinute());
			} else {
				TimezoneHelper.getLocTimeZone();
				this.setTimezoneMinute(Globals.LocTimeZone[1]);
			}
		} else if (line.contains("\"cmd\":21")) {

		} else if (line.contains("\"cmd\":9")) {

		} else if (line.contains("\"cmd\":100")) {

		} else if (line.contains("\"cmd\":101")) {

		} else if (line.contains("\"cmd\":102")) {
			Gson gson = new Gson();
			RobotInfo robotInfo = gson.fromJson(line, RobotInfo.class);
			// The whole State object is replaced by the parsed one, not merged field by field.
			State = robotInfo.State;
		}
	}
}
