/*
 * Pairs a live BaseDevice with the SceneDeviceBean that stores what a scene does to it, and turns
 * that action into display text. A null device marks the device as gone, which isDeleted reports.
 */
package am.doit.dohome.pro.Device;

import am.doit.dohome.pro.Bean.SceneDeviceBean;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Constants;

import android.content.Context;

public class SceneDevice {
	private BaseDevice device;
	private SceneDeviceBean deviceBean;

	public BaseDevice getDevice() {
		return device;
	}

	public SceneDeviceBean getDeviceBean() {
		return deviceBean;
	}

	public String getSceneDeviceId() {
		// Reads through the device, so it needs a non-null device; isDeleted tells whether one is
		// present.
		return device.getDevice_id();
	}

	public void setDevice(BaseDevice device) {
		this.device = device;
	}

	public void setDeviceBean(SceneDeviceBean deviceBean) {
		this.deviceBean = deviceBean;
	}

	public String getActionText(Context mContext) {
		String actionText = mContext.getString(R.string.unknown);
		// Type 1 scales each colour channel by brightness and truncates: for example, R 200 at
		// brightness 50 gives 200 × 0.5 = 100. Type 2 uses the string resource at the stored index
		// in Constants.PRESET_EFFECT_ID, types 3 to 5 give fixed strings, and any other type keeps
		// the unknown text.
		if (deviceBean.getType() == 1) {// Set color
			float percent = deviceBean.getBrightness() / 100f;

			String r = mContext.getString(R.string.red) + ":"
					+ (int) (deviceBean.getR() * percent);
			String g = " " + mContext.getString(R.string.green) + ":"
					+ (int) (deviceBean.getG() * percent);
			String b = " " + mContext.getString(R.string.blue) + ":"
					+ (int) (deviceBean.getB() * percent);

			actionText = r + g + b;
		} else if (deviceBean.getType() == 3) {// Temperature mode
			actionText = mContext.getString(R.string.temperature_mode);
		} else if (deviceBean.getType() == 2) { // Play preset
			actionText = mContext.getString(Constants.PRESET_EFFECT_ID[deviceBean.getIndex()]);
		} else if (deviceBean.getType() == 4) {// On
			actionText = mContext.getString(R.string.on);
		} else if (deviceBean.getType() == 5) {// Off
			actionText = mContext.getString(R.string.off);
		}
		
		return actionText;
	}

	public boolean isDeleted() {
		return device == null;
	}
}
