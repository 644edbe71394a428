/*
 * Remote control screen for a robot device. It shows a full-screen layout with four hold-to-move
 * direction buttons, speed and stop buttons, and three mode buttons. The device comes from
 * DeviceManager, using devId from the intent's nested "bundle" extra, and every command is sent
 * after casting that device to Robot. mCurMode records the mode chosen last; direction, speed and
 * stop controls act only in mode 0x41, and holding a direction button repeats its command every
 * 300 ms until the finger lifts. Bus events are handled only between onStart and onStop.
 */
package am.doit.dohome.pro.Activity;

import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.DeviceManager;
import am.doit.dohome.pro.Device.Robot;
import am.doit.dohome.pro.Event.BaseEventModel;
import am.doit.dohome.pro.Event.BulbEvent;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.LogUtil;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RobotControlActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener
{
    private BaseDevice     device;

    /**
     * True from onStart until onStop; BaseBulbEvent drops every event while it is false.
     */
    private boolean isActive = false;
    private boolean IsShowDialog = true;
    private boolean StopTimer = true;

    /**
     * Mode last sent with SetControlMode, starting at 0x41; movement, speed and stop commands are
     * sent only while it holds 0x41.
     */
    private int mCurMode = 0x41;

    private TextView modeManually;
    private TextView modeObstacle;
    private TextView modeTracking;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, because Android throws once the
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(R.layout.layout_robot_control);

        viewInit();
    }

    private void viewInit()
    {
        BulbEvent.register(this);
        // getBundleExtra returns null when the intent carries no "bundle" extra, and this line
        // then throws, so callers must always supply that Bundle.
        String devId = getIntent().getBundleExtra("bundle").getString("devId");
        if (devId != null)
        {
            device = DeviceManager.shareInstance().getDeviceById(devId);
        }
        else
        {
            // When devId is missing, the toast shows and the screen closes after 2 s, while the
            // listeners below are still attached and device stays null.
            Toast.makeText(RobotControlActivity.this, getString(R.string.load_error), Toast.LENGTH_SHORT).show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    RobotControlActivity.this.finish();
                }
            }, 2000);
        }


        // Direction buttons use touch listeners instead of click listeners so that a press can be
        // held down and repeated.
        findViewById(R.id.iv_robot_navi_forward).setOnTouchListener(this);
        findViewById(R.id.iv_robot_navi_back).setOnTouchListener(this);
        findViewById(R.id.iv_robot_navi_left).setOnTouchListener(this);
        findViewById(R.id.iv_robot_navi_right).setOnTouchListener(this);

        findViewById(R.id.iv_robot_ctrl_speed_up).setOnClickListener(this);
        findViewById(R.id.iv_robot_ctrl_speed_down).setOnClickListener(this);
        findViewById(R.id.iv_robot_ctrl_stop).setOnClickListener(this);

        modeManually = (TextView) findViewById(R.id.tb_robot_mode);
        modeManually.setOnClickListener(this);
        modeObstacle = (TextView) findViewById(R.id.tb_robot_obstacle);
        modeObstacle.setOnClickListener(this);
        modeTracking = (TextView) findViewById(R.id.tb_robot_tracking);
        modeTracking.setOnClickListener(this);
        findViewById(R.id.tv_robot_tapbar_back).setOnClickListener(this);
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event)
    {
        // Outside mode 0x41 a press is declined by returning false, so no repeat loop starts, and
        // Android sends the rest of that gesture elsewhere.
        if (mCurMode != 0x41 && event.getAction() == MotionEvent.ACTION_DOWN)
            return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // The view's tag is this button's stop flag, false while it is held; each new press
            // starts its own Handler and loop.
            v.setTag(false);
            final Handler handler = new Handler();
            // The runnable sends the direction once right away and then posts itself again every
            // 300 ms until the tag turns true. A hold of 1 s sends at 0, 300, 600 and 900 ms, and
            // the run at 1200 ms sees the flag and stops.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if ((Boolean) v.getTag())
                        return;
                    startNavigation(v);
                    handler.postDelayed(this, 300);
                }
            });
            return true;
        }

        // ACTION_UP or ACTION_CANCEL sets the stop flag, so the loop ends when the gesture ends.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            // Setting the tag ends the loop at its next check, up to 300 ms later, without
            // removing any posted callback.
            v.setTag(true);
            return true;
        }

        return false;
    }

    private void startNavigation(View v)
    {
        // Each direction button sends its own navigation code; a button id not listed here sends
        // nothing.
        switch (v.getId())
        {
            case R.id.iv_robot_navi_forward :
                ((Robot)device).StartNavigation(0x32);
                LogUtil.e("&Robot", "导航：向前移动");
                break;
            case R.id.iv_robot_navi_back :
                ((Robot)device).StartNavigation(0x38);
                LogUtil.e("&Robot", "导航：向后移动");
                break;
            case R.id.iv_robot_navi_left :
                ((Robot)device).StartNavigation(0x34);
                LogUtil.e("&Robot", "导航：向左移动");
                break;
            case R.id.iv_robot_navi_right :
                ((Robot)device).StartNavigation(0x36);
                LogUtil.e("&Robot", "导航：向右移动");
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {

    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.tv_robot_tapbar_back:
                finish();
                break;
            case R.id.iv_robot_ctrl_speed_up:
                // Speed up, speed down and stop each send one code per click, and only in mode
                // 0x41.
                if (mCurMode == 0x41) {
                    ((Robot) device).StartNavigation(0x37);
                    LogUtil.e("&Robot", "控制：加速");
                }
                break;
            case R.id.iv_robot_ctrl_speed_down:
                if (mCurMode == 0x41) {
                    ((Robot) device).StartNavigation(0x39);
                    LogUtil.e("&Robot", "控制：减速");
                }
                break;
            case R.id.iv_robot_ctrl_stop:
                if (mCurMode == 0x41) {
                    ((Robot) device).StartNavigation(0x35);
                    LogUtil.e("&Robot", "控制：暂停");
                }
                break;

            // Each mode button stores its mode, sends it to the robot, highlights its own label in
            // myNaviColor and turns the other two labels white. Both non-manual modes change the
            // first label's text to the auto-mode string, and only this case sets it back.
            case R.id.tb_robot_mode:
                LogUtil.e("&Robot", "模式：手动");
                mCurMode = 0x41;
                ((Robot)device).SetControlMode(0x41);
                modeManually.setText(getString(R.string.robot_mode_manually));
                modeManually.setTextColor(getResources().getColor(R.color.myNaviColor));
                modeObstacle.setTextColor(getResources().getColor(R.color.White));
                modeTracking.setTextColor(getResources().getColor(R.color.White));
                break;
            case R.id.tb_robot_obstacle:
                LogUtil.e("&Robot", "模式：避障");
                mCurMode = 0x42;
                ((Robot)device).SetControlMode(0x42);
                modeManually.setText(getString(R.string.robot_mode_auto));
                modeObstacle.setTextColor(getResources().getColor(R.color.myNaviColor));
                modeManually.setTextColor(getResources().getColor(R.color.White));
                modeTracking.setTextColor(getResources().getColor(R.color.White));
                break;
            case R.id.tb_robot_tracking:
                LogUtil.e("&Robot", "模式：循迹");
                mCurMode = 0x43;
                ((Robot)device).SetControlMode(0x43);
                modeManually.setText(getString(R.string.robot_mode_auto));
                modeTracking.setTextColor(getResources().getColor(R.color.myNaviColor));
                modeObstacle.setTextColor(getResources().getColor(R.color.White));
                modeManually.setTextColor(getResources().getColor(R.color.White));
                break;
        }
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        isActive = true;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        LogUtil.e(LogUtil.TIMER, "onStop()");

        // With isActive false, BaseBulbEvent drops incoming events until onStart runs again.
        isActive = false;
        StopTimer = false;
    }

    @Override
    protected void onDestroy()
    {
        LogUtil.e(LogUtil.TIMER, "onDestroy()");

        super.onDestroy();

        isActive = false;
        StopTimer = false;

        // Undoes the register call made in viewInit, so the bus stops delivering events to this
        // activity once it is destroyed.
        BulbEvent.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void BaseBulbEvent(BaseEventModel evt)
    {
        // Events that arrive while the screen is not started are dropped without being logged.
        if (!isActive)
            return;

        LogUtil.e("&Robot", "BaseBulbEvent: RobotControlActivity ========================");
        switch (evt.getCode())
        {
            // The payload type depends on the code: the first two codes carry a Boolean, and the
            // third carries a Robot.RobotState whose fields are logged. A payload of the wrong
            // type would fail the cast.
            case 1048832:
            {
                boolean isLinked = (Boolean) evt.getData();

                break;
            }
            case 1048833:
            {
                boolean IsSet = (Boolean) evt.getData();

                break;
            }
            case 1048834:
            {
                Robot.RobotState temp = (Robot.RobotState) evt.getData();

                LogUtil.e("&Robot", "Robot: poweroff = " + temp.PowerOff + ", Speed = " + temp.Speed + ", Mode = " + temp.Mode);
                break;
            }
        }
    }

}
