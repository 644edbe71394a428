/*
 * Runs the microphone page of the strip controller, which streams phone-microphone loudness from a
 * bound BulbMicrophoneService into this screen. initData binds the service, and ResumeMicDetection
 * starts noise detection through the binder, with this fragment as the AudioRecordListener, only
 * while the page is shown and the record switch is selected. onMicVolume arrives off the UI thread
 * and is posted to the activity to show the value as a whole number. The mic type (phone or
 * external) and the external-mic option index are restored from and saved to the "Strip"
 * preferences. Hiding the page, destroying the view or tapping the switch off stops detection, and
 * onDestroy unbinds and stops the service.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.StripControlActivity;
import am.doit.dohome.pro.Interface.AudioRecordListener;
import am.doit.dohome.pro.MyView.CircleProgressView;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Service.BulbMicrophoneService;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MySpUtil;
import am.doit.dohome.pro.Utilities.PermissionHelper;
import am.doit.dohome.pro.Utilities.RxPermissionsUtil;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.carlos.voiceline.mylibrary.VoiceLineView;

public class StripMicFragment extends BaseFragmentNew implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, AudioRecordListener {
	
	
	/** 麦克风选择  试控类型索引 */
	private int mExtMicModeIndex = 0;
	/** 切换为手机麦克风 */
	private boolean IsPhoneMic = true;
	private RadioGroup mGroupMicType, mGroupExtMicOptions;
	
	
	/**
	 * True while the page is visible. Set by HandleFragmentVisible and by
	 * ResumeMicDetection(true), and checked before starting detection.
	 */
	private boolean isPageShow = false;
	/**
	 * isServiceBind holds bindService's result so that onDestroy only unbinds a connection that
	 * was actually made; isRecordAudio is true only after a start call reached the binder.
	 */
	private boolean isServiceBind = false, isRecordAudio = false;
	private StripControlActivity parent;
	
	
	private TextView recordValue;
	private VoiceLineView mVoiceLineView;// 波浪线
	private ImageView mRecordSwitcher;
	private CircleProgressView mCircleProgressView;
	/**
	 * Lets the first missing-permission case show the system request dialog, while later cases
	 * without a rationale fall through to the settings popup.
	 */
	private boolean isAudioPermissionRequested = false;
	
	
	private BulbMicrophoneService.MicrophoneBinder microphoneBinder;
	private ServiceConnection bulbAudioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Binding is asynchronous, so this stays null until this callback runs, and
			// toStartRecord returns false until then.
			microphoneBinder = (BulbMicrophoneService.MicrophoneBinder) iBinder;
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
		}
	};
	
	
	@Override
	protected int setContentView() {
		return R.layout.fragment_media_mic;
	}
	
	@Override
	protected void HandleFragmentVisible(boolean isVisible) {
		if (getActivity() == null) {
			return;
		}
		LogUtil.e(LogUtil.F, "=== MicFrag==>" + (isVisible ? " 显示" : " 隐藏"));
		
		// fragment is visible
		if (isVisible) {
			isPageShow = true;
			// Restarts detection on every show; it only runs if the record switch is still
			// selected.
			ResumeMicDetection(true);
			if (!IsPhoneMic) {
				mGroupExtMicOptions.setVisibility(IsPhoneMic ? View.GONE : View.VISIBLE);
			}
		} else {
			// fragment is gone
			isPageShow = false;
			PauseMicDetection();
		}
	}
	
	@Override
	protected void initData() {
		bindMicrophoneService();
		// Because the binder is usually still null right after binding, this call can leave
		// isRecordAudio false on the first pass. It uses the parent field, which initView sets, so
		// initView must have run first.
		ResumeMicDetection(getArguments().getBoolean("curPage"));
	}
	
	@Override
	protected void initView() {
		parent = (StripControlActivity) mActivity;
		recordValue = (TextView) mRootView.findViewById(R.id.media_recording_db_value);
		mRecordSwitcher = (ImageView) mRootView.findViewById(R.id.media_start_recording);
		// The switch starts selected, so detection starts automatically whenever the page becomes
		// visible.
		mRecordSwitcher.setSelected(true);
		mVoiceLineView = (VoiceLineView) mRootView.findViewById(R.id.media_voice_lineView);
		mCircleProgressView = (CircleProgressView) mRootView.findViewById(R.id.media_cpv_amplitude);
		
		IsPhoneMic = MySpUtil.getBoolean(parent, "Strip", "key_strip_mic_type", true);
		mExtMicModeIndex = MySpUtil.getInt(parent, "Strip", "key_strip_mic_option_index", 0);
		mGroupExtMicOptions = (RadioGroup) mRootView.findViewById(R.id.media_rg_external_mic);
		mGroupExtMicOptions.setVisibility(IsPhoneMic ? View.GONE : View.VISIBLE);
		
		// Clearing first ensures that an out-of-range saved index leaves no option checked rather
		// than keeping a stale one.
		mGroupExtMicOptions.clearCheck();
		if (mExtMicModeIndex == 0) {
			mGroupExtMicOptions.check(R.id.strip_external_mic_mode_01);
		} else if (mExtMicModeIndex == 1) {
			mGroupExtMicOptions.check(R.id.strip_external_mic_mode_02);
		} else if (mExtMicModeIndex == 2) {
			mGroupExtMicOptions.check(R.id.strip_external_mic_mode_03);
		} else if (mExtMicModeIndex == 3) {
			mGroupExtMicOptions.check(R.id.strip_external_mic_mode_04);
		}
		
		mGroupMicType = (RadioGroup) mRootView.findViewById(R.id.media_rb_mic_group);
		mGroupMicType.clearCheck();
		if (IsPhoneMic) {
			mGroupMicType.check(R.id.media_phone_mic);
		} else {
			mGroupMicType.check(R.id.media_external_mic);
		}
		
		mRecordSwitcher.setOnClickListener(this);
		// Listeners are attached after the restored checks, so restoring does not trigger
		// onCheckedChanged or rewrite the preferences.
		mGroupMicType.setOnCheckedChangeListener(this);
		mGroupExtMicOptions.setOnCheckedChangeListener(this);
	}
	
	/**
	 * 选择麦克风模式 & 外接麦克风试控模式
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == mGroupMicType) {
			switch (checkedId) {
				case R.id.media_external_mic:
					IsPhoneMic = false;
					MySpUtil.putBoolean(parent, "Strip", "key_strip_mic_type", IsPhoneMic);
					mGroupExtMicOptions.setVisibility(IsPhoneMic ? View.GONE : View.VISIBLE);
					break;
				case R.id.media_phone_mic:
					IsPhoneMic = true;
					MySpUtil.putBoolean(parent, "Strip", "key_strip_mic_type", IsPhoneMic);
					mGroupExtMicOptions.setVisibility(IsPhoneMic ? View.GONE : View.VISIBLE);
					break;
			}
		} else if (group == mGroupExtMicOptions) {
			switch (checkedId) {
				case R.id.strip_external_mic_mode_01:
					mExtMicModeIndex = 0;
					break;
				case R.id.strip_external_mic_mode_02:
					mExtMicModeIndex = 1;
					break;
				case R.id.strip_external_mic_mode_03:
					mExtMicModeIndex = 2;
					break;
				case R.id.strip_external_mic_mode_04:
					mExtMicModeIndex = 3;
					break;
			}
			// Runs for any change in the option group, including an unmatched id, so the current
			// index is always written back.
			MySpUtil.putInt(parent, "Strip", "key_strip_mic_option_index", mExtMicModeIndex);
		}
	}
	
	public void ResumeMicDetection(boolean isMainShow) {
		if (isMainShow) {
			isPageShow = true;
		}
		
		// Both conditions are needed. For example, a visible page whose switch the user turned off
		// stays silent.
		if (isPageShow && mRecordSwitcher.isSelected()) {
			isRecordAudio = openAudioRecord_new();
		}
	}
	
	public void PauseMicDetection() {
		// The switch's selected state is kept, so the next ResumeMicDetection restarts detection.
		isRecordAudio = false;
		if (microphoneBinder != null) {
			microphoneBinder.stopNoiseDetection();
		}
	}
	
	private void bindMicrophoneService() {
		Intent service = new Intent(parent, BulbMicrophoneService.class);
		isServiceBind = parent.bindService(service, bulbAudioConnection, Context.BIND_AUTO_CREATE);
	}
	
	
	public boolean openAudioRecord_new() {
		boolean recorded;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Permission is denied: the method returns false without recording, and nothing here
			// retries after the user answers.
			if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				// The first ask, or one with a rationale due, shows the system dialog; otherwise
				// (permanently denied) a settings popup is shown. The request result is not
				// handled here, so the user must tap again after granting.
				if (!isAudioPermissionRequested || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
					isAudioPermissionRequested = true;
					ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 0);
				} else {
					RxPermissionsUtil.ShowSetPermissionPopupView(parent, getString(R.string.record_auth_failed), false);
				}
				return false;
			} else {
				// The runtime permission can be granted while PermissionHelper still reports audio
				// unavailable; in that case the settings popup is shown and no recording starts.
				if (PermissionHelper.isAudioEnable()) {
					recorded = toStartRecord();
				} else {
					RxPermissionsUtil.ShowSetPermissionPopupView(parent, getString(R.string.record_auth_failed), false);
					recorded = false;
				}
			}
		} else {
			recorded = toStartRecord();
		}
		return recorded;
	}
	
	/**
	 * Returns true once the start request is handed to the binder, not when audio actually
	 * arrives.
	 */
	private boolean toStartRecord() {
		if (microphoneBinder != null) {
			microphoneBinder.startNoiseDetection(this);
			return true;
		}
		return false;
	}
	
	@Override
	public void onMicVolume(final double volume) {
		final int volumeValue = (int) volume;
		// The listener callback is not on the UI thread, so the TextView is updated through the
		// activity.
		parent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				recordValue.setText(volumeValue + "");
				LogUtil.e(LogUtil.Mic, "===: 蓝牙Mic监听---> 参考分贝= " + volumeValue);
				
				if (isRecordAudio && IsPhoneMic) {
					if (isPageShow) {
					}
				}
			}
		});
	}
	
	@Override
	public void onMicData(short[] data) {}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.media_start_recording:
				// Tapping the switch toggles it. Turning it on selects it only if detection
				// actually started, and it powers the device on either way.
				if (mRecordSwitcher.isSelected()) {
					if (microphoneBinder != null) {
						microphoneBinder.stopNoiseDetection();
					}
					isRecordAudio = false;
					mRecordSwitcher.setSelected(false);
				} else {
					isRecordAudio = openAudioRecord_new();
					mRecordSwitcher.setSelected(isRecordAudio);
					parent.setPowerOn(true);
				}
				break;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// The views are going away, so detection is stopped here. The service binding stays until
		// onDestroy.
		mRecordSwitcher.setSelected(false);
		isRecordAudio = false;
		if (microphoneBinder != null) {
			microphoneBinder.stopNoiseDetection();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (bulbAudioConnection != null && isServiceBind) {
			parent.unbindService(bulbAudioConnection);
			isServiceBind = false;
		}
		// Stops the service even after unbinding, so it does not keep running when it was also
		// started elsewhere.
		getActivity().stopService(new Intent(getActivity(), BulbMicrophoneService.class));
	}
}
