/*
 * Detects a shake with the accelerometer, plays vibration, a sound and a split-panel animation,
 * then sends a random colour to the host activity's device. Sensor callbacks land in
 * onSensorChanged, and a shake starts a worker thread that posts START_SHAKE, waits one second,
 * posts END_SHAKE to MyHandler, and then builds a command that depends on the host activity's
 * type. The isShake flag is shared by the sensor callback and the handler, so a new shake is
 * ignored until END_SHAKE has been handled. Listener registration follows visibility and
 * lifecycle.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.BaseFragmentActivity;
import am.doit.dohome.pro.Activity.Ui4_DeviceControlActivity;
import am.doit.dohome.pro.Activity.Ui4_OTPControlActivity;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.Device.OTPLight;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Conversion;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Random;

public class ShakeFragment extends Fragment implements SensorEventListener {
    /**
     * Message codes for MyHandler; the shake thread posts START_SHAKE and END_SHAKE one second
     * apart.
     */
    private static final int START_SHAKE = 0x01;
    private static final int AGAIN_SHAKE = 0x02;
    private static final int END_SHAKE = 0x03;

    private View rootView;
    private MyHandler mHandler;
    private SoundPool mSoundPool;
    private Vibrator mVibrator;
    private LinearLayout mTopLayout;
    private LinearLayout mBottomLayout;

    private ImageView mTopLine;
    private ImageView mBottomLine;
    private int mWeiChatAudio;

    private SensorManager mSensorManager;
    private Sensor mAccelerometerSensor;
    /**
     * True from shake detection until END_SHAKE is handled; it keeps overlapping shakes from
     * starting a second thread.
     */
    private boolean isShake = false;
    private BaseFragmentActivity parent;
    private BaseDevice device;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(hidden){
            if(mSensorManager != null){
                mSensorManager.unregisterListener(this);
            }
        }else{
            if(mSensorManager != null){
                if(mAccelerometerSensor != null){
                    mSensorManager.registerListener(this,mAccelerometerSensor,SensorManager.SENSOR_DELAY_UI);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tab_shake_fragment,null);
        return rootView ;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // rootView comes from onCreateView, which runs before onActivityCreated, so these lookups
        // find the inflated layout.
        mTopLayout = (LinearLayout)rootView.findViewById(R.id.main_linear_top);
        mBottomLayout = (LinearLayout)rootView.findViewById(R.id.main_linear_bottom);
        mTopLine = (ImageView) rootView.findViewById(R.id.main_shake_top_line);
        mBottomLine = (ImageView) rootView.findViewById(R.id.main_shake_bottom_line);
        mTopLine.setVisibility(View.GONE);
        mBottomLine.setVisibility(View.GONE);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //强制竖屏

        mHandler = new MyHandler(getActivity());
        // The pool plays at most one stream at a time, and the id returned by load is what
        // START_SHAKE later plays.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM,5);
        mWeiChatAudio = mSoundPool.load(getActivity(), R.raw.wechat_audio, 1);

        mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // The host must be a BaseFragmentActivity. The device is read once here, so the colour
        // goes to whatever device the host held at this point.
        parent = (BaseFragmentActivity) getActivity();
        device = parent.getDevice();

        mSensorManager = (SensorManager) getActivity().getSystemService(getContext().SENSOR_SERVICE);
        if (mSensorManager != null) {
            // If the device has no accelerometer, nothing is registered and shakes are never
            // detected.
            mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if(mAccelerometerSensor != null){
                mSensorManager.registerListener(this,mAccelerometerSensor,SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];//get x-axis acceleration(actually, it is gravitational acceleration along x-axis)
            float y = event.values[1];
            float z = event.values[2];

            // Gravity alone is about 9.8 m/s², so a phone at rest never passes 17 on any axis and
            // only a sharp jolt triggers. For example, values (3, 18, 9) pass on y.
            if ((Math.abs(x) > 17 || Math.abs(y) > 17 || Math.abs(z) > 17) && !isShake) {
                isShake = true;
                // The one-second sleep runs off the main thread. UI work is posted through
                // mHandler, which was created on the main thread.
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        try {
                            mHandler.obtainMessage(START_SHAKE).sendToTarget();//start shaking
                            // isShake stays true for at least this second, until END_SHAKE is
                            // handled, so shakes in this window are dropped.
                            Thread.sleep(1000);
                            mHandler.obtainMessage(END_SHAKE).sendToTarget();//stop shaking
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Each channel is 0 to 255; the fourth draw is discarded.
                        Random rand = new Random();
                        int r = rand.nextInt(256);
                        int g = rand.nextInt(256);
                        int b = rand.nextInt(256);
                        rand.nextInt(256);
                        if(parent instanceof Ui4_DeviceControlActivity){
                            // Channels are scaled to 0 to 5000 with integer division: r = 255
                            // gives 5000 and r = 128 gives 640000 / 255 = 2509. White and mode are
                            // sent as 0, and the line ends with CRLF.
                            device.sendCommand("{\"cmd\":6,\"r\":"+ r*5000/255+",\"g\":"+g*5000/255+",\"b\":"+b*5000/255+",\"w\":0,\"m\":0}"+"\r\n",1);
                        }
                        else if (parent instanceof Ui4_OTPControlActivity){
                            OTPLight dev = (OTPLight)device;
                            // Only the OTP branch checks for a missing device; it returns before
                            // any command is built.
                            if(dev == null) //防止崩溃
                                return;
                            String groupID = Conversion.intToHexStr(dev.getGroupID(),2);
                            groupID = groupID + "0000";
                            groupID =  "00"+ groupID;

                            String R = Conversion.intToHexStr(r,2);
                            String G = Conversion.intToHexStr(g,2);
                            String B = Conversion.intToHexStr(b,2);
                            // The payload is "80", the three colour hex strings, then "00", the
                            // group id hex and "0000".
                            String cmd = "80" + R + G + B + groupID;
                            dev.doAction(parent, cmd, true);
                        }
                        // Runs for any host type, including hosts that are neither activity, where
                        // no command was sent.
                        System.out.println(r+"  "+g+"  "+b);
                    }
                }.start();

            }
        }
    }

    /**
     * flag false opens the panels: the top layout moves up and the bottom moves down by half of
     * its own height. flag true moves them from those offsets back to rest.
     */
    private void startAnimation(boolean flag) {
        float fromYDelta, toYDelta, fromYDelta_down, toYDelta_down;
        if (flag) {
            fromYDelta = -1 / 2.0f;
            toYDelta = 0.0f;
            fromYDelta_down = 1 / 2.0f;
            toYDelta_down = 0.0f;
        }else {
            fromYDelta = 0.0f;
            toYDelta = -1 / 2.0f;
            fromYDelta_down = 0.0f;
            toYDelta_down = 1 / 2.0f;
        }

        // RELATIVE_TO_SELF with -0.5 means half the view's own height. setFillAfter keeps each
        // panel at its end position after the 200 ms run.
        TranslateAnimation mUpAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, fromYDelta, TranslateAnimation.RELATIVE_TO_SELF, toYDelta);
        mUpAnimation.setDuration(200);
        mUpAnimation.setFillAfter(true);

        TranslateAnimation mDownAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, fromYDelta_down, TranslateAnimation.RELATIVE_TO_SELF, toYDelta_down);
        mDownAnimation.setDuration(200);
        mDownAnimation.setFillAfter(true);

        if (flag){
            // Only when closing, the lines are hidden once the bottom panel returns, so they show
            // only while the panels are apart.
            mDownAnimation.setAnimationListener(new Animation.AnimationListener(){

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mTopLine.setVisibility(View.GONE);
                    mBottomLine.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        //start animations
        mTopLayout.startAnimation(mUpAnimation);
        // Both animations start together and last the same time.
        mBottomLayout.startAnimation(mDownAnimation);
    }

    @Override
    public void onPause() {
        //unregister sensor listener
        if (mSensorManager != null) {
            // Stops sensor callbacks while the fragment is not in the foreground.
            mSensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        //register sensor listener again, unless the fragment is hidden
        if (mSensorManager != null && mAccelerometerSensor != null && !isHidden()) {
            mSensorManager.registerListener(this,mAccelerometerSensor,SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {

    }

    /**
     * Runs on the looper of the thread that built it, the main thread, so the view and animation
     * calls below are made on the UI thread.
     */
    private class MyHandler extends Handler {

        private Context mContext;

        public MyHandler(Context context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // start shaking
                case START_SHAKE:
                    //vibrate for 300ms
                    mVibrator.vibrate(300);
                    mSoundPool.play(mWeiChatAudio, 1, 1, 0, 0, 1);//play the audio
                    // visibility
                    mTopLine.setVisibility(View.VISIBLE);//visibility
                    mBottomLine.setVisibility(View.VISIBLE);//visibility
                    // Shows the lines first, then opens the panels so the lines between them
                    // become visible.
                    startAnimation(false);//start animation
                    break;
                // start again
                case AGAIN_SHAKE:
                    mVibrator.vibrate(300);
                    break;
                case END_SHAKE:
                    // Clearing the flag here on the main thread re-arms detection as the closing
                    // animation starts.
                    isShake = false;
                    //reset animation
                    startAnimation(true);
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        // The pool is created in onActivityCreated and freed here with the fragment. The listener
        // is unregistered first so no new shake thread starts.
        mSoundPool.release();
    }
}
