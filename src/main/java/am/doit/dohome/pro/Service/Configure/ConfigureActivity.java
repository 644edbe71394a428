/*
 * Runs Wi‑Fi provisioning of a device as a state machine ticked by a Handler on the main thread.
 * Each tick moves through these stages in order: getting an address on the device hotspot, sending
 * router SSID, password and time zone over a socket thread, and listening for and broadcasting UDP
 * until the device answers with its identity. The last stages then bind the device on a server
 * over HTTP. Background threads report through the listener callbacks, which set `state` or the
 * target and device fields that the next tick reads. Network-change callbacks pause or resume the
 * timer when the phone sits on the wrong Wi‑Fi, and progress and logs go to one fragment while
 * failure details go to another.
 */
package am.doit.dohome.pro.Service.Configure;

import am.doit.dohome.pro.Activity.BaseFragmentActivity;
import am.doit.dohome.pro.Activity.MainActivity;
import am.doit.dohome.pro.Bean.UserBean;
import am.doit.dohome.pro.Fragment.DeviceFragment;
import am.doit.dohome.pro.Global.Globals;
import am.doit.dohome.pro.Interface.UdpScanInterface;
import am.doit.dohome.pro.Networking.UdpScan;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Receiver.NetworkConnectChangedReceiver;
import am.doit.dohome.pro.Receiver.NetworkReceiverManager;
import am.doit.dohome.pro.Utilities.LogUtil;
import am.doit.dohome.pro.Utilities.MyStatusBarUtil;
import am.doit.dohome.pro.Utilities.Storage;
import am.doit.dohome.pro.Utilities.TimezoneHelper;
import am.doit.dohome.pro.Utilities.ToastUtil;
import am.doit.dohome.pro.Utilities.Utils;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object receives the socket, UDP and network callbacks, so `state` is written both by the
 * timer runnable and by those callbacks.
 */
public class ConfigureActivity extends BaseFragmentActivity implements View.OnClickListener ,NetworkConnectChangedReceiver.NetworkStateChanged,UdpReceiveThread.Listener,SocketConnectThread.Listener{
	private TextView tv_title;
	/**
	 * Values 0 to 6 are handled by the runnable; any other value hits the default branch and is
	 * simply rescheduled.
	 */
	private int state = 0;                          //状态机的状态
	private final int interval_half_sec = 500;      //半秒 ms
	private FragmentManager fragmentManager = null;
	private ConfiguringFragment mConfiguring = null;
	private ConfigureFailFragment mConfigurFail = null;
	private final int interval = 2000;				//状态机的工作间隔 ms
	/**
	 * Counts failed bind requests so that exactly one retry is made before giving up.
	 */
	private int bindCount = 0;						//绑定计数
	/**
	 * Shown as a percentage; in state 3 it rises by 2 per tick from 12, so it passes 30 on the
	 * tenth tick (32) and reaches 100 on the 44th, about 88 seconds at the 2000 ms interval.
	 */
	private float currPercent = 0;                  //当前进度
	//
	private static final String TAG = "ConfigureActivity";
	private static final int START_CREATE_SOCK_TIME = 12;   //创建SOCKET的起始进度
	private String bssid = null;                    //BSSID
	private String ssid = null;						//路由SSID
	private String password = null;					//路由密码
	/**
	 * Start as the SSID and password passed in, but a cmd 16 reply from the device overwrites
	 * them; network-change checks and the failure text use these values.
	 */
	private String targetSSID = null;				//目标路由SSID
	private String targetPswd = null;				//目标路由PASSWORD
	/**
	 * Comes from the "bakDevId" extra and may be replaced by "dev_id" from the socket reply;
	 * parseDeviceInfo accepts only UDP replies that contain it.
	 */
	private String targetDevId = null;				//目标设备ID
	private String devId = null;					//设备ID
	private String devKey = null;					//设备KEY
	private String devType = null;					//设备型号
	private String companyId=null;					//公司ID
	private String devName = null;					//设备名称
	private UdpScan udpScanThread = null;	
	private UdpReceiveThread udpThread = null;
	private SocketConnectThread socketConnectThread = null;
	private Handler processTimer = new Handler();
	private boolean isProcTimerStart = false;		//状态机是否已经启动
	/**
	 * The guard keeps the runnable from being posted twice, which would run the machine twice per
	 * interval.
	 */
	private void startProcessTimer(){				//启动状态机
		if(isProcTimerStart) return;
		isProcTimerStart = true;
        processTimer.postDelayed(stateMachine, interval);
    }
	/**
	 * Only removes the pending tick; `state` and progress are kept, so a later start resumes at
	 * the same step.
	 */
	private void pauseProcessTimer() {				//停止状态机
        processTimer.removeCallbacks(stateMachine);
		isProcTimerStart = false;
    }
	private boolean isBinding = false;				//是否正在绑定设备过程中
	/**
	 * These flags make each step header be logged once even though its state runs on every tick.
	 */
	private boolean IsStep1_Send = false;			//状态是否确认发送
	private boolean IsStep2_Send = false;
	private boolean IsStep3_Send = false;
	private boolean IsStep4_Send = false;
	/**
	 * Only the first return to the target network logs the continue message.
	 */
	private boolean IsWaitforRouter = true;			//是否到了输出配网日志阶段
	/**
	 * Remembers the SSID last tried by AutoConnectWifi so the same network is not re-enabled again
	 * and again.
	 */
	private String mLastSSID = "";					//最后连接的SSID
	private Runnable stateMachine = new Runnable() {
		@Override
		public void run() {
					/*每隔interval，状态机执行一次：
					0：等待获取设备热点的IP地址；
					1：连接设备SOCKET，发送路由SSID、密码和时区；
					2：发送完成，切换到第3步；
					3：监听设备UDP消息，进度超过30%后主动发送UDP广播，
					   进度达到100%视为配网失败；
					4：找到设备，向服务器请求绑定设备；
					5：配网完成；6：配网失败。
					*/
        			System.out.println("~~~>  run state machine "+currPercent+"% ,state:"+state);
        		switch(state){	
				case 0:     //第一步：获取IP地址
					// Adds 500/1000 = 0.5 per tick, so the 12% limit is reached after 24 ticks,
					// about 48 seconds, if no hotspot address appears.
					currPercent += (float)interval_half_sec/1000.0f;       //进度达到12%视为获取IP超时
					if(!IsStep1_Send){
						IsStep1_Send = true;
						mConfiguring.addConfigureState("step1: " + getString(R.string.get_ip_now));
					}
					mConfiguring.setPercent(currPercent);
					if(checkIp()){          //如果获取到IP地址，切换到第1步
						state = 1;
					}else{ //获取IP超时，切换到第6步
						if(currPercent >= START_CREATE_SOCK_TIME){
							state = 6;
							mConfigurFail.setConfigureState(getString(R.string.timeout),getString(R.string.not_get_ip),mConfiguring.getLogs());
						}
					}
				break;
				case 1:     //第2步：连接设备SOCKET，发送路由SSID+密码
					// Stays in state 1 while a socket thread exists; the listener callbacks
					// setState and configFail are what move the state on.
					if(socketConnectThread != null) break;
					currPercent = (float)START_CREATE_SOCK_TIME;
					mConfiguring.setPercent(currPercent);
					//第2步
					if(!IsStep2_Send){
						IsStep2_Send = true;
						mConfiguring.addConfigureState("step2: "+getString(R.string.create_conn_with_dev));
					}
					socketConnectThread = new SocketConnectThread();//创建连接线程
					socketConnectThread.setContext(ConfigureActivity.this);
					socketConnectThread.setListener(ConfigureActivity.this);

					LogUtil.e("CMD_16", "========== BSSID: " + bssid);

					// Called before Globals.LocTimeZone is read; its first two entries become the
					// tz and tzMinute fields.
					TimezoneHelper.getLocTimeZone();
					// JSONObject.quote escapes and wraps SSID and password, so a value such as
					// My"Net is sent as "My\"Net"; the line ends with CRLF.
					String routerCmd="{\"cmd\":16,\"ssid\":"+JSONObject.quote(ssid)+",\"pass\":"+JSONObject.quote(password)+",\"tz\":"+Globals.LocTimeZone[0]+",\"tzMinute\":"+Globals.LocTimeZone[1]+"}\r\n";
					// When a BSSID was passed in, the same command is rebuilt with an extra bssid
					// field.
					if(bssid != null){
						routerCmd = "{\"cmd\":16,\"ssid\":"+JSONObject.quote(ssid)+",\"pass\":"+JSONObject.quote(password)+",\"bssid\":"+JSONObject.quote(bssid)
								+",\"tz\":"+Globals.LocTimeZone[0]+",\"tzMinute\":"+Globals.LocTimeZone[1]+"}\r\n";
					}
					socketConnectThread.setRouterCmd(routerCmd);

					socketConnectThread.start();//启动线程
					break;
				case 2:  //第2步成功结束，切换到第3步(注意，具体的交互内容是子线程在做)
					currPercent = (float)START_CREATE_SOCK_TIME;
					// Force-stops the socket thread once the exchange is done, before UDP
					// discovery starts.
					setSocketconnectThreadNull();
					mConfiguring.setPercent(currPercent);
					setSubMessage(getString(R.string.info_sent));
					// These may already hold the values echoed back by the device in
					// getSocketResponse.
					setSubMessage("SSID: "+targetSSID+", PWD: "+targetPswd);//内容由子线程设定
					state = 3;
				break;
				case 3: //第3步：监听并扫描设备
					if(!IsStep3_Send){
						IsStep3_Send = true;
						mConfiguring.addConfigureState("step3: "+getString(R.string.scan_device));
					}
					// The passive UDP receiver is created once and kept across ticks until the
					// device is found or the step fails.
					if(udpThread == null){   //启动子线程
						udpThread = new UdpReceiveThread();
						udpThread.setListener(ConfigureActivity.this); //监听接口
						udpThread.start();
						setSubMessage("被动监听UDP");
					}
					currPercent += 2;
					// From the tenth tick of this step, the first tick creates a scanner sending
					// "cmd=ping" to port 6091, and each later tick calls udpSend on the same
					// scanner.
					if(currPercent > 30){   //进度超过30%后，启动发送UDP广播 
						if(udpScanThread == null){
							udpScanThread = new UdpScan(ConfigureActivity.this,"cmd=ping\r\n", 6091, new UdpScanInterface() {
								@Override
								public void scanDone(String result) {
									// A matching pong sets state 4; the next tick stops the
									// listeners and starts binding.
									if(parseDeviceInfo(result)){
										setSubMessage("Find dev in ScanThread");
										state = 4;
										udpScanThread.setStop();
										udpScanThread = null;
										//第4步
									}
								}
							});
							udpScanThread.start();
							setSubMessage("主动发送UDP广播");
						}else{
							udpScanThread.udpSend();
						}
					}
					// Reaching 100% without a matching reply ends in the failure state, and both
					// UDP threads are stopped here.
					if(currPercent >= 100){
						currPercent = 100;
						state = 6;
						setSubMessage(getString(R.string.dev_not_found));
						String logs = mConfiguring == null ? "" : mConfiguring.getLogs();
						mConfigurFail.setConfigureState(getString(R.string.dev_not_found),
								getString(R.string.pswd_you_input) + ":" + targetPswd + ",\n"
										+ getString(R.string.local_dev_not_found), logs);
						if(udpScanThread != null){
							udpScanThread.setStop();
							udpScanThread = null;
						}
						if(udpThread != null){
							udpThread.setStop();
							udpThread = null;
						}
					}else{
						if(mConfiguring != null) mConfiguring.setPercent(currPercent);
					}
				break;
				case 4:
					// Both UDP threads are stopped first so no further replies change the device
					// fields during binding.
					if(udpScanThread != null){
						udpScanThread.setStop();
						udpScanThread = null;
					}
					if(udpThread != null){
						udpThread.setStop();
						udpThread = null;
					}
					// Keeps state 4 ticking without sending a second request; the HTTP callback
					// moves the state to 5.
					if(isBinding) break;
					if(!IsStep4_Send){
						IsStep4_Send = true;
						if(mConfiguring != null)mConfiguring.addConfigureState("step4: "+getString(R.string.dev_found));
					}
					onBindDevice();  //执行绑定
					isBinding = true;
				break;
				case 5:{
					// State 5 is also set when no user is stored or after the second failed bind,
					// so the completion fragment is shown in those cases too.
					if(mConfiguring != null) mConfiguring.addConfigureState("step5: "+getString(R.string.pairing_complete));
					if(mConfiguring != null){
						mConfiguring.setPercent(100);
					}
					LogUtil.e(TAG,"finish pairing!");
					loadFragment(new ConfigureCompleteFragment());
					// Vibrates for 300 ms.
					mVibrator.vibrate(300);
					try{
						// The receiver is deregistered here and again in onDestroy; the try/catch
						// absorbs an exception from a second deregistration.
						nwManager.deregisterNetworkConnectChangeReceiver();
					}catch (Exception e){
						e.printStackTrace();
						LogUtil.e(TAG, "deregisterNetworkConnectChangeReceiver exception");
					}
					// Pausing and returning skips the reschedule at the end, so the machine stops
					// in this final state.
					pauseProcessTimer();
					return;
				}
				case 6:
					loadFragment(mConfigurFail);
					mVibrator.vibrate(300);

					try{
						nwManager.deregisterNetworkConnectChangeReceiver();
					}catch (Exception e){
						e.printStackTrace();
						LogUtil.e(TAG, "deregisterNetworkConnectChangeReceiver exception");
					}
					pauseProcessTimer();
					return;
				default:
				break;
				}
				processTimer.postDelayed(stateMachine, interval);//状态机
		}};
		
		private boolean checkIp(){
			boolean get = false;
			String nowIp = Utils.getIPAddress(this);
			get = nowIp.contains("192.168.4");
			if(get && ShowLog){
				mConfiguring.addConfigureState("            Get IP:"+nowIp);
			}
			return get;
		}
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_configure);
	        Bundle eb = this.getIntent().getBundleExtra("bundle");
			bssid = eb.getString("bssid");
	        ssid = eb.getString("ssid");
			password = eb.getString("password");
			targetSSID = ssid;
			targetPswd = password;

	        targetDevId = eb.getString("bakDevId");
	        initTopbar();
	        mConfiguring = new ConfiguringFragment();
			mConfigurFail = new ConfigureFailFragment();
			loadFragment(mConfiguring);
			startProcessTimer();
			// Paired with DeviceFragment.startUdpThread in onDestroy, which restores that
			// receiver.
			DeviceFragment.stopUdpThread();
			nwManager = new NetworkReceiverManager(ConfigureActivity.this);
			nwManager.registerNetworkConnectChangeReceiver();
			nwManager.getNWRecever().setOnNetworkStateChanged(ConfigureActivity.this);

			// The SoundPool plays at most one stream at a time.
			mSoundPool = new SoundPool(1 , AudioManager.STREAM_SYSTEM, 5);
			mCompleteAudio = mSoundPool.load(this, R.raw.cash, 1);
			mVibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
			// The application context is used for the Wi‑Fi service so the manager is not tied to
			// this activity.
			mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
	}
	

	    /**
	     * Only the title is shown; a click on the bar root goes to doMultiClickTask.
	     */
	    private void initTopbar() {
			MyStatusBarUtil.setLightStatusBar(this,true);
	        tv_title = (TextView) findViewById(R.id.topbar_title);
			tv_title.setTextColor(getResources().getColor(R.color.myTextColorBlack));
			tv_title.setText(getString(R.string.auto_connect));
	        findViewById(R.id.topbar_left).setVisibility(View.INVISIBLE);
	        findViewById(R.id.topbar_right).setVisibility(View.INVISIBLE);
	        findViewById(R.id.topbar_root).setOnClickListener(this);
	    }

	    public void setTitle(String title){
			tv_title.setText(title);
		}

	    /**
	     * The fragment manager is fetched on first use, so removeFrag works only after a
	     * loadFragment call. Each replace goes on the back stack.
	     */
	    public void loadFragment(Fragment f){
	    	if(fragmentManager == null) fragmentManager = getSupportFragmentManager();
	    	FragmentTransaction transaction = fragmentManager.beginTransaction();
	    	transaction.replace(R.id.configure_content, f);
	    	transaction.addToBackStack(null);
	    	transaction.commitAllowingStateLoss();//可以防止Can not perform this action after onSaveInstanceState的错误
	    }
	    public void removeFrag(Fragment f){
	    	if(f != null){
	    		FragmentTransaction transaction = fragmentManager.beginTransaction();
	    		transaction.remove(f);
	    		transaction.commitAllowingStateLoss();
	    	}
	    }

	/**
	 * Accepts only replies containing both targetDevId and "cmd=pong". Line breaks are stripped,
	 * the text is split on "&", and a pair is used only when "=" splits it into exactly two parts.
	 * For example, "cmd=pong&device_id=abc&device_key=k1\r\n" sets devId to abc and devKey to k1.
	 * Keys are matched by substring, fields not present keep earlier values, and true is returned
	 * even if no field was read.
	 */
	private boolean parseDeviceInfo(String regResult){
			System.out.println("~~~>  parseDeviceInfo "+targetDevId+": "+regResult);
			if(!regResult.contains(targetDevId)){
				return false;
			}
			if(!regResult.contains("cmd=pong")){ //如果不是PONG响应则直接返回
				return false;
			}
			regResult = regResult.replace("\r\n","");
			String[] listVaule = regResult.split("&");
			for(String str:listVaule){
				if(!str.contains("=")){ //如果没有等号分隔符直接跳过
					continue;
				}
				if(str.contains("device_id")){
					String[] t = str.split("=");
					if(t.length == 2){
						devId = t[1];
					}
				}
				if(str.contains("device_key")){
					String[] t = str.split("=");
					if(t.length == 2){
						devKey = t[1];
					}
				}
				if(str.contains("device_name")){
					String[] t = str.split("=");
					if(t.length == 2){
						devName = t[1];
					}
				}
				// Both spellings of the company key are accepted.
				if(str.contains("compandy_id") || str.contains("company_id")){
					String[] t = str.split("=");
					if(t.length == 2){
						companyId = t[1];
					}
				}
				if(str.contains("device_type")){
					String[] t = str.split("=");
					if(t.length == 2){
						devType = t[1];
					}
				}
			}
			return true;
		}

	@Override
	public void OnNetworkStateChanged(String ssid) {
		System.out.println("#####  ssid: "+ssid+", stat: "+state+", conn:"+Utils.isWifiConnect(this));
		if(state < 3 ){
			return; //第一二步不用处理的
		}
		if(!ssid.equals(targetSSID)){
			if(!isWifiChangeToast){
				isWifiChangeToast = true;
			}
			if(!AutoConnectWifi(targetSSID)){
				new XPopup.Builder(this)
						.dismissOnTouchOutside(false)
						.asConfirm(getString(R.string.wrong_ssid)+":"+ssid, getString(R.string.wrong_ssid_content)+": "+targetSSID, new OnConfirmListener() {
							@Override
							public void onConfirm() {
								Utils.goToWiFiSettingsView(ConfigureActivity.this);
							}
						}, new OnCancelListener() {
							@Override
							public void onCancel() {
								// The timer restarts with state 6, so the next tick shows the
								// failure fragment.
								startProcessTimer();
								state = 6;
								mConfigurFail.setConfigureState("设备没连上路由",getString(R.string.user_cancel_pairing),mConfiguring.getLogs());
							}
						})
						.setConfirmText(getString(R.string.goto_settings))
						.setCancelText(getString(R.string.quit))
						.bindLayout(R.layout.my_xpopup_confirm)
						.show();
				// Runs right after the popup is shown, not after the user answers; only the cancel
				// path or a later change back to the target network restarts the timer.
				pauseProcessTimer();
			}
		}else{
			System.out.println("~~~>  继续配网");
			if(IsWaitforRouter){
				IsWaitforRouter = false;
				setSubMessage(getString(R.string.wifi_config_title)+": "+ssid+", "+getString(R.string.continue_process));
			}
			// Does nothing if the timer is already running.
			startProcessTimer();
		}
	}
	private WifiManager mWifiManager;
    /**
     * Returns true at once for the SSID tried last, so each network gets one attempt. Saved
     * configurations store the SSID in quotes, hence the quoted comparison, and enableNetwork is
     * called with disableOthers set. A null list or manager gives false.
     */
    private boolean AutoConnectWifi(String mCurrentSsid){
        if(mCurrentSsid.equals(mLastSSID)){
            return true;
        }
        // Recorded before the checks, so even a failed attempt is not repeated for the same SSID.
        mLastSSID = mCurrentSsid;
        if(mWifiManager == null)return false;
        mWifiManager.startScan();
        List<WifiConfiguration> exsits = mWifiManager.getConfiguredNetworks();
        if(exsits == null)return false;
        for(WifiConfiguration existingConfig : exsits) {
            if (existingConfig != null && existingConfig.SSID != null 
                    && existingConfig.SSID.equals("\"" + mCurrentSsid + "\"")) {
                int ii=existingConfig.networkId;
                return mWifiManager.enableNetwork(ii, true);
            }
        }
        return false;
    }
    public String getDevId(){ return devId;}
	public String getDevName(){
		return devName;
	}

	/**
	 * Requires devType set by parseDeviceInfo. Matching is by substring, e.g. "X_WIND" gives
	 * ic_wind, and anything unmatched gets the light icon.
	 */
	public int getDevIcon(){
		if(devType.contains("_DT-PLUG") || devType.contains("_RECPTC") || devType.contains("_SWITCH")){
			return R.drawable.ui4_plug;
		}else if(devType.contains("_WIND") || devType.contains("_ASPED")){
			return R.drawable.ic_wind;
		}else{
			return R.drawable.ui4_light_color;
		}
	}
	private NetworkReceiverManager nwManager;
	@Override
	public void onDestroy() {
		super.onDestroy();
		pauseProcessTimer();    //停止状态机
		if(udpScanThread != null){
			udpScanThread.setStop();
			udpScanThread = null;
		}
		if(udpThread != null){
			udpThread.setStop();
			udpThread = null;
		}
		setSocketconnectThreadNull();
		DeviceFragment.startUdpThread();    //开启UDP数据接收
		mSoundPool.release();
		bindCount = 0;
		isBinding = false;
		if(mConfiguring != null){
			mConfiguring = null;
		}
		if(mConfigurFail != null){
			mConfigurFail = null;
		}
		try{
			nwManager.deregisterNetworkConnectChangeReceiver();
		}catch (Exception e){
			e.printStackTrace();
			LogUtil.e(TAG, "deregisterNetworkConnectChangeReceiver exception");
		}
	}

	@Override
	public void showTips(int strResId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new XPopup.Builder(ConfigureActivity.this)
						.dismissOnTouchOutside(false)
						.asConfirm(getString(R.string.note), getString(strResId), null)
						.hideCancelBtn()
						.bindLayout(R.layout.my_xpopup_confirm)
						.show();
			}
		});
	}

	@Override
	public void configFail(final String titel,final String details) {
		state = 6;
		setSocketconnectThreadNull();//关闭SOCKET连接
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mConfigurFail.setConfigureState(titel, details, mConfiguring.getLogs());
			}
		});
	}

	@Override
	public void setSubMessage(final String str) {
		if(ShowLog) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mConfiguring.addConfigureState("            " + str);
					}
				});
			}
	}

	@Override
	public void setMessage(final String str) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mConfiguring.addConfigureState(str);
			}
		});
	}

	@Override
	public void setState(int state) {
		this.state = state;
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.topbar_left:
				finish();
				break;
			case R.id.topbar_right:
				break;
			case R.id.topbar_root: //显示连接日志
				doMultiClickTask();
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void setSocketconnectThreadNull() {
		if(socketConnectThread != null){
			socketConnectThread.forceStop();
		}
		socketConnectThread = null;
	};

	@Override
	public void getSocketResponse(String str) {
		if(str.contains("\"cmd\":16")){ //是第二步的响应信息
			try {
				JSONObject jo = new JSONObject(str);
				if(str.contains("ssid")){
					targetSSID = jo.getString("ssid");
					targetPswd = jo.getString("pass");
				}
				if(str.contains("dev_id")){
					targetDevId = jo.getString("dev_id");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onReceiveUdpDatas(String data) {
		if(parseDeviceInfo(data)){
			setSubMessage("Receive from dev, start bind!");
			state = 4;
		}
	}
	/**
	 * Holds the times of the last three title-bar clicks, oldest first.
	 */
	long[] mHits = new long[3];
	private boolean isWifiChangeToast = false;
	/**
	 * Gates setSubMessage output and the IP line in checkIp.
	 */
	public boolean ShowLog = false;
	/**
	 * 500毫秒内连续点击标题栏3次
	 * 会切换网络配置日志显示状态
	 */
	private void doMultiClickTask(){
		// Shifts out the oldest time and appends now. For clicks at 1000, 1200 and 1400 ms,
		// mHits[0]=1000 ≥ 1400−500=900, so logging toggles. The reset keeps a fourth quick click
		// from toggling again.
		System.arraycopy(mHits, 1, mHits, 0, mHits.length-1);  
		mHits[mHits.length-1] = SystemClock.uptimeMillis();  
		 if(mHits[0] >= (SystemClock.uptimeMillis()-500)){ //可在此处执行第三次点击的命令  
			 ShowLog = !ShowLog;
			 ToastUtil.showToast(this, ShowLog ? "显示配网日志" : "关闭配网日志");
			 mHits = null;
			 mHits = new long[3];
		 }  
	}




	private SoundPool mSoundPool = null;
	private int mCompleteAudio = 0; //配网提示音
	private Vibrator mVibrator = null;





	/**
	 * With no stored user, it goes to state 5 without a request. Otherwise it sends a GET with the
	 * user's open_id and token plus the parsed device fields; String.valueOf turns unset fields
	 * into "null".
	 */
	private void onBindDevice(){
		UserBean user = Storage.getUser(ConfigureActivity.this);
		if(user == null){
			mConfiguring.addConfigureState(getString(R.string.load_error));
			state = 5;
			return;
		}
		HttpUrl url = new HttpUrl.Builder()
				.scheme("https")
				.host("dohome.example")
				.addPathSegments("mobile_app/device_bind.php")
				.addQueryParameter("open_id", String.valueOf(user.getOpenId()))
				.addQueryParameter("token", String.valueOf(user.getToken()))
				.addQueryParameter("device_id", String.valueOf(devId))
				.addQueryParameter("device_name", String.valueOf(devName))
				.addQueryParameter("app_id", "YOUR_APP_ID")
				.addQueryParameter("device_type", String.valueOf(devType))
				.addQueryParameter("company_id", String.valueOf(companyId))
				.addQueryParameter("device_key", String.valueOf(devKey))
				.addQueryParameter("is_del", "1")
				.build();
        Request request = new Request.Builder()
                .get()
				.url(url)
                .build();//创建Request 对象

		// A new client with its own connection pool is built for every bind attempt.
		OkHttpClient httpClient = new OkHttpClient.Builder().connectionPool(new ConnectionPool(5, 10, TimeUnit.MINUTES)).build();
		Call call = httpClient.newCall(request);

		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				if (ConfigureActivity.this == null) return;
				ConfigureActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The first failure gives bindCount 1 < 2 and retries after 2 seconds; the
						// second gives 2 and ends in state 5.
						bindCount++;
						if(bindCount < 2){
							setSubMessage(getString(R.string.rebind_later));
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									onBindDevice();
								}
							},2000);
						}else{
							setSubMessage(getString(R.string.bind_failed));
							state = 5;
						}
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is read on OkHttp's callback thread before posting to the UI thread.
				final String res = response.body().string();
				if (ConfigureActivity.this == null) return;
				ConfigureActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Success is a substring test on the raw body, with ret "0" or "1" counted
						// as success; every response ends in state 5.
						if(res.contains("\"ret\":\"0\"") || res.contains("\"ret\":\"1\"")){
							setSubMessage(getString(R.string.add_dev_ok));
						}else{
							setSubMessage(getString(R.string.bind_failed));
							setSubMessage("(error: "+res+")");
						}
						state = 5;
					}
				});
			}
		});
	}
}
